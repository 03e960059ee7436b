/*
 * Robolectric tests of the chat, driven through the Host stub's act and state calls as the page
 * would drive them, with a Model stub answering on a local port. They check the last chat line,
 * the face shown beside it, the notification sent when the app is away, and how model settings are
 * checked and stored. Each test starts with the host's overlay on and the host open, and ends by
 * stopping the host and the model.
 */
package dev.torvitia.hand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import dev.torvitia.hand.link.Assistant;
import dev.torvitia.hand.link.Json;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import stubs.Host;
import stubs.Model;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private Host host;
    private Model model;

    @Before
    public void start() throws Exception {
        host = new Host();
        host.overlay(true);
        host.open();
        // The model's port is read back with model.port() wherever a test points the settings at
        // it.
        model = new Model(0);
    }

    @After
    public void stop() {
        host.end();
        model.stop();
    }

    /**
     * Parses the host's whole state JSON and returns one of its top-level objects, such as "chat"
     * or "model".
     */
    private Map<String, Object> state(String part) throws Exception {
        return Json.object(Json.object(Json.parse(host.state())).get(part));
    }

    /**
     * Submits the model form with a fixed name and an empty key and headers, so only the address
     * differs between tests.
     */
    private void settings(String url) throws Exception {
        host.act("model", Json.write(Json.of("url", url, "name", "stand-in", "key", "", "headers", "")));
    }

    /** Asks, waits for the answer, and gives the chat's last line. */
    private String ask(String words) throws Exception {
        host.act("chat", words);
        // Waits up to 60 seconds for thinking to end; a timeout fails the test. Each line is a
        // list whose item 1 is its text, and the last line is the answer.
        assertTrue(host.until(() -> !HandApp.hand(host.app).chat.thinking(), 60_000));
        List<?> lines = (List<?>) state("chat").get("lines");
        return Json.string(((List<?>) lines.get(lines.size() - 1)).get(1));
    }

    @Test
    public void openClockRunsOnThePhoneAndIsAnswered() throws Exception {
        settings("http://localhost:" + model.port() + "/v1");
        String answer = ask("open Clock");
        // host.front holds the package brought to the front; opening Clock must bring up the desk
        // clock package.
        assertEquals("com.android.deskclock", host.front);
        assertTrue(answer, answer.contains("Clock"));
        assertEquals(":)", ((List<?>) state("chat").get("face")).get(0));
    }

    @Test
    public void aRefusedToolIsToldToTheModel() throws Exception {
        // With the overlay off, opening apps is refused, and the expected answer shows that the
        // refusal reaches the model and comes back in its answer.
        host.overlay(false);
        settings("http://localhost:" + model.port() + "/v1");
        String answer = ask("open Clock");
        assertTrue(answer, answer.contains("not allowed Torvitia Hand to open apps"));
        assertEquals(":(", ((List<?>) state("chat").get("face")).get(0));
    }

    @Test
    public void aModelThatCantBeReachedSaysSo() throws Exception {
        int closed;
        // The port is bound and then released by try-with-resources, so nothing listens on it when
        // the chat asks. The answer must be exactly Assistant.UNREACHABLE.
        try (ServerSocket free = new ServerSocket(0)) {
            closed = free.getLocalPort();
        }
        settings("http://localhost:" + closed + "/v1");
        assertEquals(Assistant.UNREACHABLE, ask("hello"));
    }

    @Test
    public void aBlankQuestionAddsNoBubble() throws Exception {
        // A question of only spaces adds no line at all, so the lines list stays empty.
        host.act("chat", "   ");
        assertEquals(List.of(), state("chat").get("lines"));
    }

    @Test
    public void clearChatEmptiesTheLines() throws Exception {
        settings("http://localhost:" + model.port() + "/v1");
        ask("hello there");
        host.act("clear_chat", "");
        assertEquals(List.of(), state("chat").get("lines"));
    }

    @Test
    public void theAnswerIsTheKeepersNoteWhenTheAppIsAway() throws Exception {
        settings("http://localhost:" + model.port() + "/v1");
        // With the app sent home, the question goes straight to chat.ask, and the answer is looked
        // for in the posted notifications' text instead of the chat lines.
        host.home();
        HandApp.hand(host.app).chat.ask("how are you?");
        // The note comes just after thinking ends, so it is waited for itself.
        assertTrue(host.until(() -> shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications()
                .stream().anyMatch(note -> "You said: how are you?".equals(String.valueOf(note.extras.getCharSequence("android.text")))), 60_000));
    }

    @Test
    public void aBadModelAddressIsNotSavedAndTheNoteSaysWhy() throws Exception {
        // An address with no scheme is refused, and the saved address stays empty.
        settings("localhost:8080");
        assertEquals("", state("model").get("url"));
        assertEquals("Not saved: the model address must be an http(s) URL, e.g. https://example.com/v1.",
                state("model").get("note"));
    }

    @Test
    public void theKeyAndHeadersAreCheckedAndKeptEncryptedWhileRemembered() throws Exception {
        // The key and a header on an http address are refused, because headers need https. On
        // https they are saved, the state lists only the header names, and the stored secrets are
        // non-empty without the key's text. After headers are dropped and remembering is turned
        // off, the stored secrets are empty but has_key stays true.
        host.act("remember", "true");
        String form = Json.write(Json.of("url", "http://example.com/v1", "name", "m", "key", "sk-1",
                "headers", "X-Team: a"));
        host.act("model", form);
        assertEquals("Not saved: extra headers need an https:// address.", state("model").get("note"));
        host.act("model", form.replace("http:", "https:"));
        assertEquals("Saved. Your key and headers are kept encrypted on this phone.", state("model").get("note"));
        assertEquals(List.of("X-Team"), state("model").get("headers"));
        String kept = host.app.getSharedPreferences("hand", 0).getString("secrets", "");
        assertTrue(kept, !kept.isEmpty() && !kept.contains("sk-1"));
        host.act("noheaders", "");
        host.act("remember", "false");
        assertEquals(List.of(), state("model").get("headers"));
        assertEquals(true, state("model").get("has_key"));
        assertEquals("", host.app.getSharedPreferences("hand", 0).getString("secrets", ""));
    }
}
