/*
 * Carries out named tool calls from a session on the phone and answers each with text. Every call
 * goes through call, which holds one lock shared by all instances and dispatches in doIt. Three
 * flags record whether follow-ups are about the cube's own web window, the person's app in front,
 * or its own terminal. Opening or switching to one of these clears the other two, and offers
 * reports the tools that fit the current flag. Most tools first check that the phone is unlocked
 * and that the use is allowed, and each thing done is reported as a short line to did.
 */
package dev.torvitia.hand;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.KeyEvent;

import dev.torvitia.hand.link.Json;
import dev.torvitia.hand.link.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

/**
 * What the cube can do on this phone: opening apps and web pages, reading, scrolling
 * and typing in them, its own terminal, and the media keys.
 */
final class PhoneTools implements Session.Tools {

	/**
	 * Gives the package manager, the system services and the shared hand through HandApp.hand.
	 */
	private final Context context;
	/**
	 * Receives a short line for each thing done, such as "opened " followed by the app's label.
	 */
	private final Consumer<String> did;
	/**
	 * When true, uses are judged by Hand.switched, otherwise by Hand.refusal; see why.
	 */
	private final boolean chat;
	/**
	 * Which surface a follow-up is still about.
	 */
	private boolean inWeb;
	/**
	 * Set when an app is opened, listed or acted on through app, and cleared when the web window
	 * or the terminal becomes the surface.
	 */
	private boolean inApp;
	/**
	 * Its own terminal (Python, no network).
	 */
	private boolean inTerminal;

	/**
	 * Serialises the handlers: they assume they run one at a time.
	 */
	private static final Object ONE_AT_A_TIME = new Object();

	/**
	 * All three flags start false, so the first surface is settled by web() or by what is opened.
	 */
	PhoneTools(Context context, Consumer<String> did, boolean chat) {
		this.context = context;
		this.did = did;
		this.chat = chat;
	}

	/**
	 * The lock is static, so calls on different instances also wait for each other, and opening an
	 * app can hold every other call back for over nine seconds.
	 */
	@Override
	public String call(String name, Map<String, Object> args) throws Session.Refused {
		synchronized (ONE_AT_A_TIME) {
			return doIt(name, args);
		}
	}

	/**
	 * The tools that make sense for the surface in use now.
	 */
	@Override
	public List<String> offers() {
		// Taken so the flags are never read halfway through a handler that is changing them.
		synchronized (ONE_AT_A_TIME) {
			// Its own terminal only reads, types and presses.
			if (inTerminal) return List.of("read", "type", "press");
			// The flag is checked together with Web.open(), so a flag left set after the window is
			// gone does not offer browser tools.
			if (inWeb && Web.open()) return List.of("read", "scroll", "click", "type", "press", "go");
			try {
				// When See.get refuses, only read is offered.
				return inApp ? See.get().offers() : List.of("read");
			} catch (Session.Refused none) {
				return List.of("read");
			}
		}
	}

	/**
	 * Each case returns the text that is the tool's result; unknown names are refused with the
	 * name in the message.
	 */
	private String doIt(String name, Map<String, Object> args) throws Session.Refused {
		switch (name) {
		case "open":
			// The terminal is its own, not an app on the phone.
			String what = Json.string(args.get("what")).trim();
			if (what.equalsIgnoreCase("terminal")) return openTerminal();
			// Checked only after the terminal branch, so the terminal opens even while the phone
			// is locked or without the overlay permission.
			showing();
			return open(what);
		case "list_apps":
			return listApps(Json.string(args.get("query")));
		case "go":
			notInTerminal();
			onlyOwn();
			// notInTerminal refuses first; onlyOwn then checks the lock and overlay, and that the
			// web window is the surface with websites allowed.
			return "Torvitia's own browser: everything works here\n" + Web.go(Json.string(args.get("where")));
		case "read":
			// The terminal is read without showing(), so a locked phone does not stop it; part is
			// 1 when absent or not a Long.
			if (terminal()) return HandApp.hand(context).terminal.read((int) number(args.get("part"), 1));
			showing();
			// When web() is false, app() makes the front app the surface and checks use_apps
			// before it is read.
			return web() ? "Torvitia's own browser: everything works here\n" + Web.read((int) number(args.get("part"), 1))
					: app("looked at an app").read((int) number(args.get("part"), 1));
		case "scroll":
			notInTerminal();
			showing();
			String direction = Json.string(args.get("direction"));
			// On a page "up" becomes PageUp, and any other direction becomes PageDown.
			if (web()) return "Torvitia's own browser: everything works here\n" + Web.press(direction.equals("up") ? "PageUp" : "PageDown");
			return app("scrolled in an app").scroll(direction);
		case "click":
			notInTerminal();
			showing();
			// In an app, the did line comes from app() instead of the page line below.
			if (!web()) return app("pointed at something in an app").point(Json.string(args.get("element")));
			did.accept("clicked on a page");
			return "Torvitia's own browser: everything works here\n" + Web.act("click", args.get("element"));
		case "type":
			showing();
			// Only a real Boolean true submits: the string "true" or a missing value does not.
			boolean submit = Boolean.TRUE.equals(args.get("submit"));
			if (terminal()) {
				did.accept("typed in its own terminal");
				return HandApp.hand(context).terminal.type(Json.string(args.get("element")), Json.string(args.get("text")), submit);
			}
			if (web())
			{
				did.accept("typed on a page");
				return "Torvitia's own browser: everything works here\n" + Web.act("type", args.get("element"), args.get("text"), submit);
			}
			return app("typed in an app").type(Json.string(args.get("element")), Json.string(args.get("text")), submit);
		case "press":
			// Keys go to its own terminal when it is in use; otherwise only its own
			// browser takes them.
			if (terminal()) return HandApp.hand(context).terminal.press(Json.string(args.get("key")));
			onlyOwn();
			did.accept("pressed a key on a page");
			return "Torvitia's own browser: everything works here\n" + Web.press(Json.string(args.get("key")));
		case "close":
			// Closes its own terminal or its own web window, nothing of the person's.
			if ("terminal".equals(args.get("window"))) {
				HandApp.hand(context).terminal.close();
				inTerminal = false;
				did.accept("closed its own terminal");
			} else {
				Web.close();
				inWeb = false;
				did.accept("closed its web window");
			}
			return "closed";
		case "list":
			showing();
			return list(Json.string(args.get("action")), (int) number(args.get("number"), 1));
		case "media_control":
			// media and playing skip showing(), so they also work while the phone is locked.
			return media(Json.string(args.get("action")));
		case "media_status":
			return playing(Json.string(args.get("player")));
		default:
			throw new Session.Refused("this phone does not offer " + name);
		}
	}

	/**
	 * Whether its own terminal is in use, refusing when the terminal may not be used.
	 */
	private boolean terminal() throws Session.Refused {
		// The rule is consulted only while the terminal is the surface; otherwise this answers
		// false, and callers fall through to the web window or the app.
		if (inTerminal) may("terminal");
		return inTerminal;
	}

	private void notInTerminal() throws Session.Refused {
		// Makes a follow-up such as scroll fail instead of acting on a window or app behind the
		// terminal.
		if (inTerminal) throw new Session.Refused("that does not work in its terminal: type and press do");
	}

	/** Opens its own terminal, if its person allows it. */
	private String openTerminal() throws Session.Refused {
		// Two checks: the general terminal rule, then the hand's own permission for
		// "torvitia:terminal"; a non-null message from either becomes the refusal.
		may("terminal");
		var withheld = HandApp.hand(context).mayUse("torvitia:terminal", "its own terminal");
		if (withheld != null) throw new Session.Refused(withheld);
		did.accept("opened its own terminal (Python, no network)");
		// The terminal's greeting is the answer.
		String hello = HandApp.hand(context).terminal.open();
		inTerminal = true;
		inWeb = false;
		inApp = false;
		return hello;
	}

	/**
	 * Refuses when the given use is not allowed.
	 */
	private void may(String use) throws Session.Refused {
		String why = why(use);
		if (why != null) throw new Session.Refused(why);
	}

	/**
	 * Why the given use is not allowed, or null: in a chat what its switch says,
	 * otherwise the refusal.
	 */
	private String why(String use) {
		Hand hand = HandApp.hand(context);
		// A null answer means the use is allowed in both modes.
		return chat ? hand.switched(use) : hand.refusal(use);
	}

	/**
	 * True only when the web window is what the cube is using: open, and chosen as the
	 * surface.
	 */
	private boolean web() throws Session.Refused {
		// Decided while no surface is chosen: the window counts when this app is in front,
		// or when the front cannot be seen.
		if (!inWeb && !inApp) inWeb = Web.open()
				&& (!See.on() || See.get().front().equals(context.getPackageName()));
		// Using the window needs websites to be allowed.
		if (inWeb && Web.open()) may("websites");
		return inWeb && Web.open();
	}

	/**
	 * Makes the person's app in front the surface in use, if apps may be used, and
	 * says what is done.
	 */
	private See app(String line) throws Session.Refused {
		// Permission comes first, then See.get. If either refuses, the flags and did are left
		// untouched.
		may("use_apps");
		See see = See.get();
		inApp = true;
		inTerminal = false;
		inWeb = false;
		did.accept(line);
		return see;
	}

	/** Only its own browser takes this. */
	private void onlyOwn() throws Session.Refused {
		// The lock and overlay checks run first, so their message wins over the browser one.
		showing();
		if (!web()) throw new Session.Refused("that is for Torvitia's own browser: here its person does it");
	}

	/**
	 * A web address opens in its own browser; anything else names an app, which is
	 * started and then read if it may be looked at. The person's browser and terminal
	 * are never opened.
	 */
	private String open(String target) throws Session.Refused {
		if (!target.matches("(?i)(https?://|www\\.).*") && !(target.matches("(?i)(?:[a-z0-9-]+\\.)+[a-z]{2,24}(?:[/?#].*)?"))) {
			// Starting an app needs "apps", while looking at it needs "use_apps", so an app can be
			// opened but not read.
			may("apps");
			var app = named(target);
			String packageName = app.getValue().getComponent().getPackageName();
			// These checks use the package of the resolved launcher activity, so a partial label
			// match is still stopped.
			if (See.browser(context, packageName))
				throw new Session.Refused("the person's browser is never opened: give open a web address for Torvitia's own browser, or use read when theirs is in front");
			if (See.terminal(packageName))
				throw new Session.Refused("the person's terminal is never opened; read works when it is in front");
			if (See.never(context, packageName)) throw new Session.Refused(app.getKey() + " is its person's own, and never opened");
			String said = start(app.getKey(), app.getValue());
			inTerminal = false;
			inWeb = false;
			inApp = true;
			// If the app may be looked at, its screen is the answer.
			if (why("use_apps") == null && See.on()) {
				See see = See.get();
				// Waits up to eight seconds for the app to come to the front, then lets
				// it settle before reading.
				long by = System.nanoTime() + 8_000_000_000L;
				while (!see.front().equals(packageName) && System.nanoTime() < by) rest(300);
				// This pause happens even after the wait times out, and the front is checked again
				// afterwards.
				rest(1200);
				if (!see.front().equals(packageName)) return said + ", but it is not in front.";
				try {
					return see.read(1);
				} catch (Session.Refused gone) {
					// A refusal from read still reports the app as opened, with the reason added.
					return said + ". " + gone.getMessage() + ".";
				}
			}
			return said + ". Looking at it is not allowed on this phone"
					+ (See.on() ? "" : " yet (in the app: Access, See and type in apps)") + ".";
		}
		may("websites");
		if (!target.contains("://")) target = "https://" + target;
		String page = Web.open(context, target);
		inWeb = true;
		inTerminal = false;
		inApp = false;
		did.accept("opened " + host(target));
		return "Torvitia's own browser: everything works here\n" + page;
	}

	/**
	 * Lists what can be read, numbered: its own browser's tabs, then its own terminal,
	 * then the person's app in front. With another action, the numbered item is
	 * switched to, read or closed.
	 */
	private String list(String action, int number) throws Session.Refused {
		// Each kind counts only when it is open and allowed, both here and in the numbering below.
		boolean web = Web.open() && why("websites") == null;
		boolean app = See.on() && why("use_apps") == null;
		// Tabs count only when websites are allowed, so with websites off the terminal and the app
		// move down to 1 and 2.
		int tabs = web ? Web.count() : 0;
		var own = HandApp.hand(context).terminal;
		boolean terminal = own.running() && why("terminal") == null;
		if (action.equals("list")) {
			List<String> lines = new ArrayList<>();
			if (web) lines.add("Torvitia's own browser (switch and close work on these):\n" + Web.tabs("list", 1));
			if (terminal) lines.add((tabs + 1) + ". Torvitia's own terminal");
			// Example: with two tabs and a running terminal, the terminal is 3 and the app is 4;
			// without the terminal, the app is 3.
			String front = app ? See.get().front() : "";
			// Apps that See.never names are left out of the list.
			if (!front.isEmpty() && !See.never(context, front))
				lines.add((tabs + (terminal ? 1 : 0) + 1) + ". The person's app in front: "
						+ label(context, front));
			return lines.isEmpty() ? "nothing is open that can be read" : String.join("\n", lines);
		}
		// The browser's tabs come first.
		if (number <= tabs) {
			// Numbers up to the tab count go to Web.tabs with the same action.
			String said = Web.tabs(action, number);
			// Switching makes its own browser the surface follow-ups are about.
			if (action.equals("switch")) {
				// The window is brought to the front before the flags name it the surface.
				Web.front(context);
				inWeb = true;
				inTerminal = false;
				inApp = false;
				return "Torvitia's own browser: everything works here\n" + said;
			}
			return said;
		}
		// Then its own terminal.
		if (terminal && number == tabs + 1) {
			if (action.equals("close")) {
				own.close();
				inTerminal = false;
				return "closed";
			}
			// Any action other than close makes the terminal the surface and reads its first part.
			inTerminal = true;
			inWeb = false;
			inApp = false;
			return own.read(1);
		}
		// The person's app is never closed.
		if (action.equals("close"))
			throw new Session.Refused("only a tab of Torvitia's own browser can be closed");
		// Anything past those is the person's app in front.
		return app("looked at an app").read(1);
	}

	private static void rest(long ms) throws Session.Refused {
		try { Thread.sleep(ms); } catch (InterruptedException stopped) {
			// The interrupt flag is restored, so callers further up still see it after the
			// refusal.
			Thread.currentThread().interrupt();
			throw new Session.Refused("stopped");
		}
	}

	private static long number(Object value, long fallback) {
		// Only a Long counts: 3L gives 3, while null, a String or an Integer gives the fallback.
		return value instanceof Long n ? n : fallback;
	}

	private static String host(String url) {
		String withoutScheme = url.replaceFirst("^https?://", "");
		int end = 0;
		while (end < withoutScheme.length() && "/?#".indexOf(withoutScheme.charAt(end)) < 0) end++;
		// Capped at 80 characters, so a long host cannot flood the did line.
		return withoutScheme.substring(0, Math.min(end, 80));
	}

	/**
	 * Refuses while the phone is locked, or while Torvitia Hand may not draw over other
	 * apps, since it cannot open anything then.
	 */
	private void showing() throws Session.Refused {
		// The lock is checked first, so a locked phone gets that message even when the overlay
		// permission is also missing.
		if (context.getSystemService(KeyguardManager.class).isKeyguardLocked())
			throw new Session.Refused("the phone is locked: its person must unlock it first");
		if (!Settings.canDrawOverlays(context))
			throw new Session.Refused("the phone's person has not allowed Torvitia Hand"
					+ " to open apps yet (in the app: Finish setting up)");
	}

	static String label(Context context, String pack) {
		try {
			var pm = context.getPackageManager();
			return String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(pack, 0)));
		} catch (PackageManager.NameNotFoundException gone) {
			// An unknown or removed package yields "an app" instead of failing.
			return "an app";
		}
	}

	/**
	 * The apps with a launcher entry, by label, except this one.
	 */
	private Map<String, Intent> apps() {
		// Keys are case-insensitive: "Clock" and "clock" count as one label, and the lookups in
		// named ignore case.
		Map<String, Intent> found = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		var pm = context.getPackageManager();
		for (var launcher : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
			// This app's own entries are skipped, so it never lists or opens itself.
			if (launcher.activityInfo.packageName.equals(context.getPackageName())) continue;
			String name = String.valueOf(launcher.loadLabel(pm)).trim();
			// putIfAbsent keeps the first activity found for a label. NEW_TASK is needed to start
			// from a Context that need not be an Activity, and RESET_TASK_IF_NEEDED brings an
			// existing task forward as a launcher does.
			found.putIfAbsent(name, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
		}
		return found;
	}

	/** The labels containing the query, ignoring case. */
	private List<String> matching(Map<String, Intent> apps, String query) {
		List<String> found = new ArrayList<>();
		// An empty query matches every label, so list_apps with nothing lists all apps, up to
		// MOST_APPS.
		String needle = query.toLowerCase(Locale.ROOT).trim();
		// Results come in the map's case-insensitive alphabetical order.
		for (String name : apps.keySet()) if (name.toLowerCase(Locale.ROOT).contains(needle)) found.add(name);
		return found;
	}

	/** The matching labels, at most MOST_APPS of them. */
	private String listApps(String query) {
		List<String> found = matching(apps(), query);
		if (found.isEmpty()) return "no app's name contains that";
		return String.join(", ", found.subList(0, Math.min(found.size(), MOST_APPS)));
	}

	/**
	 * The app with exactly this label, or else the only one whose label contains it;
	 * none or several are refused.
	 */
	private Map.Entry<String, Intent> named(String query) throws Session.Refused {
		Map<String, Intent> apps = apps();
		// An exact label, ignoring case, wins over partial matches: "Mail" picks Mail even when
		// "Mail Pro" exists.
		String label = apps.containsKey(query) ? query : null;
		if (label == null) {
			// An empty query gets no matches instead of every app.
			List<String> matches = query.isEmpty() ? List.of() : matching(apps, query);
			if (matches.size() != 1)
				throw new Session.Refused(matches.isEmpty()
						? "no app is called that: list_apps shows their names"
						: "which one: " + String.join(", ", matches.subList(0, Math.min(10, matches.size()))) + "?");
			label = matches.get(0);
		}
		return Map.entry(label, apps.get(label));
	}

	private static final int MOST_APPS = 200;

	/** Starts the app and says so. */
	private String start(String label, Intent launch) throws Session.Refused {
		try {
			context.startActivity(launch);
		} catch (RuntimeException refusing) {
			// Only the exception's class is said.
			throw new Session.Refused("Android did not open it (" + refusing.getClass().getSimpleName() + ")");
		}
		did.accept("opened " + label);
		return "opened " + label;
	}

	/**
	 * Sends a media key the way headphones do, then says whether sound is playing.
	 */
	private String media(String action) throws Session.Refused {
		// Any action other than next or previous sends play/pause.
		int key = action.equals("next") ? KeyEvent.KEYCODE_MEDIA_NEXT
				: action.equals("previous") ? KeyEvent.KEYCODE_MEDIA_PREVIOUS
				: KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
		AudioManager audio = context.getSystemService(AudioManager.class);
		// Down then up, so the player sees a single press.
		audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		// Gives the player a moment before the state is read.
		try { Thread.sleep(1200); } catch (InterruptedException stopped) {
			Thread.currentThread().interrupt();
		}
		did.accept(key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ? "pressed play/pause"
				: "skipped to the " + action + " track");
		// "play_pause" reads as "play/pause". isMusicActive reports whether any music stream is
		// active, not only the player that was pressed.
		return "pressed " + action.replace('_', '/') + ". Sound is "
				+ (audio.isMusicActive() ? "playing" : "not playing") + " now.";
	}

	/** The players whose line contains what was asked for, at most five. */
	private String playing(String player) throws Session.Refused {
		// Permission is checked before any player is listed.
		if (!Media.allowed(context)) throw new Session.Refused(
				"the phone's person has not allowed Torvitia Hand to see what is playing");
		List<String> lines = new ArrayList<>();
		for (var controller : Media.players(context)) {
			String line = Media.line(context, controller);
			// An empty player string matches every line.
			if (line.toLowerCase(Locale.ROOT).contains(player.toLowerCase(Locale.ROOT).trim())) lines.add(line);
		}
		// At most five lines are returned.
		return lines.isEmpty() ? "nothing is playing" : String.join("\n", lines.subList(0, Math.min(5, lines.size())));
	}
}
