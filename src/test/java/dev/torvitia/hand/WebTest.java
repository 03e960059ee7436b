/*
 * Tests the app's own browser window, Web, through PhoneTools.call: opening pages while refusing
 * local ones, reading parts, clicking, typing, pressing keys, scrolling, history, tabs and
 * closing. Robolectric's WebView loads nothing and runs no script, so page runs every 20 ms on the
 * main looper. It finishes each new load and answers each new script, and the tests then check the
 * answers along with did and ran. did collects the lines PhoneTools reports, and ran collects the
 * last line of each script it evaluated, in order.
 */
package dev.torvitia.hand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import dev.torvitia.hand.link.Json;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class WebTest {

    private static final String ONE = "https://example.org/1", TWO = "https://example.org/2";
    private Host host;
    private PhoneTools tools;
    /**
     * did receives the lines PhoneTools reports; ran holds the last line of each evaluated script.
     */
    private final List<String> did = new ArrayList<>(), ran = new ArrayList<>();
    /**
     * Each key is the view's hash plus the URL, so each view finishes a given load once, and
     * another tab's view loading the same address is finished too.
     */
    private final Set<String> loaded = new HashSet<>();
    /**
     * The last callback answered, so that a callback is not answered again on the next pass.
     */
    private Object answered;
    private String read;

    @Before
    public void up() throws Exception {
        host = new Host();
        // Robolectric makes its first window slowly, past the 8 s Web waits for it: one is made first.
        Robolectric.buildActivity(Web.class).setup().pause().stop().destroy();
        host.overlay(true);
        // Each line the tools report goes to did.
        tools = new PhoneTools(host.app, did::add, false);
        read = Files.readString(Path.of("src/test/resources/web/read.json"));
        // Starts the loop that plays the page before any test call.
        page();
    }

    @After
    public void down() {
        host.end();
    }

    /**
     * Robolectric's WebView runs no script and loads nothing, so this plays the page on the main
     * thread: a load finishes at once; a read is answered with what page.js read from one.html in
     * Chromium, at the WebView's address, an action with ''.
     */
    private void page() {
        // Until the window exists there is no view, and the loop only reschedules itself.
        WebView view = host.web == null ? null : view();
        if (view != null) {
            ShadowWebView shadow = shadowOf(view);
            String url = shadow.getLastLoadedUrl();
            if (url != null && loaded.add(view.hashCode() + url)) {
                // The address is pushed to the shadow's history so back and forward have entries
                // to move through.
                shadow.pushEntryToHistory(url);
                shadow.getWebViewClient().onPageStarted(view, url, null);
                shadow.getWebViewClient().onPageFinished(view, url);
            }
            var reply = shadow.getLastEvaluatedJavascriptCallback();
            if (reply != null && reply != answered) {
                answered = reply;
                String script = shadow.getLastEvaluatedJavascript();
                // Only the script's last line is kept, and the tests match against its start.
                ran.add(script.substring(script.lastIndexOf('\n') + 1));
                // A read script gets read.json with the view's address spliced in after each
                // opening brace; any other script gets an empty JSON string.
                reply.onReceiveValue(script.contains(".read()")
                        ? Json.write(read.replace("{", "{\"url\": \"" + view.getUrl() + "\", ")) : "\"\"");
            }
        }
        // Reschedules itself every 20 ms for as long as the looper runs.
        new Handler(Looper.getMainLooper()).postDelayed(this::page, 20);
    }

    /** The WebView on the window's screen: the body's second child holds it. */
    private WebView view() {
        ViewGroup body = (ViewGroup) ((ViewGroup) host.web.get().findViewById(android.R.id.content)).getChildAt(0);
        // The body's second child wraps the WebView as its first child.
        return (WebView) ((ViewGroup) body.getChildAt(1)).getChildAt(0);
    }

    private String call(String name, Object... args) throws Exception {
        return host.off(() -> tools.call(name, Json.of(args)));
    }

    private String refused(String name, Object... args) throws Exception {
        try {
            // A call that answers throws an AssertionError carrying the answer, so only a refusal
            // gets past this.
            throw new AssertionError(call(name, args));
        } catch (ExecutionException refused) {
            return refused.getCause().getMessage();
        }
    }

    private String page(String url) throws Exception {
        // The answer expected after a read: the browser line, the title, the address, then the
        // fixture's text.
        return "Torvitia's own browser: everything works here\nOne\n" + url + "\n" + Json.object(Json.parse(read)).get("text");
    }

    @Test
    public void openShowsThePageAndRefusesLocalOnes() throws Exception {
        assertEquals("a page on this phone or its local network is not opened", refused("open", "what", "http://localhost:8080/"));
        // A private address written with a backslash before a host name is refused as well.
        assertEquals("a page on this phone or its local network is not opened", refused("open", "what", "http://192.168.1.1\\example.com"));
        assertEquals(page(ONE), call("open", "what", "example.org/1"));
        // did gets one line for the open, naming only the host.
        assertEquals(List.of("opened example.org"), did);
        // Open runs exactly one script, the read.
        assertEquals(List.of("JSON.stringify(__torvitiaHand.read())"), ran);
    }

    @Test
    public void readGivesThePartAskedForAndRefusesOnePastTheLast() throws Exception {
        call("open", "what", ONE);
        assertEquals(page(ONE), call("read", "part", 1L));
        assertEquals("there is no part 2: the page has 1 part", refused("read", "part", 2L));
    }

    @Test
    public void clickHandsPageJsTheNumberAsTheModelGaveIt() throws Exception {
        call("open", "what", ONE);
        assertEquals(page(ONE), call("click", "element", "[2]"));
        // Index 0 is the read run by open, so the click is at index 1, and the element goes to the
        // page as given, "[2]".
        assertTrue(ran.get(1), ran.get(1).startsWith("window.__torvitiaHand ? __torvitiaHand.click(\"[2]\") : "));
    }

    @Test
    public void typeFillsAFieldAndSubmitsOnlyWhenAsked() throws Exception {
        call("open", "what", ONE);
        call("type", "element", 3L, "text", "tides");
        call("type", "element", 3L, "text", "tides", "submit", true);
        // Each type runs its script and then a read, so the two type scripts sit at indexes 1 and
        // 3.
        assertTrue(ran.get(1), ran.get(1).contains(".type(3,\"tides\",false) : "));
        assertTrue(ran.get(3), ran.get(3).contains(".type(3,\"tides\",true) : "));
        // did holds the open's line and then one line per type.
        assertEquals("typed on a page", did.get(2));
    }

    @Test
    public void pressSendsKnownKeysToThePage() throws Exception {
        call("open", "what", ONE);
        assertEquals(page(ONE), call("press", "key", "Enter"));
        assertEquals("there is no such key", refused("press", "key", "Hyper"));
    }

    @Test
    public void scrollPagesDownAndReads() throws Exception {
        call("open", "what", ONE);
        assertEquals(page(ONE), call("scroll", "direction", "down"));
    }

    @Test
    public void goMovesThroughTheTabsHistoryAndReloads() throws Exception {
        call("open", "what", ONE);
        // With only one page, there is nothing to go back to.
        assertEquals("there is no page to go to", refused("go", "where", "back"));
        view().loadUrl(TWO);
        // TWO is loaded straight on the view, and the test waits up to 1 s for history to allow
        // back.
        host.until(() -> view().canGoBack(), 1000);
        assertEquals(page(ONE), call("go", "where", "back"));
        assertEquals(page(TWO), call("go", "where", "forward"));
        call("go", "where", "reload");
        // The shadow counts the reloads.
        assertEquals(1, shadowOf(view()).getReloadInvocations());
    }

    @Test
    public void tabsAreListedSwitchedToAndClosed() throws Exception {
        call("open", "what", ONE);
        call("open", "what", TWO);
        // The tab opened last is the one in use.
        assertEquals("Torvitia's own browser (switch and close work on these):\n1. " + ONE + " (" + ONE + ")\n2. "
                + TWO + " (" + TWO + ") (in use)", call("list", "action", "list"));
        assertEquals(page(ONE), call("list", "action", "switch", "number", 1L));
        // Closing tab 2 answers with the tabs left, and tab 1 becomes the one in use.
        assertEquals("1. " + ONE + " (" + ONE + ") (in use)", call("list", "action", "close", "number", 2L));
        assertEquals("that is the only tab: use close to close the window", refused("list", "action", "close", "number", 1L));
    }

    @Test
    public void closeEndsTheWindow() throws Exception {
        call("open", "what", ONE);
        assertEquals("closed", call("close"));
        // The window needs the looper pumped to end, and after that read has no browser and falls
        // back to See's refusal.
        host.pump();
        assertFalse(Web.open());
        assertEquals("the phone's person has not switched on seeing apps (in the app: Access, See and type in apps)",
                refused("read"));
    }
}
