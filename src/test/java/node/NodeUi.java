/*
 * Drives the program's Swing windows from a JUnit thread. start sets system properties that point
 * the program's test files into a fresh temporary folder, runs its main in test mode, waits for
 * the main frame and returns a logged-in NodeConnector. Every read of Swing state goes through
 * edt, which runs a Callable on the event thread and rethrows its exception on the caller. waitFor
 * polls such reads every 50 ms for up to 30 seconds, and window, find, named and optionPane build
 * on it. Actions that may open a modal dialog are posted with invokeLater, so the test thread
 * never blocks inside the dialog's event loop.
 */
package node;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import node.view.ServicesAndPoliciesDialog;

/**
 * Starts the program in its test mode with the node stand-in in a fresh folder, and drives the
 * node dialogs on the event thread.
 */
public final class NodeUi {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private NodeUi() {
    }

    /** Starts the program and returns a connector logged in to the node, as the watch folders view connects. */
    public static NodeConnector start() throws Exception {
        // A new folder per start keeps files and node state from earlier runs out of the test.
        Path dir = Files.createTempDirectory("node-ui");
        // Points at a file in the new, empty folder; nothing in this method creates it.
        System.setProperty("asperascp.prop", dir.resolve("none.prop").toString());
        System.setProperty("environment.base.tests.dir", dir.toString());
        System.setProperty("nodestandin.root", dir.resolve("files").toString());
        System.setProperty("nodestandin.state", dir.resolve("state").toString());
        // main may return before its window is visible, hence the wait on mainFrame.
        calsalor.Main.main(new String[] { "-t" });
        waitFor(() -> mainFrame() != null);
        NodeConnector connector = new NodeConnector("nodeuser", "nodepass");
        // connect(null) must succeed; nodeuser is the user that later appears in the users tables
        // of the tests.
        assertTrue(connector.connect(null));
        return connector;
    }

    /** @return the showing main window, or null */
    public static Frame mainFrame() {
        for (Window w : Window.getWindows()) {
            // The frame is recognised by its component name "mainFrame" and must be showing.
            if (w instanceof Frame && w.isShowing() && "mainFrame".equals(w.getName())) {
                return (Frame) w;
            }
        }
        return null;
    }

    /** Opens the Services and Policies dialog as the watch folders toolbar does; returns its tabs. */
    public static JTabbedPane openAdmin(NodeConnector pConnector) throws Exception {
        // Posted with invokeLater because showDialog may block until the dialog closes; the test
        // thread then waits for the window and returns its first JTabbedPane in depth-first order.
        SwingUtilities.invokeLater(() -> new ServicesAndPoliciesDialog(mainFrame(), pConnector).showDialog());
        return find(window(ServicesAndPoliciesDialog.class), JTabbedPane.class, t -> true);
    }

    /** Closes every showing dialog of the given type. */
    public static void close(Class<? extends Window> pType) throws Exception {
        edt(() -> {
            for (Window w : Window.getWindows()) {
                if (pType.isInstance(w) && w.isShowing()) {
                    // dispose runs inside edt, so windows are closed on the event thread before
                    // close returns.
                    w.dispose();
                }
            }
            return null;
        });
    }

    /** Runs on the event thread and returns the result. */
    public static <T> T edt(Callable<T> pCall) throws Exception {
        // invokeAndWait throws when called from the event thread itself, so the call is run
        // directly there.
        if (SwingUtilities.isEventDispatchThread()) {
            return pCall.call();
        }
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        // invokeAndWait blocks until the lambda has run; a checked or runtime exception from pCall
        // is stored and rethrown below on the calling thread.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(pCall.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    /** Waits, at most 30 seconds, until the condition, read on the event thread, holds. */
    public static void waitFor(Callable<Boolean> pCondition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // A null result counts as false. An exception from the condition stops the wait at once
        // instead of being retried.
        while (!Boolean.TRUE.equals(edt(pCondition))) {
            // The deadline is checked only after a failed try, so the condition is evaluated at
            // least once; at 50 ms per round, 30000 ms allows about 600 tries.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Condition not met in time");
            }
            Thread.sleep(50);
        }
    }

    /** @return the first showing window of the type, waiting for it */
    public static Window window(Class<? extends Window> pType) throws Exception {
        AtomicReference<Window> found = new AtomicReference<>();
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (pType.isInstance(w) && w.isShowing()) {
                    found.set(w);
                    return true;
                }
            }
            return false;
        });
        return found.get();
    }

    /** @return the first component of the type under the root that matches, waiting for it */
    public static <T extends Component> T find(Container pRoot, Class<T> pType, Predicate<T> pMatch) throws Exception {
        AtomicReference<T> found = new AtomicReference<>();
        waitFor(() -> {
            // The search is repeated on every poll because components may be added after the
            // window shows.
            found.set(search(pRoot, pType, pMatch));
            return found.get() != null;
        });
        return found.get();
    }

    /** @return the component of the type named so under the root */
    public static <T extends Component> T named(Container pRoot, Class<T> pType, String pName) throws Exception {
        // Matches the name set with setName, not the visible text.
        return find(pRoot, pType, c -> pName.equals(c.getName()));
    }

    /**
     * Depth-first in component order, testing the root before its children, so the first match
     * wins. Visibility is not checked, so a component on a tab that is not selected is found too.
     */
    private static <T extends Component> T search(Component pRoot, Class<T> pType, Predicate<T> pMatch) {
        if (pType.isInstance(pRoot) && pMatch.test(pType.cast(pRoot))) {
            return pType.cast(pRoot);
        }
        if (pRoot instanceof Container) {
            for (Component c : ((Container) pRoot).getComponents()) {
                T t = search(c, pType, pMatch);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Clicks later on the event thread, since the click may open a modal dialog. */
    public static void click(AbstractButton pButton) {
        // Returns at once; callers follow with waitFor, window or answer to see the result.
        SwingUtilities.invokeLater(pButton::doClick);
    }

    /** Right-clicks the component at the point, then clicks the item of the popup with the text. */
    public static void popup(JComponent pOn, int pX, int pY, String pItem) throws Exception {
        edt(() -> {
            // A synthetic button-3 press with popupTrigger set to true is dispatched straight to
            // the component for listeners that open a popup on press.
            pOn.dispatchEvent(new MouseEvent(pOn, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    InputEvent.BUTTON3_DOWN_MASK, pX, pY, 1, true, MouseEvent.BUTTON3));
            return null;
        });
        AtomicReference<JMenuItem> item = new AtomicReference<>();
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                // Every window is searched because the popup may sit in a separate window or in
                // the owner's own hierarchy; the item must be showing and its text must match
                // exactly.
                JMenuItem i = search(w, JMenuItem.class, m -> m.isShowing() && pItem.equals(m.getText()));
                if (i != null) {
                    item.set(i);
                    return true;
                }
            }
            return false;
        });
        // The item is clicked later because it may open a confirmation dialog.
        click(item.get());
    }

    /** @return the showing option pane, waiting for it */
    public static JOptionPane optionPane() throws Exception {
        return find(anyPaneWindow(), JOptionPane.class, p -> true);
    }

    private static Window anyPaneWindow() throws Exception {
        AtomicReference<Window> found = new AtomicReference<>();
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                // Finds a showing window that contains an option pane, so that the pane itself can
                // then be searched in it.
                if (w.isShowing() && search(w, JOptionPane.class, p -> true) != null) {
                    found.set(w);
                    return true;
                }
            }
            return false;
        });
        return found.get();
    }

    /** @return the text of the showing option pane, after closing it with the answer */
    public static String answer(int pAnswer) throws Exception {
        JOptionPane pane = optionPane();
        return edt(() -> {
            Object message = pane.getMessage();
            // Setting the value is what closes a dialog made by JOptionPane's static show methods;
            // the message is read first. A JTextArea message gives its text, any other message its
            // String.valueOf, so a null message gives "null".
            pane.setValue(Integer.valueOf(pAnswer));
            return message instanceof JTextArea ? ((JTextArea) message).getText() : String.valueOf(message);
        });
    }

    /** @return true when an option pane shows */
    public static boolean paneShowing() {
        // Reads Swing state directly, so callers run it on the event thread, as
        // edt(NodeUi::paneShowing) does.
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && search(w, JOptionPane.class, p -> true) != null) {
                return true;
            }
        }
        return false;
    }
}
