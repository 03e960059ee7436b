/*
 * The host's part under Robolectric, which stands in for the phone: what Android would do for the
 * app and no more. It creates Main through its lifecycle, creates the Keeper when the app starts
 * it and destroys it when the app stops it, hands the insides' binders to the app when it binds
 * them, and brings up the activities the app starts: the Web window, or another app's, which then
 * is in front. It holds the phone's own side: a few other apps with launcher entries, and the
 * switches a person flips in Android's settings, flipped on when the app opens their screen. Time
 * passes on the main looper as it passes on the clock, each time pump runs. Once the person
 * switches See on, it is connected, and handed the window of the app in front, as a small tree of
 * nodes that does what the service asks of it and notes that in done; Chrome answers web links.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.webkit.WebView;

import dev.torvitia.hand.Keeper;
import dev.torvitia.hand.Main;
import dev.torvitia.hand.Media;
import dev.torvitia.hand.See;
import dev.torvitia.hand.Web;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/** Android's part, for the app running under Robolectric. */
public final class Host {

    /** Other apps on the phone, by package, with their labels. */
    public static final Map<String, String> APPS = new LinkedHashMap<>();

    static {
        APPS.put("com.android.deskclock", "Clock");
        APPS.put("org.example.notes", "Notes");
        APPS.put("com.android.chrome", "Chrome");
        APPS.put("com.termux", "Termux");
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<Main> main;
    public ActivityController<Web> web;
    public ServiceController<Keeper> keeper;
    /** The package of the app in front. */
    public volatile String front;
    /** The last activity the app started. */
    public volatile Intent started;
    private long clock = System.nanoTime();
    private boolean mainResumed;
    /** See, once the person switched it on; a phone made anew has it off. */
    private static ServiceController<See> see;
    /** The app whose window See has. */
    private String shown;
    /** What the apps in front were asked to do, each as "action text". */
    public final List<String> done = new CopyOnWriteArrayList<>();

    public Host() throws Exception {
        if (see != null) see.destroy();
        see = null;
        KeyStoreStandIn.install();
        ShadowApplication shadow = shadowOf(app);
        shadow.setBindServiceCallsOnServiceConnectedDirectly(true);
        for (String inside : new String[] {"dev.torvitia.hand.Inside", "dev.torvitia.hand.OwnJob$Job"}) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> kind = (Class<? extends Service>) Class.forName(inside);
            Intent binding = new Intent(app, kind);
            Service made = Robolectric.buildService(kind, binding).create().get();
            shadow.setComponentNameAndServiceForBindService(new ComponentName(app, kind), made.onBind(binding));
        }
        for (Map.Entry<String, String> other : APPS.entrySet()) {
            ApplicationInfo about = new ApplicationInfo();
            about.packageName = other.getKey();
            about.nonLocalizedLabel = other.getValue();
            PackageInfo installed = new PackageInfo();
            installed.packageName = other.getKey();
            installed.applicationInfo = about;
            shadowOf(app.getPackageManager()).installPackage(installed);
            ResolveInfo launcher = new ResolveInfo();
            launcher.activityInfo = new ActivityInfo();
            launcher.activityInfo.packageName = other.getKey();
            launcher.activityInfo.name = other.getKey() + ".Main";
            launcher.activityInfo.applicationInfo = about;
            launcher.nonLocalizedLabel = other.getValue();
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
        }
        ComponentName chrome = new ComponentName("com.android.chrome", "com.android.chrome.Main");
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_BROWSABLE);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(chrome);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(chrome, links);
    }

    /** The person opens the app from the launcher. */
    public Main open() {
        if (main == null || main.get().isDestroyed()) main = Robolectric.buildActivity(Main.class).setup();
        else if (!mainResumed) main.restart().resume();
        mainResumed = true;
        front = app.getPackageName();
        pump();
        return main.get();
    }

    /** The person leaves for the home screen. */
    public void home() {
        away();
        front = "com.android.launcher";
        pump();
    }

    private void away() {
        if (mainResumed) main.pause().stop();
        mainResumed = false;
    }

    /** The end of the run: what the app left running is ended, as the system ends it. */
    public void end() {
        if (see != null) see.destroy();
        see = null;
        if (keeper != null) keeper.destroy();
        if (web != null && !web.get().isDestroyed()) web.pause().stop().destroy();
        away();
        if (main != null && !main.get().isDestroyed()) main.destroy();
        keeper = null;
        pump();
    }

    /** The switch "display over other apps". */
    public void overlay(boolean on) {
        ShadowSettings.setCanDrawOverlays(on);
    }

    /** The switch "notification access" for the app's Media listener. */
    public void media(boolean on) {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                on ? new ComponentName(app, Media.class).flattenToString() : "");
    }

    /** Lets time pass on the main looper, and does what the app asked of Android meanwhile. */
    public void pump() {
        long now = System.nanoTime();
        long ms = (now - clock) / 1_000_000;
        clock += ms * 1_000_000;
        if (ms > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        else shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication shadow = shadowOf(app);
        for (Intent started; (started = shadow.getNextStartedService()) != null; ) {
            if (!started.getComponent().getClassName().equals(Keeper.class.getName())) continue;
            if (keeper == null) keeper = Robolectric.buildService(Keeper.class, started).create();
            keeper.startCommand(0, 1);
        }
        for (Intent stopped; (stopped = shadow.getNextStoppedService()) != null; ) {
            if (keeper != null && stopped.getComponent().getClassName().equals(Keeper.class.getName())) {
                keeper.destroy();
                keeper = null;
            }
        }
        for (Intent started; (started = shadow.getNextStartedActivity()) != null; ) started(started);
        // A Web window that finished is destroyed, as Android does.
        if (web != null && web.get().isFinishing() && !web.get().isDestroyed()) web.pause().stop().destroy();
        if (see != null && front != null && !front.equals(shown)) shadowOf(see.get()).setRootInActiveWindow(window(shown = front));
    }

    /** The app's window: its name, a text field and a button, in a list that scrolls. */
    private AccessibilityNodeInfo window(String pack) {
        AccessibilityNodeInfo root = node(pack, null);
        root.setScrollable(true);
        if (!APPS.containsKey(pack)) return root;
        AccessibilityNodeInfo field = node(pack, ""), button = node(pack, "OK");
        field.setEditable(true);
        field.setHintText("Search");
        button.setClickable(true);
        for (AccessibilityNodeInfo child : List.of(node(pack, APPS.get(pack)), field, button)) shadowOf(root).addChild(child);
        return root;
    }

    private AccessibilityNodeInfo node(String pack, String text) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setPackageName(pack);
        node.setText(text);
        shadowOf(node).setOnPerformActionListener((action, args) -> {
            if (action == AccessibilityNodeInfo.ACTION_SET_TEXT)
                node.setText(args.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE));
            done.add(action + " " + node.getText());
            return true;
        });
        return node;
    }

    private void started(Intent started) {
        this.started = started;
        ComponentName which = started.getComponent();
        if (which != null && which.getClassName().equals(Web.class.getName())) {
            away();
            if (web == null || web.get().isDestroyed()) web = Robolectric.buildActivity(Web.class, started).setup();
            front = app.getPackageName();
            return;
        }
        if (which != null && which.getClassName().equals(Main.class.getName())) {
            open();
            return;
        }
        String action = String.valueOf(started.getAction());
        if (action.equals("android.content.pm.action.REQUEST_PERMISSIONS")) {
            // The person allows what the app asks for, and is back on its screen.
            String[] asked = started.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            shadowOf(app).grantPermissions(asked);
            open();
            main.get().onRequestPermissionsResult(1, asked, new int[asked.length]);
            return;
        }
        if (action.equals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)) overlay(true);
        if (action.equals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) media(true);
        if (action.equals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)) {
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        }
        if (action.equals(Settings.ACTION_ACCESSIBILITY_SETTINGS) && see == null) {
            // The person switches See on, and Android connects it.
            see = Robolectric.buildService(See.class).create();
            try {
                Method connected = See.class.getDeclaredMethod("onServiceConnected");
                connected.setAccessible(true);
                connected.invoke(see.get());
            } catch (ReflectiveOperationException broken) {
                throw new IllegalStateException(broken);
            }
        }
        if (action.equals(Settings.ACTION_APP_NOTIFICATION_SETTINGS)) {
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (action.startsWith("android.settings.")) {
            // The person flips the switch, and comes back.
            open();
            return;
        }
        away();
        front = which != null ? which.getPackageName() : String.valueOf(started.getPackage());
    }

    /** Pumps until the condition holds, for at most this long; whether it came to hold. */
    public boolean until(BooleanSupplier condition, long ms) throws InterruptedException {
        long by = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > by) return false;
            Thread.sleep(10);
            pump();
        }
        return true;
    }

    /** Runs work off the main thread, as the app's own threads do, pumping until it is done. */
    public <T> T off(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task, "host-work").start();
        until(task::isDone, 300_000);
        return task.get();
    }

    /** The page's bridge on Main's screen. */
    private Object phone() {
        WebView page = (WebView) ((ViewGroup) main.get().findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(page).getJavascriptInterface("Phone");
    }

    /** What the page reads: Phone.state(). */
    public String state() throws Exception {
        Method state = phone().getClass().getMethod("state");
        state.setAccessible(true);
        return (String) state.invoke(phone());
    }

    /** A press on the page: Phone.act(kind, value), then the main thread's turn to carry it. */
    public void act(String kind, String value) throws Exception {
        Method act = phone().getClass().getMethod("act", String.class, String.class);
        act.setAccessible(true);
        act.invoke(phone(), kind, value);
        pump();
    }
}
