/*
 * Partial until the issue about seeing other apps is resolved: it is never on, so every use of
 * it is refused.
 */
package dev.torvitia.hand;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.view.accessibility.AccessibilityEvent;

import dev.torvitia.hand.link.Session;

import java.util.List;

/** Seeing and typing in the person's app in front. */
public final class See extends AccessibilityService {

    static boolean on() { return false; }

    static See get() throws Session.Refused {
        throw new Session.Refused("seeing apps is not switched on");
    }

    List<String> offers() { return List.of("read"); }

    String front() { return ""; }

    String read(int part) throws Session.Refused { throw new Session.Refused("not yet"); }

    String scroll(String direction) throws Session.Refused { throw new Session.Refused("not yet"); }

    String point(String element) throws Session.Refused { throw new Session.Refused("not yet"); }

    String type(String element, String text, boolean submit) throws Session.Refused {
        throw new Session.Refused("not yet");
    }

    static boolean browser(Context context, String pack) { return false; }

    static boolean terminal(String pack) { return false; }

    static boolean never(Context context, String pack) {
        return HandApp.hand(context).store.apps("never").contains(pack);
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {}

    @Override public void onInterrupt() {}
}
