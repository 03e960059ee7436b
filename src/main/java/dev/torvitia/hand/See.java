/*
 * The accessibility service the person switches on to let the robot see and type in their app in
 * front. While Android has it connected, the static running names it, and get hands it to the
 * tools. Each use reads the active window's node tree: read numbers the nodes that show something
 * or take a press or text, and cuts the lines into parts; point and type find a node again by its
 * number in a fresh read of the same tree. Before anything is shown or typed, the person is asked
 * about the app through Hand.mayUse, and asked again once another app was used. Their browser and
 * their terminal are only read and scrolled, never pressed or typed in.
 */
package dev.torvitia.hand;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import dev.torvitia.hand.link.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Seeing and typing in the person's app in front. */
public final class See extends AccessibilityService {

    /** The size of one part of a screen's text, in characters. */
    private static final int PART = 3_000;
    /** Terminal apps, by package. */
    private static final Set<String> TERMINALS = Set.of("com.termux", "jackpal.androidterm",
            "org.connectbot", "com.sonelli.juicessh", "com.server.auditor.ssh.client");
    /** An element's number as the model gives it: 3, "3" or "[3]". */
    private static final Pattern NUMBER = Pattern.compile("\\[?\\s*(\\d{1,6})\\s*]?");

    /** The connected service, or null while it is off. */
    private static volatile See running;

    /** The app the person let it use while that app stays in front. */
    private String allowed;

    /** Whether the person switched it on and Android runs it. */
    static boolean on() {
        return running != null;
    }

    static See get() throws Session.Refused {
        See see = running;
        if (see == null) throw new Session.Refused("the phone's person has not switched on seeing apps"
                + " (in the app: Access, See and type in apps)");
        return see;
    }

    /** The tools that fit the app in front: its person's browser and terminal are only read. */
    List<String> offers() {
        String pack = front();
        return browser(this, pack) || terminal(pack) ? List.of("read", "scroll")
                : List.of("read", "scroll", "click", "type");
    }

    /** The package of the app in front, or "" when no window can be seen. */
    String front() {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        return root == null || root.getPackageName() == null ? "" : root.getPackageName().toString();
    }

    /** One part of the app's screen, its elements numbered. */
    String read(int part) throws Session.Refused {
        AccessibilityNodeInfo root = window();
        List<String> parts = new ArrayList<>();
        StringBuilder now = new StringBuilder();
        List<AccessibilityNodeInfo> all = elements(root);
        for (int i = 0; i < all.size(); i++) {
            String line = "[" + (i + 1) + "] " + said(all.get(i)) + "\n";
            if (now.length() > 0 && now.length() + line.length() > PART) {
                parts.add(now.toString());
                now.setLength(0);
            }
            now.append(line);
        }
        parts.add(now.length() == 0 ? "nothing on it can be read\n" : now.toString());
        String label = PhoneTools.label(this, front());
        if (part < 1 || part > parts.size()) throw new Session.Refused(label + " has no part " + part);
        return "The person's app in front: " + label
                + (parts.size() == 1 ? "" : " [part " + part + " of " + parts.size() + "]")
                + "\n" + parts.get(part - 1).stripTrailing();
    }

    /** Scrolls the first part of the screen that scrolls: up and left go back, others forward. */
    String scroll(String direction) throws Session.Refused {
        AccessibilityNodeInfo list = scrolls(window());
        if (list == null) throw new Session.Refused("nothing in " + PhoneTools.label(this, front()) + " scrolls");
        boolean back = direction.equals("up") || direction.equals("left");
        if (!list.performAction(back ? AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD
                : AccessibilityNodeInfo.ACTION_SCROLL_FORWARD)) return "it scrolls no further that way";
        return "scrolled " + direction + ": read shows what is there now";
    }

    /** Presses a numbered element, or the nearest one holding it that takes a press. */
    String point(String element) throws Session.Refused {
        acting();
        AccessibilityNodeInfo pressed = element(element);
        while (pressed != null && !pressed.isClickable()) pressed = pressed.getParent();
        if (pressed == null || !pressed.performAction(AccessibilityNodeInfo.ACTION_CLICK))
            throw new Session.Refused("element " + element + " does not take a press");
        return "pressed " + element + ": read shows what happened";
    }

    /** Sets a field's text, then presses its Enter when asked to submit. */
    String type(String element, String text, boolean submit) throws Session.Refused {
        acting();
        AccessibilityNodeInfo field = element(element);
        if (!field.isEditable()) throw new Session.Refused("element " + element + " is not a text field");
        field.performAction(AccessibilityNodeInfo.ACTION_FOCUS);
        Bundle words = new Bundle();
        words.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
        if (!field.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, words))
            throw new Session.Refused("element " + element + " did not take the text");
        if (!submit) return "typed into " + element;
        // Android gave services the field's Enter in version 11.
        if (Build.VERSION.SDK_INT < 30 || !field.performAction(
                AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER.getId()))
            return "typed into " + element + ", but it could not be submitted: click its button";
        return "typed into " + element + " and submitted it";
    }

    /** Whether the app answers web links, as a browser does. */
    static boolean browser(Context context, String pack) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://"))
                .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(pack);
        return !context.getPackageManager().queryIntentActivities(link, 0).isEmpty();
    }

    static boolean terminal(String pack) {
        return TERMINALS.contains(pack);
    }

    static boolean never(Context context, String pack) {
        return HandApp.hand(context).store.apps("never").contains(pack);
    }

    /** The app in front's tree, once its person lets it be used. */
    private AccessibilityNodeInfo window() throws Session.Refused {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null || root.getPackageName() == null) throw new Session.Refused("no app's window can be seen now");
        String pack = root.getPackageName().toString();
        if (!pack.equals(allowed)) {
            allowed = null;
            String why = HandApp.hand(this).mayUse(pack, PhoneTools.label(this, pack));
            if (why != null) throw new Session.Refused(why);
            allowed = pack;
        }
        return root;
    }

    /** Pressing and typing are refused in its person's browser and terminal. */
    private void acting() throws Session.Refused {
        String pack = front();
        if (browser(this, pack) || terminal(pack))
            throw new Session.Refused("in its person's " + (terminal(pack) ? "terminal" : "browser")
                    + " it only reads and scrolls: here its person does it");
    }

    /** The element with the number read gave it. */
    private AccessibilityNodeInfo element(String element) throws Session.Refused {
        List<AccessibilityNodeInfo> all = elements(window());
        Matcher number = NUMBER.matcher(element.trim());
        int n = number.matches() ? Integer.parseInt(number.group(1)) : 0;
        if (n < 1 || n > all.size()) throw new Session.Refused("there is no element " + element + ": read numbers them");
        return all.get(n - 1);
    }

    /** The nodes that show something or take a press or text, in the order they are read. */
    private static List<AccessibilityNodeInfo> elements(AccessibilityNodeInfo node) {
        List<AccessibilityNodeInfo> found = new ArrayList<>();
        if (!said(node).isEmpty()) found.add(node);
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child != null) found.addAll(elements(child));
        }
        return found;
    }

    /** What a node shows, marked as a field or a button; "" for one with nothing to say. */
    private static String said(AccessibilityNodeInfo node) {
        CharSequence text = node.getText();
        if (text == null || text.length() == 0) text = node.getContentDescription();
        if (node.isEditable()) {
            CharSequence hint = node.getHintText();
            return "field: \"" + (text == null ? "" : text) + "\"" + (hint == null ? "" : " (" + hint + ")");
        }
        String shown = text == null ? "" : text.toString().replace('\n', ' ').strip();
        return node.isClickable() ? "button: " + (shown.isEmpty() ? "(no text)" : shown) : shown;
    }

    /** The first node that scrolls, or null. */
    private static AccessibilityNodeInfo scrolls(AccessibilityNodeInfo node) {
        if (node.isScrollable()) return node;
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            AccessibilityNodeInfo found = child == null ? null : scrolls(child);
            if (found != null) return found;
        }
        return null;
    }

    @Override protected void onServiceConnected() {
        super.onServiceConnected();
        running = this;
    }

    @Override public void onDestroy() {
        if (running == this) running = null;
        super.onDestroy();
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {}

    @Override public void onInterrupt() {}
}
