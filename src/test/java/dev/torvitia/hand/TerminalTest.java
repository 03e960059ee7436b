/*
 * Tests the app's own Python terminal through PhoneTools.call: running code, input(), stopping a
 * loop with Control+C, reading long output in parts, refusals, and closing it both from the tool
 * and from the page. Before each test, the overlay and an "always" grant are set for the terminal,
 * and it is opened and checked for its banner and prompt. Calls go through host.off, so a refusal
 * arrives as the cause of an ExecutionException. After each test the terminal is closed before the
 * host ends.
 */
package dev.torvitia.hand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dev.torvitia.hand.link.Json;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class TerminalTest {

    private Host host;
    private PhoneTools tools;

    @Before
    public void terminalOpen() throws Exception {
        host = new Host();
        host.overlay(true);
        // The "always" grant lets open go ahead without waiting for the person's answer.
        HandApp.hand(host.app).store.app("torvitia:terminal", "always");
        tools = new PhoneTools(host.app, line -> {}, false);
        String opened = call("open", Json.of("what", "terminal"));
        // Open answers with the screen so far, which ends at the ">>> " prompt.
        assertTrue(opened, opened.contains("Python 3") && opened.endsWith(">>> "));
    }

    @After
    public void end() {
        // The terminal is closed before the host ends it.
        HandApp.hand(host.app).terminal.close();
        host.end();
    }

    private String call(String tool, Map<String, Object> args) throws Exception {
        return host.off(() -> tools.call(tool, args));
    }

    private String type(String text) throws Exception {
        // The terminal's one element is e1, and submit runs the typed text.
        return call("type", Json.of("element", "e1", "text", text, "submit", true));
    }

    private void refused(String why, String tool, Map<String, Object> args) throws Exception {
        try {
            call(tool, args);
            fail(tool + " was not refused");
        } catch (java.util.concurrent.ExecutionException refused) {
            assertEquals(why, refused.getCause().getMessage());
        }
    }

    @Test
    public void codeRunsAtThePromptAndAnExpressionShowsItsValue() throws Exception {
        assertTrue(type("print(6*7)").endsWith(">>> print(6*7)\n42\n>>> "));
        // The second line of a multi-line entry is shown after the "... " continuation prompt.
        assertTrue(type("x = 5\nx * 2").endsWith("... x * 2\n10\n>>> "));
        assertTrue(type("1/0").contains("ZeroDivisionError"));
    }

    @Test
    public void inputTakesTheNextTypedLine() throws Exception {
        String asked = type("name = input('name? ')");
        // input() keeps the code running, so the answer starts with "Still running" and ends at
        // the question.
        assertTrue(asked, asked.startsWith("Still running") && asked.endsWith("name? "));
        assertTrue(type("Ada").endsWith("name? Ada\n>>> "));
        assertTrue(type("name").endsWith("'Ada'\n>>> "));
    }

    @Test
    public void controlCStopsAnEndlessLoop() throws Exception {
        // The element given as "[e1]" is accepted too, and without submit nothing runs until Enter
        // is pressed.
        call("type", Json.of("element", "[e1]", "text", "while True: pass"));
        assertTrue(call("press", Json.of("key", "Enter")).startsWith("Still running"));
        assertTrue(call("press", Json.of("key", "Control+C")).endsWith("KeyboardInterrupt\n>>> "));
    }

    @Test
    public void unknownElementsAndKeysAreRefused() throws Exception {
        refused("there is only e1 in its terminal", "type", Json.of("element", "e2", "text", "1"));
        refused("in its terminal the key must be Enter or Control+C", "press", Json.of("key", "Tab"));
        refused("that does not work in its terminal: type and press do", "scroll", Json.of());
    }

    @Test
    public void aLongOutputIsReadInParts() throws Exception {
        type("for i in range(2000): print(i)");
        String newest = call("read", Json.of("part", 1L));
        String older = call("read", Json.of("part", 2L));
        // Part 1 is the newest output, which ends at the prompt, and part 2 is older.
        assertTrue(newest.contains("[part 1 of ") && newest.endsWith("1999\n>>> "));
        assertTrue(older.contains("[part 2 of ") && !older.contains("1999"));
        refused("its terminal has no part 99", "read", Json.of("part", 99L));
    }

    @Test
    public void theTerminalClosesFromTheToolOrThePage() throws Exception {
        host.open();
        // The page state carries the terminal's screen.
        assertTrue(Json.string(Json.object(Json.parse(host.state())).get("terminal")).contains("Python 3"));
        assertEquals("closed", call("close", Json.of("window", "terminal")));
        assertFalse(HandApp.hand(host.app).terminal.running());
        call("open", Json.of("what", "terminal"));
        host.act("end_terminal", "");
        assertFalse(HandApp.hand(host.app).terminal.running());
        // The page state also shows running as false once the page has ended the terminal.
        assertEquals(false, Json.object(Json.object(Json.parse(host.state())).get("terminal")).get("running"));
        refused("its terminal is not open: open terminal first", "type",
                Json.of("element", "e1", "text", "1", "submit", true));
    }
}
