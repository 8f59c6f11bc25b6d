/*
 * Helpers the tests call from their own thread: each read or change of Swing state goes through
 * onEdt, which runs it on the event thread and waits, while actions that may open a modal dialog
 * are posted with invokeLater so the test thread stays free to find and answer that dialog.
 * waitFor and waitForListing poll every 100 ms for a bounded number of tries. Dialog contents are
 * found by scanning the showing JDialog windows for a component of the wanted type, and message
 * boxes are read and closed through nextMessage, answer and closeOptionPanes.
 */
package calsalor;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import connection.Peer;

/** Drives the panes of the running program as a user would: connections, listings, selections, messages. */
final class Panes {

    private Panes() {
    }

    /**
     * invokeAndWait runs the task on the event thread and returns when it is done; task.get then
     * hands back its result, or its exception wrapped in an ExecutionException. Called on the
     * event thread itself, invokeAndWait throws an Error instead.
     */
    static <T> T onEdt(Callable<T> pCall) throws Exception {
        FutureTask<T> task = new FutureTask<T>(pCall);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    /**
     * Waits up to a minute until the condition holds; an exception from it counts as not yet, and
     * the last one is the cause of the timeout.
     */
    static void waitFor(String pWhat, Callable<Boolean> pCondition) throws InterruptedException {
        Exception last = null;
        // 600 tries with 100 ms sleeps make the minute; a condition that itself waits on the event
        // thread can stretch it.
        for (int i = 0; i < 600; i++) {
            try {
                if (pCondition.call()) {
                    return;
                }
            } catch (Exception e) {
                last = e;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Timed out waiting for " + pWhat, last);
    }

    /** Selects the peer in the connection list and connects, later on the event thread. */
    static void startConnect(ChoosersViewPanel pPanel, Peer pPeer) throws Exception {
        onEdt(() -> {
            pPanel.getConnPanel().setSelectedPeers(new Peer[] { pPeer });
            return null;
        });
        // Posted rather than waited for, because connecting may show prompts that the caller must
        // answer from this thread.
        SwingUtilities.invokeLater(() -> pPanel.getConnPanel().connectToSelectedPeer());
    }

    static ScpFileChooser connect(ChoosersViewPanel pPanel, Peer pPeer) throws Exception {
        startConnect(pPanel, pPeer);
        return waitForRemotePane(pPanel);
    }

    static ScpFileChooser waitForRemotePane(ChoosersViewPanel pPanel) throws Exception {
        // The pane counts as ready only when it exists, is showing and has a current folder; the
        // check runs on the event thread each time.
        waitFor("the remote pane", () -> onEdt(() -> pPanel.getRightChooser() != null
                && pPanel.getRightChooser().isShowing() && pPanel.getRightChooser().getCurrentDirectory() != null));
        return onEdt(() -> pPanel.getRightChooser());
    }

    static void disconnect(ChoosersViewPanel pPanel) throws Exception {
        // Does nothing when no remote pane shows, so it also works after a test that never
        // connected.
        if (onEdt(() -> pPanel.getRightChooser() != null && pPanel.getRightChooser().isShowing())) {
            // The button is found by the text the program gives it, taken from its messages.
            press(onEdt(() -> pPanel.getRightChooser()), Messages.getString("ConnPanel.disconnect.button"));
            // Seeing the connection list again means the disconnect has completed.
            waitFor("the connection list", () -> onEdt(() -> pPanel.getConnPanel().isShowing()));
        }
    }

    static void goTo(ScpFileChooser pChooser, String pPath) throws Exception {
        onEdt(() -> {
            // createFileObject turns the path into the file type of the pane's own file system
            // view, so a remote path is resolved by that view.
            pChooser.setCurrentDirectory(pChooser.getFileSystemView().createFileObject(pPath));
            return null;
        });
    }

    /** The names the pane lists, in their order. */
    static List<String> listing(ScpFileChooser pChooser) throws Exception {
        return onEdt(() -> {
            List<String> names = new ArrayList<String>();
            // Names come from the UI's model of the current listing, in its order, on the event
            // thread.
            for (int j = 0; j < pChooser.getUI().getModel().getSize(); j++) {
                names.add(((File) pChooser.getUI().getModel().getElementAt(j)).getName());
            }
            return names;
        });
    }

    /** Waits until the pane lists exactly these names, in this order. */
    static void waitForListing(ScpFileChooser pChooser, String... pNames) throws Exception {
        List<String> expected = Arrays.asList(pNames);
        List<String> last = null;
        for (int i = 0; i < 300; i++) {
            last = listing(pChooser);
            // Also waits for any rescan to end, since a listing that already matches could still
            // be replaced by a running rescan.
            if (last.equals(expected) && !onEdt(() -> pChooser.getUI().isRescanning())) {
                return;
            }
            Thread.sleep(100);
        }
        // After 300 tries, about 30 seconds, assertEquals fails showing the expected and the last
        // seen list.
        assertEquals(expected, last);
    }

    /** Selects files in the list view, as a click would. */
    static void select(ScpFileChooser pChooser, String... pNames) throws Exception {
        onEdt(() -> {
            // The first JList found in the chooser, depth first, is taken as its list view.
            JList<?> list = find(pChooser, JList.class);
            List<Integer> indices = new ArrayList<Integer>();
            for (int j = 0; j < list.getModel().getSize(); j++) {
                // Matching is by name only: every entry with a listed name is selected, names not
                // present are ignored, and no names at all clears the selection.
                if (Arrays.asList(pNames).contains(((File) list.getModel().getElementAt(j)).getName())) {
                    indices.add(j);
                }
            }
            list.setSelectedIndices(indices.stream().mapToInt(Integer::intValue).toArray());
            return null;
        });
    }

    /** Renames in place: the typed name is entered. */
    static void rename(ScpFileChooser pChooser, String pOld, String pNew) throws Exception {
        select(pChooser, pOld);
        // The rename action runs and is waited for, so its in-place editor exists before the text
        // is typed by the later task.
        onEdt(() -> {
            pChooser.getRenameAction().actionPerformed(null);
            return null;
        });
        SwingUtilities.invokeLater(() -> {
            // The editor is the JTextField inside the list; postActionEvent commits the typed name
            // as pressing Enter would.
            JTextField field = find(find(pChooser, JList.class), JTextField.class);
            field.setText(pNew);
            field.postActionEvent();
        });
    }

    /** Runs a pane action (copy, cut, paste, delete ...), later on the event thread. */
    static void perform(ScpFileChooser pChooser, Action pAction) throws Exception {
        // The event's source is the chooser, for actions that read their pane from the event.
        SwingUtilities.invokeLater(() -> pAction.actionPerformed(new java.awt.event.ActionEvent(pChooser, 0, "")));
    }

    static <T extends Component> T showingIn(Class<T> pType) {
        for (Window w : Window.getWindows()) {
            // Only showing JDialog windows are searched, so a matching component in the main frame
            // is never returned.
            if (w instanceof JDialog && w.isShowing() && find((Container) w, pType) != null) {
                return find((Container) w, pType);
            }
        }
        return null;
    }

    static JOptionPane waitForOptionPane() throws Exception {
        waitFor("a message", () -> showingIn(JOptionPane.class) != null);
        return showingIn(JOptionPane.class);
    }

    /** The message of the next message box, which is then closed. */
    static String nextMessage() throws Exception {
        JOptionPane pane = waitForOptionPane();
        // A text component message is read through getText, anything else, such as a plain string,
        // through String.valueOf.
        Object m = pane.getMessage();
        String message = m instanceof JTextComponent ? ((JTextComponent) m).getText() : String.valueOf(m);
        // Answered with OK and waited until it hides, so the next call finds the next box and not
        // this one.
        answer(pane, JOptionPane.OK_OPTION);
        return message;
    }

    static void answer(JOptionPane pPane, int pOption) throws Exception {
        onEdt(() -> {
            // Setting the value is what makes a dialog built by JOptionPane's own methods hide.
            pPane.setValue(Integer.valueOf(pOption));
            return null;
        });
        waitFor("the message to close", () -> !onEdt(pPane::isShowing));
    }

    static void closeOptionPanes() throws Exception {
        JOptionPane pane;
        // Repeats until no box shows, so boxes that appear while answering earlier ones are closed
        // too.
        while ((pane = showingIn(JOptionPane.class)) != null) {
            answer(pane, JOptionPane.OK_OPTION);
        }
    }

    /** Types the password into the showing login prompt and presses its button. */
    static void answerLogin(String pPassword, String pButton) throws Exception {
        // The prompt is recognised by the password field it holds; the button is pressed in the
        // field's window.
        waitFor("a login prompt", () -> showingIn(JPasswordField.class) != null);
        JPasswordField pass = showingIn(JPasswordField.class);
        onEdt(() -> {
            pass.setText(pPassword);
            return null;
        });
        press(SwingUtilities.getWindowAncestor(pass), pButton);
        waitFor("the prompt to close", () -> !onEdt(pass::isShowing));
    }

    static void press(Container pContainer, String pText) throws Exception {
        onEdt(() -> {
            for (AbstractButton b : findAll(pContainer, AbstractButton.class)) {
                // Only showing buttons count, and the first with equal text wins; the click is
                // posted later because it may open a modal dialog.
                if (b.isShowing() && pText.equals(b.getText())) {
                    SwingUtilities.invokeLater(b::doClick);
                    return null;
                }
            }
            // Thrown on the event thread, this reaches the caller through task.get wrapped in an
            // ExecutionException.
            throw new AssertionError("No button " + pText);
        });
    }

    static <T extends Component> T find(Container pContainer, Class<T> pType) {
        List<T> all = findAll(pContainer, pType);
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * Depth first in child order, a parent before its own children, so find returns the outermost
     * first match. Items held in a JMenu's popup are not among its components and are not reached
     * here.
     */
    static <T extends Component> List<T> findAll(Container pContainer, Class<T> pType) {
        List<T> result = new ArrayList<T>();
        for (Component c : pContainer.getComponents()) {
            if (pType.isInstance(c)) {
                result.add(pType.cast(c));
            }
            if (c instanceof Container) {
                result.addAll(findAll((Container) c, pType));
            }
        }
        return result;
    }
}
