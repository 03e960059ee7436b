package dev.torvitia.hand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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
        String out = dom.substring(dom.indexOf("id=\"out\">") + 9, dom.indexOf("</pre>"));
        Map<String, Object> got = Json.object(Json.parse(URLDecoder.decode(out, StandardCharsets.UTF_8)));
        Map<String, Object> read = Json.object(got.get("read"));
        String text = Json.string(read.get("text"));
        assertEquals(false, read.get("loading"));
        assertTrue(text, text.startsWith("Tides\n\nHigh water at 6:40.\n[1 link: Two] [2 button: Show more]\n"));
        assertTrue(text, text.endsWith("Search [3 field: Search] [4 checkbox (checked)] [5 choice: s = \"Red\"] [6 button: Go]"));
        assertFalse(text, text.contains("Hidden"));
        assertEquals("One\n" + read.get("url") + "\n" + text, Pages.text(read, 1, List.of()));
        // click and type answered '' and did what a person's click and typing do.
        assertEquals("", got.get("clicked") + "" + got.get("typed"));
        String after = Json.string(got.get("after"));
        assertTrue(after, after.contains("Show more]\nMore text\n"));
        assertTrue(after, after.contains("[3 field: Search = \"tides\"] [4 checkbox] [5 choice: s = \"Blue\"]"));
        assertTrue(after, after.endsWith("\ntides"));
        assertEquals(List.of("there is no element with that number now: read the page again",
                "that is a link, not a field: click it"), got.get("refused"));
        assertEquals("", got.get("submitted"));
        assertEquals("?q=tides&s=Blue", got.get("sent"));
        assertEquals("Two", Json.object(got.get("two")).get("title"));
    }

    @Test
    public void aLongPageComesInPartsCutAtLineEndsWithTheNotesAfter() throws Exception {
        Map<String, Object> read = Json.object(Json.parse(Files.readString(Path.of("src/test/resources/web/read.json"))));
        read.put("text", (read.get("text") + "\n").repeat(60));
        read.put("url", "https://example.org/one");
        read.put("loading", true);
        String one = Pages.text(read, 1, List.of("a download was not started", "the page showed a message: hi"));
        assertTrue(one, one.startsWith("One\nhttps://example.org/one\n(still loading)\n[part 1 of 3; part 1 is the top]\nTides\n"));
        assertTrue(one, one.endsWith("\nNote: a download was not started\nNote: the page showed a message: hi"));
        String all = one + Pages.text(read, 2, List.of()) + Pages.text(read, 3, List.of());
        assertEquals(60, all.split("High water at 6:40\\.", -1).length - 1);
        assertEquals(60, all.split("\\[6 button: Go]", -1).length - 1);
        try {
            Pages.text(read, 4, List.of());
            fail();
        } catch (Session.Refused past) {
            assertEquals("there is no part 4: the page has 3 parts", past.getMessage());
        }
    }
}
