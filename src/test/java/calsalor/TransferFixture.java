/*
 * Runs the program in test mode against a local SSH server and gives the transfer tests their
 * steps. start makes a temp tree with a server root, a local folder and a program folder, starts
 * the program and the server, and saves a Peer for the server; the static fields it fills are
 * shared by every other helper, so start must run first and connect must run before any remote
 * pane is used. The program lists folders, runs jobs and shows dialogs on its own schedule, so the
 * helpers do Swing work through onEdt and poll with waitFor rather than act at once. The file
 * helpers write seeded random content and compare trees by relative path and bytes.
 */
package calsalor;

import static calsalor.Panes.onEdt;
import static calsalor.Panes.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.apache.sshd.server.SshServer;
import org.jdesktop.application.Application;

import connection.Peer;
import standins.sshserver.SshServerStandIn;
import xfer.Job;
import xfer.MyXferJob;
import xfer.view.XferDialog;

/**
 * The running program in its test mode with a saved connection to the remote transfer server
 * stand-in (in this JVM, on a free port of 127.0.0.1), and what the transfer tests do with them.
 */
final class TransferFixture {

    /**
     * The credentials the server accepts and the saved Peer sends; both sides read the same
     * constants, so changing one changes both.
     */
    static final String USER = "tester";
    static final String PASSWORD = "secret";

    /**
     * The temp root. It holds server-root, local and program, and it is also user.home while the
     * server starts.
     */
    static Path sBase;
    static Path sServerRoot;
    static Path sLocal;
    /**
     * Replaced on each startServer call; stopServer stops only the latest one.
     */
    static SshServer sServer;
    static JFrame sFrame;
    static ChoosersViewPanel sPanel;
    /**
     * Built and registered on the event thread by start; connect selects it in the connections
     * table.
     */
    static Peer sPeer;

    private TransferFixture() {
    }

    /** Starts the program (after pBeforeStart has run on the base folder) and the server. */
    static void start(ThrowingConsumer pBeforeStart) throws Exception {
        sBase = Files.createTempDirectory("calsalor-xfer");
        sServerRoot = Files.createDirectories(sBase.resolve("server-root"));
        sLocal = Files.createDirectories(sBase.resolve("local"));
        // The property is set and pBeforeStart is run before Main.main, so anything seeded under
        // the program folder is already there when the program starts.
        System.setProperty("environment.base.tests.dir", sBase.resolve("program").toString());
        pBeforeStart.accept(sBase.resolve("program"));
        Main.main(new String[] { "-t" });
        sFrame = Programs.waitForMainFrame();
        sPanel = Application.getInstance(Main.class).getChoosersViewPanel();
        // The server must be up before the Peer is built, because setSshPort reads the port it
        // actually bound; with 0 that port is only known after the start.
        startServer(0);
        sPeer = onEdt(() -> {
            Peer peer = new Peer();
            peer.setName("Stand-in");
            peer.setHost("127.0.0.1");
            peer.setUser(USER);
            peer.setSshPort(sServer.getPort());
            peer.setPass(PASSWORD);
            Context.getPeerManager().addPeer(peer);
            return peer;
        });
    }

    /** Starts the server stand-in on the port (0: a free one), its host key in the temp folder. */
    static void startServer(int pPort) throws Exception {
        String home = System.getProperty("user.home");
        // user.home points at the temp root only for this one call, so the server's host key lands
        // there. The finally restores it even if the start throws.
        System.setProperty("user.home", sBase.toString());
        try {
            sServer = SshServerStandIn.start(pPort, USER, PASSWORD, sServerRoot, null);
        } finally {
            System.setProperty("user.home", home);
        }
    }

    static void stopServer() throws Exception {
        if (sServer != null) {
            // The null check covers a start that failed before any server was made.
            sServer.stop(true);
        }
    }

    /** Connects the right pane to the saved connection, as the Connect button does. */
    static ScpFileChooser connect() throws Exception {
        // The peer is selected in the table first because connectToSelectedPeer acts on the
        // table's selection.
        onEdt(() -> {
            Programs.find(sPanel.getConnPanel(), c -> c instanceof ConnTable).stream()
                    .map(ConnTable.class::cast).findFirst().get().setSelectedPeers(new Peer[] { sPeer });
            return null;
        });
        onEdt(() -> {
            sPanel.getConnPanel().connectToSelectedPeer();
            return null;
        });
        // All four conditions must hold before returning, otherwise callers would open folders in
        // a pane that has no directory yet or is still listing.
        waitFor("the remote pane", () -> onEdt(() -> sPanel.getRightChooser() != null && sPanel.getRightChooser().isShowing()
                && sPanel.getRightChooser().getCurrentDirectory() != null && !sPanel.getRightChooser().getUI().isRescanning()));
        return onEdt(() -> sPanel.getRightChooser());
    }

    /** Opens the folder in the pane (a remote pane takes a server path) and waits for its listing. */
    static void open(ScpFileChooser pChooser, String pPath) throws Exception {
        onEdt(() -> {
            // The object comes from the pane's own FileSystemView, so for a remote pane a path
            // such as /in names a server folder and not a local one.
            pChooser.setCurrentDirectory(pChooser.getFileSystemView().createFileObject(pPath));
            return null;
        });
        // The pane's path is compared with '/' as its separator, the form of the remote paths such
        // as /in.
        waitFor(pPath, () -> onEdt(() -> pChooser.getCurrentDirectory().getPath().replace('\\', '/').equals(pPath)));
        settle(pChooser);
    }

    /** Lists the pane's folder again, as its refresh button does. */
    static void rescan(ScpFileChooser pChooser) throws Exception {
        onEdt(() -> {
            pChooser.rescanCurrentDirectory();
            return null;
        });
        settle(pChooser);
    }

    /** Waits until the pane has listed its folder (a listing cut short breaks a remote pane's link). */
    private static void settle(ScpFileChooser pChooser) throws Exception {
        // One check alone can pass before a rescan has begun, or in the gap between two rescans.
        // Three rounds of a 300 ms pause followed by a wait therefore take at least 900 ms.
        for (int i = 0; i < 3; i++) {
            Thread.sleep(300);
            waitFor("the listing", () -> onEdt(() -> !pChooser.getUI().isRescanning()));
        }
    }

    /** Selects the named items of the pane, as clicks would, so the panes follow the selection. */
    static void select(ScpFileChooser pChooser, String... pNames) throws Exception {
        // The names must be listed before the loop below runs, or the loop would select fewer
        // items than asked.
        waitFor(Arrays.toString(pNames) + " listed", () -> onEdt(() -> names(pChooser).containsAll(Arrays.asList(pNames))));
        onEdt(() -> {
            // The first showing JList inside the chooser is taken as its file list.
            JList<?> list = (JList<?>) Programs.find(pChooser, c -> c instanceof JList && c.isShowing()).get(0);
            // Clearing first keeps an earlier selection from adding to this one.
            list.clearSelection();
            for (int i = 0; i < list.getModel().getSize(); i++) {
                if (Arrays.asList(pNames).contains(((File) list.getModel().getElementAt(i)).getName())) {
                    list.addSelectionInterval(i, i);
                }
            }
            Programs.mouseRelease(list);
            return null;
        });
        // The count must equal pNames.length, so the names must be distinct; a repeated name could
        // never reach the count.
        waitFor("the selection", () -> onEdt(() -> pChooser.getSelectedFiles().length == pNames.length));
    }

    /**
     * Reads the UI model directly, so callers run it on the event thread, as select and drag do.
     * The names come back in the model's order.
     */
    static List<String> names(ScpFileChooser pChooser) {
        List<String> names = new ArrayList<String>();
        for (int j = 0; j < pChooser.getUI().getModel().getSize(); j++) {
            names.add(((File) pChooser.getUI().getModel().getElementAt(j)).getName());
        }
        return names;
    }

    /** Presses the enabled, showing button of the container that matches. */
    static void click(Container pRoot, Predicate<Component> pMatch) throws Exception {
        // get(0) throws when no showing button matches. When several match, the first found is
        // used.
        AbstractButton button = onEdt(() -> (AbstractButton) Programs.find(pRoot,
                c -> c instanceof AbstractButton && c.isShowing() && pMatch.test(c)).get(0));
        waitFor("the button enabled", () -> onEdt(button::isEnabled));
        // invokeLater returns at once, so the test thread does not wait on the click's handlers.
        // Those handlers may open a modal message, which answer then closes.
        SwingUtilities.invokeLater(button::doClick);
    }

    static Predicate<Component> named(String pName) {
        return c -> pName.equals(c.getName());
    }

    /** Runs the step and returns the transfer it added to the list. */
    static MyXferJob newJob(Step pStep) throws Exception {
        // A copy is taken, so jobs the step adds do not change the snapshot.
        Set<Job> before = onEdt(() -> new HashSet<Job>(Context.getXferManager().getJobs()));
        pStep.run();
        waitFor("a new transfer", () -> onEdt(() -> !before.containsAll(Context.getXferManager().getJobs())));
        // If the step adds more than one job, the first new one in list order is returned.
        return onEdt(() -> (MyXferJob) Context.getXferManager().getJobs().stream().filter(j -> !before.contains(j))
                .findFirst().get());
    }

    /** Sets the default upload target rate of the preferences, which new transfers take. */
    static void setUploadRate(long pKbps) throws Exception {
        onEdt(() -> {
            Context.getUserPrefs().setDefaultTargetUpKbps(pKbps);
            return null;
        });
    }

    /** The job of the transfers list whose name starts with pName, once it is there. */
    static MyXferJob job(String pName) throws Exception {
        // Matches by name prefix. The first job in list order that matches wins, so a prefix
        // shared by several jobs picks the earliest.
        waitFor("the job " + pName, () -> onEdt(() -> findJob(pName) != null));
        return onEdt(() -> findJob(pName));
    }

    private static MyXferJob findJob(String pName) {
        for (Job j : Context.getXferManager().getJobs()) {
            if (j instanceof MyXferJob && j.getName().startsWith(pName)) {
                return (MyXferJob) j;
            }
        }
        return null;
    }

    static void waitForStatus(Job pJob, Job.Status pStatus) throws Exception {
        waitFor(pJob.getName() + " " + pStatus, () -> onEdt(() -> pJob.getStatus() == pStatus));
    }

    /** Selects the job's row in the transfers list. */
    static void selectJob(Job pJob) throws Exception {
        onEdt(() -> {
            // Column 2 holds the job name, compared exactly. When no row matches, the
            // AssertionError is thrown from inside the event-thread call.
            JTable table = (JTable) Programs.find(sFrame, c -> c instanceof JobTable).get(0);
            for (int r = 0; r < table.getRowCount(); r++) {
                if (table.getValueAt(r, 2).toString().equals(pJob.getName())) {
                    table.setRowSelectionInterval(r, r);
                    return null;
                }
            }
            throw new AssertionError("No row " + pJob.getName());
        });
    }

    static XferDialog openDialog() throws Exception {
        Programs.chooseMenu(sFrame, "File", "Upload...");
        return (XferDialog) Programs.waitForWindow(null, XferDialog.class);
    }

    static void tab(Container pDialog, int pIndex) throws Exception {
        onEdt(() -> {
            ((JTabbedPane) Programs.find(pDialog, c -> c instanceof JTabbedPane).get(0)).setSelectedIndex(pIndex);
            return null;
        });
    }

    static Predicate<Component> field(String pField) {
        // Matches a component named exactly pField or a name ending in "." plus pField, such as
        // a.b.mEncCheck. The dot is required, so a name like xmEncCheck does not match.
        return c -> pField.equals(c.getName()) || c.getName() != null && c.getName().endsWith("." + pField);
    }

    static Predicate<Component> text(String pText) {
        return c -> c instanceof AbstractButton && pText.equals(((AbstractButton) c).getText());
    }

    static void setText(Container pDialog, String pField, String pText) throws Exception {
        onEdt(() -> {
            ((JTextComponent) Programs.find(pDialog, field(pField)).get(0)).setText(pText);
            return null;
        });
    }

    /**
     * Scans every window and returns the first showing JDialog that holds a JOptionPane; it
     * returns null when none is showing.
     */
    static JOptionPane showingOptionPane() {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing()) {
                List<Component> panes = Programs.find(w, c -> c instanceof JOptionPane);
                if (!panes.isEmpty()) {
                    return (JOptionPane) panes.get(0);
                }
            }
        }
        return null;
    }

    /** Waits for a message, answers it with the value and returns its text. */
    static String answer(Object pValue) throws Exception {
        waitFor("a message", () -> showingOptionPane() != null);
        JOptionPane pane = showingOptionPane();
        // The message is read before answering, because the pane closes once it gets its value.
        String text = String.valueOf(pane.getMessage());
        onEdt(() -> {
            // An input pane takes the value as its input and is then confirmed with OK. Any other
            // pane takes the value as the chosen option, for example YES_OPTION.
            if (pane.getWantsInput()) {
                pane.setInputValue(pValue);
                pane.setValue(JOptionPane.OK_OPTION);
            } else {
                pane.setValue(pValue);
            }
            return null;
        });
        // Waiting for the close keeps the next answer from finding this same pane again.
        waitFor("the message to close", () -> onEdt(() -> !pane.isShowing()));
        return text;
    }

    static Path file(String pPath, int pSize) throws Exception {
        Path p = sLocal.resolve(pPath);
        // Parent folders are created, so nested paths such as up/dir1/sub/d1.txt work.
        Files.createDirectories(p.getParent());
        byte[] data = new byte[pSize];
        // The seed is the path's hashCode, so the same path gets the same bytes on every run.
        new Random(pPath.hashCode()).nextBytes(data);
        return Files.write(p, data);
    }

    /** The two trees hold the same files with the same contents. */
    static void assertSameFiles(Path pExpected, Path pActual) throws Exception {
        // Also works on single files. Walking a file yields only that file, so both lists are
        // [""], and resolve("") gives back the file itself; for example assertSameFiles(in/a1.bin,
        // down/a1.bin) compares the two files' bytes.
        assertEquals(relativeFiles(pExpected), relativeFiles(pActual));
        for (String f : relativeFiles(pExpected)) {
            assertArrayEquals(f, Files.readAllBytes(pExpected.resolve(f)), Files.readAllBytes(pActual.resolve(f)));
        }
    }

    static List<String> relativeFiles(Path pRoot) throws Exception {
        try (Stream<Path> s = Files.walk(pRoot)) {
            // Only regular files are listed, so empty folders do not count. Paths use the
            // platform's separator and are sorted as strings.
            return s.filter(Files::isRegularFile).map(p -> pRoot.relativize(p).toString()).sorted().collect(Collectors.toList());
        }
    }

    /** A step that may throw. */
    interface Step {
        void run() throws Exception;
    }

    /** Set-up work on a folder that may throw. */
    interface ThrowingConsumer {
        void accept(Path pPath) throws Exception;
    }
}
