/*
 * Runs the program once for the whole class against an SSH server on a free local port over a
 * temporary root folder. Three saved connections reach it: one by password, and one each for a
 * freshly made RSA and ECDSA key. Every test begins from the same server files made by
 * makeServerFiles. Every test ends with option panes closed, the right pane disconnected and the
 * server root emptied, so the tests don't depend on their order. The right pane is driven through
 * the Panes helpers, and checks look at both what the pane lists and what changed on disk under
 * sRoot.
 */
package calsalor;

import static calsalor.Panes.answer;
import static calsalor.Panes.closeOptionPanes;
import static calsalor.Panes.connect;
import static calsalor.Panes.disconnect;
import static calsalor.Panes.find;
import static calsalor.Panes.findAll;
import static calsalor.Panes.goTo;
import static calsalor.Panes.onEdt;
import static calsalor.Panes.press;
import static calsalor.Panes.rename;
import static calsalor.Panes.select;
import static calsalor.Panes.showingIn;
import static calsalor.Panes.startConnect;
import static calsalor.Panes.waitFor;
import static calsalor.Panes.waitForListing;
import static calsalor.Panes.waitForOptionPane;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.apache.sshd.server.SshServer;
import org.jdesktop.application.Application;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.jcraft.jsch.JSch;

import connection.Peer;
import keys.KeyPair;
import remote.RemoteFile;
import resources.Environment;
import standins.sshserver.SshServerStandIn;

/**
 * The jobs of a saved connection to the remote transfer server, in the right pane of the running
 * program: connect, browse, change and pick remote folders, and failed connects.
 */
public class RemoteConnectionJobsTest {

    /**
     * The only user and password the server is started with; the key peers log in as the same user
     * with an empty password.
     */
    private static final String USER = "tester";
    private static final String PASSWORD = "secret";

    /**
     * The server's root folder; remote paths such as /docs correspond to folders beneath it, which
     * is how the tests check the server side directly.
     */
    private static Path sRoot;
    private static SshServer sServer;
    private static JFrame sFrame;
    /**
     * Shared by all tests: the program is started once, so saved peers and other program state
     * carry over from test to test.
     */
    private static ChoosersViewPanel sPanel;
    private static Peer sPasswordPeer;
    private static Peer sRsaPeer;
    private static Peer sEcdsaPeer;

    @BeforeClass
    public static void startServerAndProgram() throws Exception {
        Path base = Files.createTempDirectory("calsalor-remote");
        sRoot = Files.createDirectories(base.resolve("server-root"));
        // Set before Main.main so the program keeps its files under the temporary program folder,
        // apart from the server root.
        System.setProperty("environment.base.tests.dir", base.resolve("program").toString());
        Main.main(new String[] { "-t" });
        sFrame = Programs.waitForMainFrame();
        sPanel = Application.getInstance(Main.class).getChoosersViewPanel();

        // keys in the user's key folder, as Tools > Public keys would leave them
        File keyDir = new File(Environment.getUserSshKeyDirPath());
        keyDir.mkdirs();
        JSch jsch = new JSch();
        StringBuilder authorized = new StringBuilder();
        // Each pair is a file name and an algorithm: RSA keys get 2048 bits, ECDSA keys 256. The
        // private key is written into the key folder under that file name, and the public line,
        // with the file name as its comment, is added to authorized_keys.
        for (String[] key : new String[][] { { "id_rsa", "RSA" }, { "id_ecdsa", "ECDSA" } }) {
            com.jcraft.jsch.KeyPair kp = com.jcraft.jsch.KeyPair.genKeyPair(jsch,
                    "RSA".equals(key[1]) ? com.jcraft.jsch.KeyPair.RSA : com.jcraft.jsch.KeyPair.ECDSA,
                    "RSA".equals(key[1]) ? 2048 : 256);
            kp.writePrivateKey(new File(keyDir, key[0]).getPath());
            java.io.ByteArrayOutputStream pub = new java.io.ByteArrayOutputStream();
            kp.writePublicKey(pub, key[0]);
            // trim drops the public key's line end, so each key takes exactly one line.
            authorized.append(pub.toString("UTF-8").trim()).append('\n');
        }
        Path authorizedKeys = Files.write(base.resolve("authorized_keys"),
                authorized.toString().getBytes(StandardCharsets.UTF_8));

        // the server keeps its host key under the home folder: a temporary one here
        String home = System.getProperty("user.home");
        // Restored in finally even if start throws, so the program and later tests see the real
        // home again.
        System.setProperty("user.home", base.toString());
        try {
            // Port 0 lets the server take any free port; every peer reads the port back through
            // getPort.
            sServer = SshServerStandIn.start(0, USER, PASSWORD, sRoot, authorizedKeys);
        } finally {
            System.setProperty("user.home", home);
        }

        // refresh comes first so the new key files are in the key pair list when addPeer looks
        // them up by name; without it, the assertNotNull in addPeer fails.
        onEdt(() -> {
            Context.getKeyPairList().refresh();
            sPasswordPeer = addPeer("Stand-in password", sServer.getPort(), PASSWORD, null);
            sRsaPeer = addPeer("Stand-in RSA", sServer.getPort(), "", "id_rsa");
            sEcdsaPeer = addPeer("Stand-in ECDSA", sServer.getPort(), "", "id_ecdsa");
            return null;
        });
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // sServer stays null when the setup failed before the server started.
        if (sServer != null) {
            sServer.stop(true);
        }
    }

    @Before
    public void makeServerFiles() throws Exception {
        // The tests rely on these sizes: a.txt and b.txt are 5 bytes, c.bin is 8, readme.txt is 1,
        // and photos starts empty.
        write("docs/a.txt", "hello");
        write("docs/b.txt", "world");
        write("docs/sub/c.bin", "12345678");
        write("readme.txt", "x");
        Files.createDirectories(sRoot.resolve("photos"));
    }

    @After
    public void disconnectAndClean() throws Exception {
        // Panes are closed first; the disconnect runs only while the right pane still shows a
        // connection, so the next test starts at the connection list.
        closeOptionPanes();
        if (onEdt(() -> sPanel.getRightChooser() != null && sPanel.getRightChooser().isShowing())) {
            disconnect(sPanel);
        }
        try (java.util.stream.Stream<Path> files = Files.walk(sRoot)) {
            // Reverse order sorts children before their parents, for example docs/sub/c.bin before
            // docs/sub before docs, so each folder is empty when it is deleted; the root itself is
            // kept.
            files.sorted(java.util.Comparator.reverseOrder()).filter(p -> !p.equals(sRoot)).forEach(p -> p.toFile().delete());
        }
    }

    /** Job 1: password and both key types reach the root; the title names the connection; disconnect. */
    @Test
    public void connectWithPasswordAndKeysThenDisconnect() throws Exception {
        // The same checks run for each way of logging in; the disconnect at the end of each round
        // lets the next peer connect from the connection list.
        for (Peer peer : new Peer[] { sPasswordPeer, sRsaPeer, sEcdsaPeer }) {
            ScpFileChooser chooser = connect(sPanel, peer);
            assertEquals("/", onEdt(() -> chooser.getCurrentDirectory().getPath()));
            waitForListing(chooser, "docs", "photos", "readme.txt");
            // While connected, the title starts with the connection's display name and a dash;
            // after the disconnect it is the bare product name.
            assertTrue(onEdt(() -> sFrame.getTitle()).startsWith(peer.getDisplayName() + " - "));

            disconnect(sPanel);
            assertTrue(onEdt(() -> sPanel.getConnPanel().isShowing()));
            assertEquals(Environment.getProductInfo().getName(), onEdt(() -> sFrame.getTitle()));
        }
    }

    /** Job 2: into a folder and back up, list and details view, refresh after a change on the server. */
    @Test
    public void browseListDetailsParentAndRefresh() throws Exception {
        ScpFileChooser chooser = connect(sPanel, sRsaPeer);
        waitForListing(chooser, "docs", "photos", "readme.txt");

        // open builds /docs from the current folder; see open below.
        open(chooser, "docs");
        waitForListing(chooser, "sub", "a.txt", "b.txt");
        onEdt(() -> {
            chooser.getDetailsViewButtonModel().setSelected(true);
            return null;
        });
        JTable table = find(chooser, JTable.class);
        assertTrue(onEdt(() -> table.isShowing() && table.getRowCount() == 3));
        // Row 1 is one of the two text files, both 5 bytes ("hello", "world"), so column 1 must
        // read "5 B".
        assertEquals("5 B", onEdt(() -> table.getValueAt(1, 1)));

        onEdt(() -> {
            chooser.getUI().getChangeToParentDirectoryAction().actionPerformed(null);
            return null;
        });
        waitForListing(chooser, "docs", "photos", "readme.txt");

        // Written straight into the server root, so the pane knows nothing of it until the rescan
        // action reads the folder again.
        write("added.txt", "new");
        onEdt(() -> {
            chooser.getRescanAction().actionPerformed(null);
            return null;
        });
        waitForListing(chooser, "docs", "photos", "added.txt", "readme.txt");
        onEdt(() -> {
            chooser.getListViewButtonModel().setSelected(true);
            return null;
        });
        // Switching back to list view puts a showing JList in place of the table.
        assertTrue(onEdt(() -> find(chooser, JList.class).isShowing()));
    }

    /**
     * Job 3: a new folder by name, renaming (a name in use is refused and nothing moves), deleting
     * only after Yes.
     */
    @Test
    public void newFolderRenameAndDeleteWithConfirmation() throws Exception {
        ScpFileChooser chooser = connect(sPanel, sRsaPeer);
        waitForListing(chooser, "docs", "photos", "readme.txt");

        // Actions that open a modal dialog are started with invokeLater; a blocking call onto the
        // event thread would not return until the dialog closed.
        SwingUtilities.invokeLater(() -> chooser.getNewFolderAction().actionPerformed(null));
        JOptionPane input = waitForOptionPane();
        onEdt(() -> {
            find(SwingUtilities.getWindowAncestor(input), JTextField.class).setText("reports");
            return null;
        });
        press(SwingUtilities.getWindowAncestor(input), "OK");
        waitForListing(chooser, "docs", "photos", "reports", "readme.txt");
        assertTrue(Files.isDirectory(sRoot.resolve("reports")));

        // docs is already taken by a folder, so the rename must be refused with a message naming
        // readme.txt; the checks after it show the file neither changed nor moved into docs.
        rename(chooser, "readme.txt", "docs");
        assertTrue(waitForOptionPane().getMessage().toString().contains("readme.txt"));
        closeOptionPanes();
        assertTrue(Files.isRegularFile(sRoot.resolve("readme.txt")));
        assertFalse(Files.exists(sRoot.resolve("docs/readme.txt")));

        rename(chooser, "reports", "archive");
        waitForListing(chooser, "archive", "docs", "photos", "readme.txt");
        assertTrue(Files.isDirectory(sRoot.resolve("archive")));

        select(chooser, "archive", "readme.txt");
        SwingUtilities.invokeLater(() -> chooser.getDeleteAction().actionPerformed(null));
        // No comes first: after a short pause both entries must still be on the server, and only
        // the second delete, answered Yes, removes them.
        answer(waitForOptionPane(), JOptionPane.NO_OPTION);
        Thread.sleep(500);
        assertTrue(Files.exists(sRoot.resolve("readme.txt")));
        SwingUtilities.invokeLater(() -> chooser.getDeleteAction().actionPerformed(null));
        answer(waitForOptionPane(), JOptionPane.YES_OPTION);
        waitForListing(chooser, "docs", "photos");
        assertFalse(Files.exists(sRoot.resolve("archive")));
        assertFalse(Files.exists(sRoot.resolve("readme.txt")));
    }

    /** Job 4: copy and cut, then paste in another remote folder; a failed copy shows its error. */
    @Test
    public void copyAndMoveBetweenRemoteFolders() throws Exception {
        ScpFileChooser chooser = connect(sPanel, sRsaPeer);
        open(chooser, "docs");
        waitForListing(chooser, "sub", "a.txt", "b.txt");

        select(chooser, "a.txt", "b.txt");
        // Copy leaves the source in docs; the paste in /photos must bring the content across
        // unchanged.
        clipboard(chooser, chooser.getCopyAction());
        goTo(chooser, "/photos");
        clipboard(chooser, chooser.getPasteAction());
        waitForListing(chooser, "a.txt", "b.txt");
        assertEquals("hello", read("photos/a.txt"));
        assertTrue(Files.exists(sRoot.resolve("docs/a.txt")));

        goTo(chooser, "/docs");
        waitForListing(chooser, "sub", "a.txt", "b.txt");
        select(chooser, "sub");
        // Cut moves the folder with its contents: c.bin arrives with its 8 bytes, and docs/sub is
        // gone.
        clipboard(chooser, chooser.getCutAction());
        goTo(chooser, "/photos");
        clipboard(chooser, chooser.getPasteAction());
        waitForListing(chooser, "sub", "a.txt", "b.txt");
        assertEquals("12345678", read("photos/sub/c.bin"));
        assertFalse(Files.exists(sRoot.resolve("docs/sub")));

        // the source goes away on the server before the paste
        select(chooser, "a.txt");
        clipboard(chooser, chooser.getCopyAction());
        // The copied file is deleted on the server before the paste, so the paste fails; its error
        // must name the missing source path.
        Files.delete(sRoot.resolve("photos/a.txt"));
        goTo(chooser, "/docs");
        clipboard(chooser, chooser.getPasteAction());
        assertTrue(waitForOptionPane().getMessage().toString().contains("/photos/a.txt"));
    }

    /** Job 5: the size of remote folders, and the remote folder picker of other dialogs. */
    @Test
    public void folderSizeAndRemoteFolderPicker() throws Exception {
        ScpFileChooser chooser = connect(sPanel, sPasswordPeer);
        waitForListing(chooser, "docs", "photos", "readme.txt");
        select(chooser, "docs", "readme.txt");
        onEdt(() -> {
            chooser.getPropertiesAction().actionPerformed(null);
            return null;
        });
        // docs and readme.txt are selected: 4 files (a.txt, b.txt, sub/c.bin, readme.txt) and 2
        // folders (docs, sub), which add up to 5 + 5 + 8 + 1 = 19 bytes. waitFor polls until the
        // dialog's text shows that count.
        waitFor("the folder size", () -> {
            Window w = showing(FilePropertiesDialog.class);
            return w != null && onEdt(() -> texts(w).startsWith("4 files, 2 folders, "));
        });
        Window properties = showing(FilePropertiesDialog.class);
        assertTrue(onEdt(() -> texts(properties)).contains("(19 bytes)"));
        onEdt(() -> {
            properties.dispose();
            return null;
        });
        // Disconnected first, so the picker below is shown while the right pane is back at the
        // connection list, as the last check confirms.
        disconnect(sPanel);

        AtomicReference<Object> picked = new AtomicReference<Object>();
        // The callback stores "none" for a null result, so picked becomes non-null whether a
        // folder was chosen or the picker was cancelled; the picker starts at /docs and offers
        // folders only.
        SwingUtilities.invokeLater(() -> ScpFileChooser.showSelectDialog(sFrame, "/docs", JFileChooser.DIRECTORIES_ONLY,
                sEcdsaPeer, file -> picked.set(file == null ? "none" : file), false));
        waitFor("the folder picker", () -> showingIn(ScpFileChooser.class) != null);
        ScpFileChooser picker = showingIn(ScpFileChooser.class);
        waitForListing(picker, "sub");
        select(picker, "sub");
        // The approve button is found by the label the chooser's UI gives it.
        press(SwingUtilities.getWindowAncestor(picker), onEdt(() -> picker.getUI().getApproveButtonText(picker)));
        waitFor("the picked folder", () -> picked.get() != null);
        assertEquals("/docs/sub", ((RemoteFile) picked.get()).getPath());
        assertTrue(onEdt(() -> sPanel.getConnPanel().isShowing()));
    }

    /**
     * Job 6: a wrong password is asked again and ends in its error, a stopped server in its own;
     * the connection list stays usable.
     */
    @Test
    public void failedConnectShowsErrorAndLeavesThePaneUsable() throws Exception {
        // Up to 10 rounds. Each round either answers a password prompt with another wrong password
        // or finds the error pane, which ends the loop. If only prompts ever show, error stays
        // null and the test fails.
        Peer wrong = onEdt(() -> addPeer("Wrong password", sServer.getPort(), "wrong", null));
        startConnect(sPanel, wrong);
        JOptionPane error = null;
        for (int i = 0; i < 10 && error == null; i++) {
            waitFor("a password prompt or an error",
                    () -> showingIn(JPasswordField.class) != null || showingIn(JOptionPane.class) != null);
            JPasswordField pass = showingIn(JPasswordField.class);
            if (pass != null) {
                onEdt(() -> {
                    pass.setText("still-wrong");
                    return null;
                });
                press(SwingUtilities.getWindowAncestor(pass), "OK");
                waitFor("the prompt to close", () -> !onEdt(pass::isShowing));
            } else {
                error = showingIn(JOptionPane.class);
            }
        }
        assertNotNull(error);
        assertTrue(error.getMessage().toString().contains("The user name or password was not accepted."));
        closeOptionPanes();

        // ServerSocket(0) takes a free port and gives it up at the end of the try, so nothing
        // listens there when the connect is tried.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Peer stopped = onEdt(() -> addPeer("Stopped server", closedPort, PASSWORD, null));
        startConnect(sPanel, stopped);
        assertTrue(waitForOptionPane().getMessage().toString().contains("The host refused the connection."));
        closeOptionPanes();
        waitFor("the connection list", () -> onEdt(() -> sPanel.getConnPanel().isShowing()));
        // After the failure no connector peer is left, and a working peer still connects from the
        // same list.
        assertNull(onEdt(() -> sPanel.getConnPanel().getConnectorPeer(false)));

        waitForListing(connect(sPanel, sPasswordPeer), "docs", "photos", "readme.txt");
    }

    // ------------------------------------------------------------------------------------------

    private static Peer addPeer(String pName, int pPort, String pPass, String pKey) {
        Peer peer = new Peer();
        peer.setName(pName);
        peer.setHost("127.0.0.1");
        peer.setUser(USER);
        peer.setSshPort(pPort);
        peer.setPass(pPass);
        if (pKey != null) {
            KeyPair key = Context.getKeyPairList().get(pKey, false);
            assertNotNull(pKey, key);
            peer.setKeyPair(key);
            peer.setPublicKeyAuth(true);
        }
        Context.getPeerManager().addPeer(peer);
        return peer;
    }

    private static void open(ScpFileChooser pChooser, String pName) throws Exception {
        // The trailing slash is stripped before appending: at / the result is /docs, and at /docs
        // it is /docs/sub.
        goTo(pChooser, onEdt(() -> pChooser.getCurrentDirectory().getPath()).replaceAll("/$", "") + "/" + pName);
    }

    private static void clipboard(ScpFileChooser pChooser, javax.swing.Action pAction) throws Exception {
        // invokeLater plus a fixed 300 ms pause: nothing signals when the clipboard action is
        // done, so later steps rely on the pause. The event's source is the chooser.
        SwingUtilities.invokeLater(() -> pAction.actionPerformed(new java.awt.event.ActionEvent(pChooser, 0, "")));
        Thread.sleep(300);
    }

    /**
     * Returns the first showing window of the type, or null; it reads Window.getWindows without
     * switching to the event thread.
     */
    private static Window showing(Class<? extends Window> pType) {
        for (Window w : Window.getWindows()) {
            if (pType.isInstance(w) && w.isShowing()) {
                return w;
            }
        }
        return null;
    }

    /** The texts of a window's text components (on the event thread). */
    private static String texts(Window pWindow) {
        // Puts each text component's text on its own line, in the order findAll gives them;
        // callers run it inside onEdt.
        StringBuilder sb = new StringBuilder();
        for (JTextComponent t : findAll(pWindow, JTextComponent.class)) {
            sb.append(t.getText()).append('\n');
        }
        return sb.toString();
    }

    private static void write(String pPath, String pText) throws Exception {
        Path p = sRoot.resolve(pPath);
        // Parent folders are made first, so nested paths such as docs/sub/c.bin work on an empty
        // root; an existing file is overwritten.
        Files.createDirectories(p.getParent());
        Files.write(p, pText.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(String pPath) throws Exception {
        return new String(Files.readAllBytes(sRoot.resolve(pPath)), StandardCharsets.UTF_8);
    }
}
