/*
 * Turns one of the robot's names' trust words into the TLS socket factory a connection to that
 * name uses. "public" is the phone's own roots, as any web site is checked. "robot-ca" trusts
 * only the certificate authority the robot gave, read from its PEM text, so a name under it is
 * reached only when it shows a certificate that authority signed.
 */
package dev.torvitia.hand.link;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** What a connection to one of the robot's names trusts. */
public final class Trust {

  private Trust() {}

  /** The socket factory for a name trusted as {@code trust}. */
  public static SSLSocketFactory of(String trust, String caPem)
      throws GeneralSecurityException, IOException {
    if (trust.equals("public")) return SSLContext.getDefault().getSocketFactory();
    if (!trust.equals("robot-ca")) throw new GeneralSecurityException("no trust is called " + trust);
    KeyStore only = KeyStore.getInstance(KeyStore.getDefaultType());
    only.load(null, null);
    int n = 0;
    for (Certificate authority : CertificateFactory.getInstance("X.509").generateCertificates(
        new ByteArrayInputStream(caPem.getBytes(StandardCharsets.US_ASCII)))) {
      only.setCertificateEntry("robot-ca-" + n++, authority);
    }
    if (n == 0) throw new GeneralSecurityException("the robot gave no certificate authority");
    TrustManagerFactory trusting =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trusting.init(only);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(null, trusting.getTrustManagers(), null);
    return tls.getSocketFactory();
  }
}
