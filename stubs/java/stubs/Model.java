/*
 * A stand-in for a language model, on this machine only: an OpenAI-compatible chat completions
 * endpoint, POST /v1/chat/completions on http://localhost:<port>, with no model behind it. Its
 * reply is worked out from the request: when the person's last words begin with the name of a
 * tool the request offers ("open Clock"), it calls that tool with the rest of the words as the
 * tool's first parameter; after a tool's result, it calls the answer tool with what the result
 * said and an emoticon; otherwise it answers with the person's own words.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dev.torvitia.hand.link.Json;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/** The model stand-in. */
public final class Model {

    private final HttpServer server;
    private int calls;

    /** A model on this port (0 for any free one). */
    public Model(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/v1/chat/completions", this::complete);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void complete(HttpExchange exchange) throws IOException {
        try {
            Map<String, Object> asked = Json.object(Json.parse(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            Robot.answer(exchange, 200, Json.of("object", "chat.completion", "model", asked.get("model"),
                    "choices", List.of(Json.of("index", 0, "message", reply(asked),
                            "finish_reason", "stop"))));
        } catch (Json.Malformed | RuntimeException bad) {
            Robot.answer(exchange, 400, Json.of("error", Json.of("message", String.valueOf(bad.getMessage()))));
        }
    }

    /** The message that answers this request. */
    private synchronized Map<String, Object> reply(Map<String, Object> asked) throws Json.Malformed {
        List<?> messages = (List<?>) asked.get("messages");
        List<?> tools = asked.get("tools") instanceof List<?> offered ? offered : List.of();
        Map<String, Object> last = Json.object(messages.get(messages.size() - 1));
        String said = Json.string(last.get("content")).trim();
        if ("tool".equals(last.get("role"))) {
            return answer(tools, "The phone said: " + said, said.startsWith("refused") ? ":(" : ":)");
        }
        String[] words = said.split("\\s+", 2);
        for (Object tool : tools) {
            Map<String, Object> function = Json.object(Json.object(tool).get("function"));
            if (!words[0].equalsIgnoreCase(Json.string(function.get("name")))) continue;
            Map<String, Object> properties = Json.object(Json.object(function.get("parameters")).get("properties"));
            return call(function.get("name"), properties.isEmpty() ? Json.of()
                    : Json.of(properties.keySet().iterator().next(), words.length > 1 ? words[1] : ""));
        }
        return answer(tools, "You said: " + said, said.endsWith("?") ? ":O" : ":)");
    }

    /** The answer tool, when the request offers it, else plain words. */
    private Map<String, Object> answer(List<?> tools, String text, String face) throws Json.Malformed {
        for (Object tool : tools) {
            if ("answer".equals(Json.object(Json.object(tool).get("function")).get("name"))) {
                return call("answer", Json.of("text", text, "emoticon", face));
            }
        }
        return Json.of("role", "assistant", "content", text);
    }

    private Map<String, Object> call(Object name, Map<String, Object> arguments) {
        return Json.of("role", "assistant", "content", "", "tool_calls", List.of(Json.of(
                "id", "call_" + ++calls, "type", "function",
                "function", Json.of("name", name, "arguments", Json.write(arguments)))));
    }

    /** Runs the model on port 8080 unless another is given, until it is stopped. */
    public static void main(String[] args) throws Exception {
        Model model = new Model(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("model: listening on http://localhost:" + model.port() + "/v1");
        Thread.currentThread().join();
    }
}
