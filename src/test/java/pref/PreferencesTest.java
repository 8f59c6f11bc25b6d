/*
 * Drives the running program end to end through its preferences dialogs. startProgram launches
 * Main with "-t" under a temporary tests folder and copies the shared settings file aside. Each
 * test opens a dialog through its action, types into fields found by their validation keys, and
 * presses OK or Cancel; it then checks the saved property files, the queues' concurrency caps, the
 * log level and job orders built afterwards. All Swing work goes through onEdt, and waitFor polls
 * on the event thread for about a minute; exceptions thrown on the event thread collect in
 * FAILURES, which ok checks. The tests share one program instance and its files, so what one test
 * saves stays for the next, and restoreSharedSettings puts the shared file back at the end.
 */
package pref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import com.jgoodies.validation.view.ValidationComponentUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import calsalor.Context;
import calsalor.Helpers;
import calsalor.Main;
import connection.Peer;
import resources.Environment;
import resources.LoggerHelper;
import solrafen.faspmanager.XferParams;
import solrafen.frameworks.ui.unit.RateUnitE;
import xfer.XferJobOrder;

/**
 * The preferences jobs from the program's start: user preferences, global preferences and their
 * defaults, and the proxy settings, entered in the dialogs as a user would.
 */
public class PreferencesTest {

    /** What the event thread threw. */
    private static final List<Throwable> FAILURES = new java.util.concurrent.CopyOnWriteArrayList<Throwable>();

    /** The shared settings live in the product folder: kept aside so other tests start from them. */
    private static Path sSharedBackup;

    @BeforeClass
    public static void startProgram() throws Exception {
        // The handler is installed before Main starts, so exceptions thrown during start-up are
        // recorded as well.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> FAILURES.add(e));
        // The property is set before Main.main runs, so it is already in place when the program
        // starts.
        System.setProperty("environment.base.tests.dir", Files.createTempDirectory("calsalor-pref").toString());
        Main.main(new String[] { "-t" });
        // Start-up counts as finished once a JFrame shows; only then is the shared settings file
        // copied aside.
        waitFor(() -> window(JFrame.class));
        File shared = new File(Environment.getUiConfFilePath());
        sSharedBackup = Files.createTempFile("ui", ".conf");
        Files.copy(shared.toPath(), sSharedBackup, StandardCopyOption.REPLACE_EXISTING);
    }

    @AfterClass
    public static void restoreSharedSettings() throws Exception {
        // Copies the backup over the shared file, so later test classes start from the settings
        // found at start-up and not from the ones these tests saved.
        Files.copy(sSharedBackup, Paths.get(Environment.getUiConfFilePath()), StandardCopyOption.REPLACE_EXISTING);
    }

    @Test
    public void userPreferencesAreSavedAndAppliedAtOnce() throws Exception {
        // Opens the user dialog on its transfers tab; all field edits below happen in one
        // event-thread call.
        UserPrefDialog dialog = open(Context.ShowPrefDialogAction.class, UserPrefDialog.class, "PrefTabXfers");
        onEdt(() -> {
            type(dialog, "defaultTargetDown", "20");
            type(dialog, "defaultTargetUp", "800");
            // Index 1 is the second RateUnitE combo found, which the saved DEF_TGT_UP_UNIT below
            // shows to be the upload target's unit.
            combos(dialog, RateUnitE.class).get(1).setSelectedItem(RateUnitE.KBPS);
            type(dialog, "concurrentDownCap", "2");
            type(dialog, "concurrentUpCap", "4");
            combos(dialog, LoggerHelper.LogLevel.class).get(0).setSelectedItem(LoggerHelper.LogLevel.ERROR);
            return null;
        });
        ok(dialog);

        // The user file is read back from disk: rates are saved as decimals ("20.0"), caps as
        // whole numbers, and XFER_OVERRIDE is expected to be true after edits made in the user
        // dialog.
        Properties user = load(Environment.getUserUiConfFilePath());
        assertEquals("20.0", user.getProperty("DEF_TGT_DOWN"));
        assertEquals("800.0", user.getProperty("DEF_TGT_UP"));
        assertEquals("KBPS", user.getProperty("DEF_TGT_UP_UNIT"));
        assertEquals("2", user.getProperty("CONCURRENT_DOWN_CAP"));
        assertEquals("4", user.getProperty("CONCURRENT_UP_CAP"));
        assertEquals("true", user.getProperty("XFER_OVERRIDE"));
        // The new caps must already hold on the live queues, read through reflection by queueCap.
        assertEquals(2, queueCap("downQ"));
        assertEquals(4, queueCap("upQ"));
        assertEquals(LoggerHelper.LogLevel.ERROR, LoggerHelper.getLoggingLevel());
        String logConf = new String(Files.readAllBytes(Paths.get(Environment.getUserLogConfFilePath())), "UTF-8");
        assertTrue(logConf, logConf.contains("value=\"ERROR\""));

        XferJobOrder order = Helpers.createJobOrder(true, Peer.UNSAVED_LOCAL_PEER, server(), "/in",
                new File("a.txt"), new File("b.txt"));
        // A job built after saving has a target rate of 800 kbps, matching the saved 800 in KBPS.
        assertEquals(800, order.getXferParams().targetRateKbps);
    }

    @Test
    public void wrongInputKeepsTheDialogOpenAndCancelDropsIt() throws Exception {
        UserPrefDialog dialog = open(Context.ShowPrefDialogAction.class, UserPrefDialog.class, "PrefTabXfers");
        // Kept so the test can show later that Cancel discarded the edits.
        double before = Context.getUserPrefs().getDefaultTargetDown();
        onEdt(() -> {
            // An empty rate and a negative cap are both invalid, so okRefused expects the dialog
            // to stay open.
            type(dialog, "defaultTargetDown", "");
            type(dialog, "concurrentUpCap", "-1");
            return null;
        });
        okRefused(dialog);
        // Both invalid fields must appear among the error keys of the dialog's validation result.
        List<String> keys = onEdt(() -> errorKeys(dialog));
        assertTrue(keys.toString(), keys.contains("defaultTargetDown") && keys.contains("concurrentUpCap"));

        onEdt(() -> {
            button(dialog, "cancel").doClick();
            return null;
        });
        waitFor(() -> !dialog.isShowing());
        // After Cancel the live preference still holds the value read before the edits.
        assertEquals(before, Context.getUserPrefs().getDefaultTargetDown(), 0);
    }

    @Test
    public void globalDefaultsAreSavedFollowedAndRestored() throws Exception {
        // the user's own value, then the defaults edited from the user's dialog
        UserPrefDialog user = open(Context.ShowPrefDialogAction.class, UserPrefDialog.class, "PrefTabXfers");
        onEdt(() -> {
            type(user, "concurrentDownCap", "9");
            return null;
        });
        // Clicked through invokeLater because the click brings up a confirmation box that would
        // hold the event thread; answer then presses Yes from the test thread.
        SwingUtilities.invokeLater(() -> button(user, "Global Preferences...").doClick());
        answer("Yes");
        AdminPrefDialog admin = waitFor(() -> window(AdminPrefDialog.class));
        onEdt(() -> {
            button(admin, "PrefTabXfers").doClick();
            type(admin, "defaultTargetDown", "30");
            type(admin, "concurrentDownCap", "5");
            return null;
        });
        ok(admin);
        // The user's own unsaved cap of 9 is still in place after the admin dialog's OK.
        assertEquals(9, Context.getUserPrefs().getConcurrentDownCap());

        // Restore Defaults is confirmed with OK, and the user's cap follows the new default of 5
        // before the user dialog is saved.
        SwingUtilities.invokeLater(() -> button(user, "Restore Defaults").doClick());
        answer("OK");
        assertEquals(5, (int) onEdt(() -> Context.getUserPrefs().getConcurrentDownCap()));
        ok(user);
        Properties shared = load(Environment.getUiConfFilePath());
        assertEquals("30.0", shared.getProperty("DEF_TGT_DOWN"));
        assertEquals("5", shared.getProperty("CONCURRENT_DOWN_CAP"));
        // After restoring, XFER_OVERRIDE is saved as false and the download queue takes the
        // default cap.
        assertEquals("false", load(Environment.getUserUiConfFilePath()).getProperty("XFER_OVERRIDE"));
        assertEquals(5, queueCap("downQ"));

        // the user follows the defaults changed from the Tools menu
        AdminPrefDialog again = open(Context.ShowAdminPrefDialogAction.class, AdminPrefDialog.class, "PrefTabXfers");
        onEdt(() -> {
            type(again, "concurrentDownCap", "6");
            return null;
        });
        ok(again);
        // With no override in force, the admin's new cap of 6 is also written to the user file and
        // applied to the download queue.
        assertEquals("6", load(Environment.getUserUiConfFilePath()).getProperty("CONCURRENT_DOWN_CAP"));
        assertEquals(6, queueCap("downQ"));
    }

    @Test
    public void proxiesAreSavedEncryptedAndGoWithTheNextTransfer() throws Exception {
        UserPrefDialog dialog = open(Context.ShowPrefDialogAction.class, UserPrefDialog.class, "PrefTabNetwork");
        onEdt(() -> {
            // Check boxes are found by their visible text, text fields by their validation keys.
            check(dialog, "Use a DNAT proxy for transfers");
            type(dialog, "vkey.proxy.dnat.host", "dnat.example.test");
            type(dialog, "vkey.proxy.dnat.port", "9093");
            type(dialog, "vkey.proxy.dnat.user", "alice");
            type(dialog, "vkey.proxy.dnat.pass", "s3cret");
            check(dialog, "Use an HTTP proxy");
            type(dialog, "vkey.proxy.http.host", "");
            return null;
        });
        // the HTTP proxy is on without a host
        okRefused(dialog);
        // The refused OK must name the HTTP host among its errors.
        assertTrue(onEdt(() -> errorKeys(dialog)).contains("vkey.proxy.http.host"));
        onEdt(() -> {
            type(dialog, "vkey.proxy.http.host", "proxy.example.test");
            // Ticking Authentication makes the HTTP user name and password required, as
            // ProxyValidator does for a secure proxy.
            check(dialog, "Authentication");
            type(dialog, "vkey.proxy.http.user", "bob");
            type(dialog, "vkey.proxy.http.pass", "pw2");
            return null;
        });
        ok(dialog);

        String saved = new String(Files.readAllBytes(Paths.get(Environment.getUserUiConfFilePath())), "UTF-8");
        // Neither password may appear as plain text in the file; instead exactly two keys ending
        // in ".passEncrypted" must hold non-empty values, one for each proxy.
        assertFalse(saved.contains("s3cret") || saved.contains("pw2"));
        Properties user = load(Environment.getUserUiConfFilePath());
        int encrypted = 0;
        for (String key : user.stringPropertyNames()) {
            if (key.endsWith(".passEncrypted") && !user.getProperty(key).isEmpty()) {
                encrypted++;
            }
        }
        assertEquals(2, encrypted);
        assertEquals("true", user.getProperty("NETWORK_OVERRIDE"));

        // read back from the file as the next start does
        onEdt(() -> {
            // Reloads the file, blanks the DNAT password in memory and has the dialog's private
            // mDAO refresh the preferences, so the passwords asserted below can only come from
            // what the file holds.
            Context.getUiConf().load();
            Context.getUserPrefs().getDnatProxy().setPass("");
            ((UserPrefDAO) field(dialog, "mDAO")).refresh(Context.getUserPrefs());
            return null;
        });
        assertEquals("s3cret", Context.getUserPrefs().getDnatProxy().getPass());
        assertEquals("pw2", Context.getUserPrefs().getHttpProxy().getPass());

        // The next job order carries the DNAT proxy, with host, port, user name and the password
        // read back from the file.
        XferParams params = Helpers.createJobOrder(false, Peer.UNSAVED_LOCAL_PEER, server(), "/out",
                new File("c.txt")).getXferParams();
        assertNotNull(params.proxy);
        assertEquals("dnat.example.test", params.proxy.host);
        assertEquals(9093, params.proxy.port);
        assertEquals("alice", params.proxy.username);
        assertEquals("s3cret", params.proxy.password);
    }

    // ------------------------------------------------------------------ helpers

    private static Peer server() {
        // A peer with only its host set, enough for building job orders in these tests.
        Peer peer = new Peer();
        peer.setHost("127.0.0.1");
        return peer;
    }

    private static int queueCap(String pQueue) throws Exception {
        // Reaches the private static Context.getXferManager, then the manager's field named pQueue
        // and that queue's getConcurrentCap, all by reflection on the event thread; a renamed
        // field or method makes this throw.
        return onEdt(() -> {
            Method get = Context.class.getDeclaredMethod("getXferManager");
            get.setAccessible(true);
            Object manager = get.invoke(null);
            Field f = manager.getClass().getDeclaredField(pQueue);
            f.setAccessible(true);
            Object queue = f.get(manager);
            Method cap = queue.getClass().getDeclaredMethod("getConcurrentCap");
            cap.setAccessible(true);
            return (Integer) cap.invoke(queue);
        });
    }

    /**
     * Reads a private field declared on the owner's own class, not on a superclass.
     */
    private static Object field(Object pOwner, String pName) throws Exception {
        Field f = pOwner.getClass().getDeclaredField(pName);
        f.setAccessible(true);
        return f.get(pOwner);
    }

    /**
     * Reads a settings file from disk, so assertions see what was written and not the values held
     * in memory.
     */
    private static Properties load(String pPath) throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(pPath)) {
            p.load(in);
        }
        return p;
    }

    /** Runs the dialog's action as the menu does, waits for the dialog and shows the tab pTab. */
    private static <T extends Window> T open(Class<?> pAction, Class<T> pDialog, String pTab) throws Exception {
        // The action runs through invokeLater so the test thread is not held while the dialog
        // shows; the dialog is then found by polling.
        SwingUtilities.invokeLater(() -> Context.getActionMap().get(pAction)
                .actionPerformed(new ActionEvent(Context.class, ActionEvent.ACTION_PERFORMED, "test")));
        T dialog = waitFor(() -> window(pDialog));
        onEdt(() -> {
            // Tabs are buttons found by their component name, such as "PrefTabXfers".
            button(dialog, pTab).doClick();
            return null;
        });
        return dialog;
    }

    /** Presses OK and waits for the dialog to close and the action that opened it to end. */
    private static void ok(Window pDialog) throws Exception {
        // The empty onEdt call after the dialog closes lets event-thread work already queued
        // finish before FAILURES is compared with an empty list.
        SwingUtilities.invokeLater(() -> button(pDialog, "ok").doClick());
        waitFor(() -> !pDialog.isShowing());
        onEdt(() -> null);
        assertEquals(new ArrayList<Throwable>(), FAILURES);
    }

    /** Presses the button pText of the message box that shows. */
    private static void answer(String pText) throws Exception {
        // Picks the showing JDialog that contains a JOptionPane, so the preferences dialogs
        // themselves are skipped.
        JDialog box = waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && !find((JDialog) w, x -> x instanceof JOptionPane).isEmpty()) {
                    return (JDialog) w;
                }
            }
            return null;
        });
        onEdt(() -> {
            button(box, pText).doClick();
            return null;
        });
        waitFor(() -> !box.isShowing());
    }

    /** Presses OK on wrong input: the dialog stays. */
    private static void okRefused(Window pDialog) throws Exception {
        // Clicked synchronously on the event thread, so the dialog's state can be checked right
        // after the click.
        onEdt(() -> {
            button(pDialog, "ok").doClick();
            return null;
        });
        assertTrue(pDialog.isShowing());
    }

    /**
     * Casts to OKCancelDialog and collects only error keys; String.valueOf turns a null key into
     * "null".
     */
    private static List<String> errorKeys(Window pDialog) {
        List<String> keys = new ArrayList<String>();
        for (com.jgoodies.validation.ValidationMessage m : ((solrafen.frameworks.ui.view.OKCancelDialog) pDialog)
                .getValidationResultModel().getResult().getErrors()) {
            keys.add(String.valueOf(m.key()));
        }
        return keys;
    }

    /** Types into the showing text field of the validation key pKey, as a user would, and leaves it. */
    private static void type(Container pRoot, String pKey, String pText) throws Exception {
        // Takes the first showing text component, depth-first, whose registered validation message
        // keys include pKey; on formatted fields commitEdit pushes the text into the value at
        // once, as leaving the field would.
        JTextComponent c = (JTextComponent) find(pRoot, x -> x instanceof JTextComponent
                && java.util.Arrays.asList(ValidationComponentUtils.getMessageKeys((JComponent) x)).contains(pKey)).get(0);
        c.setText(pText);
        if (c instanceof JFormattedTextField) {
            ((JFormattedTextField) c).commitEdit();
        }
    }

    /** Ticks the showing check box of the text pText, unless it is ticked. */
    private static void check(Container pRoot, String pText) {
        // Clicks only when the box is unticked, so calling this twice never unticks it.
        AbstractButton box = button(pRoot, pText);
        if (!box.isSelected()) {
            box.doClick();
        }
    }

    /** The showing combo boxes listing values of pType, top to bottom and left to right. */
    private static List<JComboBox<?>> combos(Container pRoot, Class<?> pType) {
        List<JComboBox<?>> result = new ArrayList<JComboBox<?>>();
        // Matches on the type of item 0, so an empty combo never matches (getItemAt gives null);
        // results come in depth-first order through the container tree.
        for (Component c : find(pRoot, x -> x instanceof JComboBox && pType.isInstance(((JComboBox<?>) x).getItemAt(0)))) {
            result.add((JComboBox<?>) c);
        }
        return result;
    }

    /** The showing button of the name or text pName. */
    private static AbstractButton button(Container pRoot, String pName) {
        // Matches the component name or the button text and takes the first match depth-first;
        // get(0) throws IndexOutOfBoundsException when no such button shows.
        return (AbstractButton) find(pRoot, x -> x instanceof AbstractButton
                && (pName.equals(x.getName()) || pName.equals(((AbstractButton) x).getText()))).get(0);
    }

    /**
     * Recurses into every container, but keeps only components that are showing, so anything
     * inside a hidden tab is never returned.
     */
    private static List<Component> find(Container pRoot, Predicate<Component> pWanted) {
        List<Component> result = new ArrayList<Component>();
        for (Component c : pRoot.getComponents()) {
            if (c.isShowing() && pWanted.test(c)) {
                result.add(c);
            }
            if (c instanceof Container) {
                result.addAll(find((Container) c, pWanted));
            }
        }
        return result;
    }

    /**
     * Returns the first showing window of the type, or null, which waitFor treats as "not yet".
     */
    private static <T extends Window> T window(Class<T> pType) {
        for (Window w : Window.getWindows()) {
            if (pType.isInstance(w) && w.isShowing()) {
                return pType.cast(w);
            }
        }
        return null;
    }

    /**
     * Runs pCall with invokeAndWait and rethrows its exception on the calling thread; the
     * one-element arrays carry the result and the failure out of the lambda. It must not be called
     * from the event thread itself, where invokeAndWait throws.
     */
    private static <T> T onEdt(Callable<T> pCall) throws Exception {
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
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    /**
     * Polls up to 600 times, 100 ms apart, for about a minute in all; a value counts as reached
     * when it is non-null and not Boolean.FALSE, so the same loop serves boolean conditions and
     * lookups that return the object found.
     */
    private static <T> T waitFor(Callable<T> pCondition) throws Exception {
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
