/*
 * The application: it holds the one Hand, made the first time any part of the app asks for it,
 * so the screens, the Keeper, the receivers and the tools all share the same connection, store
 * and chat.
 */
package dev.torvitia.hand;

import android.app.Application;
import android.content.Context;

/** Torvitia Hand's application, the keeper of its one Hand. */
public final class HandApp extends Application {

    private Hand hand;

    /** The one Hand. */
    static Hand hand(Context context) {
        return ((HandApp) context.getApplicationContext()).hand();
    }

    private synchronized Hand hand() {
        if (hand == null) hand = new Hand(this);
        return hand;
    }
}
