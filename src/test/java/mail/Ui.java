/*
 * Starts the program and gives the mail tests their window helpers. start runs the program's main
 * in test mode under a fresh temporary folder and records every uncaught exception in FAILURES.
 * Lookups match only showing components, searched depth-first, and they include the items of
 * menus. press and menu only queue their clicks, so a modal dialog they open does not block the
 * test thread. waitFor polls a Callable on the event thread. closed joins a closed window to a
 * check that FAILURES is still empty.
 */
package mail;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import calsalor.Main;

/** Starts the program and finds, fills and presses the parts of its windows, as a user would. */
final class Ui {

    /** What the event thread threw. */
    static final List<Throwable> FAILURES = new CopyOnWriteArrayList<Throwable>();

    private Ui() {
    }

    /** Starts the program in its test mode with fresh settings; returns its main window. */
    static JFrame start() throws Exception {
        // The handler is set before main runs, so an uncaught exception on the event thread is
        // recorded in FAILURES instead of only being printed.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> FAILURES.add(e));
        // The program's folders are placed under a new temporary directory, set before main reads
        // it.
        System.setProperty("environment.base.tests.dir", Files.createTempDirectory("calsalor-mail").toString());
        Main.main(new String[] { "-t" });
        return waitFor(() -> window(JFrame.class));
    }

    /** Chooses the item pItem of the main window's menus, later on the event thread. */
    static void menu(JFrame pFrame, String pItem) {
        // Uses the private all, which has no showing filter, because items of a closed menu are
        // not showing. get(0) throws when there is no such item.
        JMenuItem item = (JMenuItem) all(pFrame.getJMenuBar(), c -> c instanceof JMenuItem
                && pItem.equals(((JMenuItem) c).getText())).get(0);
        SwingUtilities.invokeLater(item::doClick);
    }

    /** Presses, later on the event thread, the button of the name, text or tool tip pName. */
    static void press(Container pRoot, String pName) throws Exception {
        // The lookup runs on the event thread. The click is only queued, so the method returns
        // even if the click opens a modal dialog.
        AbstractButton b = onEdt(() -> button(pRoot, pName));
        SwingUtilities.invokeLater(b::doClick);
    }

    /** The showing message box, or null. */
    static JDialog box() {
        // Reads the window list without moving to the event thread. Its callers run it through
        // waitFor, which does move there.
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing() && !find((JDialog) w, x -> x instanceof JOptionPane).isEmpty()) {
                return (JDialog) w;
            }
        }
        return null;
    }

    /** Waits for a message box, presses its button pButton and returns its message. */
    static String answer(String pButton) throws Exception {
        JDialog box = waitFor(Ui::box);
        // String.valueOf gives a String message back as it is, and any other message object as its
        // toString.
        String message = onEdt(() -> String.valueOf(((JOptionPane) find(box, x -> x instanceof JOptionPane).get(0)).getMessage()));
        onEdt(() -> {
            button(box, pButton).doClick();
            return null;
        });
        // Waits until the box is gone, so the next answer cannot find this same box again.
        waitFor(() -> !box.isShowing());
        return message;
    }

    /** Waits until pWindow has closed, then checks that the event thread threw nothing. */
    static void closed(Window pWindow) throws Exception {
        waitFor(() -> !pWindow.isShowing());
        // An empty call through the event queue runs only after the events queued before it. Their
        // exceptions are therefore recorded before FAILURES is checked.
        onEdt(() -> null);
        // Compares with an empty list, so a failure shows the exceptions that were recorded.
        assertEquals(new ArrayList<Throwable>(), FAILURES);
    }

    /** The showing button of the name, text or tool tip pName. */
    static AbstractButton button(Container pRoot, String pName) {
        // A button matches on its name, its text or its tool tip. The first one in depth-first
        // order wins.
        List<Component> found = find(pRoot, x -> x instanceof AbstractButton && (pName.equals(x.getName())
                || pName.equals(((AbstractButton) x).getText()) || pName.equals(((AbstractButton) x).getToolTipText())));
        if (found.isEmpty()) {
            throw new AssertionError("No button " + pName);
        }
        return (AbstractButton) found.get(0);
    }

    /** The showing components of pRoot of the type, top to bottom. */
    static <T> List<T> all(Container pRoot, Class<T> pType) {
        List<T> result = new ArrayList<T>();
        for (Component c : find(pRoot, pType::isInstance)) {
            result.add(pType.cast(c));
        }
        return result;
    }

    /**
     * Only components that are showing and pass pWanted are kept.
     */
    static List<Component> find(Container pRoot, Predicate<Component> pWanted) {
        return all(pRoot, c -> c.isShowing() && pWanted.test(c));
    }

    /**
     * Pre-order: a component is added before its children. For a JMenu the popup items come from
     * getMenuComponents, which reaches items that getComponents would not. No showing filter is
     * applied here.
     */
    private static List<Component> all(Container pRoot, Predicate<Component> pWanted) {
        List<Component> result = new ArrayList<Component>();
        Component[] children = pRoot instanceof javax.swing.JMenu ? ((javax.swing.JMenu) pRoot).getMenuComponents()
                : pRoot.getComponents();
        for (Component c : children) {
            if (pWanted.test(c)) {
                result.add(c);
            }
            if (c instanceof Container) {
                result.addAll(all((Container) c, pWanted));
            }
        }
        return result;
    }

    /** The showing window of the type. */
    static <T extends Window> T window(Class<T> pType) {
        for (Window w : Window.getWindows()) {
            if (pType.isInstance(w) && w.isShowing()) {
                return pType.cast(w);
            }
        }
        return null;
    }

    static <T> T onEdt(Callable<T> pCall) throws Exception {
        // On the event thread the call runs directly, since invokeAndWait refuses to run there.
        // This lets helpers that already use onEdt be called from inside it.
        if (SwingUtilities.isEventDispatchThread()) {
            return pCall.call();
        }
        Object[] result = new Object[1];
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = pCall.call();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
        // The unchecked cast cannot fail here, because result only ever holds pCall's value.
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    /** The first value that is neither null nor false, within a minute. */
    static <T> T waitFor(Callable<T> pCondition) throws Exception {
        // Up to 600 polls, 100 ms apart, or about a minute. The condition runs on the event
        // thread, and Boolean.FALSE counts as not yet, so boolean conditions work too. Any other
        // non-null value, including 0 or "", is returned.
        for (int i = 0; i < 600; i++) {
            T value = onEdt(pCondition);
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Timed out");
    }
}
