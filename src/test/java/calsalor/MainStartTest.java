package calsalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Application;
import org.junit.Test;

import resources.Environment;

/** The program's own start in its test mode opens the main window. */
public class MainStartTest {

    @Test
    public void startInTestModeShowsTheMainWindow() throws Exception {
        System.setProperty("environment.base.tests.dir",
                Files.createTempDirectory("calsalor-start").toString());
        Main.main(new String[] { "-t" });

        JFrame frame = Programs.waitForMainFrame();
        assertEquals(Environment.getProductInfo().getName(), frame.getTitle());
        JMenuBar menuBar = frame.getJMenuBar();
        assertNotNull(menuBar);
        assertTrue(menuBar.getMenuCount() >= 5);
        Main main = Application.getInstance(Main.class);
        SwingUtilities.invokeAndWait(() -> {
            assertTrue(main.getChoosersViewPanel().isShowing());
        });
        for (Window w : Window.getWindows()) {
            assertTrue(w == frame || !(w instanceof Frame) || !w.isShowing());
        }
    }
}
