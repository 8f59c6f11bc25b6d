/*
 * Sets up one program run per test class and gives the tests small helpers to drive Swing from the
 * test thread. start points the program and the node at a new temporary folder through system
 * properties, runs Main in its -t mode, opens the watch folder view and logs in. It sets the
 * static sRoot and sFrame that the other helpers and tests read, so start must come first. Reads
 * of components go through onEdt, which blocks for a result, while clicks go through later, which
 * doesn't. await and window poll every 100 ms for up to a minute and fail the test on timeout.
 */
package valdelin;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import com.valrinex.sdk.nodecommand.NodeClient;
import com.valrinex.sdk.nodecommand.config.NodeSetting;
import com.valrinex.sdk.nodecommand.services.rund.ServiceType;
import com.valrinex.sdk.nodecommand.services.rund.model.RunAs;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.WatchFolder;

import calsalor.Main;
import view.PassDialog;

/**
 * Starts the program in its test mode over a node stand-in in a temporary folder, opens the watch
 * folder view, and finds and drives its parts on the event thread.
 */
final class Screens {
    /**
     * The login configured for the node in start and given to every prompt login answers.
     */
    static final String USER = "nodeuser";
    static final String PASSWORD = "nodepass";

    /** The node's files area. */
    static Path sRoot;
    /**
     * Set by start; button looks its containers up inside this frame.
     */
    static JFrame sFrame;

    private Screens() {
    }

    /** Starts the program, opens the watch folder view and logs in to the node. */
    static void start() throws Exception {
        // A fresh temporary base per start, holding the files area, the env folder, the state and
        // the settings file.
        Path base = Files.createTempDirectory("calsalor-wf");
        sRoot = Files.createDirectories(base.resolve("files"));
        // The settings file of the working folder, if any, must not point the node elsewhere.
        System.setProperty("asperascp.prop", base.resolve("asperascp.prop").toString());
        // All properties are set before Main.main runs, so they are in place when the program
        // starts.
        System.setProperty("environment.base.tests.dir", Files.createDirectories(base.resolve("env")).toString());
        System.setProperty("nodestandin.root", sRoot.toString());
        System.setProperty("nodestandin.state", base.resolve("state").toString());
        System.setProperty("nodestandin.user", USER);
        System.setProperty("nodestandin.password", PASSWORD);
        System.setProperty("wfcontroller.update-period", "500");
        Main.main(new String[] { "-t" });
        // The main frame is recognised by its component name, not by its title.
        sFrame = (JFrame) window(w -> w instanceof JFrame && "mainFrame".equals(w.getName()));
        // The watch folder view asks for the node's password when opened, so login follows the
        // click.
        later(() -> ((AbstractButton) named(sFrame, "valdelinViewButton")).doClick());
        login(null, PASSWORD);
        // An enabled refresh button is taken as the sign that the view has connected.
        await(() -> button("wf.toolbar", "wf.refreshButton").isEnabled());
    }

    /**
     * Answers the node's password prompt.
     * @param pPrevious the prompt answered before, which must be gone first; null for any
     * @return the prompt answered
     */
    static PassDialog login(PassDialog pPrevious, String pPassword) throws Exception {
        // A prompt identical to pPrevious is skipped, so a second call waits for a new prompt
        // rather than the one just answered.
        PassDialog d = (PassDialog) window(w -> w instanceof PassDialog && w != pPrevious);
        later(() -> {
            for (JTextField f : all(d, JTextField.class)) {
                // JPasswordField extends JTextField, so one loop fills both: the password field
                // gets pPassword and every other text field gets USER.
                f.setText(f instanceof JPasswordField ? pPassword : USER);
            }
            buttonText(d, "OK").doClick();
        });
        return d;
    }

    /** @return a logged-in client of the node, to arrange what a test starts from */
    static NodeClient node() throws Exception {
        // Connects over HTTPS to localhost port 9092 with the tests' user and password.
        return new NodeClient(new NodeSetting(NodeSetting.Scheme.HTTPS, "localhost", 9092, USER, PASSWORD), 2);
    }

    /** @return the id of a new running watchfolderd service, with the watchd it needs */
    static String service(NodeClient pNode) throws Exception {
        // The WATCHD is created first and its id discarded; the WATCHFOLDERD's id is what tests
        // pass on as a watch folder's service.
        pNode.getRund().create(ServiceType.WATCHD, new RunAs(USER, null), true);
        return pNode.getRund().create(ServiceType.WATCHFOLDERD, new RunAs(USER, null), true);
    }

    /** Creates a watch folder on the node from a source folder to a target folder of its files area. */
    static String watchFolder(NodeClient pNode, String pService, String pName, String pSource, String pTarget)
            throws Exception {
        // pSource is relative to sRoot here and becomes a rooted node path below; for example
        // "list-in1" is sRoot/list-in1 on disk and "/list-in1" on the node. The target folder is
        // not created.
        Files.createDirectories(sRoot.resolve(pSource));
        // Starts from the node's default watch folder, so every setting not changed here keeps the
        // node's default.
        WatchFolder wf = pNode.getValdeLin().getDefaultWatchFolder();
        wf.setWfdId(pService);
        wf.getMeta().setName(pName);
        wf.getSource().setPath("/" + pSource);
        wf.getTarget().setPath("/" + pTarget);
        wf.getTarget().getLocation().setHost("localhost");
        wf.getTarget().getLocation().getAuthentication().setUser(USER);
        wf.getTarget().getLocation().getAuthentication().setPass(PASSWORD);
        return pNode.getValdeLin().create(wf);
    }

    /**
     * Queues the work on the event thread and returns at once. The test thread can then go on to
     * find and answer a window the work opens, even if the work doesn't return until that window
     * closes.
     */
    static void later(Runnable pRun) {
        SwingUtilities.invokeLater(pRun);
    }

    /**
     * Runs pCall on the event thread and waits for its value. On that thread it calls directly,
     * since invokeAndWait there throws an Error; this lets conditions passed to await use onEdt
     * helpers such as row.
     */
    static <T> T onEdt(Callable<T> pCall) throws Exception {
        if (SwingUtilities.isEventDispatchThread()) {
            return pCall.call();
        }
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        // An Exception from pCall is caught on the event thread and kept, then thrown again on the
        // caller's thread below.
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

    /** Waits, at most a minute, until the condition, checked on the event thread, holds. */
    static void await(Callable<Boolean> pCondition) throws Exception {
        // The deadline is checked only after a false result, so the wait can run a little past a
        // minute. A condition that throws ends the wait at once with that exception.
        long end = System.currentTimeMillis() + 60_000;
        // Compared with Boolean.TRUE, so a null result counts as not yet met.
        while (!Boolean.TRUE.equals(onEdt(pCondition))) {
            assertTrue("Condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    /** @return the first showing window the predicate accepts, waiting at most a minute */
    static Window window(Predicate<Window> pWhich) throws Exception {
        // Carries the match out of the condition, which runs on the event thread.
        AtomicReference<Window> found = new AtomicReference<>();
        await(() -> {
            // Window.getWindows also returns hidden windows, so only showing ones are tested, in
            // the order that call gives.
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && pWhich.test(w)) {
                    found.set(w);
                    return true;
                }
            }
            return false;
        });
        return found.get();
    }

    /**
     * Depth-first walk of pRoot's descendants, with a matching container listed before its own
     * children and pRoot itself never included. Only child lists are followed, so components shown
     * in other windows are not reached.
     */
    static <T extends Component> List<T> all(Container pRoot, Class<T> pType) {
        List<T> result = new ArrayList<>();
        for (Component c : pRoot.getComponents()) {
            if (pType.isInstance(c)) {
                result.add(pType.cast(c));
            }
            if (c instanceof Container) {
                result.addAll(all((Container) c, pType));
            }
        }
        return result;
    }

    /**
     * Returns the first component in all()'s order whose name equals pName, or null; components
     * with a null name never match.
     */
    static Component named(Container pRoot, String pName) {
        return all(pRoot, Component.class).stream().filter(c -> pName.equals(c.getName())).findFirst().orElse(null);
    }

    /** @return the button of the given name in the container of the given name */
    static AbstractButton button(String pContainer, String pName) {
        // The container is looked up by name in the main frame first, so one button name can be
        // told apart in different toolbars, such as wf.refreshButton in wf.toolbar and in
        // wf.single.toolbar.
        return (AbstractButton) named((Container) named(sFrame, pContainer), pName);
    }

    /**
     * Returns the first button whose text equals pText exactly, or null; with two buttons of the
     * same text, the first in walk order wins.
     */
    static AbstractButton buttonText(Container pRoot, String pText) {
        return all(pRoot, AbstractButton.class).stream().filter(b -> pText.equals(b.getText())).findFirst().orElse(null);
    }

    /** @return the field that the label with the given text names */
    static JTextComponent field(Container pRoot, String pLabel) {
        // Throws NoSuchElementException when no label has this text, and returns null when the
        // label has no labelFor component.
        return (JTextComponent) all(pRoot, JLabel.class).stream().filter(l -> pLabel.equals(l.getText()))
                .findFirst().get().getLabelFor();
    }

    /**
     * Returns the first table of pType or a subclass in walk order, and throws
     * IndexOutOfBoundsException if there is none.
     */
    static <T extends JTable> T table(Container pRoot, Class<T> pType) {
        return all(pRoot, pType).get(0);
    }
}
