/*
 * Robolectric tests of the phone's connection to the Robot stub, served from stubs/robot on a
 * local port. They cover pairing and approval, the headline for each device state the robot
 * reports, tool calls with pause and grants, the terminal question, re-pairing and forgetting, the
 * page's other presses, and what the robot hands over. The stub's name is stored before any test
 * acts. After each test the host, the hand and the robot are stopped in that order.
 */
package dev.torvitia.hand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import dev.torvitia.hand.link.Json;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import stubs.Host;
import stubs.Robot;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    private Robot robot;
    private Host host;
    private Hand hand;

    @Before
    public void robotAndPhone() throws Exception {
        robot = new Robot(Path.of("stubs/robot"), 0);
        host = new Host();
        hand = HandApp.hand(host.app);
        // The single name is trusted as "robot-ca", so the connection accepts only a certificate
        // signed by the authority whose PEM the robot gives.
        hand.store.robot(Json.of("names", List.of(Json.of("name", "localhost:" + robot.port(), "trust", "robot-ca"))));
    }

    @After
    public void stop() {
        host.end();
        hand.stop();
        robot.stop();
    }

    private Object state(String key) throws Exception {
        return Json.object(Json.parse(host.state())).get(key);
    }

    /**
     * Polls Main.headline for up to 20 seconds and says whether it ever matched.
     */
    private boolean reads(String headline) throws Exception {
        return host.until(() -> Main.headline(hand).equals(headline), 20_000);
    }

    /**
     * Gives the title of the notification with this id, or null when none is shown.
     */
    private String notice(int id) {
        Notification shown = shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(id);
        return shown == null ? null : shown.extras.getString(Notification.EXTRA_TITLE);
    }

    /**
     * Approves the device numbered by the count of lines the robot's "devices" command prints:
     * with two lines listed, approve(2). That is the newest entry when each device takes one line.
     * The hand is nudged before waiting for the connected headline.
     */
    private void approved() throws Exception {
        host.open();
        assertTrue(reads("Waiting for approval"));
        robot.approve(robot.command("devices").split("\n").length);
        hand.nudge();
        assertTrue(reads("Connected to Robot"));
    }

    /**
     * Calls a tool as robot device 1, run through host.off.
     */
    private Map<String, Object> call(String tool, Map<String, Object> args) throws Exception {
        return host.off(() -> robot.call(1, tool, args));
    }

    @Test
    public void aNewPhoneWaitsForApprovalWithItsMatchCodeThenConnects() throws Exception {
        host.open();
        assertTrue(reads("Waiting for approval"));
        assertEquals("Waiting for approval", notice(1));
        // The match code shown in the phone's state must appear in the robot's own device listing.
        assertTrue(robot.command("devices").contains("match code " + state("match_code")));
        robot.approve(1);
        hand.nudge();
        assertTrue(reads("Connected to Robot"));
        assertTrue(host.until(() -> "Connected to Robot".equals(notice(1)), 5_000));
        assertEquals(true, state("was_approved"));
    }

    @Test
    public void whatTheRobotSaysOfTheDeviceIsTheHeadline() throws Exception {
        // Expiring, removing and no longer knowing the device each give their own headline;
        // approving and nudging restores the connection. Once the robot is stopped, the headline
        // says it can't be reached.
        approved();
        robot.expire(1);
        assertTrue(reads("Your access to Robot expired."));
        robot.approve(1);
        hand.nudge();
        assertTrue(reads("Connected to Robot"));
        robot.remove(1);
        assertTrue(reads("Robot removed this device."));
        robot.approve(1);
        hand.nudge();
        assertTrue(reads("Connected to Robot"));
        robot.unknow(1);
        assertTrue(reads("Robot doesn't recognise this device any more."));
        robot.stop();
        hand.nudge();
        assertTrue(reads("Can't reach Robot"));
    }

    @Test
    public void theRobotsCallsRunOnThePhoneAndAreReported() throws Exception {
        approved();
        host.overlay(true);
        Map<String, Object> opened = call("open", Json.of("what", "Clock"));
        assertTrue(Json.string(opened), Json.string(opened.get("text")).startsWith("opened Clock"));
        assertEquals("com.android.deskclock", host.front);
        assertEquals("Robot is using your phone", notice(2));
        assertTrue(Json.string(state("activity")).contains("opened Clock"));
        // Query "o" gives "Chrome, Clock, Notes", and each of those names contains an o.
        assertEquals("Chrome, Clock, Notes", Json.string(call("list_apps", Json.of("query", "o")).get("text")));
        host.media(true);
        assertEquals("nothing is playing", Json.string(call("media_status", Json.of()).get("text")));
        // Each of these tools is called with no arguments and must only not be answered as "does
        // not offer"; whether it succeeds is not checked.
        for (String tool : List.of("go", "read", "scroll", "click", "type", "press", "close", "list", "media_control")) {
            Map<String, Object> answer = call(tool, Json.of());
            assertFalse(tool, Json.string(answer).contains("does not offer"));
        }
        // A tool the phone does not have is refused with its name in the sentence.
        assertEquals("this phone does not offer fly", Json.string(call("fly", Json.of()).get("refused")));
    }

    @Test
    public void aPauseOrASwitchedOffGrantRefusesTheRobot() throws Exception {
        approved();
        host.overlay(true);
        // Pause gives the "Paused" headline and refuses every call. Refusing "apps" lists it under
        // "off" and refuses open until it is allowed again.
        host.act("pause", "true");
        assertEquals("Paused", Main.headline(hand));
        assertEquals("the phone's person has paused Torvitia Hand",
                Json.string(call("list_apps", Json.of()).get("refused")));
        host.act("pause", "false");
        host.act("refuse", "apps");
        assertEquals(List.of("apps"), state("off"));
        assertEquals("the phone's person does not let it open apps",
                Json.string(call("open", Json.of("what", "Notes")).get("refused")));
        host.act("allow", "apps");
        assertTrue(Json.string(call("open", Json.of("what", "Notes")).get("text")).startsWith("opened Notes"));
    }

    @Test
    public void theQuestionIsAskedAndAlwaysOrNoIsRemembered() throws Exception {
        approved();
        // Opening the terminal waits until the person answers, so it is called from its own thread
        // while the test answers notification 14.
        Thread asking = new Thread(() -> {
            try {
                robot.call(1, "open", Json.of("what", "terminal"));
            } catch (java.io.IOException unanswered) {
                throw new AssertionError(unanswered);
            }
        });
        asking.start();
        assertTrue(host.until(() -> notice(14) != null, 20_000));
        assertEquals(true, state("asking_terminal"));
        Notification question = shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(14);
        assertEquals(3, question.actions.length);
        // Answering "always" through the Keeper.Answer broadcast lets the call finish and removes
        // the question. The terminal then shows the ">>> " prompt and opens again without a
        // question.
        host.app.sendBroadcast(new Intent(host.app, Keeper.Answer.class).setAction("always"));
        assertTrue(host.until(() -> !asking.isAlive(), 30_000));
        assertNull(notice(14));
        assertTrue(Json.string(call("read", Json.of()).get("text")).contains(">>> "));
        call("close", Json.of("window", "terminal"));
        assertTrue(Json.string(call("open", Json.of("what", "terminal")).get("text")).contains(">>> "));
        // apps_again clears the remembered answers, so the next open asks again. Answering "never"
        // refuses it and stores the terminal under "never".
        host.act("apps_again", "");
        assertEquals(false, state("app_answers"));
        call("close", Json.of("window", "terminal"));
        Thread again = new Thread(() -> {
            try {
                assertEquals("its person said no to its own terminal",
                        Json.string(robot.call(1, "open", Json.of("what", "terminal")).get("refused")));
            } catch (java.io.IOException unanswered) {
                throw new AssertionError(unanswered);
            }
        });
        again.start();
        assertTrue(host.until(() -> hand.askingTerminal(), 20_000));
        host.act("app", "never");
        assertTrue(host.until(() -> !again.isAlive(), 30_000));
        assertTrue(hand.store.apps("never").contains("torvitia:terminal"));
    }

    @Test
    public void repairPairsAnewAndForgetWipesAndStops() throws Exception {
        approved();
        // Re-pairing leaves entry 1 approved and adds entry 2 pending. Forgetting removes entry 2
        // from the robot, marks the store forgotten and unapproved, stops the keeper and starts a
        // delete intent.
        host.act("repair", "");
        assertTrue(reads("Waiting for approval"));
        assertTrue(robot.command("devices").startsWith("1. robolectric: approved"));
        assertTrue(robot.command("devices").contains("2. robolectric: pending"));
        robot.approve(2);
        hand.nudge();
        assertTrue(reads("Connected to Robot"));
        host.act("forget", "");
        assertTrue(host.until(() -> !robot.command("devices").contains("2. "), 10_000));
        assertTrue(hand.store.forgotten());
        assertFalse(hand.store.approved());
        assertTrue(host.until(() -> host.keeper == null, 10_000));
        assertEquals(Intent.ACTION_DELETE, host.started.getAction());
    }

    @Test
    public void thePagesOtherPressesReachTheHand() throws Exception {
        host.open();
        // The second theme, "blue", is not taken, and the state still says "dark".
        host.act("theme", "dark");
        host.act("theme", "blue");
        assertEquals("dark", state("theme"));
        host.act("remember", "true");
        assertEquals(true, Json.object(state("model")).get("remember"));
        // Permitting the overlay starts the system's overlay settings screen, after which the
        // state shows the overlay allowed.
        host.act("permit", "overlay");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, host.started.getAction());
        assertEquals(true, Json.object(state("allowed")).get("overlay"));
        host.act("hide", "true");
        assertEquals(true, state("hidden"));
        // Quitting stops the keeper and finishes the main activity.
        host.act("quit", "");
        assertTrue(host.keeper == null && host.main.get().isFinishing());
    }

    @Test
    public void theRobotGivesItsNamesItsCaItsProfileAndItsSearch() throws Exception {
        approved();
        // After approval the hand holds the robot's names, its CA as PEM, its profile and no model
        // endpoints. Search answers with whether anything was found, then the results.
        assertEquals("localhost:" + robot.port(), hand.endpoints().get(0).get("name"));
        assertTrue(hand.caPem().startsWith("-----BEGIN CERTIFICATE-----"));
        assertEquals("Robot", Json.object(hand.profile()).get("name"));
        assertEquals(List.of(), hand.modelEndpoints());
        Object[] found = host.off(() -> hand.searcher().apply("flour yeast"));
        assertEquals(true, found[0]);
        assertEquals("A plain loaf of bread", Json.object(((List<?>) found[1]).get(0)).get("title"));
    }
}
