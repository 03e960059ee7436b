/*
 * Checks Pages.text, which turns a read page map into numbered text. The first test reads the
 * URL-encoded JSON a harness page leaves in its out element and checks the rendering, the action
 * answers, the refusals and the sent form. The second repeats a fixture's text until it splits
 * into three parts.
 */
package dev.torvitia.hand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dev.torvitia.hand.link.Json;
import dev.torvitia.hand.link.Pages;
import dev.torvitia.hand.link.Session;

import org.junit.Test;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

public class PagesTest {

    @Test
    public void pageJsNumbersWhatCanBeUsedAndActsOnTheNumbersInChromium() throws Exception {
        String dom = Browser.dom(Path.of("src/test/resources/web/harness.html"));
        // The marker id="out"> is 9 characters long, so this takes the text from just after it up
        // to the first </pre>.
        String out = dom.substring(dom.indexOf("id=\"out\">") + 9, dom.indexOf("</pre>"));
        // The harness URL-encodes its results, so they are decoded before being parsed as JSON.
        Map<String, Object> got = Json.object(Json.parse(URLDecoder.decode(out, StandardCharsets.UTF_8)));
        Map<String, Object> read = Json.object(got.get("read"));
        String text = "Tides\n\nHigh water at 6:40.\n[1 link: Two] [2 button: Show more]\n\n"
                + "Search [3 field: Search] [4 checkbox (checked)] [5 choice: s = \"Red\"] [6 button: Go]";
        // Part 1 of a page short enough for one part has no part header: only the title and the
        // URL come before the text.
        assertEquals("One\n" + read.get("url") + "\n" + text, Pages.text(read, 1, List.of()));
        // click and type answered '' and did what a person's clicks and typing do.
        assertEquals("", got.get("clicked") + "" + got.get("typed") + got.get("submitted"));
        // After the actions, the button has shown "More text", the field holds its value, the
        // checkbox is cleared, the choice reads Blue, and "tides" follows after a blank line.
        assertEquals(text.replace("more]\n", "more]\nMore text\n").replace("Search]", "Search = \"tides\"]")
                .replace(" (checked)", "").replace("Red", "Blue") + "\n\ntides", got.get("after"));
        assertEquals(List.of("there is no element with that number now: read the page again",
                "that is a link, not a field: click it"), got.get("refused"));
        assertEquals("?q=tides&s=Blue", got.get("sent"));
    }

    @Test
    public void aLongPageComesInPartsCutAtLineEndsWithTheNotesAfter() throws Exception {
        Map<String, Object> read = Json.object(Json.parse(Files.readString(Path.of("src/test/resources/web/read.json"))));
        // Sixty copies, each ending in a newline, make the text long enough for three parts.
        read.put("text", (read.get("text") + "\n").repeat(60));
        read.put("url", "https://example.org/");
        read.put("loading", true);
        String one = Pages.text(read, 1, List.of("a download was not started", "the page showed a message: hi"));
        assertTrue(one, one.startsWith("One\nhttps://example.org/\n(still loading)\n[part 1 of 3; part 1 is the top]\nTides\n"));
        // Part 1 ends at the end of a line that closes with "]", and each note follows on its own
        // line.
        assertTrue(one, one.endsWith("]\nNote: a download was not started\nNote: the page showed a message: hi"));
        String all = one + Pages.text(read, 2, List.of()) + Pages.text(read, 3, List.of());
        // With a limit of -1, split keeps trailing empty pieces, so pieces minus one equals the
        // number of matches. Each copy holds one of each pattern, so 120 means no line was lost,
        // repeated or cut across parts.
        assertEquals(60 * 2, all.split("High water at 6:40\\.|\\[6 button: Go]", -1).length - 1);
        try {
            Pages.text(read, 4, List.of());
            throw new AssertionError("part 4 was read");
        } catch (Session.Refused past) {
            assertEquals("there is no part 4: the page has 3 parts", past.getMessage());
        }
    }
}
