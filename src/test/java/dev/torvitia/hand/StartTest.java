/*
 * Starts the app in the Host stub and checks that its page state reports an app named Robot, that
 * the headline is "Connecting…", and that nothing logged during startup carried an exception.
 */
package dev.torvitia.hand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import dev.torvitia.hand.link.Json;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void theAppStartsAndItsPageReadsItsState() throws Exception {
        Host host = new Host();
        host.open();
        Map<String, Object> state = Json.object(Json.parse(host.state()));
        assertEquals("app", state.get("kind"));
        assertEquals("Robot", state.get("robot"));
        assertEquals("Connecting…", Main.headline(HandApp.hand(host.app)));
        // A log entry may have a message, but none may have a throwable.
        for (ShadowLog.LogItem logged : ShadowLog.getLogs()) assertNull(logged.msg, logged.throwable);
        host.end();
    }
}
