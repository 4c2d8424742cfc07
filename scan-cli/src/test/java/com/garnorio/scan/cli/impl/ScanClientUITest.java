package com.garnorio.scan.cli.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The form's rules: which fields a scan needs in each mode and how the entries map to option names. Needs a display
 * (Xvfb); skipped without one unless CI is set.
 */
class ScanClientUITest {

    private ScanClientUI form;

    static void assumeDisplay() {
        assumeTrue(!GraphicsEnvironment.isHeadless() || System.getenv("CI") != null, "no display");
    }

    @BeforeEach
    void open(@TempDir Path baseDir) throws Exception {
        assumeDisplay();
        form = edt(() -> new ScanClientUI(baseDir.toString()));
    }

    @AfterEach
    void close() throws Exception {
        if (form != null) {
            edt(() -> { form.dispose(); return null; });
        }
    }

    @Test
    void requiredFieldsDependOnScanMode() throws Exception {
        edt(() -> {
            fill(form, "Host*", "h", "Port*", "1", "Username*", "u", "Scan Path*", "/src");
            assertFalse(form.areRequiredTextFieldsMet());
            fill(form, "Password*", "p");
            assertTrue(form.areRequiredTextFieldsMet());

            button(form, "Scan to local file").doClick();
            assertFalse(form.areRequiredTextFieldsMet());
            fill(form, "Host*", "", "Save scan file to*", "/out");
            assertTrue(form.areRequiredTextFieldsMet());
            return null;
        });
    }

    @Test
    void fieldContentsAreKeyedByOptionName() throws Exception {
        edt(() -> {
            assertNull(form.getFieldContents());
            fill(form, "Host*", "h", "Port*", "1", "Username*", "u", "Password*", "p", "Scan Path*", "/a, /b",
                    "Excluded Directories", "/a/x");
            ((JComboBox<?>) field(form, "Scheme*")).setSelectedItem("https");
            Map<String, String> options = form.getFieldContents();
            assertEquals("https", options.get("scheme"));
            assertEquals("p", options.get("password"));
            assertEquals("/a, /b", options.get("path"));
            assertEquals("/a/x", options.get("exclude"));
            assertEquals("", options.get("project"));
            assertEquals(14, options.size());
            return null;
        });
    }

    @Test
    void presetOptionsFillTheFields() throws Exception {
        ScanClientUI preset = edt(() -> new ScanClientUI(Collections.singletonMap("host", "preset.example")));
        try {
            assertEquals("preset.example", edt(() -> ((JTextField) field(preset, "Host*")).getText()));
        } finally {
            edt(() -> { preset.dispose(); return null; });
        }
    }

    static <T> T edt(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        SwingUtilities.invokeAndWait(future);
        return future.get();
    }

    static List<Component> all(Container root) {
        List<Component> result = new ArrayList<>();
        for (Component child : root.getComponents()) {
            result.add(child);
            if (child instanceof Container) {
                result.addAll(all((Container) child));
            }
        }
        return result;
    }

    static AbstractButton button(Container root, String text) {
        for (Component c : all(root)) {
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
                return (AbstractButton) c;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** The input next to the visible label: label and input are neighbouring cells of one form row. */
    static Component field(Container root, String label) {
        for (Component c : all(root)) {
            if (c instanceof JLabel && c.isVisible() && label.equals(((JLabel) c).getText())) {
                List<Component> cells = Arrays.asList(c.getParent().getParent().getComponents());
                return cells.get(cells.indexOf(c.getParent()) + 1);
            }
        }
        throw new AssertionError("no field " + label);
    }

    /** Fills label, value pairs. */
    static void fill(Container root, String... labelsAndValues) {
        for (int i = 0; i < labelsAndValues.length; i += 2) {
            ((JTextField) field(root, labelsAndValues[i])).setText(labelsAndValues[i + 1]);
        }
    }
}
