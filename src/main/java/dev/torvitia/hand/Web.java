/*
 * Runs an in-app browser window that tools on other threads drive through static calls. Each call
 * finds the shown window, posts its work to the main thread through on(), waits for the answer,
 * then waits for loading to settle and reads the page by running the page.js asset. The window
 * registers itself in shown at the end of onCreate, and open waits for that before doing any work.
 * Tabs are WebViews tagged with their Tab; Chrome turns windows the page makes into tabs, and
 * Client refuses addresses that Address objects to. Things the page did that would leave no trace
 * are kept as notes, handed out with the next read, then cleared.
 */
package dev.torvitia.hand;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import dev.torvitia.hand.link.Address;
import dev.torvitia.hand.link.Json;
import dev.torvitia.hand.link.Pages;
import dev.torvitia.hand.link.Session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

/** The web window the tools drive. `page.js` runs inside the page
 * itself; what the tools ask of the page is worded here, run on the
 * main thread, and answered here. */
public final class Web extends Activity {
    /** The waits, in milliseconds. */
    private static final long SHOW_MS = 8000, LOAD_MS = 10000,
        PLAYER_MS = 3000, ANSWER_MS = 10000, SETTLE_MS = 800;
    /** The most tabs kept, and the most notes said with one answer. */
    private static final int MOST_TABS = 12, MOST_NOTES = 5;

    /** The window while it is shown; the tools act on it. */
    private static volatile Web shown;
    /** The main thread. */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** Where the tools sleep until the window exists. */
    private static final Object OPENING = new Object();

    /** Key names, against the Android keys that send them. */
    private static final Map<String, Integer> KEYS = Map.of(
        "Enter", KeyEvent.KEYCODE_ENTER, "Escape", KeyEvent.KEYCODE_ESCAPE,
        "Tab", KeyEvent.KEYCODE_TAB, "Backspace", KeyEvent.KEYCODE_DEL,
        "ArrowDown", KeyEvent.KEYCODE_DPAD_DOWN, "ArrowUp", KeyEvent.KEYCODE_DPAD_UP,
        "PageDown", KeyEvent.KEYCODE_PAGE_DOWN, "PageUp", KeyEvent.KEYCODE_PAGE_UP,
        "Home", KeyEvent.KEYCODE_MOVE_HOME, "End", KeyEvent.KEYCODE_MOVE_END);

    /** One tab: its WebView, and whether it is loading. */
    private static final class Tab {
        /**
         * The WebView's tag points back to this Tab, which is how the clients and onCloseWindow
         * find it.
         */
        final WebView view;
        /** True while a page is loading; it becomes false at its
         * finish. */
        volatile boolean loading;
        Tab(WebView view) { this.view = view; }
    }

    /** The tab in use. */
    private volatile Tab inUse;

    /** The tab the screen is showing, or the first one. */
    private Tab view() {
        // Found by comparing each tab's WebView with the one on the screen, by identity.
        for (Tab tab : tabs) if (tab.view == view) return tab;
        return tabs.get(0);
    }

    /**
     * The WebView on the screen; use sets it together with inUse, and key presses, history moves
     * and the address bar work on it.
     */
    private WebView view;
    /**
     * Holds exactly one WebView at a time: the one in use.
     */
    private FrameLayout frame;
    /**
     * The address bar, set on every use, and by the client whenever the screen's tab starts or
     * finishes a page.
     */
    private TextView address;

    /** What would otherwise leave no trace: refused loads, blocked
     * dialogs, downloads that were not started; said after the page's
     * answer, and only a few. */
    private final List<String> notes = new ArrayList<>();
    /** The tabs there are, the page's windows among them; their order
     * is the one the tab list numbers. */
    private final List<Tab> tabs = new ArrayList<>();
    /**
     * Shows the screen tab's position, as in 2/3, only when there are two or more tabs; tapping it
     * opens the tab menu.
     */
    private TextView count;

    /** Shows the window with the page at that address, in a tab that
     * already has it if there is one, and reads the page once it
     * settles. */
    static String open(Context context, String address) throws Session.Refused {
        // An address Address objects to is refused before the window is even started;
        // Address.problem answers null when it has nothing against it.
        String why = Address.problem(address);
        if (why != null) throw new Session.Refused(why);
        try {
            // SINGLE_TOP reuses a window already on top instead of stacking a second one; NEW_TASK
            // lets a context that is not an activity start it.
            context.startActivity(new Intent(context, Web.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (RuntimeException refusing) {
            throw new Session.Refused(
                "Android did not show Torvitia's web window"
                + " (" + refusing.getClass().getSimpleName() + ")");
        }
        // Blocks until onCreate has registered the window, or refuses after SHOW_MS.
        Web window = waitShown();
        window.on(reply -> {
            // A tab already at the address, or a blank one, is reused; only when there is none is
            // a tab made, and keepFew then trims the list to MOST_TABS.
            Tab tab = window.tabFor(address);
            if (tab == null) {
                tab = window.newTab();
                window.keepFew();
            }
            // A page is not loaded again because it is asked for.
            String is = tab.view.getUrl();
            // Both forms count as already there, because an address asked for without a final
            // slash may be reported back with one.
            if (!address.equals(is) && !(address + "/").equals(is)) {
                // Set before loadUrl so that settled sees a load under way even before
                // onPageStarted fires, and does not read the old page.
                tab.loading = true;
                tab.view.loadUrl(address);
            }
            window.use(tab);
            reply.accept("");
        });
        return window.settled();
    }

    /** Waits, up to SHOW_MS, for the window to register itself. */
    private static Web waitShown() throws Session.Refused {
        // A deadline rather than a fixed wait, so a spurious or early wake-up only waits out what
        // is left.
        long at = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(SHOW_MS);
        synchronized (OPENING) {
            while (shown == null) {
                long wait = TimeUnit.NANOSECONDS.toMillis(
                    at - System.nanoTime());
                // This also keeps the wait from reaching OPENING.wait(0), which would wait with no
                // limit; a remainder under one millisecond truncates to 0 and counts as expired.
                if (wait <= 0) throw new Session.Refused(
                    "the phone did not show Torvitia's web window");
                try { OPENING.wait(wait); }
                catch (InterruptedException cut) {
                    // The interrupt flag is restored so the caller can still see it.
                    Thread.currentThread().interrupt();
                    throw new Session.Refused("stopped");
                }
            }
            return shown;
        }
    }

    /** The window shown, or a refusal when there is none. */
    private static Web current() throws Session.Refused {
        // Read once into a local, since onDestroy may clear shown meanwhile.
        Web window = shown;
        if (window == null) throw new Session.Refused(
            "no page is open in Torvitia's web window: open one first");
        return window;
    }

    /** Reads the page in use. */
    static String read(int part) throws Session.Refused {
        return current().page(part);
    }

    /** Calls one of page.js's actions on the page, then reads what
     * the page became. */
    static String act(String function, Object... args) throws Session.Refused {
        Web window = current();
        // The arguments become a JSON array whose brackets are stripped to give an argument list:
        // (3, "go") writes as [3,"go"] and is called as function(3,"go").
        String list = Json.write(Arrays.asList(args));
        // When page.js is not on the page, the expression yields a message instead; only an empty
        // answer counts as success, and anything else becomes the refusal's reason.
        String wording = "window.__torvitiaHand"
            + " ? __torvitiaHand." + function + "(" + list.substring(1, list.length() - 1) + ")"
            + " : 'read it again and use a number it shows'";
        String missed = window.script(wording);
        // Long answers are cut to 400 characters.
        if (!missed.isEmpty()) throw new Session.Refused(
            missed.length() > 400 ? missed.substring(0, 400) : missed);
        return window.settled();
    }

    /** A key, as the page takes it: pressed in the focused field,
     * or in the page. */
    static String press(String name) throws Session.Refused {
        Web window = current();
        Integer code = KEYS.get(name);
        if (code == null) throw new Session.Refused("there is no such key");
        window.on(reply -> {
            // Focus goes to the WebView first so that the key reaches the page's focused field; a
            // down and an up make one press.
            window.view.requestFocus();
            window.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            window.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            reply.accept("");
        });
        return window.settled();
    }

    /** Lists the tabs, switches to one, or closes one. */
    static String tabs(String action, int number) throws Session.Refused {
        Web window = current();
        // The whole decision runs on the main thread, where tabs is changed; a leading ! marks a
        // refusal, so it can be told apart from a list.
        String missed = window.on(reply -> {
            // Numbers are 1-based and are checked for every action but list: with 3 tabs, 0 or 4
            // is refused.
            if (!action.equals("list") && (number < 1 || number > window.tabs.size())) {
                reply.accept("!there are " + window.tabs.size() + " tab(s)");
                return;
            }
            // drop would close the window when the last tab goes, so this is refused and the close
            // tool is named instead.
            if (action.equals("close") && window.tabs.size() == 1) {
                reply.accept("!that is the only tab: use close to close the window");
                return;
            }
            if (action.equals("switch")) {
                window.use(window.tabs.get(number - 1));
                reply.accept("");
                return;
            }
            // After a close, the list is built from what is left, so the caller sees the new
            // numbering.
            if (action.equals("close")) window.drop(window.tabs.get(number - 1));
            StringBuilder list = new StringBuilder();
            for (int i = 0; i < window.tabs.size(); i++) {
                WebView one = window.tabs.get(i).view;
                // Each line gives the number, the title cut to 120 characters, and the address,
                // cut to 200, in brackets, with the screen's tab marked as in use.
                list.append(i == 0 ? "" : "\n").append(i + 1).append(". ")
                    .append(cut(one.getTitle(), 120)).append(" (")
                    .append(cut(one.getUrl(), 200)).append(")")
                    .append(one == window.view ? " (in use)" : "");
            }
            reply.accept(list.toString());
        });
        if (missed.startsWith("!")) throw new Session.Refused(missed.substring(1));
        // A switch starts no load, so it answers with the page read at once, without settled's
        // wait.
        return action.equals("switch") ? window.page(1) : missed;
    }

    /** A text, never past a size; null reads as empty. */
    private static String cut(String text, int most) {
        if (text == null) return "";
        return text.length() <= most ? text : text.substring(0, most);
    }

    /**
     * Moves the screen's tab back or forward in its history, or reloads it, then waits for it to
     * settle; back or forward with no history, or an unknown direction, is refused.
     */
    static String go(String direction) throws Session.Refused {
        Web window = current();
        String missed = window.on(reply -> {
            if (direction.equals("back") && window.view.canGoBack())
                window.view.goBack();
            else if (direction.equals("forward") && window.view.canGoForward())
                window.view.goForward();
            else if (direction.equals("reload")) window.view.reload();
            else { reply.accept("there is no page to go to"); return; }
            reply.accept("");
        });
        if (!missed.isEmpty()) throw new Session.Refused(missed);
        return window.settled();
    }

    /** Whether the window exists; it neither waits nor starts it. */
    static boolean open() {
        return shown != null;
    }

    /** How many tabs the window has: none when it is not there. */
    static int count() throws Session.Refused {
        Web window = shown;
        if (window == null) return 0;
        // The size is read on the main thread, where tabs changes, and handed back as text.
        return Integer.parseInt(window.on(
            reply -> reply.accept(String.valueOf(window.tabs.size()))));
    }

    /** Brings the window to the front, starting it if need be. */
    static void front(Context context) {
        context.startActivity(new Intent(context, Web.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Closes the window, if it is shown. */
    static void close() {
        Web window = shown;
        // Posted, because finishing happens on the main thread; this returns before the window is
        // gone.
        if (window != null) MAIN.post(window::finishAndRemoveTask);
    }

    /** Closes the window, then clears the cookies and everything the
     * pages stored. */
    static void forget(Context context) {
        close();
        // Posted after the close, so on the main queue it runs once the finish has been asked for.
        MAIN.post(() -> {
            CookieManager.getInstance().removeAllCookies(null);
            WebStorage.getInstance().deleteAllData();
        });
    }

    /** Work run on the main thread; it answers through the consumer. */
    private interface Work { void run(Consumer<String> answer); }

    /** Runs work on the main thread and waits up to ANSWER_MS for its
     * answer. */
    private String on(Work work) throws Session.Refused {
        // Completed once from the main thread: with the work's answer, or exceptionally when the
        // window is gone.
        CompletableFuture<String> came =
            new CompletableFuture<>();
        MAIN.post(() -> {
            if (isDestroyed()) {
                // A destroyed window has no WebViews left to work on.
                came.completeExceptionally(new IllegalStateException("closed"));
                return;
            }
            // The work may answer later, as evaluateJavascript does; until it calls the consumer,
            // the caller keeps waiting, up to ANSWER_MS.
            work.run(value -> came.complete(value));
        });
        try { String value = came.get(ANSWER_MS, TimeUnit.MILLISECONDS);
            return value == null ? "" : value; }
        catch (TimeoutException notReady) {
            throw new Session.Refused("the page did not answer");
        }
        catch (ExecutionException closed) {
            // The only exceptional completion is the destroyed-window case above.
            throw new Session.Refused("Torvitia's web window was closed");
        }
        catch (InterruptedException cut) {
            Thread.currentThread().interrupt();
            throw new Session.Refused("stopped");
        }
    }

    private String script(String code) throws Session.Refused {
        // evaluateJavascript answers with the result written as JSON, so a string comes back
        // quoted; parsing it and Json.string give plain text, and an empty answer is read as null.
        String came = on(reply -> view.evaluateJavascript(code, reply::accept));
        try { return Json.string(Json.parse(came.isEmpty() ? "null" : came)); }
        catch (Json.Malformed badly) {
            throw new Session.Refused("the page gave an answer that makes no sense");
        }
    }

    private static void rest(long ms) throws Session.Refused {
        try { Thread.sleep(ms); }
        catch (InterruptedException cut) {
            Thread.currentThread().interrupt();
            throw new Session.Refused("stopped");
        }
    }

    /** Waits for the page in use to settle, then reads it; called off
     * the main thread. */
    private String settled() throws Session.Refused {
        // A first pause lets a load set off by an action begin; then loading is polled every 200
        // ms for at most LOAD_MS, about 50 polls, and the page is read regardless.
        rest(SETTLE_MS);
        for (long waited = 0; loading() && waited < LOAD_MS; waited += 200)
            rest(200);
        return page(1);
    }

    /** Whether the tab in use is loading. */
    private boolean loading() {
        // Read once, since inUse can change on the main thread at any time.
        Tab there = inUse;
        return there != null && there.loading;
    }

    private String page(int part) throws Session.Refused {
        for (long waited = 0; ; waited += 300) {
            Map<?, ?> read;
            // page.js goes in with every read, so a page that has navigated since the last read
            // has its reader again.
            try { read = Json.object(Json.parse(script(asset() + "\nJSON.stringify(__torvitiaHand.read())"))); }
            catch (Json.Malformed badly) { throw new Session.Refused("the page could not be read"); }
            // A page still loading is read again, for up to PLAYER_MS.
            if (!Pages.loading(read) || waited >= PLAYER_MS) {
                // Notes are taken and cleared on the main thread, where they are added; were is
                // filled before Pages.text uses it, because on waits for the answer.
                List<String> were = new ArrayList<>();
                on(reply -> {
                    were.addAll(notes);
                    notes.clear();
                    reply.accept("");
                });
                return Pages.text(read, part, were);
            }
            // Up to PLAYER_MS this gives 11 reads: at 0, 300, and so on up to 3000 ms.
            rest(300);
        }
    }

    /** page.js, from the APK's assets; failing to read it is the app
     * broken, not the page. */
    private String asset() throws Session.Refused {
        // Read whole on every call, in 8 KB pieces, and decoded as UTF-8.
        try (InputStream asset = getAssets().open("page.js")) {
            ByteArrayOutputStream whole = new ByteArrayOutputStream();
            byte[] piece = new byte[8192];
            for (int took; (took = asset.read(piece)) > 0;) whole.write(piece, 0, took);
            return new String(whole.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException broken) {
            throw new Session.Refused("the app is missing its page reader");
        }
    }

    /**
     * Each note is cut to 200 characters, and any past MOST_NOTES is lost until the next read
     * empties the list.
     */
    private void note(String what) {
        // Only the first few are kept.
        if (notes.size() < MOST_NOTES)
            notes.add(what.length() > 200 ? what.substring(0, 200) : what);
    }

    /** Turns the page's dialogs into notes and its new windows into
     * tabs, and denies it every permission. */
    private final class Chrome extends WebChromeClient {
        /**
         * The new WebView is handed to the page through the transport message and made the tab in
         * use; only then does keepFew run, so the tab just made is never the one dropped.
         */
        @Override public boolean onCreateWindow(WebView was, boolean dialog,
                boolean userGesture, Message to) {
            // A target=_blank or a window.open becomes a tab of this
            // same window, and the one in use.
            Tab child = newTab();
            ((WebView.WebViewTransport) to.obj).setWebView(child.view);
            to.sendToTarget();
            use(child);
            keepFew();
            return true;
        }
        @Override public void onCloseWindow(WebView closed) {
            // window.close(): the page's tab is dropped.
            drop((Tab) closed.getTag());
        }
        @Override public void onPermissionRequest(PermissionRequest asked) {
            // Every request the page makes, such as camera or microphone, is denied.
            asked.deny();
        }
        @Override public void onGeolocationPermissionsShowPrompt(String url,
                GeolocationPermissions.Callback cb) {
            // Denied and not remembered, so the next request is denied the same way.
            cb.invoke(url, false, false);
        }
        @Override public boolean onJsAlert(WebView v, String u, String message,
                JsResult r) { return said(message, r); }
        @Override public boolean onJsConfirm(WebView v, String u, String message,
                JsResult r) { return said(message, r); }
        @Override public boolean onJsPrompt(WebView v, String u, String message,
                String input, JsPromptResult r) { return said(message, r); }
        /** The page is always let leave. */
        @Override public boolean onJsBeforeUnload(WebView v, String u, String message,
                JsResult r) {
            r.confirm();
            return true;
        }
        /**
         * cancel dismisses the dialog as declined: an alert just closes, a confirm gets false and
         * a prompt gets null; returning true keeps WebView from showing its own dialog.
         */
        private boolean said(String message, JsResult took) {
            note("the page showed a message: " + message);
            took.cancel();
            return true;
        }
    }

    /** Keeps the tabs off the addresses Address refuses, and tracks
     * their loading. */
    private final class Client extends WebViewClient {
        /** Whether Address refuses the address; a refusal is noted. */
        private boolean refused(String address) {
            // Used for main-frame loads and the page's frames alike; every refusal leaves a note.
            String why = Address.problem(address);
            if (why != null) note("a link was not followed: " + why);
            return why != null;
        }
        @Override public boolean shouldOverrideUrlLoading(WebView v,
                WebResourceRequest to) {
            // Returning true stops the load. A main-frame address is always checked; a frame's is
            // checked unless it is an about: address such as about:blank.
            return to.isForMainFrame() ? refused(to.getUrl().toString())
                : !to.getUrl().toString().startsWith("about:")
                    && refused(to.getUrl().toString());
        }
        /** Subresources do not pass through the override at all, so
         * a refused http(s) address is answered here with an empty
         * refusal. */
        @Override public WebResourceResponse shouldInterceptRequest(WebView v,
                WebResourceRequest request) {
            String address = request.getUrl().toString();
            String scheme = String.valueOf(request.getUrl().getScheme());
            // Returning null lets WebView load as usual: anything that is not http or https
            // passes, and so does an address Address accepts; the rest get an empty 403.
            // String.valueOf turns a missing scheme into text, so the comparisons never fail. No
            // note is made here.
            return !scheme.equals("http") && !scheme.equals("https")
                || Address.problem(address) == null ? null
                : new WebResourceResponse("text/plain", "utf-8", 403, "Refused",
                    null, new ByteArrayInputStream(new byte[0]));
        }
        /**
         * Every WebView made by newTab carries its Tab as its tag.
         */
        private Tab tab(WebView of) { return (Tab) of.getTag(); }
        /** Loading from the moment it starts, however the load was
         * asked for. */
        @Override public void onPageStarted(WebView v, String mainframeURL,
                Bitmap icon) {
            tab(v).loading = true;
            if (v == view) address.setText(mainframeURL);
            // A redirect, or a load that skipped the override, is stopped here and replaced by
            // about:blank; about: addresses are exempt, so the blank page does not trip this
            // again.
            if (!mainframeURL.startsWith("about:") && refused(mainframeURL)) {
                v.stopLoading();
                v.loadUrl("about:blank");
            }
        }
        @Override public void onPageFinished(WebView v, String mainframeURL) {
            // Clears the flag that settled polls.
            tab(v).loading = false;
            if (v == view) address.setText(mainframeURL);
        }
        @Override public void onReceivedError(WebView v, WebResourceRequest to,
                WebResourceError why) {
            // Only the main frame's failures are noted; a failed image or script stays silent.
            if (to.isForMainFrame()) note("the page could not be loaded: "
                + why.getDescription());
        }
        @Override public boolean onRenderProcessGone(WebView v,
                RenderProcessGoneDetail why) {
            // The renderer is gone: the window closes.
            finishAndRemoveTask();
            // Returning true tells WebView the crash was dealt with, so the app is not ended with
            // it.
            return true;
        }
    }

    @Override protected void onCreate(Bundle keep) {
        super.onCreate(keep);
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        // The system bars and the keyboard pad the window.
        body.setOnApplyWindowInsetsListener((v, insets) -> {
            // Inset types are only read from API 30 on; below that, no padding is added.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            }
            return insets;
        });
        // The window draws under the system bars, and the padding above keeps the bar and the page
        // clear of them.
        if (Build.VERSION.SDK_INT >= 30)
            getWindow().setDecorFitsSystemWindows(false);
        // What the page does not cover takes the app's light or dark
        // colours.
        boolean night = Screens.dark(this);
        body.setBackgroundColor(
            getColor(night ? R.color.surface_dark : R.color.surface_light));
        LinearLayout bar = new LinearLayout(this);
        // Sizes are written in dp and turned into pixels; 48 dp is the touch size of the counter
        // and the close button.
        float dp = getResources().getDisplayMetrics().density;
        bar.setPadding(Math.round(16 * dp), 0, Math.round(6 * dp), 0);
        bar.setMinimumHeight(Math.round(48 * dp));
        bar.setGravity(Gravity.CENTER_VERTICAL);
        address = new TextView(this);
        address.setSingleLine(true);
        address.setTextSize(12);
        address.setTypeface(Typeface.createFromAsset(getAssets(),
            "ui/fonts/jetbrains-mono.ttf"));
        address.setTextColor(getColor(night ? R.color.muted_dark : R.color.muted_light));
        address.setEllipsize(TextUtils.TruncateAt.END);
        // Weight 1 with zero width lets the address take whatever the counter and button leave.
        bar.addView(address, new LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        count = new TextView(this);
        count.setTextSize(12);
        count.setTypeface(address.getTypeface());
        count.setTextColor(getColor(night ? R.color.muted_dark : R.color.muted_light));
        count.setGravity(Gravity.CENTER);
        count.setMinWidth(Math.round(48 * dp));
        count.setMinHeight(Math.round(48 * dp));
        count.setOnClickListener(tapped -> choose());
        bar.addView(count);
        ImageButton away = new ImageButton(this, null,
            android.R.attr.borderlessButtonStyle);
        away.setImageResource(R.drawable.close);
        away.setColorFilter(getColor(night ? R.color.muted_dark
            : R.color.muted_light));
        away.setContentDescription("Close");
        // The close button ends the task, unlike back, which only sends it behind.
        away.setOnClickListener(tapped -> finishAndRemoveTask());
        bar.addView(away, new LinearLayout.LayoutParams(Math.round(48 * dp),
            Math.round(48 * dp)));
        body.addView(bar);
        Main.bars(this);
        frame = new FrameLayout(this);
        // The first tab is made and shown before the window is registered, so a tool never finds
        // it without a tab.
        use(newTab());
        body.addView(frame, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(body);
        // Registered last, once the bar, the frame and the first tab exist; notifyAll wakes every
        // waitShown.
        synchronized (OPENING) {
            shown = this;
            OPENING.notifyAll();
        }
    }

    /**
     * Each tab gets its own WebView, Client and Chrome, and is added at the end of tabs.
     */
    private Tab newTab() {
        WebView made = new WebView(this);
        WebSettings rules = made.getSettings();
        rules.setJavaScriptEnabled(true);
        rules.setDomStorageEnabled(true);
        // A page gets neither files nor content URIs.
        rules.setAllowFileAccess(false);
        rules.setAllowContentAccess(false);
        rules.setGeolocationEnabled(false);
        // Needed for onCreateWindow to be called at all; target=_blank and window.open then become
        // tabs.
        rules.setSupportMultipleWindows(true);
        rules.setMediaPlaybackRequiresUserGesture(false);
        // No http content inside https pages.
        rules.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CookieManager.getInstance().setAcceptThirdPartyCookies(made, false);
        made.setWebViewClient(new Client());
        made.setWebChromeClient(new Chrome());
        // Downloads are not started; a note says so.
        made.setDownloadListener((url, userAgent, contentDisposition,
                mimeType, contentLength) -> note("a download was not started"));
        Tab tab = new Tab(made);
        // The tag links the WebView back to its Tab, for the clients and onCloseWindow.
        made.setTag(tab);
        tabs.add(tab);
        return tab;
    }

    /** Puts a tab on the screen; there is never more than one there. */
    private void use(Tab tab) {
        // view and inUse always change together, and the frame then holds only this WebView.
        view = tab.view;
        inUse = tab;
        frame.removeAllViews();
        frame.addView(view);
        saying();
    }

    private void saying() {
        address.setText(view.getUrl());
        // With 3 tabs and the second shown, this reads 2/3; with one tab, the counter is hidden.
        count.setText(tabs.size() > 1 ? (tabs.indexOf(view()) + 1) + "/" + tabs.size() : "");
        count.setVisibility(tabs.size() > 1 ? View.VISIBLE : View.GONE);
    }

    /** The tab already at that address, or a blank one; null when
     * there is none. */
    private Tab tabFor(String address) {
        // An exact address wins, then the same with a final slash, and only then a blank tab, one
        // with no address yet or an about: one; so an address asked for without its slash still
        // finds a tab that holds it with one.
        for (String want : new String[]{address, address + "/"})
            for (Tab tab : tabs)
                if (want.equals(tab.view.getUrl())) return tab;
        for (Tab tab : tabs)
            if (tab.view.getUrl() == null || tab.view.getUrl().startsWith("about:"))
                return tab;
        return null;
    }

    /** Keeps at most MOST_TABS tabs: the oldest is dropped, but never
     * the one on the screen. */
    private void keepFew() {
        while (tabs.size() > MOST_TABS) drop(tabs.get(0) == view() ? tabs.get(1) : tabs.get(0));
    }

    /** Removes a tab and destroys its WebView; the last tab is kept,
     * and the window closes instead. */
    private void drop(Tab tab) {
        // Taken before the removal, to know whether the screen must move to another tab.
        boolean watched = tab.view == view;
        tabs.remove(tab);
        if (tabs.isEmpty()) {
            // The last tab is put back, so tabs is never empty while the window finishes; its
            // WebView is left for onDestroy.
            tabs.add(tab);
            finishAndRemoveTask();
            return;
        }
        // When the screen's tab goes, the newest tab left is shown, which also takes the old
        // WebView out of the frame before it is destroyed.
        if (watched) use(tabs.get(tabs.size() - 1));
        tab.view.destroy();
        saying();
    }

    /** A menu of the tabs, to pick the one shown. */
    private void choose() {
        // Anchored at the counter; each item's id is its index in tabs, and it shows the title, or
        // the address when there is no title, cut to 60 characters.
        PopupMenu menu = new PopupMenu(this, count);
        for (int i = 0; i < tabs.size(); i++)
            menu.getMenu().add(0, i, i, cut(tabs.get(i).view.getTitle() == null
                ? tabs.get(i).view.getUrl() : tabs.get(i).view.getTitle(), 60));
        menu.setOnMenuItemClickListener(one -> {
            // The index is checked again because tabs may have shrunk while the menu was open.
            if (one.getItemId() < tabs.size()) use(tabs.get(one.getItemId()));
            return true;
        });
        menu.show();
    }

    @Override public void onBackPressed() {
        // History comes first, then closing the tab; with one tab and no history the window is
        // only sent behind, not finished, so shown stays set.
        if (view.canGoBack()) view.goBack();
        else if (tabs.size() > 1) drop(view());
        else moveTaskToBack(true);
    }

    @Override protected void onDestroy() {
        // Cleared only if it still points here, so a newer window's registration is not undone.
        if (shown == this) shown = null;
        // The frame is emptied first, so no WebView is destroyed while still on the screen; a last
        // tab that drop kept is destroyed here too.
        frame.removeAllViews();
        // The views are taken off the screen before they are destroyed.
        for (Tab tab : tabs) tab.view.destroy();
        super.onDestroy();
    }
}
