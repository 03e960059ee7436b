/*
 * The pages in Chromium: each harness in src/test/resources/pages works a real page with a fake
 * Phone and leaves what it saw and the presses in the DOM, read back here.
 */
package dev.torvitia.hand;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.file.Path;

public class UiPagesTest {

    /** What the harness saw, part by part; the presses, one a line, come last. */
    private static String[] run(String harness) throws Exception {
        String dom = Browser.dom(Path.of("src/test/resources/pages", harness));
        return dom.substring(dom.indexOf("<pre id=\"out\">") + 14, dom.indexOf("</pre>")).split("\n--\n");
    }

    private static void shows(boolean shown, String seen, String... words) {
        for (String word : words) assertEquals(word + " in " + seen, shown, seen.contains(word));
    }

    @Test
    public void theAppScreenShowsItsStateAndSendsEveryPress() throws Exception {
        String[] seen = run("app.html");
        // Back closes the open section, then leaves the rest to the app.
        assertEquals("true false", seen[0]);
        shows(true, seen[1], "Connected to Robo", "All well", "Pair again", "hi, what now", "apps: yes", "limits: no",
                "Ask again", "Saved headers: X-Team", "Saved.", "opened Notes", "0.7.12. Version 0.8.0 can be installed.");
        shows(false, seen[1], "Match code", "forgotten", "Once", "Thinking", "Its terminal");
        // Pause, the four grants, remember, hidden; the theme; the model; the face; the insets.
        assertEquals("-++-++- dark dark http://m/v1 small saved :) 24px 16px", seen[2]);
        // The key, the headers and the message are not kept on the page once sent.
        assertEquals("", seen[3]);
        shows(true, seen[4], "Paused", "Match code 4821: approve this phone on Robo", "phone is forgotten.",
                "Let Robo see what is in Chrome, and type", "Thinking…", "1 + 1\n2", "reach Robo to check.", "Not saved");
        shows(false, seen[4], "Pair again", "Ask again", "Saved headers", "Install");
        assertEquals("+++++-- light light   none :) 24px 16px", seen[5]);
        shows(true, seen[6], "Let Robo run Python in a terminal of its own?");
        assertEquals(String.join("\n", "pause true", "hide true", "remember false", "refuse apps", "allow websites",
                "noheaders ", "clear_chat ", "apps_again ", "check ", "update ", "repair ", "quit ", "forget ",
                "uninstall ", "end_terminal ", "app once", "app always", "app never", "permit overlay",
                "permit battery", "permit notifications", "permit media", "permit see", "permit appinfo",
                "theme light", "chat what time is it",
                "model {\"url\":\"u\",\"name\":\"n\",\"key\":\"k\",\"headers\":\"X-A: a\"}"), seen[7]);
    }

    @Test
    public void theDockShowsTheChatAndTheQuestionAndSizesItself() throws Exception {
        String[] seen = run("panel.html");
        shows(true, seen[0], "Hide", "Close", "Let Robo see what is in Chrome", "hello there");
        shows(false, seen[0], "Connected", "Pause", "Model", "Activity");
        // Nothing of its own to close, so Back closes the dock.
        assertEquals("false", seen[1]);
        // Its height comes as the page lays out, before or among the presses.
        assertEquals("app once\nchat and now?\nclear_chat \nclose \nhide true",
                seen[2].replaceFirst("height [1-9]\\d*\n?", "").strip());
    }

    @Test
    public void theCubeWearsTheChatsFace() throws Exception {
        String[] seen = run("cube.html");
        assertEquals("first :) asks=false", seen[0]);
        // Seven faces, and anything else is the calm one.
        assertEquals("[:)] [:D] [;)] [:(] [:O] [:|] [:P] [xx][]", seen[1]);
        assertEquals("answered thinking answered asks=true", seen[2]);
        assertEquals("double thinking answered double asks=true", seen[3]);
        assertEquals("it sends nothing", 4, seen.length);
    }
}
