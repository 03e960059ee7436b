/*
 * Talks to a chat completions endpoint and turns every failure into a sentence for the user.
 * Settings text is checked first: headers parses extra header lines, robotRoutes builds extra
 * https routes from tailnet members, and the Model constructor validates the address, name and
 * key, putting the entered route ahead of the robot ones. Model.chat posts through post, which
 * rotates over the routes starting from the one that last answered. post calls postTo, which sends
 * one request. On a 400 or 422, chat lets adapt change one request option and loops, and a Model
 * keeps those learned options for its later calls.
 */
package dev.torvitia.hand.link;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Calls an OpenAI-compatible chat completions endpoint for the assistant,
 * over one or more routes.
 */
public final class Assistant {

  public static final String UNREACHABLE =
      "Couldn't reach the model. Check the address in Settings, "
      + "and the connection.";
  public static final String FAILED = "Sorry, I couldn't do that this time.";
  public static final String KEY_REFUSED =
      "The model refused the key or headers. Check them in Settings.";

  /**
   * Connecting gives up after 8 seconds; once connected, the read may sit silent for up to 60
   * seconds before the call fails.
   */
  private static final int CONNECT_TIMEOUT_MS = 8_000;
  private static final int MODEL_TIMEOUT_MS = 60_000;

  // Gateway answers that mean the tunnel is down; the next route is tried.
  private static final Set<Integer> TUNNEL_DOWN = Set.of(502, 503, 504, 530);

  /**
   * At most ten headers and 2000 characters per value; headers checks the count only after every
   * line has passed.
   */
  private static final int MAX_EXTRA_HEADERS = 10;
  private static final int MAX_HEADER_VALUE = 2000;
  // Most bytes read from a successful answer and from an error answer.
  private static final int MAX_ANSWER_BYTES = 4 << 20;
  /**
   * 4 << 20 is 4,194,304 bytes for a 2xx body; any answer from 300 up is cut at 8192 bytes, and
   * that text is what adapt searches.
   */
  private static final int MAX_ERROR_BYTES = 8192;
  /**
   * postTo picks between the two: 600 only when no tools are passed and thinking is still off.
   */
  private static final int TELL_TOKENS = 600;        // a reply without tools
  private static final int MAX_TOKENS = 4096;        // a reply with tools or thinking

  /** Headers that extra headers may not set. */
  private static final Set<String> RESERVED = Set.of(
      "host", "content-length", "content-type", "transfer-encoding",
      "connection", "upgrade", "te", "trailer", "expect",
      "proxy-authorization", "cookie");

  // A header name is a token of at most 64 characters.
  private static final String HEADER_NAME = "[A-Za-z0-9!#$%&'*+.^_`|~-]{1,64}";

  private Assistant() {}

  /**
   * Parses extra headers, one {@code Name: value} per line.
   *
   * @throws Session.Refused with a sentence naming the first bad line
   */
  public static Map<String, String> headers(String spec)
      throws Session.Refused {
    // Insertion order is kept, so headers go out in the order written; a repeated name keeps its
    // first place but takes the later value, while names that differ only in case stay separate
    // entries.
    Map<String, String> fields = new LinkedHashMap<>();
    int n = 0;
    // n counts only non-blank lines, so the number in an error is the position among filled-in
    // lines, not the raw line number.
    for (String line : spec.split("\n")) {
      if (line.trim().isEmpty()) continue;
      n += 1;
      int colon = line.indexOf(':');
      // A line without a colon becomes a name with an empty value and is refused just below.
      String name = bare(colon < 0 ? line : line.substring(0, colon));
      String value = colon < 0 ? "" : bare(line.substring(colon + 1));
      // a value that repeats the name, as in "X-Key: X-Key: v", loses the repeat
      while (!name.isEmpty()
          && value.toLowerCase(Locale.ROOT)
              .startsWith(name.toLowerCase(Locale.ROOT) + ":")) {
        value = bare(value.substring(name.length() + 1));
      }
      if (colon < 0 || value.isEmpty()
          || !name.matches(HEADER_NAME)) {
        throw new Session.Refused("extra header " + n
            + " must look like  Name: value");
      }
      // Compared lower-cased, so "HOST" is refused as well as "Host".
      if (RESERVED.contains(name.toLowerCase(Locale.ROOT))) {
        throw new Session.Refused("the header " + name
            + " can't be set here");
      }
      // Only printable ASCII from space to tilde passes, which keeps carriage returns, line feeds
      // and tabs out of the request.
      if (value.length() > MAX_HEADER_VALUE || !value.matches("[ -~]+")) {
        throw new Session.Refused("the value of " + name
            + " has a character it can't have");
      }
      fields.put(name, value);
    }
    if (fields.size() > MAX_EXTRA_HEADERS) {
      throw new Session.Refused("at most " + MAX_EXTRA_HEADERS + " extra headers");
    }
    return fields;
  }

  /** Trims and strips surrounding quotes. */
  private static String bare(String value) {
    // Example: "  'Bearer x'  " becomes "Bearer x"; quotes inside the text are kept.
    return value.trim().replaceAll("^[\"']+|[\"']+$", "").trim();
  }

  /**
   * Extra routes through the members trusted as "robot-ca", offered only
   * when the address is https on the default port and names a member
   * trusted as "public".
   */
  public static List<Route> robotRoutes(String baseUrl,
        List<Map<String, Object>> tailnet, String ca) {
    List<Route> routes = new ArrayList<>();
    URL source;
    try {
      // An address that does not parse as a URL gives no extra routes instead of an error.
      source = new URL(baseUrl.trim());
    } catch (IOException e) {
      return routes;
    }
    String host = source.getHost().toLowerCase(Locale.ROOT);
    // One member marked "public" whose name matches the host, ignoring case, is enough.
    boolean isPublic = false;
    for (var member : tailnet) {
      if ("public".equals(member.get("trust"))
          && host.equals(Json.string(member.get("name")).toLowerCase(Locale.ROOT))) {
        isPublic = true;
      }
    }
    if (isPublic && source.getProtocol().equals("https")
        && (source.getPort() == -1 || source.getPort() == 443)) {
      for (var member : tailnet) {
        if (!"robot-ca".equals(member.get("trust"))) continue;
        try {
          // Each robot route gets its own TLS factory and tunnel false, so a gateway status on it
          // goes back to chat and is not skipped.
          routes.add(new Route(
              "https://" + Json.string(member.get("name")) + source.getPath(),
              Trust.of("robot-ca", ca), false, "robot"));
        } catch (GeneralSecurityException | IOException e) {
          // a member whose trust can't be set up gets no route
        }
      }
    }
    return routes;
  }

  /** One way to the model: a root address and, if set, its own TLS factory. */
  public static final class Route {
    final String root;
    final SSLSocketFactory tls;
    /** Whether other routes exist, so a gateway error moves on to them. */
    final boolean tunnel;
    final String via;

    public Route(String root, SSLSocketFactory tls, boolean tunnel,
                  String via) {
      // Trailing slashes are dropped so postTo can append "/chat/completions" without a doubled
      // slash.
      this.root = root.replaceAll("/+$", "");
      this.tls = tls;
      this.tunnel = tunnel;
      this.via = via;
    }
  }

  /** A model endpoint and the request options it turned out to accept. */
  public static final class Model {
    private final List<Route> routes = new ArrayList<>();
    /**
     * Index into routes of the route to try first; post moves it to whichever route last gave an
     * answer.
     */
    private int first;
    private final String name;
    private final String key;
    private final Map<String, String> extra;
    // tool_choice "required" until the model rejects it
    private boolean forced = true;
    // name of the token limit field, switched when the model asks for
    // max_completion_tokens
    private String limit = "max_tokens";
    // thinking stays switched off until the model rejects the request
    private boolean thinks;

    public Model(String baseUrl, String name, String apiKey,
                  String extraHeaders) throws Session.Refused {
      // Without robot routes, the single entered route has tunnel false, so every status it
      // returns reaches chat.
      this(baseUrl, name, apiKey, extraHeaders, Collections.emptyList());
    }

    /** The entered address is tried first, then the robot routes. */
    public Model(String baseUrl, String name, String apiKey,
                  String extraHeaders, List<Route> robot) throws Session.Refused {
      String base = baseUrl.trim().replaceAll("/+$", "");
      URL parsed;
      try {
        parsed = new URL(base);
      } catch (IOException e) {
        throw new Session.Refused("the model address must be an http(s) URL, "
            + "e.g. https://example.com/v1");
      }
      if (!parsed.getProtocol().matches("https?") || parsed.getHost().isEmpty()) {
        throw new Session.Refused("the model address must be an http(s) URL, "
            + "e.g. https://example.com/v1");
      }
      if (name.trim().isEmpty()) {
        throw new Session.Refused("the model name is empty");
      }
      // Only visible ASCII is allowed and an empty key passes; postTo then sends no Authorization
      // header.
      if (!apiKey.matches("[!-~]*")) {
        throw new Session.Refused("the API key has a space or another character it can't have");
      }
      // headers may throw Refused before any route is built, so no Model exists with bad extra
      // headers.
      extra = headers(extraHeaders);
      // extra headers only go over https, or to this machine
      boolean local = Set.of("localhost", "127.0.0.1", "[::1]")
          .contains(parsed.getHost());
      if (!extra.isEmpty()
          && !parsed.getProtocol().equals("https") && !local) {
        throw new Session.Refused("extra headers need an https:// address");
      }
      // The entered route is marked as a tunnel only when robot routes follow, which lets a
      // gateway error on it fall through to them.
      routes.add(new Route(base, null, !robot.isEmpty(), "entered"));
      routes.addAll(robot);
      this.name = name.trim();
      this.key = apiKey;
    }

    /** The route that answered last, or the preferred one. */
    public String via() {
      return routes.get(first).via;
    }

    /** Starts with the route of that name, if there is one. */
    public Model prefer(String via) {
      // A name that matches no route leaves first unchanged.
      for (int i = 0; i < routes.size(); i++) {
        if (routes.get(i).via.equals(via)) {
          first = i;
          break;
        }
      }
      return this;
    }

    /**
     * Sends one chat request and returns the message of the first choice.
     * A 400 or 422 answer changes one request option and tries again.
     *
     * @throws Failed with a sentence for the user
     */
    public Map<String, Object> chat(List<?> messages, List<?> tools)
        throws Failed {
      // The loop ends because adapt returns true at most three times per Model, once per option.
      // After that, a 400 or 422 falls through to the failures below.
      while (true) {
        Object[] answer = post(messages, tools);
        int status = (Integer) answer[0];
        String text = (String) answer[1];

        if ((status == 400 || status == 422) && adapt(text)) continue;

        // key or header problems, and redirects, which are not followed
        if (status == 401 || status == 403 || status >= 300 && status < 400) {
          throw new Failed(KEY_REFUSED
              + "\n\nThe address answered " + status + ". Sent with the request: "
              + "API key: " + (key.isEmpty() ? "none" : "yes") + ". "
              + "Extra headers: " + (extra.isEmpty() ? "none" : String.join(", ", extra.keySet())) + ".");
        }
        // Any status from 400 up lands here, including 5xx and a 400 or 422 once adapt is used up.
        if (status >= 300) throw new Failed(FAILED);

        try {
          // A 2xx body counts only if it has a non-empty choices list, and only the first choice's
          // message is returned.
          Object choices = Json.object(Json.parse(text)).get("choices");
          if (choices instanceof List && !((List<?>) choices).isEmpty()) {
            Object message = Json.object(((List<?>) choices).get(0)).get("message");
            return Json.object(message);
          }
        } catch (Json.Malformed malformed) {
          // broken JSON is no answer either
        }
        throw new Failed(FAILED);
      }
    }

    /** Changes one request option after an error; false when none is left. */
    private boolean adapt(String error) {
      // Order matters: tool_choice is relaxed first, then the limit field is renamed, and only
      // then is thinking enabled, which is also the fallback for an error text naming neither.
      if (forced && error.contains("tool_choice")) {
        forced = false;
        return true;
      }
      if (limit.equals("max_tokens")
          && error.contains("max_completion_tokens")) {
        limit = "max_completion_tokens";
        return true;
      }
      // With thinks on, the next request drops the enable_thinking switch and the stop fields and
      // raises a tool-free reply to 4096 tokens.
      if (!thinks) {
        thinks = true;
        return true;
      }
      return false;
    }

    /** Tries the routes in turn, starting with the preferred one. */
    private Object[] post(List<?> messages, List<?> tools) throws Failed {
      for (int i = 0; i < routes.size(); i++) {
        // Example: with three routes and first at 2, the order is 2, 0, 1, and only the attempt at
        // 1 is passed last as true.
        int at = (first + i) % routes.size();
        Route route = routes.get(at);
        Object[] answer = postTo(route, messages, tools, i == routes.size() - 1);
        if (answer != null) {
          first = at;
          return answer;
        }
      }
      throw new Failed(UNREACHABLE);
    }

    /** Status and body, or {@code null} when the next route should be tried. */
    private Object[] postTo(Route route, List<?> messages, List<?> tools,
                              boolean last) throws Failed {
      HttpURLConnection conn = null;
      try {
        conn = (HttpURLConnection) new URL(route.root + "/chat/completions")
            .openConnection();
        // A route with its own TLS factory must open an https connection; the IOException thrown
        // otherwise ends in UNREACHABLE below, not in a move to the next route.
        if (route.tls != null) {
          if (!(conn instanceof HttpsURLConnection)) throw new IOException(
              "a robot route must be https");
          ((HttpsURLConnection) conn).setSSLSocketFactory(route.tls);
        }
        conn.setRequestMethod("POST");
        // Redirects are not followed, so a 3xx reaches chat, which reports it with the key
        // message.
        conn.setInstanceFollowRedirects(false);
        conn.setUseCaches(false);
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(MODEL_TIMEOUT_MS);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        // an empty key sends no Authorization header
        if (!key.isEmpty()) {
          conn.setRequestProperty("Authorization", "Bearer " + key);
        }
        for (var field : extra.entrySet()) {
          conn.setRequestProperty(field.getKey(), field.getValue());
        }

        try {
          // Only a failure to connect moves on to another route; errors after connecting, such as
          // a read timeout, end the whole call with UNREACHABLE.
          conn.connect();
        } catch (IOException e) {
          // not connected: move on, unless this is the last route
          if (last) throw new Failed(UNREACHABLE);
          return null;
        }
        // Example: with tools and default options, the request carries tool_choice "required",
        // max_tokens 4096, enable_thinking false and a stop at </tool_call>. With no tools it
        // passes null for tools, tool_choice and the stop fields, and 600 as max_tokens.
        conn.getOutputStream().write(Json.write(Json.of(
            "model", name,
            "messages", messages,
            "tools", tools.isEmpty() ? null : tools,
            "tool_choice",
            tools.isEmpty() ? null : (forced ? "required" : "auto"),
            limit, tools.isEmpty() && !thinks ? TELL_TOKENS : MAX_TOKENS,
            "chat_template_kwargs",
            thinks ? null : Json.of("enable_thinking", false),
            // without thinking, a tool call stops at </tool_call>, which is
            // kept in the output
            "stop",
            (thinks || tools.isEmpty()) ? null : List.of("</tool_call>"),
            "include_stop_str_in_output",
            (thinks || tools.isEmpty()) ? null : true)).getBytes(StandardCharsets.UTF_8));

        int status = conn.getResponseCode();
        // Only a route marked as a tunnel, and only when this is not the final attempt, skips on
        // 502, 503, 504 or 530; otherwise the status is returned like any other.
        if (route.tunnel && !last && TUNNEL_DOWN.contains(status)) return null;
        // Below 400 the normal stream is read and from 400 the error stream, which may be null; a
        // 3xx body comes from the normal stream but is held to the error limit.
        return new Object[] {status, read(status < 400
            ? conn.getInputStream() : conn.getErrorStream(),
            status < 300 ? MAX_ANSWER_BYTES : MAX_ERROR_BYTES)};
      } catch (IOException | RuntimeException failure) {
        // A Failed thrown above is neither an IOException nor a RuntimeException, so it passes
        // through unchanged; any RuntimeException here also becomes UNREACHABLE.
        throw new Failed(UNREACHABLE);
      } finally {
        if (conn != null) conn.disconnect();
      }
    }

    /** Reads at most {@code limit} bytes as UTF-8; a missing stream is empty. */
    static String read(InputStream stream, int limit)
        throws IOException {
      if (stream == null) return "";
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      byte[] chunk = new byte[8192];
      // Example: with a limit of 8192 and an 8192-byte chunk, the loop writes once and stops,
      // leaving further bytes unread.
      while (buffer.size() < limit) {
        int n = stream.read(chunk);
        if (n <= 0) break;
        // Math.min trims the last chunk so the buffer never grows past limit.
        buffer.write(chunk, 0, Math.min(n, limit - buffer.size()));
      }
      return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
  }

  /** A failure, with a sentence for the user. */
  public static final class Failed extends Exception {
    private static final long serialVersionUID = 1L;

    public Failed(String message) {
      super(message);
    }
  }
}
