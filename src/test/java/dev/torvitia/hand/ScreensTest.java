/*
 * Screens serving the pages from the app's assets, and the floating cube's jobs through the real
 * Keeper and FloatingCube, its windows read from the window manager and touched as a finger would.
 */
package dev.torvitia.hand;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Every method of this proxy, not only getUrl, answers with the parsed Uri.
     */
    private static WebResourceRequest asking(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test
    public void servesEveryListedFileFromTheAssetsWithItsType() throws Exception {
        Host host = new Host();
        // The app's WebView is the first child of the activity's content view.
        WebView page = (WebView) ((ViewGroup) host.open().findViewById(android.R.id.content)).getChildAt(0);
        var files = shadowOf(page).getWebViewClient();
        // FILES is a private static map from each served path to its asset name, read here by
        // reflection.
        var listed = Screens.class.getDeclaredField("FILES");
        listed.setAccessible(true);
        var types = Map.of("html", "text/html", "css", "text/css", "js", "text/javascript", "woff2", "font/woff2");
        for (var file : ((Map<?, ?>) listed.get(null)).entrySet()) {
            String path = (String) file.getKey(), asset = (String) file.getValue();
            var got = files.shouldInterceptRequest(page, asking("https://hand.torvitia.invalid" + path));
            // The expected type comes from the asset's extension: "x.woff2" becomes "woff2" and
            // then "font/woff2". An extension missing from types gives null.
            assertEquals(path, types.get(asset.replaceAll(".*\\.", "")), got.getMimeType());
            assertArrayEquals(path, Files.readAllBytes(Path.of("src/main/assets", asset)), got.getData().readAllBytes());
        }
        // A path not in FILES gets a response with status 404, not a null.
        assertEquals(404, files.shouldInterceptRequest(page, asking("https://hand.torvitia.invalid/x.js")).getStatusCode());
        host.end();
    }

    /** The windows over other apps, the cube's first. */
    private static List<View> floating(Host host) {
        // Only windows of the overlay type count, so the app's own activity window is left out.
        return ((ShadowWindowManagerImpl) shadowOf(host.app.getSystemService(WindowManager.class))).getViews()
                .stream().filter(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type
                        == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY).toList();
    }

    private static void touch(View cube, int action, int x, int y) {
        // Down time, event time and meta state are all 0.
        cube.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void tap(View cube) {
        touch(cube, MotionEvent.ACTION_DOWN, 50, 50);
        touch(cube, MotionEvent.ACTION_UP, 50, 50);
    }

    @Test
    public void theCubeFloatsWhereItMayMovesAndOpensItsDock() throws Exception {
        Host host = new Host();
        host.open();
        host.home();
        // Without the overlay permission, going home shows no cube.
        assertEquals(0, floating(host).size());
        host.overlay(true);
        Keeper.cube(host.app);
        assertEquals(1, floating(host).size());

        var keyguard = shadowOf(host.app.getSystemService(KeyguardManager.class));
        // Locking the keyguard and turning the screen off takes the cube away, and unlocking
        // brings it back.
        keyguard.setKeyguardLocked(true);
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.pump();
        assertEquals(0, floating(host).size());
        keyguard.setKeyguardLocked(false);
        host.app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        host.pump();
        // The cube view is fetched after the unlock, from the windows shown at that point.
        View cube = floating(host).get(0);

        var at = (WindowManager.LayoutParams) cube.getLayoutParams();
        // The drag moves from (200,200) to (150,100), a step of (-50,-100), so the window should
        // land that far from where it stood.
        int[] to = {at.x - 50, at.y - 100};
        touch(cube, MotionEvent.ACTION_DOWN, 200, 200);
        touch(cube, MotionEvent.ACTION_MOVE, 150, 100);
        touch(cube, MotionEvent.ACTION_UP, 150, 100);
        // The window's own layout params hold the new place, and the store keeps the same pair.
        assertArrayEquals(to, new int[] {at.x, at.y});
        assertArrayEquals(to, HandApp.hand(host.app).store.cubePlace());

        // A tap opens the dock, a double tap closes it, and the page hears of the double. The clock
        // first passes 250 ms, as the reopen guard counts from 0 before any dock has closed.
        host.until(() -> false, 300);
        tap(cube);
        // The dock is a second overlay window.
        assertEquals(2, floating(host).size());
        tap(cube);
        assertEquals(1, floating(host).size());
        // The cube's WebView is its first child, and the double tap is passed to it as this
        // script.
        assertEquals("window.handTap && handTap(true)",
                shadowOf((WebView) ((ViewGroup) cube).getChildAt(0)).getLastEvaluatedJavascript());

        // Hiding removes every overlay window and is kept in the store.
        host.act("hide", "true");
        assertEquals(0, floating(host).size());
        assertTrue(HandApp.hand(host.app).store.hidden());
        host.end();
    }
}
