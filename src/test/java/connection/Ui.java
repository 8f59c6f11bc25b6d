/*
 * Lets a JUnit test thread drive the Swing program. edt runs a callable on the event dispatch
 * thread and hands back its value or rethrows its exception; later queues work without waiting, so
 * a click that opens a modal dialog does not block the test. waitFor repeats a check through edt
 * until it yields a value, and window, startProgram, openConnections and pressOk are built on it.
 * find walks a component tree depth-first, and field and button narrow that search by validation
 * message key, by Action or by component name. A click that opens or closes a modal dialog must go
 * through later and then a waitFor, because inside edt it would block until the dialog closed.
 */
package connection;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import com.jgoodies.validation.view.ValidationComponentUtils;

import calsalor.Main;
import connection.manager.view.ConnManagerDialog;
import solrafen.frameworks.util.persistence.SortedProperties;

/** Drives the program's windows from a test thread: event-thread calls, waits and look-ups. */
public final class Ui {

    private Ui() {
    }

    /** @return what pCall returns, run on the event thread. */
    public static <T> T edt(final Callable<T> pCall) throws Exception {
        // Runnable can neither return a value nor throw a checked exception, so the callable's
        // result and any exception leave the event-thread lambda through these two holders.
        final AtomicReference<T> result = new AtomicReference<T>();
        final AtomicReference<Exception> failure = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(pCall.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        // Rethrown on the calling thread, so an exception inside the event thread fails the test
        // instead of being lost; a null result is returned as null.
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /** Runs pRun on the event thread without waiting (for actions that open modal dialogs). */
    public static void later(final Runnable pRun) {
        SwingUtilities.invokeLater(pRun);
    }

    /** @return the first non-null value pCheck gives on the event thread within a minute. */
    public static <T> T waitFor(final String pWhat, final Supplier<T> pCheck) throws Exception {
        // 600 polls with a 100 ms sleep after each bound the wait at about 60 s, plus the time
        // each check takes.
        for (int i = 0; i < 600; i++) {
            final T value = edt(() -> pCheck.get());
            // A Boolean counts only when TRUE, so a boolean check works as a condition: FALSE and
            // null keep the loop going, and TRUE is the value returned.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Timed out waiting for " + pWhat);
    }

    /** @return the showing window of the type, waiting for it. */
    public static <T extends Window> T window(final Class<T> pType) throws Exception {
        // Window.getWindows also returns hidden and disposed windows, so only a showing window of
        // the type counts.
        return waitFor(pType.getSimpleName(), () -> {
            for (Window w : Window.getWindows()) {
                if (pType.isInstance(w) && w.isShowing()) {
                    return pType.cast(w);
                }
            }
            return null;
        });
    }

    /** @return the first showing component under pRoot of the type that passes pTest, or null. */
    public static <T extends Component> T find(final Container pRoot, final Class<T> pType, final Predicate<T> pTest) {
        // Depth-first in component order: a matching child is returned before its own children are
        // searched, and a child container is searched fully before its later siblings.
        for (Component c : pRoot.getComponents()) {
            if (pType.isInstance(c) && c.isShowing() && pTest.test(pType.cast(c))) {
                return pType.cast(c);
            }
            if (c instanceof Container) {
                final T found = find((Container) c, pType, pTest);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** @return the showing text field bound to the validation message key. */
    public static JTextComponent field(final Container pRoot, final String pMessageKey) {
        return find(pRoot, JTextComponent.class, t -> {
            // Keys come from the component's validation client property; a text component without
            // keys gives null and never matches.
            final Object[] keys = ValidationComponentUtils.getMessageKeys(t);
            return keys != null && Arrays.asList(keys).contains(pMessageKey);
        });
    }

    /** @return the showing button that runs pAction. */
    public static AbstractButton button(final Container pRoot, final Action pAction) {
        // Compared by identity, so the button must hold this very Action instance, not an equal
        // copy.
        return find(pRoot, AbstractButton.class, b -> b.getAction() == pAction);
    }

    /** @return the showing button with the component name. */
    public static AbstractButton button(final Container pRoot, final String pName) {
        return find(pRoot, AbstractButton.class, b -> pName.equals(b.getName()));
    }

    /** Starts the program in its test mode; @return its main frame once it shows. */
    public static JFrame startProgram() throws Exception {
        // main returns before the frame shows, so the main frame is found by polling for a showing
        // JFrame that holds a button named connectionsButton.
        Main.main(new String[] { "-t" });
        return waitFor("main frame", () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JFrame && w.isShowing() && button((JFrame) w, "connectionsButton") != null) {
                    return (JFrame) w;
                }
            }
            return null;
        });
    }

    /** @return the Connections dialog, opened from the main frame's button. */
    public static ConnManagerDialog openConnections(final JFrame pFrame) throws Exception {
        // Clicked through later because the click opens a modal dialog; the dialog is then found
        // by polling.
        later(() -> button(pFrame, "connectionsButton").doClick());
        return window(ConnManagerDialog.class);
    }

    /** Presses OK in the Connections dialog and waits until it closes. */
    public static void pressOk(final ConnManagerDialog pDlg) throws Exception {
        later(() -> button(pDlg, pDlg.getOkAction()).doClick());
        // The dialog is polled until it is hidden, because its OK handler may still be running
        // after the click has returned.
        waitFor("dialog closed", () -> !pDlg.isShowing());
    }

    /** @return the saved properties file, read. */
    public static SortedProperties load(final String pPath) throws Exception {
        final SortedProperties props = new SortedProperties(pPath);
        props.load();
        return props;
    }
}
