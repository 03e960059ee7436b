/*
 * Tests JobWire.run over an InsideLink to OwnJob.Job, with a fake JobWire.Host whose model replies
 * with scripted texts, one per turn, and whose tools echo their name and arguments. They check how
 * tool calls written in the model's text are run and how the answer call ends the job with its
 * fields. They also check what the model is sent, and that a link closed mid-job surfaces as an
 * IOException.
 */
package dev.torvitia.hand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import dev.torvitia.hand.link.JobWire;
import dev.torvitia.hand.link.Json;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class JobWireTest {

    /** A model that says these, one a turn, and a phone whose tools say what they were given. */
    private static JobWire.Host saying(List<List<?>> asked, Runnable first, String... replies) {
        return new JobWire.Host() {
            @Override public Map<String, Object> chat(List<?> messages, List<?> shown) {
                first.run();
                asked.add(List.of(messages, shown));
                return Json.of("content", replies[asked.size() - 1]);
            }
            @Override public String call(String name, Map<String, Object> arguments) {
                return name + " " + Json.write(arguments);
            }
            @Override public List<String> offers() {
                return List.of("read");
            }
            @Override public Object[] search(String words) {
                return new Object[] {false, "none"};
            }
        };
    }

    /**
     * The request comes with a profile, two earlier turns flagged true then false, and search
     * turned off.
     */
    private static final Map<String, Object> ASKING = Json.of("request", "open Notes",
            "profile", Json.of("name", "Robo"), "name", "Pat's phone", "platform", "android",
            "history", List.of(List.of(true, "hi"), List.of(false, "hello")), "search", false);

    @Test
    public void callsWrittenInTheModelsTextAreRunAndTheAnswerEndsIt() throws Exception {
        Host host = new Host();
        InsideLink link = new InsideLink(host.app, OwnJob.Job.class, "job");
        List<List<?>> asked = new ArrayList<>();
        // The first reply is a tool_call in tags. The second has words and then an answer call
        // whose closing tag is missing; it still ends the job.
        Map<String, Object> end = host.off(() -> JobWire.run(link.out, link.code, ASKING, saying(asked, () -> {},
                "<tool_call>{\"name\": \"open\", \"arguments\": {\"what\": \"Notes\"}}</tool_call>",
                "Done.\n<tool_call>{\"name\": \"answer\", \"arguments\": {\"text\": \"Notes is open\","
                        + " \"emoticon\": \";)\", \"unfinished\": \"the list\"}}")));
        link.close();
        // The answer's "unfinished" comes back paired with the original request, under "request"
        // and "left".
        assertEquals(Json.of("answer", "Notes is open", "emoticon", ";)",
                "unfinished", Json.of("request", "open Notes", "left", "the list")), end);
        // In the second turn's messages, the first carries the profile's name, the next is the
        // first history turn as a user message, and the sixth is the open tool's echoed result.
        List<?> messages = (List<?>) asked.get(1).get(0);
        assertTrue(Json.write(messages.get(0)).contains("You are Robo"));
        assertEquals(Json.of("role", "user", "content", "hi"), messages.get(1));
        assertEquals("open {\"what\":\"Notes\"}", Json.object(messages.get(5)).get("content"));
        String shown = Json.write(asked.get(0).get(1));
        // The tools shown to the model are the offered "read" with its schema and "answer", but
        // not "search", because the asking has search false.
        assertTrue(shown, shown.contains("\"name\":\"read\"") && shown.contains("\"what\":{\"type\":\"string\"")
                && shown.contains("\"name\":\"answer\"") && !shown.contains("\"name\":\"search\""));
    }

    @Test
    public void aJobCutOffBeforeItsEndIsAnIOException() throws Exception {
        Host host = new Host();
        InsideLink link = new InsideLink(host.app, OwnJob.Job.class, "job");
        // The link is closed as the model is first asked, so run cannot finish. The exception from
        // host.off carries an IOException as its cause.
        Exception cut = assertThrows(Exception.class, () -> host.off(() ->
                JobWire.run(link.out, link.code, ASKING, saying(new ArrayList<>(), link::close, "hello"))));
        assertTrue(String.valueOf(cut.getCause()), cut.getCause() instanceof IOException);
    }
}
