/*
 * Shared helpers for the screen tests. initTestMode and restoreConf bracket a test class, keeping
 * the configuration file's earlier bytes in a static field between them, and writeConf and
 * readConf work on that same file. The component helpers do their Swing work on the event thread
 * through onEdt and run. waitUntil, window and answer poll from the test thread. clickLater is for
 * buttons whose click opens a modal dialog, which answer or a window lookup then handles.
 */
package configurator;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import resources.Environment;

/**
 * Drives the configuration screens in the tests: the program's test mode, its server
 * configuration file (saved before and put back after a test class), windows, components and
 * the option panes the screens ask and report with.
 */
final class Screens {

    /**
     * Configuration bytes from before the test class, or null when there was no file, which tells
     * restoreConf to delete it.
     */
    private static byte[] sSavedConf;

    private Screens() {
    }

    /** Starts the program's environment in its test mode, as the screens' own main methods do. */
    static void initTestMode() throws Exception {
        // A fresh temporary directory on each call, set as a system property before
        // Environment.init(true).
        System.setProperty("environment.base.tests.dir", Files.createTempDirectory("configurator").toString());
        Environment.init(true);
        File conf = confFile();
        sSavedConf = conf.exists() ? Files.readAllBytes(conf.toPath()) : null;
    }

    /** Puts back the configuration file as it was before the test class. */
    static void restoreConf() throws Exception {
        if (sSavedConf == null) {
            Files.deleteIfExists(confFile().toPath());
        } else {
            Files.write(confFile().toPath(), sSavedConf);
        }
    }

    static File confFile() {
        return new File(Environment.getConfiguratorFileConf());
    }

    /** Writes the configuration file: the elements given inside its root element. */
    static void writeConf(String pElements) throws Exception {
        Files.write(confFile().toPath(), ("<configuration domain_name_mode=\"false\">" + pElements
                + "</configuration>").getBytes("UTF-8"));
    }

    static String readConf() throws Exception {
        return new String(Files.readAllBytes(confFile().toPath()), "UTF-8");
    }

    /** Runs on the event thread and returns the result. */
    static <T> T onEdt(Callable<T> pCall) throws Exception {
        AtomicReference<T> result = new AtomicReference<T>();
        AtomicReference<Exception> error = new AtomicReference<Exception>();
        // invokeAndWait throws an Error when called from the event thread itself, so onEdt and run
        // are only for the test thread.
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

    static void run(Runnable pRun) throws Exception {
        SwingUtilities.invokeAndWait(pRun);
    }

    /** Waits up to half a minute until the condition, checked on the event thread, holds. */
    static void waitUntil(String pWhat, Callable<Boolean> pCondition) throws Exception {
        // 300 tries 100 ms apart, about 30 seconds, after which the test fails with the
        // description.
        for (int i = 0; i < 300; i++) {
            if (onEdt(pCondition)) {
                return;
            }
            Thread.sleep(100);
        }
        fail("Timed out waiting: " + pWhat);
    }

    /** The first showing window of the type. */
    static <T extends Window> T window(Class<T> pType) throws Exception {
        AtomicReference<T> found = new AtomicReference<T>();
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

    /** The first component under the root, in tree order, of the type that passes the test. */
    static <T> T find(Container pRoot, Class<T> pType, Predicate<T> pTest) {
        // Depth-first in component order: a matching container wins over anything inside it, and
        // null comes back when nothing matches.
        for (Component c : pRoot.getComponents()) {
            if (pType.isInstance(c) && pTest.test(pType.cast(c))) {
                return pType.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, pType, pTest);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static <T> T find(Container pRoot, Class<T> pType) {
        return find(pRoot, pType, c -> true);
    }

    static AbstractButton button(Container pRoot, String pName) {
        // Matches on the component name set with setName, not on the button text.
        return find(pRoot, AbstractButton.class, b -> pName.equals(b.getName()));
    }

    /** Clicks the button later on the event thread, for buttons that open a modal dialog. */
    static void clickLater(AbstractButton pButton) {
        // doClick runs the action at once, and a modal dialog blocks until it is closed; queuing
        // the click with invokeLater leaves the test thread free to find and answer the dialog.
        SwingUtilities.invokeLater(pButton::doClick);
    }

    /**
     * Waits for a showing option pane not answered yet, answers it with the value (e.g. JOptionPane.YES_OPTION)
     * and returns its message.
     */
    static String answer(int pValue) throws Exception {
        AtomicReference<JOptionPane> pane = new AtomicReference<JOptionPane>();
        waitUntil("an option pane", () -> {
            for (Window w : Window.getWindows()) {
                // An unanswered pane still holds UNINITIALIZED_VALUE, so panes already answered
                // but not yet hidden are passed over.
                JOptionPane p = w.isShowing() ? find(w, JOptionPane.class, o -> o.getValue() == JOptionPane.UNINITIALIZED_VALUE) : null;
                if (p != null) {
                    pane.set(p);
                    return true;
                }
            }
            return false;
        });
        return onEdt(() -> {
            Object message = pane.get().getMessage();
            // Setting the value is what answering does; a pane shown through JOptionPane's dialog
            // methods closes when its value is set.
            pane.get().setValue(pValue);
            return message instanceof JTextComponent ? ((JTextComponent) message).getText() : String.valueOf(message);
        });
    }
}
