/*
 * Hosts the web-drawn page and ties it to the Hand's lifetime. onResume marks the screen as in
 * front, starts the Keeper, subscribes refresh to the Hand and redraws; onPause drops the
 * subscription and lets the cube settle again. Canvas and system-bar colours are worked out again
 * on create, on resume and on configuration change. headline is shared with the Keeper's ongoing
 * notice, so both show the same words.
 */
package dev.torvitia.hand;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;

import dev.torvitia.hand.link.Json;

/**
 * The Hand's one screen, a page drawn by Screens. The connection itself runs
 * in the Keeper, whether this screen is open or not; closing the window does
 * not end the connection.
 */
public final class Main extends Activity {

    /** Whether the person is looking at the Hand right now. */
    static volatile boolean inFront;

    private Screens screens;
    /**
     * One Runnable instance is kept so that unwatch receives the very object that watch was given.
     */
    private final Runnable refresh = this::changed;
    /** Whether media access was granted at the last look: a change of it
     *  while the Hand was away means the connection is made again. */
    private boolean mediaWasAllowed;

    /**
     * What the Home view shows as a headline. Pause overrides the connection
     * state.
     */
    static String headline(Hand hand) {
        String name = hand.robotName();
        // Pause is checked before status, so a paused Hand reads "Paused" even while approved.
        if (hand.store.paused()) return "Paused";
        String state = Json.string(hand.status().get("status"));
        // For example, status approved with a robot named Robo gives "Connected to Robo". Any
        // status not listed falls through to "Connecting…".
        return switch (state) {
            case "removed" -> name + " removed this device.";
            case "not_recognised" -> name + " doesn't recognise this device any more.";
            case "expired" -> "Your access to " + name + " expired.";
            case "approved" -> "Connected to " + name;
            case "offline" -> "Can't reach " + name;
            case "pending" -> "Waiting for approval";
            default -> "Connecting…";
        };
    }

    /** System bars follow the theme: dark content on the light surface, and
     *  light on the dark. */
    static void bars(Activity activity) {
        boolean dark = Screens.dark(activity);
        int canvas = activity.getColor(dark ? R.color.canvas_dark : R.color.canvas_light);
        activity.getWindow().setStatusBarColor(canvas);
        activity.getWindow().setNavigationBarColor(canvas);
        // Dark passes 0, which clears both light flags so the bars get light icons; light sets
        // both flags for dark icons.
        int appearance = dark ? 0
                : (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        activity.getWindow().getDecorView().setSystemUiVisibility(appearance);
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The Place callback lets the page ask for the theme to be applied again.
        screens = new Screens(this, "app", new Screens.Place() {
            @Override public void theme() { Main.this.look(); }
        });
        screens.view.setOnApplyWindowInsetsListener((view, insets) -> {
            // Only from API 35 are the bar sizes passed to the page, in dp: pixels divided by
            // density. For example, 63 px at density 2.625 becomes 24.
            if (Build.VERSION.SDK_INT >= 35) {
                Insets bars =
                        insets.getInsets(WindowInsets.Type.systemBars());
                float density = getResources().getDisplayMetrics().density;
                screens.top = Math.round(bars.top / density);
                screens.bottom = Math.round(bars.bottom / density);
                changed();
            }
            // The insets are returned unconsumed, so the view's own handling still receives them.
            return insets;
        });
        setContentView(screens.view);
        look();
        // The starting value that onResume compares against.
        mediaWasAllowed = Media.allowed(this);
        /* On a fresh start, ask for leave to post notifications if it is not
         * granted yet. */
        if (Build.VERSION.SDK_INT >= 33 && saved == null && !screens.notifications()) {
            // onRequestPermissionsResult does not check request code 1; it redraws for any result.
            requestPermissions(new String[] {android.Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    /** The canvas color and the bars, re-derived from the live night mode. */
    private void look() {
        screens.view.setBackgroundColor(
                getColor(Screens.dark(this) ? R.color.canvas_dark : R.color.canvas_light));
        bars(this);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        look();
        changed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Hand hand = HandApp.hand(this);
        inFront = true;
        hand.store.hidden(false);
        /* Make sure the Keeper runs, let the cube settle, and watch the Hand
         * for changes. */
        Keeper.start(this);
        Keeper.cube(this);
        hand.watch(refresh);
        /* Media access granted or taken back while the Hand was away means
         * the connection is made again. */
        boolean allowed = Media.allowed(this);
        // Flipping the stored flag is the same as storing allowed, because this branch runs only
        // when the two differ.
        if (allowed != mediaWasAllowed) {
            mediaWasAllowed = !mediaWasAllowed;
            hand.reconnect();
        } else {
            hand.nudge();          // try now, if the connection was waiting
        }
        // The system may have switched theme while the Activity was away.
        look();
        changed(); // render now; the watch handles the rest
    }

    @Override
    protected void onPause() {
        // Stop watching. The Hand keeps going: closing the window does not
        // end the connection.
        inFront = false;
        // Unwatching here means no refresh is driven by the Hand while the screen is not in front.
        HandApp.hand(this).unwatch(refresh);
        // The cube settles again now that the Hand is out of sight.
        Keeper.cube(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The page's WebView is destroyed together with the Activity.
        screens.view.destroy();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grants) {
        // Whatever the answer, the screen is drawn again.
        changed();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        // The page may handle Back itself; otherwise the Hand goes to the background.
        screens.view.evaluateJavascript("window.handBack ? handBack() : false", done -> {
            // evaluateJavascript hands back the result as JSON text. So only a literal true from
            // handBack keeps the task in front; false, null or a missing handler all send it to
            // the background.
            if (!"true".equals(done)) moveTaskToBack(true);
        });
    }

    private void changed() {
        screens.changed();
    }

}
