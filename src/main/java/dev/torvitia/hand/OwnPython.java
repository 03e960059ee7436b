/*
 * Keeps one Python process behind an InsideLink and turns the tool calls open, type, press, read
 * and close into writes to it and text views of a shared Transcript. A reader thread appends
 * output, wakes waiters with notifyAll and schedules a debounced changed callback on the main
 * thread. The public methods synchronize on this object and wait in short slices until the
 * transcript reports idle. Each wait also reschedules overdue, which closes the process after 30
 * idle or 5 busy minutes without calls.
 */
package dev.torvitia.hand;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import dev.torvitia.hand.link.Session;
import dev.torvitia.hand.link.Transcript;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Torvitia's own terminal on the phone: one Python process, reached through
 * an InsideLink, with no shell, no network and no files. It is typed into
 * and read as text, and closes when left alone long enough, or when closed.
 */
final class OwnPython {

    /** How long Enter waits for what was run to finish before answering. */
    private static final long WAIT_MS = 20000L;
    /** An idle terminal closes after this long... */
    private static final long IDLE_END_MS = 30 * 60 * 1000L;
    /** ...and a busy one after this long. */
    private static final long BUSY_END_MS = 5 * 60 * 1000L;
    /** How long after output arrives the screen is told of it. */
    private static final long TOLD_MS = 200L;

    /** The most that can be typed before Enter. */
    private static final int MOST_TEXT = 16000;
    /** How long a start may take to reach its first prompt. */
    private static final long START_MS = 15000L;

    private final Context context;
    private final Runnable changed;
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Closes the terminal when it was left alone too long. */
    private final Runnable overdue = this::close;

    private InsideLink link;
    private InputStream listening; // the stream the current listener reads
    private boolean lost; // the current terminal's output has ended
    /**
     * Shared with the reader thread; its idle() is the test every wait uses.
     */
    private final Transcript said = new Transcript();
    /**
     * Text typed but not yet sent; together with new words it is capped at MOST_TEXT.
     */
    private String draft = "";

    OwnPython(Context context, Runnable changed) {
        this.context = context;
        this.changed = changed;
    }

    synchronized boolean running() {
        // lost is set by the reader thread when its stream ends, so a process that exits counts as
        // not running even before close().
        return link != null && !lost;
    }

    /** All the text the terminal has shown. */
    String text() { return said.text(); }

    /** Open the terminal, or show it if it is open already; a start that does
     *  not reach its first prompt in time is refused. */
    synchronized String open() throws Session.Refused {
        // When already running, open only reports part 1 again.
        if (running()) return shown(1);
        // An ended terminal is closed and its transcript cleared before a new start.
        close();
        said.clear(); draft = "";
        lost = false;
        try { link = new InsideLink(context, Inside.class, "terminal");
        } catch (IOException cantStart) {
            Log.w("TorvitiaHand", "its terminal could not be started", cantStart);
            throw new Session.Refused("its terminal did not start on this phone");
        }
        /* Its output is read as it arrives, on a thread of its own. */
        final InputStream out = listening = link.out;
        new Thread(() -> {
            var buffer = new char[8192];
            try (var reader = new InputStreamReader(out, StandardCharsets.UTF_8)) {
                // Reads until the stream ends; each chunk is decoded as UTF-8 and appended in the
                // order it arrives.
                for (int count; (count = reader.read(buffer)) > 0; ) {
                    said.add(new String(buffer, 0, count));
                    told();
                }
            } catch (IOException over) {
                Log.i("TorvitiaHand", "its terminal ended");
            }
            // Set under the lock, so waiting callers wake and see lost at once.
            synchronized (OwnPython.this) { if (listening == out) lost = true; notifyAll(); }
            main.post(changed);
        }, "own-terminal").start();
        // START_MS gives the process 15 s to reach its first prompt.
        if (!untilIdle(START_MS))
            /* A start that never reached the first prompt is closed again,
             * with the end of what it printed. */
            { String told = said.text(); close();
              // For example, if it printed 1000 characters, only the last 300 go into the refusal.
              throw new Session.Refused("its terminal did not start on this phone"
                      + (told.isEmpty() ? "" : ": " + told.substring(Math.max(0, told.length() - 300))
                      )); }
        return shown(1);
    }

    private void told() {
        // Waiters wake at once, but the screen callback is pushed 200 ms past the latest output,
        // so a burst of chunks redraws once.
        synchronized (this) { notifyAll(); }
        main.removeCallbacks(changed);
        main.postDelayed(changed, TOLD_MS);
    }

    private void await(long ms) throws Session.Refused {
        // The caller must hold this object's lock. Each slice lasts between 1 and 300 ms, so loops
        // re-check their state often, and wait releases the lock in the meantime.
        try { wait(Math.max(1, Math.min(ms, 300))); } catch (InterruptedException e) {
            Thread.currentThread().interrupt(); throw new Session.Refused("stopped"); }
    }

    /** Waits until the terminal is idle, has ended, or the time is up, then
     *  sets when it closes if left alone; true if it is idle and running. */
    private synchronized boolean untilIdle(long waitLimitMs) throws Session.Refused {
        // elapsedRealtime is monotonic, so changing the wall clock does not move the deadline.
        long by = SystemClock.elapsedRealtime() + waitLimitMs;
        while (!said.idle() && !lost && link != null) {
            long left = by - SystemClock.elapsedRealtime();
            if (left <= 0) break;
            await(left);
        }
        main.removeCallbacks(overdue);
        // If idle, it closes after 30 minutes without calls; if still busy, after 5.
        main.postDelayed(overdue, said.idle() ? IDLE_END_MS : BUSY_END_MS);
        return said.idle() && running();
    }

    private void need() throws Session.Refused {
        if (!running()) throw new Session.Refused("its terminal is not open: open terminal first");
    }

    synchronized String type(String element, String words, boolean thenEnter) throws Session.Refused {
        need();
        // Brackets and spaces are stripped first, so "[e1]", " e1 " and "e1" all pass.
        if (!element.replaceAll("[\\[\\]\\s]", "").equals("e1")) throw new Session.Refused("there is only e1 in its terminal");
        // Checked before newlines are normalised, so a CRLF counts as two characters toward the
        // 16000.
        if (draft.length() + words.length() > MOST_TEXT) throw new Session.Refused("that is too long");
        draft += words.replace("\r\n", "\n").replace('\r', '\n');
        return thenEnter ? enter() : "Typed, not run yet: " + draft + "\n" + shown(1);
    }

    private String enter() throws Session.Refused {
        String line = draft; draft = "";
        /* Whether the Python prompt is waiting: then the line is run as code,
         * else it is input for what is running. */
        boolean myTurn = said.idle();
        byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
        said.typed(line, myTurn);
        try {
            if (myTurn) { /* the prompt takes the line as code, its length first */
                // Code goes out as a 4-byte big-endian length followed by the UTF-8 bytes; for
                // example, 300 bytes is sent as 0, 0, 1, 44.
                link.code.write(new byte[] {(byte) (bytes.length >> 24), (byte) (bytes.length >> 16),
                        (byte) (bytes.length >> 8), (byte) bytes.length});
                link.code.write(bytes); link.code.flush();
            } else { /* a running program reads it as input */
                // Input for a running program goes straight to the link's input stream, ended by a
                // newline.
                link.in.write(bytes); link.in.write('\n'); link.in.flush(); }
        } catch (IOException ended) { lost = true; throw new Session.Refused("its terminal has ended: open it again"); }
        // Still running after 20 s is not a failure: the caller gets the current view with a hint.
        if (!untilIdle(WAIT_MS) && running())
            return "Still running, or waiting for an answer (Control+C stops it).\n" + shown(1);
        return shown(1);
    }

    synchronized String press(String key) throws Session.Refused {
        need();
        if (key.equals("Enter")) return enter();
        if (!key.equals("Control+C")) throw new Session.Refused("in its terminal the key must be Enter or Control+C");
        draft = "";
        // If the interrupt can't be sent, the terminal is marked lost, so shown() reports it as
        // ended.
        try { link.interrupt(); } catch (IOException e) { lost = true; }
        // Gives the stop up to 3 s to bring the prompt back.
        untilIdle(3000);
        return said.idle() ? shown(1) : "It has not stopped: close it, and open it again.\n" + shown(1);
    }

    synchronized String read(int part) throws Session.Refused {
        need();
        return shown(part);
    }

    /** One part of the terminal's text under its heading; refused if there is
     *  no such part. Once it has ended, the end of what it showed. */
    private String shown(int part) throws Session.Refused {
        // An ended terminal still shows part 1 under the ended note, so its last output can be
        // read.
        if (!running())
            return "Its terminal has ended. The last it showed:\n" + said.part(1);
        String view = said.part(part);
        // Transcript gives null for a part that does not exist, which becomes a refusal naming
        // that part.
        if (view == null) throw new Session.Refused("its terminal has no part " + part);
        return "Torvitia's own terminal: Python (no shell, no network, no files): type and press work\n"
                + "[e1] textbox \"Python\"\n\n" + view;
    }

    synchronized void close() {
        main.removeCallbacks(overdue);
        // notifyAll wakes any waiter, which then sees link as null and stops; changed redraws the
        // screen.
        InsideLink p = link; if (p != null) p.close();
        link = null; notifyAll();
        main.post(changed);
    }

}
