/*
 * Drives the chat's job, which runs at a Python prompt apart from the Hand. run sends the job's
 * program, job.py beside this class, with the asking, as one piece of code; the job prints each
 * request as a line, a mark (character 1) and its JSON, among the prompt's own output. run
 * answers each one through the Host, a model turn, a tool, the tools on offer or a search, and
 * sends the answer back as code, on("{...}"): {"ok": value}, or {"failed": the sentence} when the
 * model failed or the tool was refused. The job's last line is its end, which run returns.
 */
package dev.torvitia.hand.link;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/** The wire between the chat's job and the Hand. */
public final class JobWire {

  /** What starts each of the job's lines to the Hand. */
  private static final char MARK = 1;

  private JobWire() {}

  /** What the job asks of the Hand. */
  public interface Host {
    Map<String, Object> chat(List<?> messages, List<?> shown) throws Assistant.Failed;

    String call(String name, Map<String, Object> arguments) throws Session.Refused;

    List<String> offers();

    Object[] search(String words);
  }

  /**
   * Runs one asking to its end: a map with "answer", "emoticon" and, when work was left,
   * "unfinished".
   *
   * @throws IOException when the job ends, or can't be reached, before it answers
   */
  public static Map<String, Object> run(InputStream out, OutputStream code,
      Map<String, Object> asking, Host host) throws IOException {
    String program;
    try (InputStream job = JobWire.class.getResourceAsStream("job.py")) {
      program = new java.util.Scanner(job, "UTF-8").useDelimiter("\\A").next(); // the whole file
    }
    // A JSON string is also a Python one, so the job reads the asking back with json.loads.
    send(code, program + "\nstart(" + Json.write(Json.write(asking)) + ")");
    BufferedReader lines = new BufferedReader(new InputStreamReader(out, StandardCharsets.UTF_8));
    for (String line; (line = lines.readLine()) != null; ) {
      // The prompt's own output, a traceback among it, is passed over.
      int at = line.indexOf(MARK);
      if (at < 0) continue;
      Map<String, Object> asked;
      try {
        asked = Json.object(Json.parse(line.substring(at + 1)));
        if (asked.containsKey("end")) return Json.object(asked.get("end"));
      } catch (Json.Malformed garbled) {
        throw new IOException("the job said something that is not its JSON", garbled);
      }
      send(code, "on(" + Json.write(Json.write(answer(asked, host))) + ")");
    }
    throw new IOException("the job ended before it answered");
  }

  /** The Host's answer to one request. */
  private static Map<String, Object> answer(Map<String, Object> asked, Host host) {
    try {
      if (asked.containsKey("chat")) {
        return Json.of("ok", host.chat((List<?>) asked.get("chat"), (List<?>) asked.get("shown")));
      }
      if (asked.containsKey("call")) {
        return Json.of("ok", host.call(Json.string(asked.get("call")), Json.object(asked.get("arguments"))));
      }
      if (asked.containsKey("search")) {
        // The search gives true and what it found, or false and why not.
        Object[] found = host.search(Json.string(asked.get("search")));
        return Boolean.TRUE.equals(found[0]) ? Json.of("ok", found[1]) : Json.of("failed", Json.string(found[1]));
      }
      return Json.of("ok", host.offers());
    } catch (Assistant.Failed | Session.Refused | Json.Malformed failure) {
      return Json.of("failed", failure.getMessage());
    }
  }

  /** One piece of code: its length in 4 bytes, big-endian, then its UTF-8 bytes. */
  private static void send(OutputStream code, String piece) throws IOException {
    byte[] bytes = piece.getBytes(StandardCharsets.UTF_8);
    code.write(ByteBuffer.allocate(4).putInt(bytes.length).array());
    code.write(bytes);
    code.flush();
  }
}
