/*
 * Tests updates fetched from a Robot stub: the check, refusal of malformed release details, the
 * download and its completeness check, the install session, and how the installer's verdicts move
 * the shown state. Each test starts the stub, stores it as the robot to use with a name and trust
 * entry, opens the app, and prepares a release file path in a temporary directory. check writes a
 * file of the given size, has the stub offer it with a version and code, presses check on the
 * page, and waits for the state it should reach. update presses update and returns the message
 * once the state leaves "downloading".
 */
package dev.torvitia.hand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;

import dev.torvitia.hand.link.Json;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import stubs.Host;
import stubs.Robot;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {

    private Host host;
    private Robot robot;
    private Path apk;

    @Before
    public void start() throws Exception {
        host = new Host();
        // The port it listens on is read back through robot.port.
        robot = new Robot(Path.of("stubs/robot"), 0);
        HandApp.hand(host.app).store.robot(Json.of("names",
                List.of(Json.of("name", "localhost:" + robot.port(), "trust", "robot-ca"))));
        host.open();
        // The file name carries the version that check announces.
        apk = Files.createTempDirectory("robot").resolve("torvitia-hand-1.2.3.apk");
    }

    @After
    public void stop() {
        host.end();
        robot.stop();
    }

    private Object shown(String what) {
        return HandApp.hand(host.app).updates.show().get(what);
    }

    /** The robot offers a file of this many bytes; the person presses check; the state it comes to. */
    private void check(Path file, String version, long code, int bytes, String comes) throws Exception {
        Files.write(file, new byte[bytes]);
        robot.release(file, version, code);
        host.act("check", "");
        // Waits up to 20 s for the state to match.
        assertTrue(host.until(() -> comes.equals(shown("state")), 20_000));
    }

    /** The person presses update; the message it ends with. */
    private Object update() throws Exception {
        host.act("update", "");
        // Waits up to 20 s for the download to end, whatever the outcome.
        assertTrue(host.until(() -> !shown("state").equals("downloading"), 20_000));
        return shown("message");
    }

    private boolean toldResult() {
        // A result broadcast is one whose component is Updates.Result.
        return shadowOf(host.app).getBroadcastIntents().stream().anyMatch(
                sent -> sent.getComponent() != null && sent.getComponent().getClassName().equals(Updates.Result.class.getName()));
    }

    @Test
    public void aCheckShowsANewerBuildAndItsVersionElseCurrent() throws Exception {
        // The same version with code 31 counts as newer, while code 30 leaves the app "current".
        check(apk, "1.2.3", 31, 100, "available");
        assertEquals("1.2.3", Json.object(Json.object(Json.parse(host.state())).get("update")).get("version"));
        check(apk, "1.2.3", 30, 100, "current");
    }

    @Test
    public void aRobotThatCantBeReachedIsSaidSo() throws Exception {
        robot.stop();
        host.act("check", "");
        assertTrue(host.until(() -> "failed".equals(shown("state")), 20_000));
        assertEquals("Can't reach Robot to check.", shown("message"));
    }

    @Test
    public void malformedDetailsAreRefusedAndTheLastGoodOnesKept() throws Exception {
        Path dir = apk.getParent();
        // A two-part version, a file name without the expected prefix, and a file of 0 bytes each
        // fail, and the version last shown as good is kept.
        check(dir.resolve("torvitia-hand-1.2.apk"), "1.2", 31, 100, "failed");
        assertEquals("The update's details are malformed, so it was refused.", shown("message"));
        check(apk, "1.2.3", 31, 100, "available");
        check(dir.resolve("hand-1.2.4.apk"), "1.2.4", 31, 100, "failed");
        check(apk, "1.2.3", 31, 100, "available");
        check(dir.resolve("torvitia-hand-1.2.5.apk"), "1.2.5", 31, 0, "failed");
        assertEquals("1.2.3", shown("version"));
    }

    @Test
    public void updateAsksForTheInstallPermissionThenDownloadsChecksAndCommits() throws Exception {
        check(apk, "1.2.3", 31, 100_000, "available");
        PackageInstaller installer = host.app.getPackageManager().getPackageInstaller();
        // The first press only asks for the install permission: the state stays "available" and no
        // install session is opened.
        host.act("update", "");
        assertTrue(host.app.getPackageManager().canRequestPackageInstalls());
        assertEquals("available", shown("state"));
        assertTrue(installer.getAllSessions().isEmpty());
        // The second press downloads, checks and commits, and a result broadcast follows.
        update();
        assertTrue(host.until(this::toldResult, 20_000));
    }

    @Test
    public void aDownloadThatIsNotWholeIsNotInstalled() throws Exception {
        shadowOf(host.app.getPackageManager()).setCanRequestPackageInstalls(true);
        check(apk, "1.2.3", 31, 100, "available");
        // After the check, the file is changed: first one byte longer, then the same length with a
        // changed first byte. Either change alone makes the download count as not whole.
        Files.write(apk, new byte[101]);
        assertEquals("the download is not whole", update());
        byte[] other = new byte[100];
        other[0] = 1;
        Files.write(apk, other);
        assertEquals("the download is not whole", update());
        assertTrue(host.app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        // A download that is not whole opens no session and sends no result.
        assertFalse(toldResult());
    }

    @Test
    public void theSystemsVerdictMovesTheState() throws Exception {
        // Each row holds a status, the state it should lead to and the message it should leave.
        Object[][] verdicts = {
            {PackageInstaller.STATUS_FAILURE_INVALID, "failed", "Android did not install the update."},
            {PackageInstaller.STATUS_SUCCESS, "failed", "Android did not install the update."},
            {PackageInstaller.STATUS_FAILURE_ABORTED, "available", ""},
            {PackageInstaller.STATUS_PENDING_USER_ACTION, "available", ""},
        };
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL").setPackage("com.android.packageinstaller");
        for (Object[] verdict : verdicts) {
            // The broadcast goes straight to Updates.Result, as the installer's answer would.
            host.app.sendBroadcast(new Intent(host.app, Updates.Result.class)
                    .putExtra(PackageInstaller.EXTRA_STATUS, (int) verdict[0]).putExtra(Intent.EXTRA_INTENT, confirm));
            host.pump();
            assertEquals(verdict[1], shown("state"));
            assertEquals(verdict[2], shown("message"));
        }
        // After the verdicts, the confirm intent has brought the installer package to the front.
        assertEquals("com.android.packageinstaller", host.front);
    }
}
