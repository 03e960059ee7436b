package dev.torvitia.hand.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class JsonTest {

    @Test
    public void readsValuesAsTheCallersTakeThem() throws Exception {
        Map<String, Object> read = Json.object(Json.parse(
                " {\"code\": 31, \"size\": -2e3, \"ok\": true, \"none\": null, \"list\": [1.5, \"a\\u00e9\\n\\\"\"]} "));
        assertEquals(List.of("code", "size", "ok", "none", "list"), List.copyOf(read.keySet()));
        assertEquals(31L, read.get("code"));
        assertEquals(-2000.0, read.get("size"));
        assertEquals(Arrays.asList(1.5, "a\u00e9\n\""), read.get("list"));
        assertEquals("31", Json.string(read.get("code")));
        assertEquals("", Json.string(read.get("none")));
        assertEquals(Double.class, Json.parse("123456789012345678901234").getClass());
    }

    @Test
    public void refusesWhatIsNotJson() {
        for (String bad : List.of("", "{", "{\"a\" 1}", "[1,]", "01", "\"a", "\"\t\"", "tru", "{} {}", "[1] x")) {
            assertThrows(bad, Json.Malformed.class, () -> Json.parse(bad));
        }
        assertThrows(Json.Malformed.class, () -> Json.object(List.of()));
    }

    @Test
    public void writesWhatJavaScriptAndTheRobotRead() {
        assertEquals("{\"a\":\"q\\\"\\\\\\n\\u0001\\u2028\",\"b\":[2,2.5,null,true]}",
                Json.write(Json.of("a", "q\"\\\n\u0001\u2028", "skipped", null,
                        "b", new Object[] {2.0, 2.5, Double.NaN, true})));
    }
}
