/*
 * Checks and uses the notification-listener grant to read the active media sessions. allowed
 * parses the secure setting's colon-separated list of component names and matches them by package.
 * players asks MediaSessionManager for sessions, using this listener component as the credential,
 * and returns an empty list when refused. line renders one session as short text, with the title
 * and artist clipped.
 */
package dev.torvitia.hand;

import android.content.ComponentName;
import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;

import java.util.ArrayList;
import java.util.List;

/**
 * What the person's media players are doing, read from their sessions. The
 * notification listener access the person grants to this class is what lets
 * the sessions be read.
 */
public final class Media extends NotificationListenerService {

    /** Whether the person granted this app notification listener access. */
    static boolean allowed(Context activity) {
        // The setting holds flattened component names joined by colons. It is null when no
        // listener is enabled.
        String enabled = Settings.Secure.getString(activity.getContentResolver(), "enabled_notification_listeners");
        if (enabled != null) {
            for (String flat : enabled.split(":")) {
                ComponentName who = ComponentName.unflattenFromString(flat);
                // Matching on the package, not the exact component, accepts any listener of this
                // app.
                if (who != null && who.getPackageName().equals(activity.getPackageName())) return true;
            }
        }
        return false;
    }

    /** Whatever sessions exist now - empty, not thrown, without the grant. */
    static List<MediaController> players(Context activity) {
        try {
            MediaSessionManager sessions =
                    activity.getSystemService(MediaSessionManager.class);
            // getActiveSessions throws SecurityException unless the component passed is an enabled
            // listener, which is why the exception is caught.
            return sessions.getActiveSessions(new ComponentName(activity, Media.class));
        } catch (SecurityException refused) {
            return new ArrayList<>();
        }
    }

    /** One player, as a line a model can read: what it is, and what it is on. */
    static String line(Context activity, MediaController player) {
        PlaybackState state = player.getPlaybackState();
        MediaMetadata track = player.getMetadata();
        String what = track == null ? null : track.getString(MediaMetadata.METADATA_KEY_TITLE);
        String by = track == null ? null : track.getString(MediaMetadata.METADATA_KEY_ARTIST);
        // A missing state, buffering or stopped all read as paused; only STATE_PLAYING reads as
        // playing.
        boolean playing = state != null && state.getState() == PlaybackState.STATE_PLAYING;
        StringBuilder told = new StringBuilder();
        told.append(PhoneTools.label(activity, player.getPackageName())).append(": ");
        told.append(playing ? "playing" : "paused");
        // For example: "Label: playing, \"Song\" by Artist". Each part is left out when its
        // metadata is missing.
        if (what != null) told.append(", \"").append(cut(what)).append('"');
        if (by != null) told.append(" by ").append(cut(by));
        return told.toString();
    }

    private static String cut(String words) {
        // Title and artist are each capped at 200 characters, so one line stays short whatever the
        // player reports.
        return words.length() > 200 ? words.substring(0, 200) : words;
    }

}
