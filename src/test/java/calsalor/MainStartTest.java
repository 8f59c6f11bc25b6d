/*
 * Starts the program in test mode and checks the main window: its title is the product name, it
 * has at least five menus, the choosers panel is showing, and no other frame is showing.
 */
package calsalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Window;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Application;
import org.junit.Test;

import resources.Environment;

/** The program's own start in its test mode opens the main window. */
public class MainStartTest {

    @Test
    public void startInTestModeShowsTheMainWindow() throws Exception {
        JFrame frame = Programs.startInTestMode();
        assertEquals(Environment.getProductInfo().getName(), frame.getTitle());
        assertTrue(frame.getJMenuBar().getMenuCount() >= 5);
        Main main = Application.getInstance(Main.class);
        // isShowing is read on the event thread; a failed assertion there comes back through
        // invokeAndWait.
        SwingUtilities.invokeAndWait(() -> assertTrue(main.getChoosersViewPanel().isShowing()));
        for (Window w : Window.getWindows()) {
            // Any other window may exist only if it is not a frame or is not showing.
            assertTrue(w == frame || !(w instanceof Frame) || !w.isShowing());
        }
    }
}
