/*
 * Drives the local pane's decrypt command from start to finish. The test writes envelope files
 * with ContentEnvelope, selects them in the left chooser, enters the passphrase in the dialog
 * opened from the File menu, then polls the result table for each row's status text. One main
 * frame is started for the class and shared by both tests, and each test works in its own
 * temporary directory. Swing state is only read or set through invokeAndWait, and every wait is a
 * bounded poll of 600 tries 100 ms apart, about a minute, before it gives up.
 */
package calsalor;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Application;
import org.junit.BeforeClass;
import org.junit.Test;

import solrafen.faspmanager.ContentEnvelope;
import solrafen.frameworks.ui.res.ResourceManager;

/** File > Decrypt... of the local pane, through the product's asunprotect program. */
public class DecryptFilesTest {

    private static JFrame sFrame;

    @BeforeClass
    public static void start() throws Exception {
        sFrame = Programs.startInTestMode();
    }

    @Test
    public void decryptsWithThePassphraseAndReportsAnEmptyFileAsCorrupt() throws Exception {
        Path dir = Files.createTempDirectory("calsalor-decrypt");
        File good = encrypt(dir, "report.txt", "secret", "the content");
        // A zero-byte file with the envelope suffix goes second. It must be reported as corrupt
        // while the good file before it is still decrypted to report.txt beside it.
        File empty = Files.createFile(dir.resolve("empty.txt.solrafen-env")).toFile();
        JTable table = decrypt(new File[] { good, empty }, "secret");

        // Row 0 is the table decrypt matched to the first file, so row 1 is expected to belong to
        // the empty file.
        waitForStatus(table, 1, "DecryptDialog.decrypt.corrupt.error");
        assertEquals("the content", new String(Files.readAllBytes(dir.resolve("report.txt")), StandardCharsets.UTF_8));
    }

    @Test
    public void wrongPassphraseIsReported() throws Exception {
        Path dir = Files.createTempDirectory("calsalor-decrypt");
        JTable table = decrypt(new File[] { encrypt(dir, "a.txt", "right", "x") }, "wrong");
        waitForStatus(table, 0, "DecryptDialog.decrypt.bad-password.error");
    }

    /**
     * Writes pContent through the stream ContentEnvelope.encrypt wraps around the new file. The
     * file is returned only after try-with-resources has closed that stream.
     */
    private static File encrypt(Path pDir, String pName, String pPassphrase, String pContent) throws Exception {
        File file = pDir.resolve(pName + ".solrafen-env").toFile();
        try (OutputStream out = ContentEnvelope.encrypt(Files.newOutputStream(file.toPath()), pPassphrase)) {
            out.write(pContent.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /** Selects the files in the local pane, chooses File > Decrypt... and gives the passphrase. */
    private static JTable decrypt(File[] pFiles, String pPassphrase) throws Exception {
        ScpFileChooser left = Application.getInstance(Main.class).getChoosersViewPanel().getLeftChooser();
        // Every file is expected to sit in the first file's directory, because only that directory
        // is opened in the left chooser.
        SwingUtilities.invokeAndWait(() -> left.setCurrentDirectory(pFiles[0].getParentFile()));
        boolean[] enabled = new boolean[1];
        // Decrypt... may stay disabled until the pane has taken up the selection. So the selection
        // and a mouse release on the file list are repeated every 100 ms, up to 600 times, until
        // the menu item reads as enabled. If it never does, the loop simply ends and the menu is
        // chosen anyway.
        for (int i = 0; i < 600 && !enabled[0]; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> left.setSelectedFiles(pFiles));
            Programs.mouseRelease(Programs.find(left, c -> c instanceof JList).get(0));
            // A one-element array lets the lambda run on the event thread hand the flag back to
            // the test thread.
            SwingUtilities.invokeAndWait(() -> enabled[0] =
                    Programs.find(sFrame.getJMenuBar(), Programs.text("Decrypt...")).get(0).isEnabled());
        }
        Programs.chooseMenu(sFrame, "File", "Decrypt...");
        JPasswordField field = (JPasswordField) Programs.find(
                Programs.waitForWindowWith(c -> c instanceof JPasswordField), c -> c instanceof JPasswordField).get(0);
        SwingUtilities.invokeAndWait(() -> field.setText(pPassphrase));
        Programs.press(field.getTopLevelAncestor(), "OK");
        // The results table is recognised by row 0, column 0 showing the first file's name as
        // DecryptDialog.removeEncryptedFileExtention returns it.
        String name = DecryptDialog.removeEncryptedFileExtention(pFiles[0].getName());
        return (JTable) Programs.find(Programs.waitForWindowWith(c -> c instanceof JTable && ((JTable) c).getRowCount() > 0
                && name.equals(((JTable) c).getModel().getValueAt(0, 0))), c -> c instanceof JTable).get(0);
    }

    private static void waitForStatus(JTable pTable, int pRow, String pKey) throws Exception {
        // The expected text comes from DecryptDialog's resources, so the check follows the
        // displayed wording rather than a literal. If it never matches within 600 polls, the final
        // assertEquals reports the last status seen.
        String expected = ResourceManager.getDefaultResourceManager(DecryptDialog.class).getString(pKey);
        Object[] status = new Object[1];
        for (int i = 0; i < 600; i++) {
            SwingUtilities.invokeAndWait(() -> status[0] = pTable.getModel().getValueAt(pRow, 1));
            if (expected.equals(String.valueOf(status[0]))) {
                return;
            }
            Thread.sleep(100);
        }
        assertEquals(expected, status[0]);
    }
}
