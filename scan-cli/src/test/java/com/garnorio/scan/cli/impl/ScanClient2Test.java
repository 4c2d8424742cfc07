/*
 * Runs the ScanClient2 launcher on a background thread against a ScanServerStub and drives its
 * Swing form as a user would. Every Swing action goes through ScanClientUITest's edt helper or
 * invokeLater, and await polls the open windows until the expected form or dialog appears. await
 * fails as soon as the launcher thread ends. The scan directory on the server's side is listed to
 * count scans and to inspect their content.
 */
package com.garnorio.scan.cli.impl;

import static com.garnorio.scan.cli.impl.ScanClientUITest.all;
import static com.garnorio.scan.cli.impl.ScanClientUITest.button;
import static com.garnorio.scan.cli.impl.ScanClientUITest.edt;
import static com.garnorio.scan.cli.impl.ScanClientUITest.field;
import static com.garnorio.scan.cli.impl.ScanClientUITest.fill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnorio.scanserver.ScanServerStub;

import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The launcher with the real form: it refuses an incomplete form, scans to the stand-in server with the
 * exclusions, logs into the status area and offers a new form holding the last entries.
 */
class ScanClient2Test {

    /**
     * Read by await, so that a launcher that has died fails the test at once instead of after the
     * timeout.
     */
    private Thread launcher;

    @Test
    void formScansToServerAndOffersNewForm(@TempDir Path tmp) throws Exception {
        // Uses the shared helper's display check before any window is opened.
        ScanClientUITest.assumeDisplay();
        Path src = Files.createDirectories(tmp.resolve("src"));
        // One file is kept, one sits under the directory given as an excluded directory, and one
        // sits under the directory named in the ignore file.
        for (String file : new String[] { "kept.txt", "build/skipped.txt", "tmp/ignored.txt" }) {
            Files.createDirectories(src.resolve(file).getParent());
            Files.write(src.resolve(file), file.getBytes(StandardCharsets.UTF_8));
        }
        // "/tmp/" is matched from the root of the scan path, not against the system temp
        // directory.
        Path ignoreFile = Files.write(tmp.resolve("ignore"), "/tmp/\n".getBytes(StandardCharsets.UTF_8));
        String baseDir = tmp.resolve("base").toString(); // created by the first save
        // With port 0 the server picks its own port, which server.port() then reports to the form.
        try (ScanServerStub server = ScanServerStub.start(0, "alice", "s3cret", tmp.resolve("srv"), null)) {
            launcher = new Thread(() -> ScanClient2.main(new String[] { "--baseDir", baseDir }));
            // A daemon thread does not keep the JVM alive if the test fails while the form is
            // still open.
            launcher.setDaemon(true);
            launcher.start();
            ScanClientUI form = await(() -> showingForm(null));

            AbstractButton submit = button(form, "Scan");
            // invokeLater keeps the test thread free while the warning dialog shown for the empty
            // form blocks the event thread.
            SwingUtilities.invokeLater(submit::doClick);
            JDialog warning = await(() -> Stream.of(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing())
                    .map(w -> (JDialog) w).findFirst().orElse(null));
            assertEquals("Warning", warning.getTitle());
            edt(() -> { warning.dispose(); return null; });

            edt(() -> {
                // Label and value pairs; the labels must match the form's labels exactly, asterisk
                // included.
                fill(form, "Host*", "127.0.0.1", "Port*", String.valueOf(server.port()), "Username*", "alice", "Password*",
                        "s3cret", "Scan Path*", src.toString(), "Excluded Directories", src.resolve("build").toString(),
                        "Ignore file", ignoreFile.toString());
                submit.doClick();
                return null;
            });
            // The button turns into an enabled "Reset" once the scan is finished; until then the
            // probe returns null and await keeps polling.
            await(() -> edt(() -> submit.getText().equals("Reset") && submit.isEnabled() ? true : null));
            // The status area is the text area placed inside a scroll pane's viewport.
            String status = edt(() -> all(form).stream().filter(c -> c instanceof JTextArea && c.getParent() instanceof JViewport)
                    .map(c -> ((JTextArea) c).getText()).findFirst().get());
            assertTrue(status.contains("result=SUCCESS"), status);

            List<Path> scans;
            try (Stream<Path> files = Files.list(tmp.resolve("srv/scans"))) {
                scans = files.collect(Collectors.toList());
            }
            // Exactly one scan reached the server.
            assertEquals(1, scans.size());
            String scan = new String(Files.readAllBytes(scans.get(0)), StandardCharsets.UTF_8);
            assertTrue(scan.contains("kept.txt"));
            // Both exclusion routes held: the excluded directory and the ignore file entry.
            assertFalse(scan.contains("skipped.txt") || scan.contains("ignored.txt"), scan);

            // Clicking Reset offers a new form.
            edt(() -> { submit.doClick(); return null; });
            ScanClientUI next = await(() -> showingForm(form));
            // The host is carried over from the last form, but the password is not.
            assertEquals("127.0.0.1", edt(() -> ((JTextField) field(next, "Host*")).getText()));
            assertEquals("", edt(() -> ((JTextField) field(next, "Password*")).getText()));

            // leaving the incomplete form runs no scan with the last form's entries
            next.setExitFlag(true);
            // After the exit flag, the launcher still offers another form, which proves it did not
            // resubmit.
            ScanClientUI third = await(() -> showingForm(next));
            try (Stream<Path> files = Files.list(tmp.resolve("srv/scans"))) {
                // The count is still one.
                assertEquals(1, files.count());
            }
            edt(() -> { next.dispose(); third.dispose(); return null; });
        } finally {
            // Sets the root logger back to WARN after the run.
            LogManager.getRootLogger().setLevel(Level.WARN);
        }
    }

    /**
     * Skips the given window so that a form already found is not returned again.
     */
    private static ScanClientUI showingForm(ScanClientUI other) {
        return Stream.of(Window.getWindows()).filter(w -> w instanceof ScanClientUI && w != other && w.isShowing())
                .map(w -> (ScanClientUI) w).findFirst().orElse(null);
    }

    /** Polls until the value is there, failing when the launcher has stopped or after a minute. */
    private <T> T await(Callable<T> probe) throws Exception {
        // 600 polls at 100 ms each give the one-minute limit.
        for (int i = 0; i < 600; i++) {
            T value = probe.call();
            if (value != null) {
                return value;
            }
            assertTrue(launcher.isAlive(), "ScanClient2 stopped");
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }
}
