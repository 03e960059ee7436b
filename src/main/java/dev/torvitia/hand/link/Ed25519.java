/*
 * Derives an Ed25519 key pair from a 32-byte seed and signs messages with it, using BigInteger
 * arithmetic modulo P. The constructor hashes the seed once, keeping a clamped scalar from the
 * first half and a nonce prefix from the second, and computes the public key, so sign needs no
 * other state. Points are built by times, which calls add, and encode turns a point into the
 * 32-byte form used both as the public key and as the first half of a signature.
 */
package dev.torvitia.hand.link;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/** Ed25519 signing from a 32-byte seed. */
public final class Ed25519 {

  public static final int SEED_BYTES = 32;

  // RFC 8032 curve constants.
  private static final BigInteger P =
      BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
  private static final BigInteger L = BigInteger.ONE.shiftLeft(252)
      .add(new BigInteger("27742317777372353535851937790883648493"));
  /**
   * D is -121665/121666 modulo P; D2 holds 2·D, which add uses on every call.
   */
  private static final BigInteger D = BigInteger.valueOf(-121665)
      .multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P);
  private static final BigInteger D2 = D.shiftLeft(1).mod(P);
  private static final BigInteger BY =
      BigInteger.valueOf(4).multiply(BigInteger.valueOf(5).modInverse(P)).mod(P);
  private static final BigInteger BX = new BigInteger(
      "15112221349535400772501151409588531511454012693041857206046113283949847762202");

  // Points in extended coordinates (X, Y, Z, T).
  private static final BigInteger[] BASE = {BX, BY, BigInteger.ONE,
      BX.multiply(BY).mod(P)};
  /**
   * ZERO is the neutral point, x 0 and y 1, and is the starting value of times.
   */
  private static final BigInteger[] ZERO = {BigInteger.ZERO, BigInteger.ONE,
      BigInteger.ONE, BigInteger.ZERO};

  private final BigInteger scalar;
  private final byte[] prefix;
  private final byte[] publicKey;

  public Ed25519(byte[] seed) {
    if (seed.length != SEED_BYTES) {
      throw new IllegalArgumentException("an Ed25519 seed is "
          + SEED_BYTES + " bytes");
    }
    byte[] digest = sha512(seed);
    byte[] clamped = Arrays.copyOf(digest, 32);
    // Clearing the low three bits makes the scalar a multiple of 8; clearing bit 255 and setting
    // bit 254 fixes its top bit, so times always walks 255 bits.
    clamped[0] &= (byte) 0xf8;
    clamped[31] = (byte) ((clamped[31] & 0x7f) | 0x40);
    scalar = number(clamped);
    prefix = Arrays.copyOfRange(digest, 32, 64);
    publicKey = encode(times(scalar));
  }

  public byte[] publicKey() {
    // A copy, so callers can't change the stored key that every signature hashes.
    return publicKey.clone();
  }

  public byte[] sign(byte[] message) {
    // r depends only on the secret prefix and the message, so signing the same message twice gives
    // the same signature.
    BigInteger r = number(sha512(prefix, message)).mod(L);
    byte[] signed = encode(times(r));
    // k binds the signature to R, the public key and the message, hashed in that order.
    BigInteger k = number(sha512(signed, publicKey, message)).mod(L);
    byte[] signature = Arrays.copyOf(signed, 64);
    BigInteger sigma = k.multiply(scalar).add(r).mod(L);
    // The signature is R in bytes 0 to 31 and S = k·s + r mod L in bytes 32 to 63.
    System.arraycopy(bytes(sigma), 0, signature, 32, 32);
    return signature;
  }

  /** Multiplies the base point by n, double-and-add. */
  private static BigInteger[] times(BigInteger n) {
    // Example: n = 5, binary 101, goes 0, B, 2B, 4B, 5B, doubling for every bit and adding B where
    // the bit is set.
    BigInteger[] acc = ZERO;
    for (int i = n.bitLength() - 1; i >= 0; i--) {
      // Doubling reuses add, which works because this addition formula also holds when both points
      // are equal.
      acc = add(acc, acc);
      if (n.testBit(i)) acc = add(acc, BASE);
    }
    return acc;
  }

  /** Point addition in extended twisted Edwards coordinates. */
  private static BigInteger[] add(BigInteger[] p, BigInteger[] q) {
    BigInteger[] r = new BigInteger[4];
    // a to d are the four products of the formula; each input's T enters through c and its Z
    // through d.
    BigInteger a = p[1].subtract(p[0]).multiply(q[1].subtract(q[0])).mod(P);
    BigInteger b = p[1].add(p[0]).multiply(q[1].add(q[0])).mod(P);
    BigInteger c = p[3].multiply(D2).mod(P).multiply(q[3]).mod(P);
    BigInteger d = p[2].shiftLeft(1).multiply(q[2]).mod(P);
    BigInteger e = b.subtract(a);
    BigInteger f = d.subtract(c);
    BigInteger g = d.add(c);
    BigInteger h = b.add(a);
    r[0] = e.multiply(f).mod(P);
    r[1] = g.multiply(h).mod(P);
    r[2] = f.multiply(g).mod(P);
    r[3] = e.multiply(h).mod(P);
    return r;
  }

  private static byte[] encode(BigInteger[] p) {
    // One inverse turns the projective point back into affine x and y.
    BigInteger z = p[2].modInverse(P);
    BigInteger x = p[0].multiply(z).mod(P);
    byte[] out = bytes(p[1].multiply(z).mod(P));
    // y is below P, so bit 255 is free and carries the lowest bit of x.
    if (x.testBit(0)) out[31] |= (byte) 0x80;
    return out;
  }

  /** Little-endian, 32 bytes. */
  private static byte[] bytes(BigInteger value) {
    byte[] raw = value.toByteArray();  // big-endian, possibly with a leading 0
    byte[] out = new byte[32];
    // Only the 32 lowest bytes are copied, which drops a leading sign byte; shorter values are
    // padded with zeros at the high end.
    for (int i = 0; i < out.length && i < raw.length; i++) {
      out[i] = raw[raw.length - 1 - i];
    }
    return out;
  }

  private static BigInteger number(byte[] littleEndian) {
    byte[] big = new byte[littleEndian.length];
    for (int i = 0; i < big.length; i++) {
      big[i] = littleEndian[littleEndian.length - 1 - i];
    }
    // Signum 1 reads the bytes as unsigned, so a set high bit in the top byte does not make the
    // number negative.
    return new BigInteger(1, big);
  }

  private static byte[] sha512(byte[]... parts) {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-512");
      // Parts are hashed in the given order, as if concatenated.
      for (byte[] part : parts) md.update(part);
      return md.digest();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("every Android has SHA-512", e);
    }
  }
}
