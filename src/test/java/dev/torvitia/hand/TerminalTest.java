package dev.torvitia.hand;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class TerminalTest {

    @Test
    public void typedCodeRunsAtThePrompt() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Host host = new Host();
        OwnPython terminal = HandApp.hand(host.app).terminal;
        String opened = host.off(terminal::open);
        System.out.println(opened);
        String ran = host.off(() -> terminal.type("e1", "print(6*7)", true));
        System.out.println(ran);
        assertTrue(ran, ran.contains("42"));
    }
}
