/*
 * The start: the app on Robolectric, its host, with a person at the keyboard in place of the
 * page's script. Each line typed, "kind value", is a press the page sends through Phone.act, and
 * after each change what Phone.state() gives is printed, as the page would read it. The app's log
 * goes to standard error. It ends at the end of its input.
 */
package stubs;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Starts Torvitia Hand and hands its page to the keyboard. */
@RunWith(RobolectricTestRunner.class)
public final class Start {

    private static final String END = "\u0000end";

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.err;
        BlockingQueue<String> typed = new LinkedBlockingQueue<>();
        Thread reading = new Thread(() -> {
            try (BufferedReader keyboard = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = keyboard.readLine()) != null; ) typed.add(line);
            } catch (java.io.IOException ended) {
                System.err.println("the keyboard ended: " + ended.getMessage());
            }
            typed.add(END);
        }, "keyboard");
        reading.setDaemon(true);
        reading.start();
        Host host = new Host();
        host.open();
        String shown = "";
        while (true) {
            host.pump();
            String now = host.state();
            if (!now.equals(shown)) System.out.println(shown = now);
            String line = typed.poll(100, TimeUnit.MILLISECONDS);
            if (END.equals(line)) break;
            if (line == null || line.isBlank()) continue;
            String[] press = line.trim().split(" ", 2);
            host.act(press[0], press.length > 1 ? press[1] : "");
        }
        // What the last presses set going is given a moment to show.
        host.until(() -> false, 1_500);
        String last = host.state();
        if (!last.equals(shown)) System.out.println(last);
    }
}
