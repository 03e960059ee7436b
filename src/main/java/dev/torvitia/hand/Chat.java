/*
 * Keeps the conversation's bubbles and answers one question at a time on a single worker thread.
 * The calling thread runs ask, which marks the chat as thinking, snapshots the recent history,
 * stores the question and queues a job. On the worker, the job builds a model from the stored
 * settings and passes the question, the history and any still-fresh unfinished job to OwnJob.run.
 * It then records the answer, the mood and any new unfinished job before notifying Hand. The two
 * threads share volatile fields, and the bubble list is guarded by the object's lock.
 */
package dev.torvitia.hand;

import android.os.SystemClock;
import android.util.Log;

import dev.torvitia.hand.link.Assistant;
import dev.torvitia.hand.link.Json;
import dev.torvitia.hand.link.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The conversation and the one worker doing its jobs. */
final class Chat {

    /** How many earlier lines go with a question. The question itself is sent whole. */
    private static final int REMEMBERED = 12;

    /** How long an unfinished job is still carried into the next question. */
    private static final long CARRY_ON_MS = 10 * 60 * 1000L;

    /** The longest a question is kept in the bubbles. */
    private static final int MOST_CHARS = 4000;

    /** The most lines the bubbles keep. The model only ever sees the recent share of what is kept here. */
    private static final int MOST_LINES = 100;

    /** How many answers have been given. */
    private volatile int answers;

    /** The last answer's mood. */
    private volatile String face = "";

    /** What the last job left unfinished, written down for the next ask; only ever one. */
    private volatile Object unfinished;

    /** When it was written down, for whether it is still worth carrying. */
    private long leftAt;

    /** How the last model was reached, preferred again on the next question. */
    private volatile String answeredVia = "entered";

    /** One at a time: a second ask while thinking is set aside. */
    private final ExecutorService work = Executors.newSingleThreadExecutor();

    private final Hand hand;
    private final Session.Tools tools;
    /**
     * Each entry is a two-element list, whether the line is the user's and its text, oldest first.
     */
    private final List<Object> lines = new ArrayList<>();

    private volatile boolean thinking;

    Chat(Hand hand, Session.Tools tools) {
        this.hand = hand;
        this.tools = tools;
    }

    boolean thinking() {
        return thinking;
    }

    /** The kept bubbles, every one in full, so the screens read from one ordered list. */
    synchronized List<Object> lines() {
        // A copy, so readers iterate without holding the lock while the worker adds lines.
        return new ArrayList<>(lines);
    }

    /** The mood the windows wear and the number of answers given so far. */
    List<Object> face() {
        return List.of(face, answers);
    }

    private synchronized List<Object> recent() {
        // With 20 lines kept this copies indexes 8 to 19; with 5 lines, all five.
        return new ArrayList<>(lines.subList(Math.max(0, lines.size() - REMEMBERED), lines.size()));
    }

    private synchronized void add(boolean mine, String text) {
        lines.add(List.of(mine, text));
        // The list never holds more than MOST_LINES; the 101st add drops index 0.
        if (lines.size() > MOST_LINES) lines.remove(0);
    }

    /** A fresh chat. Never while one is thinking. */
    synchronized void clear() {
        // Clearing is refused mid-question, so a job's answer never lands in a chat that was
        // emptied under it.
        if (thinking) return;
        lines.clear();
        unfinished = null;
    }

    /** Set a question going if nothing is. Returns at once; the answer arrives through Hand.answered. */
    void ask(String said) {
        var question = said.trim();
        // Blank input, or a question while one is running, is dropped without adding any bubble.
        if (question.isEmpty() || thinking) return;
        // Set on the caller's thread before queueing, so an ask arriving from here on returns at
        // the check above.
        thinking = true;
        /* The history is taken before the question is added, so the question is not sent twice. */
        var before = recent();
        // Only the stored bubble is cut to MOST_CHARS; the job still gets the whole trimmed
        // question.
        add(true, question.substring(0, Math.min(question.length(), MOST_CHARS)));
        hand.changed();
        work.execute(() -> {
            // Cleared at the start so face() shows no mood while the question is being worked on.
            face = "";
            String spoken;
            try {
                spoken = job(question, before);
            } catch (Session.Refused refusal) {
                spoken = "The model settings need fixing: " + refusal.getMessage() + ".";
            } catch (RuntimeException failure) {
                Log.e("TorvitiaHand", "the chat failed", failure);
                spoken = "Sorry, I couldn't do that this time.";
            }
            // The answer is stored and counted before thinking drops, so when Hand.answered runs,
            // lines() already holds it and a new ask is accepted.
            add(false, spoken);
            answers++;
            thinking = false;
            hand.answered(spoken);
        });
    }

    /** Runs one question against the configured model and returns the answer to show. */
    private String job(String question, List<Object> before) throws Session.Refused {
        // Built afresh for each question, so edited settings apply to the next one;
        // prefer(answeredVia) tries first the route that answered last time.
        var url = hand.store.modelUrl();
        var model = new Assistant.Model(
                url, hand.store.modelName(), hand.store.modelKey(), hand.store.modelHeaders(),
                Assistant.robotRoutes(url, hand.modelEndpoints(), hand.caPem()))
                .prefer(answeredVia);

        /* The job is told whether a search is available. */
        var search = hand.searcher();

        /* An unfinished job is carried over only if it was left within CARRY_ON_MS. */
        Object earlier = unfinished != null && SystemClock.elapsedRealtime() - leftAt <= CARRY_ON_MS ? unfinished : null;
        // Taken and cleared before the run, so a job that throws leaves nothing to carry into
        // later questions.
        unfinished = null;

        var out = OwnJob.run(hand.context(),
                Json.of(
                        "request", question,
                        "profile", hand.profile(),
                        "name", Hand.nameHint() == null ? "this phone" : Hand.nameHint(),
                        "platform", "android",
                        "left_out", hand.missing(),
                        "history", before,
                        "earlier", earlier,
                        "search", search != null),
                model,
                tools,
                search);

        // Reached only when the run returns normally, so after a failure the previous route stays
        // preferred.
        answeredVia = model.via();
        // Only a Map counts as unfinished work; anything else leaves nothing to carry.
        unfinished = out.get("unfinished") instanceof Map ? out.get("unfinished") : null;
        // Stamped on every answer, but it only matters when unfinished was just set.
        leftAt = SystemClock.elapsedRealtime();
        var answer = Json.string(out.get("answer"));
        face = Json.string(out.get("emoticon"));
        if (answer.isEmpty()) return "Sorry, I couldn't do that this time.";
        return answer;
    }

}
