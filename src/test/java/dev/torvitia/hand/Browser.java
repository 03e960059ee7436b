/*
 * Runs Chromium headless on a local page file with a fresh profile directory and returns the DOM
 * it prints once the page's scripts have had their time.
 */
package dev.torvitia.hand;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/** Debian's Chromium, headless: loads a page, lets its scripts run, and gives the DOM they left. */
final class Browser {

    private Browser() {}

    static String dom(Path page) throws IOException, InterruptedException {
        Path profile = Files.createTempDirectory("chromium");
        // The virtual time budget gives scripts up to 5000 ms of virtual time before --dump-dom
        // prints. stderr is discarded so it cannot fill up and stall the process.
        Process chromium = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu",
                "--disable-quic", "--no-first-run", "--disable-background-networking",
                "--disable-component-update", "--disable-sync", "--allow-file-access-from-files",
                "--user-data-dir=" + profile, "--virtual-time-budget=5000", "--dump-dom",
                page.toUri().toString()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // stdout is read to its end before waiting, so the process never blocks on a full output
        // pipe.
        String dom = new String(chromium.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Chromium gets up to 60 seconds to exit and is killed after that. The DOM already read is
        // returned either way.
        if (!chromium.waitFor(60, TimeUnit.SECONDS)) chromium.destroyForcibly();
        return dom;
    }
}
