/*
 * Checks the robot for a newer build of this app, downloads it into an Android PackageInstaller
 * session and reports progress through a small state string that show exposes and hand.changed
 * announces. Scheduled checks, on-demand checks and the download all run on one worker thread, so
 * they never overlap. look fetches a short JSON description, tests every field against strict
 * patterns and stores file, digest, size and version for install. install streams the file through
 * copy, which checks length and SHA-256 before the session is committed, and the system's verdict
 * later reaches Result, which moves the state on.
 */
package dev.torvitia.hand;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import dev.torvitia.hand.link.Json;
import dev.torvitia.hand.link.Trust;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

/**
 * Finds, fetches, shows, and installs this control app's updates from the robot.
 *
 * <p>The downloaded file is checked against its size and SHA-256 digest before the
 * install is committed, and the system shows its own confirmation before installing.
 *
 * @see dev.torvitia.hand.link.Trust
 */
final class Updates {

    /** The largest update file accepted. */
    private static final int MOST_BYTES = 100 * 1024 * 1024;

    /** For connecting and for reading, on each try. */
    private static final int TIMEOUT_MS = 20_000;

    private final Context context;
    private final Hand hand;

    /** One thread, so checks and installs run one at a time. */
    private final ScheduledExecutorService work = Executors.newSingleThreadScheduledExecutor();

    /**
     * "idle", "checking", "available", "current", "downloading" or "failed", the whole of
     * what the view needs to be able to do next.
     */
    private volatile String state = "idle";

    /** Plain words of what went wrong, when {@link #state} is "failed". */
    private volatile String message = "";

    /** What there is to install, if there is something. */
    private volatile String version = "", file = "", sha256 = "";
    /**
     * The exact byte count that copy demands and that the install session is sized to.
     */
    private volatile long size;

    /**
     * Guarded by the synchronized start, so repeated calls schedule the periodic check only once.
     */
    private boolean started;

    Updates(Context context, Hand hand) {
        this.context = context;
        this.hand = hand;
    }

    /**
     * version is only written after a good check, so it still shows the last offered version while
     * state is "failed".
     */
    Map<String, Object> show() {
        return Json.of("state", state, "message", message, "version", version);
    }

    /**
     * Watches for updates from now on: a first check after ten seconds, then one every six
     * hours, skipped while a download is running.
     */
    synchronized void start() {
        if (started) return;
        started = true;
        work.scheduleWithFixedDelay(
                () -> {
                    // install sets "downloading" before queueing its job, so a scheduled run that
                    // comes up first does not overwrite the state, file and size the pending
                    // download relies on. The first run comes 10 s after start, then 21,600 s (six
                    // hours) after each run ends.
                    if (!state.equals("downloading")) look(true);
                },
                10,
                21_600,
                TimeUnit.SECONDS);
    }

    /** Checks now rather than on schedule, when the person has asked to. */
    void check() {
        // Not gated on "downloading"; on the single thread it simply waits until a running
        // download job has finished, and leaves the state of an install still under way.
        work.execute(() -> look(false));
    }

    /**
     * Called from the worker thread and from Result on the receiver's thread; the view learns of
     * every change through hand.changed.
     */
    private void set(String state, String message) {
        this.state = state;
        this.message = message;
        hand.changed();
    }

    /** What a check found, unless an install was asked for meanwhile: its download goes on. */
    private synchronized void told(String state, String message) {
        if (!this.state.equals("downloading")) set(state, message);
    }

    /** What is done with the data a name gives. */
    private interface Use {
        void of(InputStream in) throws IOException;
    }

    /**
     * Tries to get data from the robot under every one of its names, pinned to that name's
     * trust each time, and hands it to {@code what}.
     *
     * @return whether one of the names gave the data.
     */
    private boolean fetch(String path, Use what) throws IOException {
        // Names are tried in the order given, and the first one answering 200 ends the loop.
        for (Map<String, Object> given : hand.endpoints()) {
            HttpsURLConnection connection = null;
            boolean answered = false;
            try {
                URL url = new URL("https://" + Json.string(given.get("name")) + path);
                connection = (HttpsURLConnection) url.openConnection();
                connection.setSSLSocketFactory(Trust.of(Json.string(given.get("trust")), hand.caPem()));
                // A redirect is treated like any other answer that is not 200, so the next name is
                // tried instead of following it.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                if (connection.getResponseCode() != 200) continue;
                // An IOException thrown by what, such as a failed size or digest check in copy, goes
                // on to the caller, as the name did answer.
                answered = true;
                what.of(connection.getInputStream());
                return true;
            } catch (IOException | GeneralSecurityException problem) {
                if (answered) throw (IOException) problem;
                // One name failing can mean the phone is on another network, so the
                // other names are still tried.
                Log.i(
                        "TorvitiaHand",
                        "the robot's downloads were not reached at one of its names: "
                                + problem.getClass().getSimpleName());
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
        // Reached when there are no names or every name failed.
        return false;
    }

    /** @param quiet on a scheduled run rather than one the person asked for. */
    private void look(boolean quiet) {
        // Quiet runs show neither "checking" nor unreachable or unreadable results, but refused
        // details below are still reported as "failed".
        if (!quiet) told("checking", "");

        // Only the first 4096 bytes of the update details are read, however large they are.
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try {
            boolean reached = fetch("/release/android", input -> {
                raw.reset();
                byte[] chunk = new byte[4096];
                // With 3,000 bytes already held and a read of 4,096, only 1,096 are kept, so raw
                // stops at exactly 4,096.
                while (raw.size() < chunk.length) {
                    int count = input.read(chunk);
                    if (count <= 0) break;
                    raw.write(chunk, 0, Math.min(count, chunk.length - raw.size()));
                }
            });
            if (!reached) {
                if (!quiet) told("failed", "Can't reach " + hand.robotName() + " to check.");
                return;
            }
            Map<String, Object> details =
                    Json.object(Json.parse(new String(raw.toByteArray(), StandardCharsets.UTF_8)));

            // The details are checked against strict forms before any of them is used.
            String newFile = Json.string(details.get("file"));
            String newSha = Json.string(details.get("sha256"));
            String newVersion = Json.string(details.get("version"));
            Object code = details.get("code");
            Object newSize = details.get("size");
            // For example "torvitia-hand-1.2.3.apk" and version "1.2.3" pass, while "1.2" fails;
            // code and size must have been parsed as Long, and size must be 1 to 104,857,600
            // bytes.
            if (!newFile.matches("torvitia-hand-[0-9A-Za-z._-]{1,60}\\.apk")
                    || !newSha.matches("[0-9a-f]{64}")
                    || !newVersion.matches("\\d{1,4}(\\.\\d{1,4}){2}")
                    || !(code instanceof Long)
                    || !(newSize instanceof Long)
                    || (long) newSize <= 0
                    || (long) newSize > MOST_BYTES) {
                told("failed", "The update's details are malformed, so it was refused.");
                // Earlier stored file, digest, size and version are left as they were.
                return;
            }
            // All four are stored before set announces the new state, so the view never sees
            // "available" without them.
            file = newFile;
            sha256 = newSha;
            size = (long) newSize;
            version = newVersion;
            // 30 is this build's version code.
            told((long) code > BuildInfo.CODE ? "available" : "current", "");
        } catch (IOException | Json.Malformed | RuntimeException problem) {
            // RuntimeException also covers failed casts of what Json returns.
            if (!quiet) told("failed", "The update's details could not be read.");
        }
    }

    /**
     * The screen that grants the right to install this app's updates, if it is not
     * already held.
     */
    Intent permission() {
        PackageManager packages = context.getPackageManager();
        // null means the right is already held and install can go ahead without a settings screen.
        if (packages.canRequestPackageInstalls()) return null;
        return new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + context.getPackageName()));
    }

    /** Fetches the update from the robot and hands it to the system to be installed. */
    synchronized void install() {
        // Nothing is installed until look has stored a file, and setting "downloading" before
        // queueing makes a second tap return here; under the lock, so a check ending meanwhile
        // can't replace it.
        if (state.equals("downloading") || file.isEmpty()) return;
        set("downloading", "");
        work.execute(() -> {
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            // -1 marks that no session exists yet, so the catch below only abandons one that was
            // created.
            int session = -1;
            try {
                PackageInstaller.SessionParams params =
                        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(context.getPackageName());
                params.setSize(size);
                session = installer.createSession(params);
                try (PackageInstaller.Session write = installer.openSession(session)) {
                    // The download is checked against its size and digest before install
                    // is asked for.
                    boolean reached = fetch("/download/" + file, stream -> copy(stream, write));
                    // This short message passes the length test in the catch and is shown as it
                    // is.
                    if (!reached) {
                        throw new IOException("Can't reach " + hand.robotName() + " to download the update.");
                    }
                    // The system reports the session's outcome to Result.
                    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                    // From Android 12 a PendingIntent must state its mutability, and the installer
                    // fills in status extras, so it is made mutable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        flags |= PendingIntent.FLAG_MUTABLE;
                    }
                    // The session id as request code gives each session its own PendingIntent.
                    PendingIntent result =
                            PendingIntent.getBroadcast(
                                    context,
                                    session,
                                    new Intent(context, Result.class),
                                    flags);
                    // Only reached after copy has passed its checks; the outcome arrives later at
                    // Result.
                    write.commit(result.getIntentSender());
                }
            } catch (IOException | RuntimeException problem) {
                // A session that was made is given up again.
                if (session >= 0) abandon(installer, session);
                // Only this app's own short messages are shown; anything else gets a
                // general one.
                String reason =
                        problem instanceof IOException
                                        && problem.getMessage() != null
                                        && problem.getMessage().length() < 120
                                ? problem.getMessage()
                                : "The update could not be installed.";
                set("failed", reason);
            }
        });
    }

    /** Gives up a session nothing is going to finish, without being able to fail here. */
    private static void abandon(PackageInstaller installer, int session) {
        // Failure here is only logged, so the catch in install still goes on to set "failed".
        try {
            installer.abandonSession(session);
        } catch (RuntimeException gone) {
            // A session that was already over has nothing left to do.
            Log.i("TorvitiaHand", "the update's session was already over");
        }
    }

    private void copy(InputStream in, PackageInstaller.Session write) throws IOException {
        // The session is asked for exactly size bytes under the name "update", starting at offset
        // 0.
        try (OutputStream out = write.openWrite("update", 0, size)) {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            long total = 0;
            int read;
            // A read returning 0 or -1 ends the loop; a short download then fails the total !=
            // size test.
            while ((read = in.read(buffer)) > 0) {
                total += read;
                // With size 1,000 and reads of 600 and 600, total reaches 1,200, the extra bytes
                // are neither hashed nor written, and the check below throws.
                if (total > size) break;
                sha.update(buffer, 0, read);
                out.write(buffer, 0, read);
            }
            StringBuilder digest = new StringBuilder();
            // Lowercase hex, matching the lowercase-only digest pattern that look accepted.
            for (byte one : sha.digest()) digest.append(String.format("%02x", one));
            if (total != size || !digest.toString().equals(sha256)) {
                throw new IOException("the download is not whole");
            }
            // Data is only flushed to the session once both checks have passed.
            write.fsync(out);
        } catch (NoSuchAlgorithmException cannot) {
            // As a RuntimeException this passes through the catch in fetch to the one in install,
            // which shows the general message.
            throw new IllegalStateException("every Android has SHA-256", cannot);
        }
    }

    /** The system's answer about an install this app was the one to ask for. */
    public static final class Result extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reaches the Updates object through HandApp.hand(context).updates so that the
            // receiver can change its state.
            Updates updates = HandApp.hand(context).updates;
            // A missing status counts as plain failure and ends in "failed".
            int status =
                    intent.getIntExtra(
                            PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            // After the confirmation screen opens, the state goes back to "available" so the
            // person can start again if they leave it.
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                // The system needs the person to confirm; its screen is opened here.
                Intent show;
                if (Build.VERSION.SDK_INT >= 33)
                    show = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                else show = old(intent);
                // A receiver's context is not an activity, so the screen needs
                // FLAG_ACTIVITY_NEW_TASK to start.
                if (show != null) context.startActivity(show.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                updates.set("available", "");
            } else if (status == PackageInstaller.STATUS_SUCCESS) {
                // Installed; nothing more to do here.
            } else {
                // An aborted install, such as the person declining, returns to "available" with no
                // message; every other failure status shows "failed".
                updates.set(
                        status == PackageInstaller.STATUS_FAILURE_ABORTED ? "available" : "failed",
                        status == PackageInstaller.STATUS_FAILURE_ABORTED
                                ? "" : "Android did not install the update.");
            }
        }

        /**
         * Used below API 33, where the typed getParcelableExtra overload does not exist.
         */
        private static Intent old(Intent intent) {
            return intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
    }
}
