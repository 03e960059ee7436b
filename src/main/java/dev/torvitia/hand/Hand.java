/*
 * The one Hand of the app: its connection to the robot, what the person allows, and the parts the
 * screens and the Keeper share. run is the connection loop, on the Keeper's thread: it says hello
 * until the robot approves the device, then waits for the robot's tool calls, runs each through a
 * PhoneTools judged by refusal, and answers. A robot that can't be reached is tried again by
 * itself, and at once on nudge. mayUse asks the person about an app or its own terminal through
 * the Keeper's question and waits for the answer. changed tells every page and the ongoing notice
 * that something is new.
 */
package dev.torvitia.hand;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import dev.torvitia.hand.link.Json;
import dev.torvitia.hand.link.Session;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Function;

/** The Hand: the connection, the person's rules, and what the pages show. */
final class Hand {

    /** The grants a person can switch off, and what each one lets the robot do. */
    static final Map<String, String> GROUPS;

    static {
        Map<String, String> groups = new LinkedHashMap<>();
        groups.put("apps", "open apps");
        groups.put("use_apps", "see and type in apps");
        groups.put("websites", "open web pages in its own browser");
        groups.put("terminal", "run Python in its own terminal");
        GROUPS = java.util.Collections.unmodifiableMap(groups);
    }

    /** What the robot is told while the person has paused the Hand. */
    private static final String PAUSED = "the phone's person has paused Torvitia Hand";
    /** The key mayUse is asked with for its own terminal. */
    private static final String TERMINAL = "torvitia:terminal";
    /** How long the robot may wait before it has a call to send. */
    private static final int WAITING_MS = 40_000;
    /** How long other messages may take. */
    private static final int TALK_MS = 20_000;
    /** How often a device waiting for approval asks again. */
    private static final long PENDING_MS = 5_000;
    /** How often a device the robot turned away asks again. */
    private static final long ENDED_MS = 60_000;
    /** How long the person has to answer a question. */
    private static final long ASK_MS = 120_000;

    final Store store;
    final Chat chat;
    final OwnPython terminal;
    final Updates updates;

    private final Context context;
    private final PhoneTools tools;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<Runnable> watching = new CopyOnWriteArraySet<>();
    private final Set<Runnable> floating = new CopyOnWriteArraySet<>();

    /** Where the connection is, as Main.headline reads it. */
    private volatile String status = "connecting", message = "", matchCode = "";
    /** Which run may go on: stop and a new run end the ones before. */
    private int generation;
    /** Wakes a run that is resting. */
    private final Object resting = new Object();
    /** A nudge not yet taken: the next rest is skipped, so a nudge just before it is not lost. */
    private boolean nudged;
    private volatile Session session;

    /** The question waiting on the person, and its answer once given. */
    private String askingKey, askingLabel, answer;

    Hand(Context context) {
        this.context = context.getApplicationContext();
        store = new Store(this.context);
        tools = new PhoneTools(this.context, this::usedByRobot, false);
        chat = new Chat(this, new PhoneTools(this.context, store::did, true));
        terminal = new OwnPython(this.context, this::changed);
        updates = new Updates(this.context, this);
    }

    Context context() {
        return context;
    }

    /** The phone's name as the robot and the chat are told it, if it has one. */
    static String nameHint() {
        String model = Build.MODEL;
        return model == null || model.isBlank() ? null : model;
    }

    /** The connection, for as long as this run is the current one. */
    void run() {
        int mine;
        synchronized (resting) {
            mine = ++generation;
        }
        long backOff = 2_000;
        while (current(mine)) {
            Session talking = session();
            try {
                if (!status.equals("approved")) {
                    Map<String, Object> told = talking.send("/hand/hello", Json.of("name", nameHint(),
                            "fresh", !store.approved(), "paused", store.paused()), TALK_MS);
                    if (!heard(talking, told)) continue;
                    backOff = 2_000;
                    if (!status.equals("approved")) {
                        rest(mine, status.equals("pending") ? PENDING_MS : ENDED_MS);
                    }
                    continue;
                }
                Map<String, Object> next = talking.send("/hand/next",
                        Json.of("paused", store.paused()), WAITING_MS);
                if (!heard(talking, next)) continue;
                backOff = 2_000;
                if (next.get("call") instanceof Map<?, ?> call) answer(talking, Json.object(call));
            } catch (IOException | Json.Malformed unreachable) {
                if (!current(mine)) break;
                // A session cut to make the connection again starts over at once.
                if (talking != session) continue;
                Log.i("TorvitiaHand", "the robot was not reached: " + unreachable.getMessage());
                set("offline", "", "");
                rest(mine, backOff);
                backOff = Math.min(backOff * 2, 60_000);
            }
        }
    }

    private boolean current(int mine) {
        synchronized (resting) {
            return generation == mine;
        }
    }

    private void rest(int mine, long ms) {
        synchronized (resting) {
            try {
                if (generation == mine && !nudged) resting.wait(ms);
                nudged = false;
            } catch (InterruptedException stopped) {
                Thread.currentThread().interrupt();
                generation++;
            }
        }
    }

    /** The session for the device's key and the robot's names now. */
    private synchronized Session session() {
        if (session == null) session = another();
        return session;
    }

    /** A session of the device's key to the robot's names now, beside any other. */
    private Session another() {
        return new Session(store.seed(), endpoints(), caPem());
    }

    /** What the robot said of the device, and of itself once it approved it; false when it came
     *  on a session given up meanwhile, and was passed over. */
    private synchronized boolean heard(Session talking, Map<String, Object> told) {
        if (talking != session) return false;
        if (!told.containsKey("status")) return true;
        String now = Json.string(told.get("status"));
        if (now.equals("approved")) {
            store.approved(true);
            if (told.containsKey("names") || told.containsKey("robot")) {
                store.robot(told);
                session = null;
            }
        }
        set(now, Json.string(told.get("message")), Json.string(told.get("match_code")));
        return true;
    }

    private void set(String status, String message, String matchCode) {
        boolean news = !status.equals(this.status) || !message.equals(this.message)
                || !matchCode.equals(this.matchCode);
        this.status = status;
        this.message = message;
        this.matchCode = matchCode;
        if (news) changed();
    }

    /** Runs one of the robot's calls and tells it what came of it. */
    private void answer(Session talking, Map<String, Object> call) throws IOException {
        Map<String, Object> args;
        try {
            args = Json.object(call.get("args") == null ? Json.of() : call.get("args"));
        } catch (Json.Malformed notArgs) {
            args = Json.of();
        }
        Map<String, Object> reply = Json.of("id", call.get("id"));
        try {
            if (store.paused()) throw new Session.Refused(PAUSED);
            reply.put("text", tools.call(Json.string(call.get("name")), args));
        } catch (Session.Refused refused) {
            reply.put("refused", refused.getMessage());
        } catch (RuntimeException failed) {
            Log.e("TorvitiaHand", "a tool failed", failed);
            reply.put("refused", "that went wrong on the phone");
        }
        talking.send("/hand/answer", reply, TALK_MS);
    }

    /** Something the robot did with the phone: a notice and a line in the activity list. */
    private void usedByRobot(String line) {
        store.did(line);
        Keeper.used(context, line);
        changed();
    }

    /** Wakes the connection if it is resting. */
    void nudge() {
        synchronized (resting) {
            nudged = true;
            resting.notifyAll();
        }
    }

    /** Makes the connection again, at once: the session in use is cut and given up. */
    void reconnect() {
        drop();
        set("connecting", "", "");
        nudge();
    }

    /** Cuts the session in use and gives it up; the next one is made anew. */
    private synchronized void drop() {
        if (session != null) session.cut();
        session = null;
    }

    /** Ends the connection; a new run starts it again. */
    void stop() {
        synchronized (resting) {
            generation++;
            resting.notifyAll();
        }
        drop();
    }

    Map<String, Object> status() {
        return Json.of("status", status, "message", message, "match_code", matchCode);
    }

    String robotName() {
        return Json.string(store.robot("robot"));
    }

    boolean wasApproved() {
        return store.approved();
    }

    void paused(boolean paused) {
        store.paused(paused);
        nudge();
        changed();
    }

    /** A new pairing: a new key the robot has not seen. */
    void pairAgain() {
        synchronized (this) {
            // Together, so nothing the old key hears afterwards counts for the new one.
            store.newDevice();
            drop();
        }
        reconnect();
        Keeper.start(context);
        changed();
    }

    /** The robot is told, everything kept is wiped, and the connection ends. */
    void forget() {
        // A session of its own, so stopping the connection does not cut the robot's farewell.
        Session farewell = another();
        new Thread(() -> {
            try {
                farewell.send("/hand/forget", Json.of(), TALK_MS);
            } catch (IOException unreached) {
                Log.i("TorvitiaHand", "the robot was not told it was forgotten");
            }
        }, "forget").start();
        stop();
        Web.forget(context);
        terminal.close();
        chat.clear();
        store.forget();
        set("connecting", "", "");
    }

    void allow(String grant, boolean allowed) {
        store.off(grant, !allowed);
    }

    /** Why a use is switched off, or null when it is on. */
    String switched(String use) {
        return store.off().contains(use)
                ? "the phone's person does not let it " + GROUPS.getOrDefault(use, use) : null;
    }

    /** Why the robot may not do a use now, or null when it may. */
    String refusal(String use) {
        return store.paused() ? PAUSED : switched(use);
    }

    /** What the phone can't do now, as the chat's job is told it. */
    List<String> missing() {
        List<String> left = new ArrayList<>();
        for (String grant : store.off()) left.add(GROUPS.getOrDefault(grant, grant));
        if (!Settings.canDrawOverlays(context)) left.add("open apps (not allowed yet)");
        if (!See.on()) left.add("see and type in apps (not switched on)");
        if (!Media.allowed(context)) left.add("see what is playing (not allowed yet)");
        return left;
    }

    /** What the robot told of the person. */
    Object profile() {
        Object profile = store.robot("profile");
        return profile == null ? Json.of() : profile;
    }

    /**
     * Whether the robot may use an app, or its own terminal: null when the person said Always
     * before, or says Once or Always now; otherwise why not.
     */
    String mayUse(String key, String label) {
        if (store.apps("always").contains(key)) return null;
        if (store.apps("never").contains(key)) return "its person said no to " + label;
        String said;
        synchronized (this) {
            askingKey = key;
            askingLabel = label;
            answer = null;
        }
        Keeper.ask(context, key.equals(TERMINAL) ? null : label);
        changed();
        try {
            synchronized (this) {
                long by = System.currentTimeMillis() + ASK_MS;
                while (answer == null && System.currentTimeMillis() < by) {
                    wait(Math.max(1, by - System.currentTimeMillis()));
                }
                said = answer;
            }
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
            said = null;
        } finally {
            synchronized (this) {
                askingKey = null;
                askingLabel = null;
            }
            Keeper.asked(context);
            changed();
        }
        if (said == null) return "its person did not answer about " + label;
        if (said.equals("always")) store.app(key, "always");
        if (said.equals("never")) store.app(key, "never");
        return said.equals("never") ? "its person said no to " + label : null;
    }

    /** The app the person is being asked about, or null. */
    synchronized String asking() {
        return askingKey == null || askingKey.equals(TERMINAL) ? null : askingLabel;
    }

    /** Whether the person is being asked about its own terminal. */
    synchronized boolean askingTerminal() {
        return TERMINAL.equals(askingKey);
    }

    /** The person's answer to the question: once, always or never. */
    synchronized void answerApp(String word) {
        if (askingKey == null || !Set.of("once", "always", "never").contains(word)) return;
        answer = word;
        notifyAll();
    }

    void forgetAppAnswers() {
        store.forgetApps();
    }

    /** The robot's names, each with its trust. */
    List<Map<String, Object>> endpoints() {
        return members("names");
    }

    /** The robot's tailnet members, each with its trust, for reaching the model. */
    List<Map<String, Object>> modelEndpoints() {
        return members("tailnet");
    }

    private List<Map<String, Object>> members(String what) {
        List<Map<String, Object>> members = new ArrayList<>();
        if (store.robot(what) instanceof List<?> given) {
            for (Object one : given) {
                try {
                    members.add(Json.object(one));
                } catch (Json.Malformed notOne) {
                    Log.w("TorvitiaHand", "the robot gave a name that is not one");
                }
            }
        }
        return members;
    }

    String caPem() {
        return Json.string(store.robot("ca"));
    }

    /** The robot's search, while the device is approved; null otherwise. */
    Function<String, Object[]> searcher() {
        if (session == null || !status.equals("approved")) return null;
        // A session of its own, beside the one waiting for the robot's calls.
        Session talking = another();
        return words -> {
            try {
                Map<String, Object> found = talking.send("/hand/search", Json.of("words", words), TALK_MS);
                if (found.containsKey("refused")) return new Object[] {false, Json.string(found.get("refused"))};
                return new Object[] {true, found.get("results")};
            } catch (IOException unreached) {
                return new Object[] {false, "Torvitia was not reached"};
            }
        };
    }

    void watch(Runnable changed) {
        watching.add(changed);
    }

    void unwatch(Runnable changed) {
        watching.remove(changed);
    }

    void watchFloating(Runnable changed) {
        floating.add(changed);
    }

    void unwatchFloating(Runnable changed) {
        floating.remove(changed);
    }

    /** Tells the pages and the ongoing notice, on the main thread, that something is new. */
    void changed() {
        main.post(() -> {
            for (Runnable one : watching) one.run();
            for (Runnable one : floating) one.run();
            Keeper.show(context);
        });
    }

    /** The chat answered: the pages show it, and so does a note while the Hand is not in front. */
    void answered(String text) {
        changed();
        if (!Main.inFront) Keeper.answered(context, text);
    }
}
