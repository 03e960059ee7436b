/*
 * Partial until the chat's issue is resolved: the host's side is declared, and run says the job
 * did not answer.
 */
package dev.torvitia.hand.link;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/** The wire between the chat's job and the Hand. */
public final class JobWire {

  private JobWire() {}

  /** What the job asks of the Hand. */
  public interface Host {
    Map<String, Object> chat(List<?> messages, List<?> shown) throws Assistant.Failed;

    String call(String name, Map<String, Object> arguments) throws Session.Refused;

    List<String> offers();

    Object[] search(String words);
  }

  public static Map<String, Object> run(InputStream out, OutputStream code,
      Map<String, Object> asking, Host host) throws IOException {
    throw new IOException("the job does not answer yet");
  }
}
