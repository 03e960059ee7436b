/*
 * Runs a foreground service that owns the Hand's connection thread, the floating cube and a
 * default-network callback, and it posts every notice the app shows. Static helpers let any
 * Context start, stop or prod the service. The volatile fields now and up tell those helpers
 * whether a live instance exists: onCreate sets them and onDestroy clears them. Question buttons
 * are broadcasts to the nested Answer receiver, which passes the chosen word to the Hand.
 */
package dev.torvitia.hand;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

/**
 * The service that keeps the Hand's connection running in the background,
 * whether or not the Hand is open, under its ongoing notice. It also reaches
 * the person with notifications: what the robot did, and questions about
 * another app, answered with Once, Always or No.
 */
public final class Keeper extends Service {

    /** The notifications' numbers. One is the standing "connected" notice;
     *  another is what the robot is doing with the phone. */
    private static final int LASTING = 1;
    /**
     * Posting again under an id replaces the notice already there. So a second used() call
     * overwrites the first instead of stacking, and each kind of notice keeps its own slot.
     */
    private static final int USED = 2;
    /** A note from the Hand on the home screen. */
    private static final int ANSWERED = 3;
    /** A question, waiting on the person to press one of its buttons. */
    private static final int ASKS = 14;

    /** The one running Keeper, if any. */
    private static volatile Keeper now;
    /** Whether the lasting notice is up, so show() may refresh it. */
    private static volatile boolean up;

    /**
     * Start the Keeper: it stays until stop. Android may refuse a start from
     * the background; that is logged and nothing more.
     */
    static void start(Context activity) {
        // When the Hand's store reports forgotten, no start is attempted at all.
        if (HandApp.hand(activity).store.forgotten()) return;
        try {
            // A start through startForegroundService obliges onCreate to call startForeground
            // promptly, which it does with the LASTING notice.
            activity.startForegroundService(new Intent(activity, Keeper.class));
        } catch (RuntimeException refused) { // a background start barred
            Log.w("TorvitiaHand", "Android did not let the connection start now", refused);
        }
    }

    /** Let the cube settle again, if the Keeper runs. */
    static void cube(Context activity) {
        // The volatile field is read once into a local, so the null check and the call always see
        // the same instance.
        Keeper keeper = Keeper.now;
        if (keeper != null) keeper.cube.settle();
    }

    static void stop(Context activity) {
        // Stopping leads to onDestroy, which takes down the cube, the network callback and the
        // Hand.
        activity.stopService(new Intent(activity, Keeper.class));
    }

    /** Refresh the one ongoing notice the person sees while the Keeper runs. */
    static void show(Context activity) {
        // Before onCreate and after onDestroy nothing is posted, so a refresh can't bring the
        // ongoing notice back for a service that is not running.
        if (up) {
            activity.getSystemService(NotificationManager.class).notify(LASTING, lasting(activity));
        }
    }

    /** Say what the robot is doing with the phone; dismissed once tapped. */
    static void used(Context activity, String said) {
        // Channels are created on every post because these static methods may run before any
        // Keeper's onCreate; creating an existing channel again does not reset it.
        channels(activity);
        Notification told = base(activity, "used")
                .setContentTitle(HandApp.hand(activity).robotName() + " is using your phone")
                .setContentText(said)
                .setAutoCancel(true)
                .build();
        activity.getSystemService(NotificationManager.class).notify(USED, told);
    }

    /** Show a note from the Hand on the home screen, in full; dismissed once
     *  tapped. */
    static void answered(Context activity, String words) {
        channels(activity);
        // Shares the used channel, but its own ANSWERED id keeps it apart from the robot's
        // activity notice. BigTextStyle lets long words show in full when the notice is expanded.
        Notification told = base(activity, "used")
                .setContentTitle("Torvitia Hand")
                .setContentText(words)
                .setStyle(new Notification.BigTextStyle().bigText(words))
                .setAutoCancel(true)
                .build();
        activity.getSystemService(NotificationManager.class).notify(ANSWERED, told);
    }

    /** The buttons of one question: the action value is the answer's word, and
     *  the title what it is shown as. */
    private static final String[][] CHOICES = {
            {"once", "Once"}, {"always", "Always"}, {"never", "No"}};

    /** Ask the person about another app, or, without one, about its own
     *  terminal: an ongoing notice with the three buttons, and the cube asks
     *  too. Kept until asked() takes it away. */
    static void ask(Context activity, String forApp) {
        channels(activity);
        // For example, with forApp null and a robot named Robo the title reads "Let Robo run
        // Python in a terminal of its own?"; with an app named, it asks to see and type in that
        // app.
        String title = "Let " + HandApp.hand(activity).robotName()
                + (forApp == null ? " run Python in a terminal of its own?"
                : " see what is in " + forApp + ", and type text there?");
        String said = forApp == null
                ? "It has no network, and sees nothing of yours."
                : "It can't press anything.";
        Notification.Builder told = base(activity, "asks")
                .setContentTitle(title)
                .setContentText(said);
        for (int i = 0; i < CHOICES.length; i++) {
            Intent answer = new Intent(activity, Answer.class).setAction(CHOICES[i][0]);
            // Request codes 1 to 3 and distinct actions keep the three PendingIntents apart.
            // FLAG_IMMUTABLE fixes each action word.
            PendingIntent pressed = PendingIntent.getBroadcast(activity, i + 1, answer,
                    PendingIntent.FLAG_IMMUTABLE);
            told.addAction(new Notification.Action.Builder(null, CHOICES[i][1], pressed).build());
        }
        // Ongoing, so the person can't swipe it away; it stays until asked() cancels ASKS.
        activity.getSystemService(NotificationManager.class).notify(ASKS, told.setOngoing(true).build());
        // The cube is touched only on the main thread. now is read inside the posted lambda, so
        // the check uses whatever Keeper runs when the post executes.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (now != null) now.cube.ask();
        });
    }

    static void asked(Context activity) {
        // Cancels only the question; the lasting, used and answered notices stay.
        activity.getSystemService(NotificationManager.class).cancel(ASKS);
    }

    private static void channels(Context activity) {
        NotificationManager notices = activity.getSystemService(NotificationManager.class);
        // Only asks has high importance, so a question can pop up while the standing notice and
        // the activity reports stay quiet.
        notices.createNotificationChannel(new NotificationChannel("running", "Connected", NotificationManager.IMPORTANCE_LOW));
        notices.createNotificationChannel(new NotificationChannel("asks", "Asking about an app", NotificationManager.IMPORTANCE_HIGH));
        notices.createNotificationChannel(new NotificationChannel("used", "What Torvitia does", NotificationManager.IMPORTANCE_LOW));
    }

    private static Notification.Builder base(Context activity, String channel) {
        // Every notice opens Main when tapped. The same intent with request code 0 means they all
        // share one PendingIntent.
        Intent open = new Intent(activity, Main.class);
        return new Notification.Builder(activity, channel)
                .setSmallIcon(R.drawable.hand_small)
                .setColor(activity.getColor(R.color.logo))
                .setContentIntent(PendingIntent.getActivity(activity, 0, open, PendingIntent.FLAG_IMMUTABLE));
    }

    private static Notification lasting(Context activity) {
        // The title is worked out afresh from the Hand's current state through Main.headline,
        // which is why show() rebuilds the whole notice.
        return base(activity, "running")
                .setContentTitle(Main.headline(HandApp.hand(activity)))
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        channels(this);
        // From API 34 a foreground service states its type, here special use; older systems take
        // the two-argument call.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(LASTING, lasting(this), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(LASTING, lasting(this));
        }
        // up is set only after startForeground, so show() never posts LASTING for a service that
        // is not yet in the foreground.
        up = true;
        now = this;
        cube = new FloatingCube(this);
        cube.settle();
        hand().updates.start();
        /* The connection runs here, on a thread of its own, for as long as
         * the service runs. */
        Hand hand = HandApp.hand(this);
        // The thread is neither joined nor interrupted here; onDestroy calls the Hand's stop() and
        // leaves the thread itself alone.
        connection = new Thread(hand::run, "torvitia-hand");
        connection.start();
        /* When a network becomes available, the Hand is nudged to try at
         * once. */
        link = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network found) {
                hand.nudge();
            }
        };
        // A default-network callback also reports the network already up at registration, so the
        // Hand gets a nudge straight away.
        getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(link);
    }

    /**
     * Set in onCreate; onDestroy uses link and cube without a null check.
     */
    private Thread connection;
    private ConnectivityManager.NetworkCallback link;
    private FloatingCube cube;

    private Hand hand() {
        return HandApp.hand(this);
    }

    @Override
    public void onDestroy() {
        // The static flags are cleared first, so the helpers stop reaching this instance before
        // its parts are taken down.
        up = false;
        now = null;
        cube.gone();
        getSystemService(ConnectivityManager.class).unregisterNetworkCallback(link);
        HandApp.hand(this).stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service is driven only by start and stop.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int start) {
        // START_STICKY asks the system to recreate the service after it is killed. The intent is
        // ignored because every start means the same thing.
        return START_STICKY;
    }

    /** The buttons' answers, handed to the Hand by their action word. */
    public static final class Answer extends BroadcastReceiver {
        @Override
        public void onReceive(Context activity, Intent intent) {
            // String.valueOf turns a missing action into the text "null" instead of throwing;
            // otherwise the word is once, always or never from CHOICES.
            HandApp.hand(activity).answerApp(String.valueOf(intent.getAction()));
        }
    }
}
