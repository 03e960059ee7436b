/*
 * Puts two windows over other apps: a draggable cube and a dock placed beside it. A receiver for
 * screen on/off, unlock and configuration changes calls settle. From the stored flags, the overlay
 * permission, interactivity and the keyguard, settle shows the cube, hides it, or pulls it back on
 * screen. The Touch frame owns every touch on the cube: past the touch slop it drags the window
 * and saves where it stops, otherwise it treats the gesture as a tap that opens or closes the
 * dock. Through its Place callback the dock's page can resize or close it, and a runnable
 * registered with Hand refreshes both pages while the cube is up.
 */
package dev.torvitia.hand;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

/** The body floating over other apps: a small cube window that can be dragged, and a dock window that a
 *  tap on the cube opens. Shown only while the screen is on and unlocked. */
final class FloatingCube {

    /** The cube window's size in dp. */
    private static final int CUBE_W = 84, CUBE_H = 80;

    /** The dock's width in dp. */
    private static final int PANEL_W = 340;

    /** Two taps closer together than this close the chat instead of opening it. */
    private static final int DOUBLE_MS = 400;

    /** A tap this soon after the dock was shut does not reopen it. */
    private static final int REOPEN_GUARD_MS = 250;

    private final Service service;
    private final WindowManager windows;
    /**
     * Read once; px multiplies by it, e.g. 84 dp at 3.0 is 252 px.
     */
    private final float density;

    /**
     * cube and panel are non-null exactly while their window is up; the other checks in this class
     * rely on that.
     */
    private Screens cube;
    private Screens panel;
    private Touch holder;
    private PanelFrame panelHolder;
    /**
     * The live layout params, changed in place and reapplied with updateViewLayout.
     */
    private WindowManager.LayoutParams cubeAt, panelAt;
    /**
     * The dock's height in pixels as its page last asked, before spot clamps it to the screen.
     */
    private int panelHeight;
    /**
     * lastTap starts at -DOUBLE_MS so the first tap can never count as a double.
     */
    private long lastTap = -DOUBLE_MS, closedAt;

    FloatingCube(Service service) {
        this.service = service;
        windows = service.getSystemService(WindowManager.class);
        density = service.getResources().getDisplayMetrics().density;
        var user = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        user.addAction(Intent.ACTION_USER_PRESENT);
        user.addAction(Intent.ACTION_SCREEN_ON);
        user.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        // Stays registered until gone unregisters it.
        service.registerReceiver(screen, user);
    }

    /** Show, hide or re-place the body by what the system says right now. */
    void settle() {
        var hand = HandApp.hand(service);
        var showing = !Main.inFront
                && !hand.store.hidden()
                && !hand.store.forgotten()
                && Settings.canDrawOverlays(service)
                && service.getSystemService(PowerManager.class).isInteractive()
                && !service.getSystemService(KeyguardManager.class).isKeyguardLocked();

        // When the cube is already up, the last branch re-clamps and refreshes it rather than
        // adding a second window.
        if (showing && cube == null) {
            show();
        } else if (!showing) {
            hide();
        } else {
            // After a rotation the old x may lie past the new width; inside pulls it back before
            // the window is updated.
            inside();
            windows.updateViewLayout(holder, cubeAt);
            changed();
        }
    }

    /** Stops listening to the screen and takes the body down. */
    void gone() {
        service.unregisterReceiver(screen);
        hide();
    }

    /** The screen turning on and off, unlocking, and configuration changes. */
    private final BroadcastReceiver screen = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action takes the same path; settle reads the current state instead of the
            // intent.
            settle();
        }
    };

    private int px(int dp) {
        // Rounded, so 8 dp at density 2.625 gives 21 px.
        return Math.round(dp * density);
    }

    private WindowManager.LayoutParams window(int w, int h, int flags) {
        var at = new WindowManager.LayoutParams(w, h, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                flags, PixelFormat.TRANSLUCENT);
        // Top-left gravity makes x and y plain offsets from the screen's corner, which inside and
        // spot compute with.
        at.gravity = Gravity.TOP | Gravity.LEFT;
        return at;
    }

    /** The screen in window pixels, what the cube is kept inside and the drag is bounded by. Below API 30
     *  it is read off the default display. */
    private Rect area() {
        if (Build.VERSION.SDK_INT >= 30) {
            return windows.getMaximumWindowMetrics().getBounds();
        }
        return old();
    }

    private Rect old() {
        var size = new Point();
        windows.getDefaultDisplay().getSize(size);
        return new Rect(0, 0, size.x, size.y);
    }

    private WindowManager.LayoutParams cubeWindow() {
        return window(px(CUBE_W), px(CUBE_H),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE                       // no stolen keys from the apps underneath
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);        // the drag reaches the real edges
    }

    private void show() {
        try {
            cube = new Screens(service, "cube", new Screens.Place() {});
            holder = new Touch();
            holder.addView(cube.view, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            cubeAt = cubeWindow();

            /* With no saved place: the right edge, a third of the way down. */
            var saved = HandApp.hand(service).store.cubePlace();
            var size = area();
            // A negative stored coordinate means no saved place; at density 3 on a 1080 px wide
            // screen x becomes 1080 - 252 - 24 = 804.
            cubeAt.x = saved[0] < 0 ? size.width() - px(CUBE_W) - px(8) : saved[0];
            cubeAt.y = saved[1] < 0 ? size.height() / 3 : saved[1];
            // Clamped before adding, so a place saved on another screen size still lands on
            // screen.
            inside();
            windows.addView(holder, cubeAt);

            // Registered only once the window is up; hide unregisters this same runnable.
            HandApp.hand(service).watchFloating(refresh);
        } catch (RuntimeException problem) {
            Log.w("TorvitiaHand", "the floating cube could not be shown", problem);
            // Clearing cube lets the next settle try to show it again.
            cube = null;
        }
    }

    /** Keep the body on screen, 24 dp clear of the top and bottom. */
    private void inside() {
        var size = area();
        cubeAt.x = Math.max(0, Math.min(cubeAt.x, size.width() - px(CUBE_W)));
        // At density 3 on a 1080 by 2400 screen, x stays within 0..828 and y within 72..2088.
        cubeAt.y = Math.max(px(24), Math.min(cubeAt.y, size.height() - px(CUBE_H) - px(24)));
    }

    private void hide() {
        // Runs even without a cube, so a dock never outlives its body.
        closePanel();
        if (cube == null) return;
        HandApp.hand(service).unwatchFloating(refresh);
        remove(holder);
        cube.view.destroy();
        cube = null;
    }

    private void remove(View view) {
        try {
            windows.removeView(view);
        } catch (RuntimeException alreadyGone) {
            Log.i("TorvitiaHand", "a window was already gone");
        }
    }

    /**
     * One object kept, so unwatchFloating receives the very instance watchFloating got.
     */
    private final Runnable refresh = this::changed;

    private void changed() {
        if (cube != null) cube.changed();
        if (panel != null) panel.changed();
    }

    private void tapped() {
        var now = SystemClock.elapsedRealtime();
        // Taps 300 ms apart make a double; 500 ms apart do not.
        var doubled = now - lastTap <= DOUBLE_MS;
        // After a double the record resets, so a third quick tap starts a new pair instead of
        // making another double.
        lastTap = doubled ? -DOUBLE_MS : now;

        /* The page hears of the tap before the dock opens or closes. */
        cube.run("window.handTap && handTap(" + doubled + ")");

        if (doubled) {
            closePanel();
        } else if (panel != null) {
            closePanel();
        } else if (now - closedAt > REOPEN_GUARD_MS) {
            openPanel();
        }
    }

    /** Open the dock when the body is showing and the dock is not. */
    void ask() {
        // Does nothing when there is no cube or the dock is already open.
        if (cube != null && panel == null) openPanel();
    }

    private void openPanel() {
        try {
            panel = new Screens(service, "panel", new Screens.Place() {
                @Override
                public void height(int dp) {
                    // The page reports dp; the dock is re-placed at once with the new height.
                    panelHeight = Math.round(dp * density);
                    placePanel();
                }

                @Override
                public void close() {
                    closePanel();
                }
            });
            // The starting height until the page reports its own.
            panelHeight = px(130);

            panelHolder = new PanelFrame();
            panelHolder.addView(panel.view, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            /* Focusable, so the field can take the keyboard; touches outside reach the windows below and
             * are reported here. */
            panelAt = window(px(PANEL_W), panelHeight, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
            // Pan shifts the window so the focused field stays above the keyboard.
            panelAt.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
            // Placed from cubeAt, so the cube must already be showing.
            spot();
            windows.addView(panelHolder, panelAt);
        } catch (RuntimeException problem) {
            Log.w("TorvitiaHand", "the dock could not be shown", problem);
            panel = null;
        }
    }

    /** Where the dock sits: centred on the body, below it if it fits, else above, and kept on screen. */
    private void spot() {
        var size = area();
        // On a 1000 px wide screen at density 3, 1020 px would not fit, so the dock becomes 952
        // px.
        panelAt.width = Math.min(px(PANEL_W), size.width() - px(16));
        panelAt.height = Math.min(panelHeight, size.height() - px(64));

        var below = cubeAt.y + px(CUBE_H);
        var above = cubeAt.y - panelAt.height;
        // Centred under the cube's middle, then clamped to 8 dp margins on both sides.
        panelAt.x = Math.max(px(8), Math.min(cubeAt.x + px(CUBE_W) / 2 - panelAt.width / 2,
                size.width() - panelAt.width - px(8)));
        // At density 3 with height 2400 and a 390 px dock, a cube at y 1900 gives 2140 + 390 >
        // 2328, so the dock goes above at 1510; an above under 72 would pin it to the bottom
        // margin instead.
        panelAt.y = below + panelAt.height > size.height() - px(24)
                ? (above >= px(24) ? above : Math.max(px(24), size.height() - panelAt.height - px(24)))
                : below;
    }

    /** Moves the dock after its height changed. */
    private void placePanel() {
        // A height the page reports after the dock has closed is ignored.
        if (panel == null) return;
        spot();
        windows.updateViewLayout(panelHolder, panelAt);
    }

    private void closePanel() {
        if (panel == null) return;
        var gone = panel;
        // Cleared before removal, so calls that arrive during the close find no dock and return.
        panel = null;
        // Read by the reopen guard in tapped.
        closedAt = SystemClock.elapsedRealtime();
        remove(panelHolder);

        /* Destroyed later, as the close may have come from this view's own page. */
        gone.view.post(gone.view::destroy);
    }

    /** The body's window: a drag moves it, a tap goes to `tapped`. */
    private final class Touch extends FrameLayout {

        /**
         * Raw screen position and window position at touch-down; each move adds the finger's
         * travel to atX and atY.
         */
        private float fromX, fromY;
        private int atX, atY;
        private boolean moving;

        Touch() {
            super(service);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            /* Every touch is the frame's own; none reach the page. */
            return true;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN -> {
                    fromX = event.getRawX();
                    fromY = event.getRawY();
                    atX = cubeAt.x;
                    atY = cubeAt.y;
                    moving = false;
                }
                case MotionEvent.ACTION_MOVE -> {
                    var dx = event.getRawX() - fromX;
                    var dy = event.getRawY() - fromY;
                    // Travel beyond the system touch slop turns the gesture into a drag; smaller
                    // jitter still ends as a tap.
                    if (!moving && Math.hypot(dx, dy) > ViewConfiguration.get(service).getScaledTouchSlop()) {
                        moving = true;
                        closePanel();           // a body on the move has no dock under it
                    }
                    if (moving) {
                        cubeAt.x = atX + Math.round(dx);
                        cubeAt.y = atY + Math.round(dy);
                        inside();
                        windows.updateViewLayout(this, cubeAt);
                    }
                }
                case MotionEvent.ACTION_UP -> {
                    // Only a finished drag is saved; show reads this pair back.
                    if (moving) HandApp.hand(service).store.cubePlace(cubeAt.x, cubeAt.y);
                    else tapped();
                }
                // A cancelled gesture falls here, so it neither saves a place nor counts as a tap.
                default -> {
                }
            }
            // Claiming every event keeps the moves and the up coming to this frame.
            return true;
        }

    }

    /** The dock's window: a touch outside it closes it, and so does the back key unless the page
     *  handles it. */
    private final class PanelFrame extends FrameLayout {

        PanelFrame() {
            super(service);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Outside touches arrive because of FLAG_WATCH_OUTSIDE_TOUCH; the event is still
            // passed on.
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE) closePanel();
            return super.onTouchEvent(event);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // Acts only on the release, so one press closes at most once.
                if (event.getAction() == KeyEvent.ACTION_UP && panel != null) {
                    // The page's handBack has first say; any result but the JSON text true closes
                    // the dock, including false when handBack is absent.
                    panel.view.evaluateJavascript("window.handBack ? handBack() : false",
                            answer -> {
                                if (!"true".equals(answer)) closePanel();
                            });
                }
                // Back is consumed either way, press and release alike, so it never reaches the
                // apps below.
                return true;
            }
            return super.dispatchKeyEvent(event);
        }

    }
}
