/*
 * The phone's side of its connection to the robot. Every message is a JSON object posted over
 * HTTPS to one of the robot's names, each name reached with its own trust; the names are tried in
 * order, starting with the one that answered last. The body carries the device's public key and
 * the time, and the device's Ed25519 key signs the exact bytes sent, in the Signature header, so
 * the robot knows which device speaks. cut ends the request under way and every one after it,
 * which is how a waiting connection is made again at once, with a new session. Refused and Tools are what the tools answer with.
 */
package dev.torvitia.hand.link;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/** One device's messages to the robot. */
public final class Session {

  /** A tool's or the robot's refusal, as a sentence for whoever asked. */
  public static final class Refused extends Exception {
    private static final long serialVersionUID = 1L;

    public Refused(String sentence) {
      super(sentence);
    }
  }

  /** What the phone can be asked to do. */
  public interface Tools {
    /** Does one tool call and says what came of it. */
    String call(String name, Map<String, Object> args) throws Refused;

    /** The tools that fit what is in use now. */
    List<String> offers();
  }

  /** The most of an answer that is read. */
  private static final int MOST_BYTES = 1 << 20;
  private static final int CONNECT_MS = 10_000;

  private final Ed25519 key;
  private final List<Map<String, Object>> names;
  private final String caPem;
  /** The name that answered last, tried first. */
  private volatile int first;
  /** The request's socket, so that cut can end it: closing it from another thread fails the
   *  request with an IOException, where disconnecting the connection may throw anything. */
  private volatile Socket socket;
  private volatile boolean cut;

  public Session(byte[] seed, List<Map<String, Object>> names, String caPem) {
    this.key = new Ed25519(seed);
    this.names = names;
    this.caPem = caPem;
  }

  /** The device's public key, as the robot knows it. */
  public String device() {
    return Base64.getEncoder().encodeToString(key.publicKey());
  }

  /**
   * Sends one message and returns the robot's answer, waiting at most {@code waitMs} for it.
   *
   * @throws IOException when no name answered, or the request was cut
   */
  public Map<String, Object> send(String path, Map<String, Object> message, int waitMs)
      throws IOException {
    message.put("device", device());
    message.put("time", System.currentTimeMillis());
    byte[] body = Json.write(message).getBytes(StandardCharsets.UTF_8);
    String signature = Base64.getEncoder().encodeToString(key.sign(body));
    IOException last = new IOException("the robot has no names");
    for (int i = 0; i < names.size() && !cut; i++) {
      int at = (first + i) % names.size();
      try {
        Map<String, Object> answer = post(names.get(at), path, body, signature, waitMs);
        first = at;
        return answer;
      } catch (IOException | GeneralSecurityException | Json.Malformed missed) {
        last = missed instanceof IOException io ? io : new IOException(missed.getMessage(), missed);
      }
    }
    throw cut ? new IOException("cut") : last;
  }

  private Map<String, Object> post(Map<String, Object> name, String path, byte[] body,
      String signature, int waitMs) throws IOException, GeneralSecurityException, Json.Malformed {
    HttpsURLConnection connection = (HttpsURLConnection)
        new URL("https://" + Json.string(name.get("name")) + path).openConnection();
    try {
      // A cut that came before the socket was made ends it here.
      if (cut) throw new IOException("cut");
      connection.setSSLSocketFactory(new Kept(Trust.of(Json.string(name.get("trust")), caPem)));
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(CONNECT_MS);
      connection.setReadTimeout(waitMs);
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("Signature", signature);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body);
      }
      int status = connection.getResponseCode();
      if (status != 200) throw new IOException("the robot answered " + status);
      return Json.object(Json.parse(Assistant.Model.read(connection.getInputStream(), MOST_BYTES)));
    } finally {
      connection.disconnect();
    }
  }

  /** Ends the request under way, if there is one; from then on send fails at once. */
  public void cut() {
    cut = true;
    Socket shut = socket;
    try {
      if (shut != null) shut.close();
    } catch (IOException alreadyShut) {
      // it is ended either way
    }
  }

  /** Makes the connection's sockets, and keeps the last one made for cut. */
  private final class Kept extends SSLSocketFactory {
    private final SSLSocketFactory made;

    Kept(SSLSocketFactory made) {
      this.made = made;
    }

    private Socket kept(Socket one) throws IOException {
      socket = one;
      if (cut) one.close();
      return one;
    }

    @Override public String[] getDefaultCipherSuites() { return made.getDefaultCipherSuites(); }
    @Override public String[] getSupportedCipherSuites() { return made.getSupportedCipherSuites(); }
    @Override public Socket createSocket(Socket over, String host, int port, boolean autoClose)
        throws IOException { return kept(made.createSocket(over, host, port, autoClose)); }
    @Override public Socket createSocket(String host, int port) throws IOException {
      return kept(made.createSocket(host, port));
    }
    @Override public Socket createSocket(String host, int port, InetAddress local, int localPort)
        throws IOException { return kept(made.createSocket(host, port, local, localPort)); }
    @Override public Socket createSocket(InetAddress host, int port) throws IOException {
      return kept(made.createSocket(host, port));
    }
    @Override public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort)
        throws IOException { return kept(made.createSocket(host, port, local, localPort)); }
  }
}
