/*
 * Checks the Help and Tools menu commands that show product information or change the licence.
 * Before the program starts, a shell script is written and named in the solrafen.openfile.command
 * property, and it appends each path it is given as a line of opened.txt; the manual and log test
 * reads those lines back. The licence tests save the installed licence file's bytes, feed in a
 * licence that must be refused, wait for the refusal text from ScpLicense's resources, and then
 * compare the file byte for byte. All tests share one main frame started in test mode.
 */
package calsalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.BeforeClass;
import org.junit.Test;

import resources.Environment;
import resources.ScpLicense;
import solrafen.frameworks.ui.res.ResourceManager;
import solrafen.frameworks.ui.view.TextInputDialog;

/** Help > About, Help > User Manual, Tools > View Log and Tools > License of the main window. */
public class HelpAndLicenceTest {

    private static JFrame sFrame;
    /**
     * The file the opener script appends to, one line per path it receives.
     */
    private static Path sOpened;

    @BeforeClass
    public static void start() throws Exception {
        Path dir = Files.createTempDirectory("calsalor-open");
        sOpened = dir.resolve("opened.txt");
        Path opener = dir.resolve("open.sh");
        // "$1" is quoted so a path with spaces is still written as a single line.
        Files.write(opener, ("#!/bin/sh\necho \"$1\" >> " + sOpened + "\n").getBytes(StandardCharsets.UTF_8));
        // The property names the script file itself, so it has to be executable to be run.
        opener.toFile().setExecutable(true);
        // Set before the program is started, so the value is already present when the main frame
        // comes up.
        System.setProperty("solrafen.openfile.command", opener.toString());
        sFrame = Programs.startInTestMode();
    }

    @Test
    public void aboutShowsTheProductAndItsVersion() throws Exception {
        Programs.chooseMenu(sFrame, "Help", "About");
        Window about = Programs.waitForWindow(null, AboutDialog.class);
        // Labels with null text are skipped, and the rest are joined with newlines. The name and
        // version only need to appear somewhere in that text, and the joined text is the failure
        // message.
        List<Component> labels = Programs.find(about, c -> c instanceof JLabel && ((JLabel) c).getText() != null);
        StringBuilder texts = new StringBuilder();
        labels.forEach(l -> texts.append(((JLabel) l).getText()).append('\n'));
        assertTrue(texts.toString(), texts.indexOf(Environment.getProductInfo().getName()) >= 0);
        assertTrue(texts.toString(), texts.indexOf(Environment.getProductInfo().getVersion()) >= 0);
        Programs.close(about, "OK");
    }

    @Test
    public void userManualAndLogAreOpenedWithTheDesktop() throws Exception {
        Programs.chooseMenu(sFrame, "Help", "User Manual");
        Programs.chooseMenu(sFrame, "Tools", "View Log");
        // Two commands were chosen, so two lines are awaited. Each path is checked with contains,
        // so the order of the lines does not matter.
        String opened = waitForOpened(2);
        // The manual is expected under the docs folder of the product directory.
        assertTrue(opened, opened.contains(new File(Environment.getProductDirPath(), "docs").getPath()));
        assertTrue(opened, opened.contains(Environment.getUserLogFilePath()));
    }

    @Test
    public void pastedLicenceIsRefusedAndNotInstalled() throws Exception {
        // Saved before the dialog opens, so the final comparison proves the refused licence never
        // replaced the installed file.
        byte[] installed = Files.readAllBytes(new File(Environment.getLicense().getPath()).toPath());
        Programs.chooseMenu(sFrame, "Tools", "License...");
        Window licence = Programs.waitForWindow(null, LicenseDialog.class);
        Programs.press(licence, "Paste License Text...");
        Window paste = Programs.waitForWindow(null, TextInputDialog.class);
        JTextComponent field = (JTextComponent) Programs.find(paste, c -> c instanceof JTextComponent).get(0);
        SwingUtilities.invokeAndWait(() -> field.setText(
                "<license><product>Calsalor</product><license_id>L-1</license_id><accounts>5</accounts>"
                + "<desktop_gui>true</desktop_gui></license>"));
        Programs.press(paste, "OK");

        String refused = ResourceManager.getDefaultResourceManager(ScpLicense.class).getString("ScpLicense.invalid.error");
        // The error window is found by a text component holding exactly the refusal text, whatever
        // its title.
        Window error = Programs.waitForWindowWith(c -> c instanceof JTextComponent && refused.equals(((JTextComponent) c).getText()));
        Programs.close(error, "OK");
        // After the refusal, the licence must still not count as valid and its file must be
        // unchanged.
        assertFalse(Environment.getLicense().isValid());
        assertEquals(new String(installed, StandardCharsets.UTF_8),
                new String(Files.readAllBytes(new File(Environment.getLicense().getPath()).toPath()), StandardCharsets.UTF_8));
        Programs.close(licence, "Close");
    }

    @Test
    public void importedLicenceFileForAnotherProductIsRefusedAndNotInstalled() throws Exception {
        Path file = Files.createTempFile("licence", ".xml");
        Files.write(file, "<license><product>Other</product><desktop_gui>false</desktop_gui></license>"
                .getBytes(StandardCharsets.UTF_8));
        byte[] installed = Files.readAllBytes(new File(Environment.getLicense().getPath()).toPath());
        Programs.chooseMenu(sFrame, "Tools", "License...");
        Window licence = Programs.waitForWindow(null, LicenseDialog.class);
        Programs.press(licence, "Import License File...");
        // The main frame holds ScpFileChooser panes of its own, so the import chooser is the one
        // whose window is not sFrame.
        ScpFileChooser chooser = (ScpFileChooser) Programs.find(Programs.waitForWindowWith(
                c -> c instanceof ScpFileChooser && SwingUtilities.getWindowAncestor(c) != sFrame), c -> c instanceof ScpFileChooser).get(0);
        // invokeLater lets the test thread go on to wait for the error window. invokeAndWait would
        // instead wait for whatever the approval opens, such as a modal error.
        SwingUtilities.invokeLater(() -> {
            chooser.setSelectedFile(file.toFile());
            chooser.approveSelection();
        });

        String refused = ResourceManager.getDefaultResourceManager(ScpLicense.class)
                .getString("ScpLicense.invalid-product.error");
        Window error = Programs.waitForWindowWith(c -> c instanceof JTextComponent && refused.equals(((JTextComponent) c).getText()));
        Programs.close(error, "OK");
        assertEquals(new String(installed, StandardCharsets.UTF_8),
                new String(Files.readAllBytes(new File(Environment.getLicense().getPath()).toPath()), StandardCharsets.UTF_8));
        Programs.close(licence, "Close");
    }

    private static String waitForOpened(int pLines) throws Exception {
        // Waits up to 300 polls of 100 ms, about 30 seconds, for at least pLines lines. It then
        // returns the whole file, or fails if the lines never arrive.
        for (int i = 0; i < 300; i++) {
            if (Files.exists(sOpened) && Files.readAllLines(sOpened).size() >= pLines) {
                return new String(Files.readAllBytes(sOpened), StandardCharsets.UTF_8);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Nothing opened");
    }
}
