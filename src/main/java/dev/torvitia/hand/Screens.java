/*
 * Hosts an app page in a WebView and links it to the Hand. The page loads from a fixed host that
 * OwnFiles answers from APK assets. It reads one JSON snapshot through Phone.state and reports
 * presses through Phone.act. Each press is posted to the view's thread and sent by press to Hand,
 * its store or a system screen, and most presses end with hand.changed so pages can refresh. The
 * caller's Place closes, resizes or re-themes the surface, and Screens only calls it. modelNote is
 * the state shared between saving the model settings and the snapshot the page reads back.
 */
package dev.torvitia.hand;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import dev.torvitia.hand.link.Assistant;
import dev.torvitia.hand.link.Json;
import dev.torvitia.hand.link.Session;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The web pages the app shows: the cube page ({@code cube}) and the other screens
 * ({@code app}, {@code panel}).
 * <p>
 * This is <b>presentation</b> only. It builds a {@code WebView}, serves the page
 * from the APK, and answers the small bridge: <i>what should the page show now</i>
 * (the robot's state, the model, the log, what the phone allows, whether a
 * question is waiting), and <i>what the reader asked for</i>. Every consequence
 * of a press is a {@link Hand} call.
 * <p>
 * The bridge is the {@code Phone} object.
 */
final class Screens {

  /**
   * What a page stands on: the surface that can close, resize or repaint for it.
   */
  interface Place {
    /**
     * Resizes the surface to the given height in dp; the default ignores it, so a Place
     * that cannot resize needs no code.
     */
    default void height(int dp) {
    }

    default void close() {
    }

    /**
     * Called right after a new theme is stored, so the surface can repaint in it; the default does
     * nothing.
     */
    default void theme() {
    }
  }

  /**
   * Package-visible so the owner can place it in its layout; every script and bridge call goes
   * through this one view.
   */
  final WebView view;

  private final Context context;
  private final Hand hand;
  /**
   * One of "cube", "app" or "panel". It picks the text zoom, the background, the start page and
   * whether answering an app question closes the surface, and it is echoed to the page as "kind".
   */
  private final String kind;
  private final Place place;

  /**
   * Insets reported to the page, in dp.
   */
  volatile int top;
  /**
   * Volatile because state() reads them on the WebView bridge thread, not on the thread that sets
   * them.
   */
  volatile int bottom;

  /**
   * The note the model-settings screen shows: why the last save did not happen,
   * or that it did. Read and written under this object's lock, as saves come on the main
   * thread and snapshots on the WebView bridge thread.
   */
  private String modelNote = "";

  Screens(Context context, String kind, Place place) {
    this.context = context;
    this.hand = HandApp.hand(context);
    this.kind = kind;
    this.place = place;
    view = new WebView(context);
    // Everything is set before loadUrl, so the first request already goes through OwnFiles. For a
    // non-cube page, a font scale of 1.15 gives a text zoom of 115, while 1.5 is capped to 130.
    WebSettings web = view.getSettings();
    web.setJavaScriptEnabled(true);
    // With file and content URLs off, OwnFiles reading the assets is the only source of page
    // files.
    web.setAllowFileAccess(false);
    web.setAllowContentAccess(false);
    // The cube keeps its size; other pages follow the phone's font scale, capped at 1.3.
    web.setTextZoom(kind.equals("cube") ? 100
      : Math.round(Math.min(1.3f, context.getResources().getConfiguration().fontScale) * 100));
    view.setVerticalScrollBarEnabled(false);
    view.setWebViewClient(new OwnFiles());
    // Exposed to scripts as window.Phone; its two methods are the page's only way to read state or
    // cause anything.
    view.addJavascriptInterface(new Phone(), "Phone");
    // Every page but the app screen is transparent over what lies behind it.
    if (!kind.equals("app")) {
      // Colour 0 is fully transparent.
      view.setBackgroundColor(0);
    }
    // The host is never fetched; OwnFiles answers it from the APK.
    view.loadUrl(HOME + (kind.equals("cube") ? "cube.html" : ""));
  }

  /**
   * Whether the dark theme applies: chosen outright, or following the system's
   * night mode.
   */
  static boolean dark(Context context) {
    // && binds tighter than ||, so "dark" alone is enough, while "system" also needs the night
    // bit; any other stored value, such as "light", gives false.
    String chosen = HandApp.hand(context).store.theme();
    return chosen.equals("dark") || chosen.equals("system") &&
      (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) ==
        Configuration.UI_MODE_NIGHT_YES;
  }

  /**
   * Tell the page it has something new to read.
   */
  void changed() {
    // The guard makes this a no-op on a page that has not yet defined handChanged, for instance
    // while it is still loading.
    run("window.handChanged && handChanged()");
  }

  /**
   * Hand the page a script to run.
   */
  void run(String script) {
    // The result callback is null, so whatever the script returns is dropped.
    view.evaluateJavascript(script, null);
  }

  /**
   * Whether a notification can reach the reader. Below 33 a notification had no
   * permission to be denied.
   */
  boolean notifications() {
    return Build.VERSION.SDK_INT < 33 ||
      context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") ==
        PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Terminal text is sent only while the terminal runs, and only its last MOST characters: 10,000
   * characters of output give the tail from index 2,000, and shorter text is sent whole.
   */
  private String shell() {
    String all = hand.terminal.running() ? hand.terminal.text() : "";
    return all.substring(Math.max(0, all.length() - MOST));
  }

  /**
   * The key itself never leaves, only whether one is saved. If the saved headers no longer parse,
   * the note is replaced by the reason and the list stays empty, so every snapshot repeats that
   * note until a save or noheaders sets a new one.
   */
  private synchronized Map<String, Object> model() {
    // The header names travel to the page; their values do not.
    List<String> names = new ArrayList<>();
    try {
      names.addAll(Assistant.headers(hand.store.modelHeaders()).keySet());
    } catch (Session.Refused refused) {
      modelNote = "The saved extra headers need fixing: " + refused.getMessage() + ".";
    }
    return Json.of("url", hand.store.modelUrl(), "name", hand.store.modelName(),
      "has_key", !hand.store.modelKey().isEmpty(), "headers", names,
      "remember", hand.store.remembers(), "note", modelNote);
  }

  /**
   * Answer what a control pressed means:
   * <p>
   * {@code allow} / {@code refuse} — one direction, by its grant name ·
   * {@code remember} — the secrets-persistence consent, on or off ·
   * {@code pause} — pause or resume · {@code hide} — go to the cube ·
   * {@code quit} · {@code model} — validate and save the model settings ·
   * {@code noheaders} — clear the saved extra headers, keep the rest ·
   * {@code theme} — set the light/dark/system theme · {@code close} — take the
   * panel down · {@code height} — set the panel's height in dp ·
   * {@code end_terminal} — close the shell · {@code permit} — open the system
   * screen for a grant · {@code app} — answer an open-app question ·
   * {@code repair} — pair again · {@code forget} — forget, stop and offer the
   * uninstall · {@code chat} — send the typed message · {@code clear_chat} —
   * clear the conversation · {@code check} — check for an update ·
   * {@code update} — install the update, asking for the permission first if
   * needed · {@code uninstall} · {@code apps_again} — forget the remembered
   * open-app answers.
   */
  private void press(String kind, String value) {
    // Cases that return skip the hand.changed at the end: close, height, quit, a rejected theme
    // and any unknown kind.
    switch (kind) {
      case "allow", "refuse" -> {
        // Only a grant name found in Hand.GROUPS is applied; other names still reach hand.changed,
        // with nothing altered.
        if (Hand.GROUPS.containsKey(value)) hand.allow(value, kind.equals("allow"));
      }
      case "remember" -> hand.store.remember(value.equals("true"));
      case "model" -> saveModel(value);
      // Removes only the saved headers; the key stays.
      case "noheaders" -> {
        // Rewrites the secrets with the current key and an empty header string, under the note's
        // lock as saveModel does.
        synchronized (this) {
          hand.store.secrets(hand.store.modelKey(), "");
          modelNote = "Saved headers removed.";
        }
      }
      case "pause" -> hand.paused(value.equals("true"));
      case "hide" -> {
        hand.store.hidden(value.equals("true"));
        place.close();
        Keeper.cube(context);
      }
      case "quit" -> {
        place.close();
        Keeper.stop(context);
        // Quitting from the activity also takes its task out of the recents list.
        if (context instanceof Main main) main.finishAndRemoveTask();
        return;
      }
      case "repair" -> hand.pairAgain();
      case "check" -> hand.updates.check();
      case "theme" -> {
        // An unknown theme returns at once, so nothing is stored, repainted or announced.
        if (!THEMES.contains(value)) return;
        hand.store.theme(value);
        place.theme();
      }
      case "close" -> {
        place.close();
        return;
      }
      // Clamped to 0..5000; the state itself does not change.
      case "height" -> {
        // For example "-20" gives 0, "9000" gives 5000, and "abc" parses to 0.
        place.height(Math.max(0, Math.min(5000, number(value))));
        return;
      }
      case "end_terminal" -> hand.terminal.close();
      case "permit" -> permit(value);
      case "app" -> {
        hand.answerApp(value);
        // Only the panel closes after an answer; on other pages the answer is applied and the page
        // stays.
        if (this.kind.equals("panel")) place.close();
      }
      case "forget" -> {
        hand.forget();
        // Stop and offer the uninstall two seconds later.
        view.postDelayed(() -> {
          // Runs on the view's thread after the delay. The change right after forget is announced
          // at once, at the end of press, and this one follows the stop.
          Keeper.stop(context);
          hand.changed();
          uninstall();
        }, 2_000);
      }
      case "chat" -> hand.chat.ask(value);
      // The installer permission comes first when the phone asks for it.
      case "update" -> {
        Intent permission = hand.updates.permission();
        // open closes the surface before showing the permission screen, so in that branch nothing
        // is installed; a later press installs once the grant is in place.
        if (permission != null) open(permission);
        else hand.updates.install();
      }
      case "clear_chat" -> hand.chat.clear();
      case "uninstall" -> uninstall();
      case "apps_again" -> hand.forgetAppAnswers();
      default -> {
        return;
      }
    }
    // Announced after every handled press that did not return, so every page re-reads state.
    hand.changed();
  }

  /// Parse a number sent by the page; anything unreadable counts as 0.
  private static int number(String value) {
    try {
      // parseInt also rejects blanks, decimals and values beyond int range, and all of these
      // become 0.
      return Integer.parseInt(value);
    } catch (NumberFormatException ignored) {
      return 0;
    }
  }

  /**
   * Check and save the model settings sent by the page, and leave a note saying
   * how it went. A blank key or headers field keeps what was saved.
   */
  private synchronized void saveModel(String body) {
    Map<String, Object> form;
    try {
      // A body that does not parse is dropped without changing the note.
      form = Json.object(Json.parse(body));
    } catch (Json.Malformed ignored) {
      return;
    }
    String url = Json.string(form.get("url")).trim();
    String name = Json.string(form.get("name")).trim();
    String key = Json.string(form.get("key")).trim();
    String headers = Json.string(form.get("headers")).trim();
    try {
      // Blank fields are filled from the store before the check, so a saved key or headers are
      // checked again together with the new URL and name.
      if (key.isEmpty()) key = hand.store.modelKey();
      if (headers.isEmpty()) headers = hand.store.modelHeaders();
      // With no URL and no name only the headers are checked; otherwise the whole
      // model must be valid. Either check refuses before anything is written.
      if (url.isEmpty() && name.isEmpty()) Assistant.headers(headers);
      else new Assistant.Model(url, name, key, headers);
      // Reached only after the check passed; an IllegalStateException from either store call lands
      // in the last catch.
      hand.store.model(url, name);
      hand.store.secrets(key, headers);
      // With no key and no headers the note is just "Saved. "; with either present it adds where
      // they are kept, depending on the remember consent.
      modelNote = "Saved. " + (key.isEmpty() && headers.isEmpty() ? ""
        : hand.store.remembers() ? "Your key and headers are kept encrypted on this phone."
        : "Your key and headers are kept until the app closes.");
    } catch (Session.Refused refused) {
      modelNote = "Not saved: " + refused.getMessage() + ".";
    } catch (IllegalStateException nowhere) {
      // An IllegalStateException from the store is reported as the phone being unable to keep the
      // secrets.
      modelNote = "Not saved: this phone can't keep them safely.";
    }
  }

  /**
   * Take the reader to the system screen where a grant is switched. Only the
   * names listed here open anything; any other value does nothing.
   */
  private void permit(String what) {
    // Each name maps to one settings action; the boolean says whether that action takes a package:
    // URI or an EXTRA_APP_PACKAGE extra.
    switch (what) {
      case "notifications" -> settings(Settings.ACTION_APP_NOTIFICATION_SETTINGS, false);
      case "overlay" -> settings(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, true);
      case "battery" -> settings(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, true);
      case "see" -> settings(Settings.ACTION_ACCESSIBILITY_SETTINGS, false);
      case "media" -> settings(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, false);
      case "appinfo" -> settings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, true);
      default -> {
      }
    }
  }

  private void settings(String action, boolean needsPackage) {
    Intent intent = new Intent(action);
    // For "overlay" the intent carries data "package:" followed by this app's package name.
    if (needsPackage) intent.setData(Uri.parse("package:" + context.getPackageName()));
    else intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
    open(intent);
  }

  /**
   * Close the surface that asked, then open the screen. A phone with no screen
   * for the action gets a toast saying where to look instead.
   */
  private void open(Intent intent) {
    // The surface closes first, even when the start then fails.
    place.close();
    try {
      // The main activity can start it as is; anything else needs a new task.
      context.startActivity(
        context instanceof Main ? intent : intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (RuntimeException ignored) {
      // RuntimeException covers ActivityNotFoundException, which is thrown when no activity
      // handles the action.
      Log.w("TorvitiaHand", "this phone has no screen for " + intent.getAction());
      Toast.makeText(context,
        "Look in the phone's Settings, under Apps, Torvitia Hand.", Toast.LENGTH_LONG).show();
    }
  }

  private void uninstall() {
    // ACTION_DELETE with this package's URI asks the system to uninstall the app; the reader still
    // confirms.
    open(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + context.getPackageName())));
  }

  private final class Phone {
    @JavascriptInterface
    public String state() {
      // Status is read once, so status, message and match_code all come from the same snapshot.
      Map<String, Object> snapshot = hand.status();
      List<List<Object>> lines = new ArrayList<>();
      for (String line : hand.store.activity()) {
        // Each activity line is a number, a space, then text, and it becomes a [number, text]
        // pair; "42 paused" turns into [42, "paused"].
        int at = line.indexOf(' ');
        lines.add(List.of(Long.valueOf(line.substring(0, at)), line.substring(at + 1)));
      }

      // The whole snapshot is rebuilt on each call. "off" is copied into a new list, and
      // "app_answers" is true when any "always" or "never" app answer is stored.
      return Json.write(Json.of(
        "kind", kind, "robot", hand.robotName(),
        "status", Json.string(snapshot.get("status")),
        "message", Json.string(snapshot.get("message")),
        "match_code", Json.string(snapshot.get("match_code")),
        "paused", hand.store.paused(), "was_approved", hand.wasApproved(),
        "forgotten", hand.store.forgotten(), "off", new ArrayList<>(hand.store.off()),
        "activity", lines, "theme", hand.store.theme(),
        "version", BuildInfo.VERSION, "top", top, "bottom", bottom,
        "hidden", hand.store.hidden(), "model", model(),
        "chat", Json.of("thinking", hand.chat.thinking(), "lines", hand.chat.lines(), "face", hand.chat.face()),
        "update", hand.updates.show(),
        "allowed", Json.of("overlay", Settings.canDrawOverlays(context),
          "battery", context.getSystemService(PowerManager.class)
            .isIgnoringBatteryOptimizations(context.getPackageName()),
          "notifications", notifications(), "media", Media.allowed(context), "see", See.on()),
        "asking", hand.asking(), "asking_terminal", hand.askingTerminal(),
        "terminal", Json.of("running", hand.terminal.running(), "text", shell()),
        "app_answers", !hand.store.apps("always").isEmpty() || !hand.store.apps("never").isEmpty()
      ));
    }

    /**
     * Apply an action coming from the page, always later on the main thread.
     * Values longer than {@link #MOST} are ignored.
     */
    @JavascriptInterface
    public void act(String kind, String value) {
      // The check runs on the bridge thread. Only accepted actions are queued, and press then runs
      // on the view's thread, where the WebView and the Place may be used.
      if (value.length() > MOST) return;
      view.post(() -> press(kind, value));
    }
  }

  /**
   * The page is a file in the APK and nothing else. Every other request is
   * answered with a bare 404, and no navigation away is allowed.
   */
  private final class OwnFiles extends WebViewClient {
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
      // Only the fixed host with a path listed in FILES maps to an asset: /app.js is read from
      // ui/app.js, while the same path on any other host, or an unlisted path, gets the 404.
      Uri asked = request.getUrl();
      String path = "hand.torvitia.invalid".equals(asked.getHost())
        ? FILES.get(String.valueOf(asked.getPath())) : null;
      if (path != null) {
        try {
          // The type comes from the file ending, so anything else, including the page at /, is
          // served as HTML.
          String type = path.endsWith(".css") ? "text/css" : path.endsWith(".js") ? "text/javascript"
            : path.endsWith(".woff2") ? "font/woff2" : "text/html";
          return new WebResourceResponse(type, "utf-8", context.getAssets().open(path));
        } catch (IOException missing) {
          // A listed file that the assets lack is logged, then falls through to the same 404.
          Log.e("TorvitiaHand", "the app is missing " + path, missing);
        }
      }
      return new WebResourceResponse("text/plain", "utf-8", 404, "Not here", null,
        new ByteArrayInputStream(new byte[0]));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // Returning true cancels every navigation, including links inside the page.
      return true;
    }
  }

  /// Where the pages are loaded from; only OwnFiles answers this host.
  private static final String HOME = "https://hand.torvitia.invalid/";

  /** The longest value accepted from the page, and the longest terminal tail shown. */
  private static final int MOST = 8_000;

  /**
   * Maps request paths to asset paths. The keys are the only URLs a page can load, so a new page
   * file needs an entry here.
   */
  private static final Map<String, String> FILES = Map.ofEntries(
    Map.entry("/", "ui/index.html"),
    Map.entry("/cube.html", "ui/cube.html"),
    Map.entry("/app.css", "ui/app.css"),
    Map.entry("/app.js", "ui/app.js"),
    Map.entry("/float.js", "ui/float.js"),
    Map.entry("/brand.css", "ui/brand.css"),
    Map.entry("/cube.js", "ui/cube.js"),
    Map.entry("/faces.js", "ui/faces.js"),
    Map.entry("/fonts/jetbrains-mono-latin-400-normal.woff2", "ui/fonts/jetbrains-mono-latin-400-normal.woff2"),
    Map.entry("/fonts/jetbrains-mono-latin-600-normal.woff2", "ui/fonts/jetbrains-mono-latin-600-normal.woff2"),
    Map.entry("/fonts/jetbrains-mono-latin-700-normal.woff2", "ui/fonts/jetbrains-mono-latin-700-normal.woff2")
  );

  /**
   * The themes a page may choose; any other value is ignored.
   */
  private static final Set<String> THEMES = Set.of("system", "light", "dark");
}
