/*
 * Runs one chat request: it starts the Job process over an InsideLink and lets JobWire drive the
 * exchange. This side answers the job's requests for model turns, tool calls, tool offers and
 * search. A main-thread deadline closes the link after five minutes, which JobWire sees as an
 * IOException. Every exit removes the deadline and closes the link, and the speaking flag decides
 * which failure text the caller gets.
 */
package dev.torvitia.hand;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import dev.torvitia.hand.link.Assistant;
import dev.torvitia.hand.link.JobWire;
import dev.torvitia.hand.link.Json;
import dev.torvitia.hand.link.Session;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * The chat, run on this phone: the job runs apart from the Hand, reached
 * through an InsideLink, while the model, the tools and the search are
 * served from here.
 */
final class OwnJob {

    /** The longest one asking may take: after this the link is cut. */
    private static final long LONGEST_MS = 300000L;

    /**
     * Used only through its static members; no instance is made.
     */
    private OwnJob() {}

    /**
     * Run one asking, and return what the job said - or, if the job did not
     * start or ended early, an answer saying so.
     *
     * @param search the search to offer the job, or null when there is none
     */
    static Map<String, Object> run(Context activity, Map<String, Object> asking,
                                    Assistant.Model model, Session.Tools tools,
                                    Function<String, Object[]> search) {
        InsideLink link;
        try {
            // If the job can't even start, the answer is NOT_HERE and the model is never called.
            link = new InsideLink(activity, Job.class, "job");
        } catch (IOException wontStart) {
            Log.w("TorvitiaHand", "the chat's job could not be started", wontStart);
            return Json.of("answer", NOT_HERE);
        }
        /* Cut the link if the asking takes too long. */
        Handler deadline = new Handler(Looper.getMainLooper());
        Runnable cutOff = link::close;
        // LONGEST_MS is 300000 ms, five minutes; closing the link from the main thread breaks the
        // blocked exchange.
        deadline.postDelayed(cutOff, LONGEST_MS);
        /* Whether the model had been asked: an end before that means the job
         * never worked. */
        boolean[] speaking = {false};
        try {
            return JobWire.run(link.out, link.code, asking, new JobWire.Host() {
                @Override public Map<String, Object> chat(List<?> messages, List<?> shown)
                        throws Assistant.Failed {
                    speaking[0] = true;
                    return model.chat(messages, shown);
                }
                @Override public String call(String name, Map<String, Object> arguments)
                        throws Session.Refused {
                    return tools.call(name, arguments);
                }
                @Override public List<String> offers() {
                    return tools.offers();
                }
                @Override public Object[] search(String words) {
                    // With no search given, the job gets a two-element refusal: false and a
                    // reason.
                    return search == null
                            ? new Object[] {false, "not connected to Torvitia"}
                            : search.apply(words);
                }
            });
        } catch (IOException ended) {
            /* The job ended early, or the link was cut by the deadline. */
            Log.w("TorvitiaHand", "the chat's job ended early", ended);
            // An end after the first chat call is reported as a plain failure; an end before it is
            // reported as the job never having worked.
            return Json.of("answer", speaking[0]
                    ? "Sorry, I couldn't do that this time."
                    : NOT_HERE);
        } finally {
            // Removing the callback stops a late deadline from firing. Closing here also covers
            // the normal return.
            deadline.removeCallbacks(cutOff);
            link.close();
        }
    }

    /** What the chat answers when its job did not start. */
    static final String NOT_HERE =
            "The chat can't run on this phone: the part that does the work did not start.";

    /** The chat's job, started through an InsideLink. */
    public static final class Job extends Inside {}
}
