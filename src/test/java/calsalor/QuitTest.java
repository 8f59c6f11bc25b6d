/*
 * Drives the whole program through one quit. A ui.conf under home/.solrafen/calsalor in a
 * temporary folder sets the left pane's starting folder. A transfer scheduled an hour ahead makes
 * closing the window ask first. A direct shutdown after a folder change must then rewrite the
 * saved folder. The steps run in order in one test because each relies on the program state the
 * last one left, and Swing work always goes through invokeAndWait or invokeLater.
 */
package calsalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Application;
import org.junit.Test;

import connection.Peer;
import connection.PeerFactory;
import xfer.Schedule;
import xfer.XferJobOrder;

/** Quitting: the question while transfers are pending, the last local folder kept for the next start. */
public class QuitTest {

    @Test
    public void closingAsksWhileATransferIsScheduledAndTheLastFolderIsKept() throws Exception {
        File base = Files.createTempDirectory("calsalor-quit").toFile();
        File last = new File(base, "last");
        File next = new File(base, "next");
        assertTrue(last.mkdir() && next.mkdir());
        // The program is pointed at base through the environment.base.tests.dir property set
        // below, and this is where it is expected to read, and later rewrite, its UI settings.
        File conf = new File(base, "home/.solrafen/calsalor/ui.conf");
        assertTrue(conf.getParentFile().mkdirs());
        Properties saved = new Properties();
        // The left pane should open at this saved folder; next is the folder chosen later, so the
        // final check can tell a rewrite from a file left untouched.
        saved.setProperty("LAST_LOCAL_DIR", last.getPath());
        try (OutputStream out = new FileOutputStream(conf)) {
            saved.store(out, null);
        }
        // Set before Main.main so the program started there sees it.
        System.setProperty("environment.base.tests.dir", base.getPath());
        Main.main(new String[] { "-t" });
        JFrame frame = Programs.waitForMainFrame();
        Main main = Application.getInstance(Main.class);
        ScpFileChooser pane = main.getChoosersViewPanel().getLeftChooser();
        AtomicReference<File> shown = new AtomicReference<File>();
        SwingUtilities.invokeAndWait(() -> shown.set(pane.getCurrentDirectory()));
        // The left pane shows the folder from ui.conf, not a default.
        assertEquals(last, shown.get());

        Peer peer = PeerFactory.DefaultPeerFactory.getInstance().createPeer(UUID.randomUUID().toString());
        peer.setHost("127.0.0.1");
        XferJobOrder order = Helpers.createJobOrder(true, null, peer, "/", last);
        // One hour ahead, so the order is still waiting when the window is closed a moment later;
        // submitted on the event thread, it is the pending transfer that makes closing ask.
        order.setSchedule(new Schedule(new Date(System.currentTimeMillis() + 3600000)));
        order.setScheduled(true);
        SwingUtilities.invokeAndWait(() -> Context.getXferManager().submitJobOrder(order));

        // invokeLater, not invokeAndWait: the close shows a modal question that would block the
        // call until answered, so the test thread must stay free to find and answer it.
        SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        JOptionPane question = null;
        // Polls up to 300 times every 100 ms, about 30 seconds, for a showing JDialog that holds a
        // JOptionPane; if none turns up, question stays null and the assertNotNull below fails.
        for (int i = 0; i < 300 && question == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    question = find((Container) w);
                }
            }
        }
        assertNotNull(question);
        // The question must name the scheduled transfers, not some other reason to ask.
        assertTrue(String.valueOf(question.getMessage())
                .contains(Messages.getString("Main.exit.confirm.param.scheduled-transfers")));
        JOptionPane answered = question;
        // "No" keeps the program running
        SwingUtilities.invokeAndWait(() -> answered.setValue(JOptionPane.NO_OPTION));

        // Both steps run in one event-thread task, so shutdown sees next as the current folder;
        // shutdown is called directly rather than through another window close.
        SwingUtilities.invokeAndWait(() -> {
            pane.setCurrentDirectory(next);
            main.shutdown();
        });
        Properties stored = new Properties();
        try (InputStream in = new FileInputStream(conf)) {
            stored.load(in);
        }
        // The saved value follows the folder shown at shutdown, not the one read at startup.
        assertEquals(next.getPath(), stored.getProperty("LAST_LOCAL_DIR"));
    }

    /**
     * Depth-first search of the component tree that returns the first JOptionPane it meets, or
     * null when the container holds none.
     */
    private static JOptionPane find(Container pRoot) {
        for (java.awt.Component c : pRoot.getComponents()) {
            if (c instanceof JOptionPane) {
                return (JOptionPane) c;
            }
            JOptionPane found = c instanceof Container ? find((Container) c) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
