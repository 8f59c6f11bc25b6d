/*
 * Starts the program without "-t", with a fresh empty user.home, and checks that only a modal
 * licence dialog appears and no frame is shown.
 */
package calsalor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.nio.file.Files;

import org.junit.Test;

/** Without test mode the program asks for a licence and shows nothing else. */
public class MainLicenceGateTest {

    @Test
    public void startWithoutLicenceShowsOnlyTheLicenceDialog() throws Exception {
        // Points user.home at an empty temporary folder before starting, so the licence check
        // starts from nothing.
        System.setProperty("user.home", Files.createTempDirectory("calsalor-home").toString());
        Main.main(new String[0]);

        Window dialog = Programs.waitForWindow(null, LicenseDialog.class);
        assertTrue(((Dialog) dialog).isModal());
        // Waits a second so that a frame shown late would still be caught by the loop.
        Thread.sleep(1000);
        for (Window w : Window.getWindows()) {
            assertFalse(w instanceof Frame && w.isShowing());
        }
    }
}
