/*
 * Tests See, which reads and works other apps on the phone, through PhoneTools.call against the
 * Clock app and the browser and terminal packages set up by the Host stub. Each test first sets up
 * the phone: it opens the app, grants the overlay and, for on, permits See and may mark an app
 * "always". Calls run off the main thread through host.off, so a refusal comes wrapped in an
 * ExecutionException. answered runs the call on a thread of its own and gives the person's reply
 * on the page while the call waits.
 */
package dev.torvitia.hand;

import static android.view.accessibility.AccessibilityNodeInfo.ACTION_CLICK;
import static android.view.accessibility.AccessibilityNodeInfo.ACTION_SCROLL_FORWARD;
import static android.view.accessibility.AccessibilityNodeInfo.ACTION_SET_TEXT;
import static android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dev.torvitia.hand.link.Json;
import dev.torvitia.hand.link.Session;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.FutureTask;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class SeeTest {

    private Host host;
    private PhoneTools tools;

    /**
     * Every test sets host through phone, which this needs.
     */
    @After
    public void end() {
        host.end();
    }

    /** The person opens the app and lets it open apps. */
    private void phone() throws Exception {
        host = new Host();
        // The line sink drops every reported line.
        tools = new PhoneTools(host.app, line -> {}, false);
        host.open();
        host.overlay(true);
    }

    /** ... and switches See on through its page. */
    private void on(String always) throws Exception {
        phone();
        host.act("permit", "see");
        // Marking the package "always" lets open go ahead without asking the person.
        if (always != null) HandApp.hand(host.app).store.app(always, "always");
    }

    private String call(String name, Object... args) throws Exception {
        return host.off(() -> tools.call(name, Json.of(args)));
    }

    private String refused(String name, Object... args) throws Exception {
        try {
            // The prefix makes any answer that is not a refusal show up as a failed comparison in
            // the test.
            return "answered: " + call(name, args);
        } catch (java.util.concurrent.ExecutionException e) {
            assertTrue(e.getCause() instanceof Session.Refused);
            return e.getCause().getMessage();
        }
    }

    /** The call waits on the person's answer, given on the page. */
    private String answered(String word, String name, Object... args) throws Exception {
        // tools.call blocks until the person answers, so it runs on its own thread while this
        // thread gives the answer on the page.
        FutureTask<String> call = new FutureTask<>(() -> tools.call(name, Json.of(args)));
        new Thread(call).start();
        Hand hand = HandApp.hand(host.app);
        // The question is up once hand.asking is set, waiting up to 20 s.
        assertTrue(host.until(() -> hand.asking() != null, 20_000));
        assertEquals("Clock", hand.asking());
        host.act("app", word);
        host.until(call::isDone, 20_000);
        // get returns the answer, or throws what the call threw.
        return call.get();
    }

    @Test
    public void openedAppIsReadOnceThePersonSaysOnce() throws Exception {
        on(null);
        String read = answered("once", "open", "what", "Clock");
        // The app's screen comes back numbered from 1, fields with their text and hint.
        assertEquals("The person's app in front: Clock\n[1] Clock\n[2] field: \"\" (Search)\n[3] button: OK", read);
        assertTrue(See.on());
        // Allowing once stores no "always" grant for the app.
        assertTrue(HandApp.hand(host.app).store.apps("always").isEmpty());
    }

    @Test
    public void clickPressesTheNumberedButton() throws Exception {
        on("com.android.deskclock");
        call("open", "what", "Clock");
        assertEquals("pressed [3]: read shows what happened", call("click", "element", "[3]"));
        // host.done records each action the stub performed, as the action id and then the node's
        // text.
        assertTrue(host.done.toString(), host.done.contains(ACTION_CLICK + " OK"));
    }

    @Test
    public void typeFillsTheFieldAndSubmits() throws Exception {
        on("com.android.deskclock");
        call("open", "what", "Clock");
        // The element may be given as a number, such as 2L here, as well as a string such as
        // "[3]".
        assertEquals("typed into 2 and submitted it", call("type", "element", 2L, "text", "alarm", "submit", true));
        assertTrue(host.done.toString(), host.done.contains(ACTION_SET_TEXT + " alarm"));
        // ACTION_IME_ENTER is an AccessibilityAction, so its id is what gets recorded.
        assertTrue(host.done.toString(), host.done.contains(ACTION_IME_ENTER.getId() + " alarm"));
        assertTrue(call("read").contains("[2] field: \"alarm\""));
    }

    @Test
    public void scrollMovesTheList() throws Exception {
        on("com.android.deskclock");
        call("open", "what", "Clock");
        call("scroll", "direction", "down");
        assertTrue(host.done.toString(), host.done.contains(ACTION_SCROLL_FORWARD + " null"));
    }

    @Test
    public void listNamesTheAppInFront() throws Exception {
        on("com.android.deskclock");
        call("open", "what", "Clock");
        assertEquals("1. The person's app in front: Clock", call("list", "action", "list"));
    }

    @Test
    public void offSeesNothing() throws Exception {
        phone();
        assertFalse(See.on());
        // With See off, open answers with a notice, while read throws a refusal.
        assertTrue(call("open", "what", "Clock").contains("not allowed on this phone yet"));
        assertTrue(refused("read").contains("not switched on seeing apps"));
    }

    @Test
    public void noIsRefusedAndKept() throws Exception {
        on(null);
        // A "never" answer still comes back as text, but it is stored, so the next open is
        // refused.
        assertEquals("opened Clock. its person said no to Clock.", answered("never", "open", "what", "Clock"));
        assertTrue(See.never(host.app, "com.android.deskclock"));
        assertEquals("Clock is its person's own, and never opened", refused("open", "what", "Clock"));
    }

    @Test
    public void readsOnlyWhatIsThere() throws Exception {
        on("com.android.deskclock");
        call("open", "what", "Clock");
        // Each refusal names the app or element it was about.
        assertEquals("Clock has no part 2", refused("read", "part", 2L));
        assertEquals("there is no element 4: read numbers them", refused("click", "element", "4"));
        assertEquals("element 1 is not a text field", refused("type", "element", "1", "text", "x"));
    }

    @Test
    public void theirBrowserAndTerminalAreNeverOpened() throws Exception {
        on(null);
        assertTrue(refused("open", "what", "Chrome").startsWith("the person's browser is never opened"));
        assertTrue(refused("open", "what", "Termux").startsWith("the person's terminal is never opened"));
        // Only real browser packages count as browsers: Clock does not.
        assertFalse(See.browser(host.app, "com.android.deskclock"));
        // Where the person opened their browser, it is only read.
        host.app.startActivity(new android.content.Intent().setClassName("com.android.chrome", "com.android.chrome.Main")
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
        host.pump();
        // When the person opened the browser, only read and scroll are offered.
        assertEquals(java.util.List.of("read", "scroll"), See.get().offers());
        assertTrue(refused("click", "element", "3").startsWith("in its person's browser it only reads"));
    }
}
