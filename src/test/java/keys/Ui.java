/*
 * Gives a test thread the means to drive the running program's Swing windows: it polls for showing
 * dialogs, searches their component trees, presses buttons, types into fields, and answers option
 * panes and file choosers. onEdt moves each read or change of live components onto the event
 * thread and waits for it. Clicks that may open a modal dialog are only queued, through later, so
 * the test thread can go on to answer that dialog. waitForWindowWith joins waitUntil, onEdt and
 * find, and answer and choose both start from it. Any wait fails with an AssertionError after
 * about thirty seconds.
 */
package keys;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** Drives the windows of the running program from a test thread: waits, finds and clicks. */
final class Ui {

    private Ui() {
    }

    /**
     * Runs pCall on the event thread and blocks until it has finished. Its value comes back here,
     * and a checked exception it threw is rethrown on the calling thread. It must not be called
     * from the event thread itself, because invokeAndWait refuses to run there.
     */
    static <T> T onEdt(Callable<T> pCall) throws Exception {
        // The lambda can only capture effectively final locals, so the result and the failure
        // travel back in these holders.
        final AtomicReference<T> result = new AtomicReference<>();
        final AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(pCall.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        // The exception is rethrown here so that it fails the test, instead of being caught inside
        // the queued runnable.
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /**
     * Queues pRun and returns at once. A doClick that opens a modal dialog would otherwise block
     * its caller until that dialog closed.
     */
    static void later(Runnable pRun) {
        SwingUtilities.invokeLater(pRun);
    }

    /**
     * Polls pCondition on the calling thread every 100 ms, up to 300 times. That gives about 30
     * seconds plus the time the checks take, and then it throws an AssertionError naming pWhat.
     */
    static void waitUntil(String pWhat, BooleanSupplier pCondition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            if (pCondition.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Timed out waiting for " + pWhat);
    }

    /** The showing dialog holding a component of the given type that passes the test. */
    static <T extends Component> Window waitForWindowWith(Class<T> pType, Predicate<T> pTest) throws Exception {
        final AtomicReference<Window> found = new AtomicReference<>();
        waitUntil("a window with a " + pType.getSimpleName(), () -> {
            try {
                found.set(onEdt(() -> {
                    for (Window w : Window.getWindows()) {
                        if (w instanceof Dialog && w.isShowing() && find(w, pType, pTest) != null) {
                            return w;
                        }
                    }
                    return null;
                }));
            } catch (Exception e) {
                // BooleanSupplier cannot throw checked exceptions, so a failure of onEdt is
                // wrapped here, and that ends the wait at once.
                throw new IllegalStateException(e);
            }
            return found.get() != null;
        });
        return found.get();
    }

    /**
     * Unlike waitForWindowWith, this reads the window list on the calling thread, without onEdt.
     * It returns the first showing window of pType that it finds.
     */
    static <T extends Window> T waitForWindow(Class<T> pType) throws Exception {
        final AtomicReference<T> found = new AtomicReference<>();
        waitUntil("a " + pType.getSimpleName(), () -> {
            for (Window w : Window.getWindows()) {
                if (pType.isInstance(w) && w.isShowing()) {
                    found.set(pType.cast(w));
                    return true;
                }
            }
            return false;
        });
        return found.get();
    }

    /**
     * A depth-first, pre-order search: each child is tested before its own children, and the first
     * match ends the search. A null pTest accepts any component of pType. Hidden components are
     * searched too, and null means nothing matched.
     */
    static <T extends Component> T find(Container pRoot, Class<T> pType, Predicate<T> pTest) {
        for (Component c : pRoot.getComponents()) {
            if (pType.isInstance(c) && (pTest == null || pTest.test(pType.cast(c)))) {
                return pType.cast(c);
            }
            if (c instanceof Container) {
                final T inner = find((Container) c, pType, pTest);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    /**
     * Matches only on getName, so the button must have been given a name. A missing button is an
     * AssertionError instead of a null return.
     */
    static AbstractButton button(Container pRoot, String pName) {
        final AbstractButton b = find(pRoot, AbstractButton.class, x -> pName.equals(x.getName()));
        if (b == null) {
            throw new AssertionError("No button " + pName);
        }
        return b;
    }

    /** Clicks later on the event thread, since the click may open a modal dialog. */
    static void click(Container pRoot, String pName) {
        // The lookup runs on the calling thread. Only the click itself goes through the event
        // queue.
        final AbstractButton b = button(pRoot, pName);
        later(b::doClick);
    }

    /** Types into a field and lets it lose the focus, which commits bound fields. */
    static void type(JTextComponent pField, String pText) throws Exception {
        // Calls each focus listener's focusLost directly instead of moving the real focus. This
        // makes commit logic that listens for focus loss run even when the window is not focused.
        // The whole step runs on the event thread and waits for it.
        onEdt(() -> {
            pField.setText(pText);
            for (FocusListener l : pField.getFocusListeners()) {
                l.focusLost(new FocusEvent(pField, FocusEvent.FOCUS_LOST));
            }
            return null;
        });
    }

    /** Waits for a message or question, answers it with pAnswer and returns its text. */
    static String answer(Object pAnswer) throws Exception {
        // Any showing dialog that holds a JOptionPane will do. In a dialog built by JOptionPane,
        // setting the value closes it, and the code that showed it gets pAnswer back.
        final Window w = waitForWindowWith(JOptionPane.class, null);
        return onEdt(() -> {
            final JOptionPane pane = find(w, JOptionPane.class, null);
            final String text = textOf(pane.getMessage());
            pane.setValue(pAnswer);
            return text;
        });
    }

    /**
     * A message can be a plain object, a text component, or a container holding one. For a
     * container the first text component found depth-first gives the text. Anything else becomes
     * String.valueOf, so a null message gives "null".
     */
    private static String textOf(Object pMessage) {
        if (pMessage instanceof JTextComponent) {
            return ((JTextComponent) pMessage).getText();
        }
        if (pMessage instanceof Container) {
            final JTextComponent t = find((Container) pMessage, JTextComponent.class, null);
            if (t != null) {
                return t.getText();
            }
        }
        return String.valueOf(pMessage);
    }

    /** Waits for a file chooser and approves the given file in it. */
    static void choose(File pFile) throws Exception {
        // approveSelection ends the chooser as if the user had pressed its approve button. The
        // file does not have to exist.
        final Window w = waitForWindowWith(JFileChooser.class, null);
        onEdt(() -> {
            final JFileChooser chooser = find(w, JFileChooser.class, null);
            chooser.setSelectedFile(pFile);
            chooser.approveSelection();
            return null;
        });
    }

    /** The row of the table whose first column shows the text; -1 if none. */
    static int rowOf(JTable pTable, String pText) throws Exception {
        // Compares pText with the cell value using equals, so a cell that is not a String never
        // matches. The result is a view row index, which can differ from the model row when the
        // table is sorted.
        return onEdt(() -> {
            for (int r = 0; r < pTable.getRowCount(); r++) {
                if (pText.equals(pTable.getValueAt(r, 0))) {
                    return r;
                }
            }
            return -1;
        });
    }
}
