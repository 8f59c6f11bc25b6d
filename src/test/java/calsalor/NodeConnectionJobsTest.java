/*
 * Runs the program in test mode against an in-process node that serves sRoot, with its user,
 * password, state folder and page size set through system properties before Main.main runs.
 * startProgram registers one saved connection, sNode, on a free local port. makeFiles refills the
 * node's folder and the local folder before each test, and disconnectAndClean closes messages,
 * disconnects and empties both folders afterwards, so every test starts disconnected with the same
 * files. The tests connect through the shared helpers, reach the node folders by typed paths, and
 * check results both in the remote pane and in the files under sRoot and sLocal.
 */
package calsalor;

import static calsalor.Panes.answer;
import static calsalor.Panes.answerLogin;
import static calsalor.Panes.connect;
import static calsalor.Panes.disconnect;
import static calsalor.Panes.goTo;
import static calsalor.Panes.listing;
import static calsalor.Panes.nextMessage;
import static calsalor.Panes.onEdt;
import static calsalor.Panes.perform;
import static calsalor.Panes.select;
import static calsalor.Panes.showingIn;
import static calsalor.Panes.waitFor;
import static calsalor.Panes.waitForListing;
import static calsalor.Panes.waitForOptionPane;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.jdesktop.application.Application;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import connection.Peer;
import connection.manager.view.ConnManagerDialog;

/**
 * The jobs of a saved connection to a node, against the in-process node on a folder of files:
 * test and connect, a wrong password, browsing large folders page by page, changing the node's
 * folders, and transfers through the node's transfer specifications.
 */
public class NodeConnectionJobsTest {

    /**
     * The node accepts only this user and password; saved connections use the same user.
     */
    private static final String USER = "nodetester";
    private static final String PASSWORD = "nodesecret";

    /**
     * The folder the node serves; the tests read and write it directly to check remote results.
     */
    private static Path sRoot;
    /**
     * Local folder shown in the left pane for uploads and downloads.
     */
    private static Path sLocal;
    private static JFrame sFrame;
    private static ChoosersViewPanel sPanel;
    /**
     * The saved connection with the right password, shared by all tests.
     */
    private static Peer sNode;

    @BeforeClass
    public static void startProgram() throws Exception {
        Path base = Files.createTempDirectory("calsalor-node");
        sRoot = Files.createDirectories(base.resolve("node-files"));
        sLocal = Files.createDirectories(base.resolve("local"));
        System.setProperty("nodestandin.root", sRoot.toString());
        System.setProperty("nodestandin.state", base.resolve("node-state").toString());
        System.setProperty("nodestandin.user", USER);
        System.setProperty("nodestandin.password", PASSWORD);
        // pages of 7 items, so that the folders below are read in several pages
        System.setProperty("nodestandin.browse.limit", "7");
        // The program's own files go into a sibling folder of the node's files, under the same
        // temporary base.
        System.setProperty("environment.base.tests.dir", base.resolve("program").toString());
        Main.main(new String[] { "-t" });
        sFrame = Programs.waitForMainFrame();
        sPanel = Application.getInstance(Main.class).getChoosersViewPanel();
        // The connection is registered on the event thread once the main frame exists.
        sNode = onEdt(() -> addPeer("Node", PASSWORD));
    }

    @Before
    public void makeFiles() throws Exception {
        write(sRoot, "docs/a.txt", "hello");
        write(sRoot, "docs/b.txt", "world");
        write(sRoot, "docs/sub/c.bin", "12345678");
        write(sRoot, "readme.txt", "x");
        Files.createDirectories(sRoot.resolve("photos"));
        write(sLocal, "up1.txt", "one");
        write(sLocal, "up2.txt", "two");
        write(sLocal, "folder/inner/u3.txt", "three");
    }

    @After
    public void disconnectAndClean() throws Exception {
        // Closes any message still open first, so a failed test cannot leave a dialog blocking the
        // next one.
        Panes.closeOptionPanes();
        disconnect(sPanel);
        for (Path dir : new Path[] { sRoot, sLocal }) {
            try (Stream<Path> files = Files.walk(dir)) {
                // Reverse order puts a child path before its parent, so files and subfolders are
                // deleted before the folders holding them; the two root folders themselves are
                // kept.
                files.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(dir)).forEach(p -> p.toFile().delete());
            }
        }
    }

    /** Job 1: the connection manager's test reaches the node; connecting lists the node's root. */
    @Test
    public void testTheConnectionThenConnect() throws Exception {
        onEdt(() -> {
            // Selects the node's connection, so the connection manager opens with it chosen.
            sPanel.getConnPanel().setSelectedPeers(new Peer[] { sNode });
            return null;
        });
        Programs.press(sFrame, Messages.getString("Main.connections.button"));
        Window manager = Programs.waitForWindow(null, ConnManagerDialog.class);
        Panes.press(manager, "Test Connection");
        // Waits for a showing message pane whose message is exactly "The connection works."
        waitFor("the test result", () -> {
            JOptionPane pane = showingIn(JOptionPane.class);
            return pane != null && "The connection works.".equals(pane.getMessage());
        });
        Programs.close(manager, "OK");

        ScpFileChooser chooser = connectAtRoot();
        waitForListing(chooser, "docs", "photos", "readme.txt");
        // Once connected, the main window's title starts with the connection's name.
        assertTrue(onEdt(() -> sFrame.getTitle()).startsWith("Node - "));
    }

    /**
     * Job 1: a wrong password brings the login prompt again until the right one, which is kept;
     * Cancel gives up; a transfer without a connected pane ends in the node's refusal.
     */
    @Test
    public void wrongPasswordAsksAgain() throws Exception {
        Peer wrong = onEdt(() -> addPeer("Wrong password", "wrong"));
        Panes.startConnect(sPanel, wrong);
        // A wrong password brings the login prompt again; the right one then connects, and the
        // connection keeps it, as the assertion shows.
        answerLogin("still-wrong", "OK");
        answerLogin(PASSWORD, "OK");
        ScpFileChooser chooser = Panes.waitForRemotePane(sPanel);
        goTo(chooser, "/");
        waitForListing(chooser, "docs", "photos", "readme.txt");
        assertEquals(PASSWORD, wrong.getPass());
        disconnect(sPanel);

        onEdt(() -> {
            // Puts the wrong password back, so the next connect attempt asks again.
            wrong.setPass("wrong");
            return null;
        });
        Panes.startConnect(sPanel, wrong);
        // Cancel at the prompt gives up: the connection list shows and no connection is made.
        answerLogin("wrong-again", "Cancel");
        waitFor("the connection list without a connection", () -> onEdt(() -> sPanel.getConnPanel().isShowing()
                && sPanel.getConnPanel().getConnectorPeer(false) == null));

        localSelection("up1.txt");
        onEdt(() -> {
            sPanel.getConnPanel().setSelectedPeers(new Peer[] { wrong });
            return null;
        });
        // Sending right with the wrong-password connection selected but no pane connected ends in
        // a message containing the node's 401, and nothing arrives on the node.
        SwingUtilities.invokeLater(() -> sPanel.sendRight(false));
        String message = nextMessage();
        assertTrue(message, message.contains("401"));
        assertFalse(Files.exists(sRoot.resolve("up1.txt")));
    }

    /** Job 2: large folders are read page by page, each item once; the folder size counts every page. */
    @Test
    public void browseLargeFoldersPageByPage() throws Exception {
        List<String> fifteen = new ArrayList<String>();
        // With pages of 7, the 15 files of big take pages of 7, 7 and 1, and the 14 of even fill
        // exactly two pages; both listings must show each name once.
        for (int i = 1; i <= 15; i++) {
            fifteen.add(String.format("f%02d.txt", i));
            write(sRoot, "big/" + fifteen.get(i - 1), "1234");
            if (i <= 14) {
                write(sRoot, "even/" + fifteen.get(i - 1), "1234");
            }
        }
        ScpFileChooser chooser = connectAtRoot();
        waitForListing(chooser, "big", "docs", "even", "photos", "readme.txt");
        goTo(chooser, "/big");
        waitForListing(chooser, fifteen.toArray(new String[0]));
        goTo(chooser, "/even");
        waitForListing(chooser, fifteen.subList(0, 14).toArray(new String[0]));

        goTo(chooser, "/");
        waitForListing(chooser, "big", "docs", "even", "photos", "readme.txt");
        select(chooser, "big");
        onEdt(() -> {
            chooser.getPropertiesAction().actionPerformed(null);
            return null;
        });
        // The size of big counts files from every page: 15 files and no folders.
        waitFor("the folder size", () -> {
            Window w = showingWindow(FilePropertiesDialog.class);
            return w != null && onEdt(() -> texts(w).startsWith("15 files, 0 folders, "));
        });
        onEdt(() -> {
            showingWindow(FilePropertiesDialog.class).dispose();
            return null;
        });
    }

    /** Job 2: a new folder by name, renaming (a name in use is refused), deleting after Yes. */
    @Test
    public void newFolderRenameAndDelete() throws Exception {
        ScpFileChooser chooser = connectAtRoot();
        goTo(chooser, "/docs");
        waitForListing(chooser, "sub", "a.txt", "b.txt");

        // Posted, because the remote pane asks for the name in a message box that the test must
        // fill in and confirm afterwards.
        SwingUtilities.invokeLater(() -> chooser.getNewFolderAction().actionPerformed(null));
        JOptionPane input = waitForOptionPane();
        onEdt(() -> {
            Panes.find(SwingUtilities.getWindowAncestor(input), JTextField.class).setText("reports");
            return null;
        });
        Panes.press(SwingUtilities.getWindowAncestor(input), "OK");
        waitForListing(chooser, "reports", "sub", "a.txt", "b.txt");
        assertTrue(Files.isDirectory(sRoot.resolve("docs/reports")));

        // Renaming a.txt to the taken name b.txt brings a message naming a.txt, and b.txt keeps
        // "world".
        Panes.rename(chooser, "a.txt", "b.txt");
        assertTrue(nextMessage().contains("a.txt"));
        assertEquals("world", read("docs/b.txt"));
        Panes.rename(chooser, "reports", "archive");
        waitForListing(chooser, "archive", "sub", "a.txt", "b.txt");

        select(chooser, "archive", "a.txt");
        perform(chooser, chooser.getDeleteAction());
        // Deleting the folder and the file happens only after Yes; afterwards both are gone from
        // the node's disk.
        answer(waitForOptionPane(), JOptionPane.YES_OPTION);
        waitForListing(chooser, "sub", "b.txt");
        assertFalse(Files.exists(sRoot.resolve("docs/archive")));
        assertFalse(Files.exists(sRoot.resolve("docs/a.txt")));
    }

    /**
     * Job 2: copy, and cut then paste into another folder, also a folder named as a folder above
     * it and a move up to the root; a copy whose source went away shows the node's error.
     */
    @Test
    public void copyAndMove() throws Exception {
        // A folder named photos inside photos/x, to move into /photos, which has the same name as
        // a folder above it.
        write(sRoot, "photos/x/photos/deep.txt", "deep");
        ScpFileChooser chooser = connectAtRoot();
        goTo(chooser, "/docs");
        waitForListing(chooser, "sub", "a.txt", "b.txt");
        select(chooser, "a.txt", "b.txt");
        clipboard(chooser, chooser.getCopyAction());
        goTo(chooser, "/photos");
        clipboard(chooser, chooser.getPasteAction());
        waitForListing(chooser, "x", "a.txt", "b.txt");
        assertEquals("hello", read("photos/a.txt"));
        assertTrue(Files.exists(sRoot.resolve("docs/a.txt")));

        goTo(chooser, "/photos/x");
        waitForListing(chooser, "photos");
        select(chooser, "photos");
        clipboard(chooser, chooser.getCutAction());
        goTo(chooser, "/photos");
        clipboard(chooser, chooser.getPasteAction());
        waitForListing(chooser, "photos", "x", "a.txt", "b.txt");
        assertEquals("deep", read("photos/photos/deep.txt"));
        // The cut folder now sits at photos/photos, and its old place is gone.
        assertFalse(Files.exists(sRoot.resolve("photos/x/photos")));

        select(chooser, "b.txt");
        clipboard(chooser, chooser.getCutAction());
        goTo(chooser, "/");
        clipboard(chooser, chooser.getPasteAction());
        waitForListing(chooser, "docs", "photos", "b.txt", "readme.txt");
        assertFalse(Files.exists(sRoot.resolve("photos/b.txt")));

        goTo(chooser, "/photos");
        waitForListing(chooser, "photos", "x", "a.txt");
        select(chooser, "a.txt");
        clipboard(chooser, chooser.getCopyAction());
        // The copied source is deleted on disk before the paste, so the node reports an error
        // naming /photos/a.txt.
        Files.delete(sRoot.resolve("photos/a.txt"));
        goTo(chooser, "/docs");
        clipboard(chooser, chooser.getPasteAction());
        assertTrue(nextMessage().contains("/photos/a.txt"));
    }

    /** Job 3: upload and download through the node's transfer specifications. */
    @Test
    public void uploadAndDownload() throws Exception {
        ScpFileChooser chooser = connectAtRoot();
        goTo(chooser, "/photos");
        // With no names given, the listing of /photos is expected to be empty.
        waitForListing(chooser);
        localSelection("folder", "up1.txt", "up2.txt");
        SwingUtilities.invokeLater(() -> sPanel.sendRight(false));
        // The whole local folder with its subfolder goes up as well as the two files.
        waitFor("the upload", () -> Files.exists(sRoot.resolve("photos/folder/inner/u3.txt"))
                && Files.exists(sRoot.resolve("photos/up2.txt")));
        assertEquals("three", read("photos/folder/inner/u3.txt"));
        assertEquals("one", read("photos/up1.txt"));

        goTo(chooser, "/docs");
        waitForListing(chooser, "sub", "a.txt", "b.txt");
        select(chooser, "sub", "a.txt");
        SwingUtilities.invokeLater(() -> sPanel.sendLeft(false));
        waitFor("the download", () -> Files.exists(sLocal.resolve("sub/c.bin")) && Files.exists(sLocal.resolve("a.txt")));
        assertEquals("12345678", new String(Files.readAllBytes(sLocal.resolve("sub/c.bin")), StandardCharsets.UTF_8));
        // Downloading copies: a.txt stays on the node.
        assertTrue(Files.exists(sRoot.resolve("docs/a.txt")));
    }

    // ------------------------------------------------------------------------------------------

    /** Connects to the node; the pane opens in the folder last visited, so it goes to the root. */
    private static ScpFileChooser connectAtRoot() throws Exception {
        ScpFileChooser chooser = connect(sPanel, sNode);
        // Goes to the root after connecting, since the pane opens in the folder last visited.
        goTo(chooser, "/");
        return chooser;
    }

    private static Peer addPeer(String pName, String pPass) throws Exception {
        int port;
        // Port 0 makes the system pick a free port, which is read and released, so the saved
        // connection points at a port that was free at that moment.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Peer peer = new Peer();
        peer.setName(pName);
        peer.setHost("http://127.0.0.1:" + port);
        peer.setUser(USER);
        peer.setPass(pPass);
        // Registered with the program's peer manager, so the connection list offers it.
        Context.getPeerManager().addPeer(peer);
        return peer;
    }

    /** Shows the local folder in the left pane and selects the files. */
    private static void localSelection(String... pNames) throws Exception {
        ScpFileChooser left = onEdt(() -> sPanel.getLeftChooser());
        onEdt(() -> {
            left.setCurrentDirectory(sLocal.toFile());
            return null;
        });
        // Waits up to 100 times 100 ms (about 10 s) until all names are listed, then selects them
        // whether or not they appeared.
        for (int i = 0; i < 100 && !listing(left).containsAll(List.of(pNames)); i++) {
            Thread.sleep(100);
        }
        select(left, pNames);
    }

    private static void clipboard(ScpFileChooser pChooser, javax.swing.Action pAction) throws Exception {
        perform(pChooser, pAction);
        // Pauses 300 ms after the clipboard action before the next step.
        Thread.sleep(300);
    }

    private static Window showingWindow(Class<? extends Window> pType) {
        for (Window w : Window.getWindows()) {
            if (pType.isInstance(w) && w.isShowing()) {
                return w;
            }
        }
        return null;
    }

    private static String texts(Window pWindow) {
        StringBuilder sb = new StringBuilder();
        // Joins the text of every text component in the window, one per line, so a check can match
        // the dialog's totals.
        for (JTextComponent t : Panes.findAll(pWindow, JTextComponent.class)) {
            sb.append(t.getText()).append('\n');
        }
        return sb.toString();
    }

    private static void write(Path pDir, String pPath, String pText) throws Exception {
        Path p = pDir.resolve(pPath);
        // Creates the parent folders first, so nested paths such as docs/sub/c.bin can be written
        // directly.
        Files.createDirectories(p.getParent());
        Files.write(p, pText.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(String pPath) throws Exception {
        // Reads a file under the node's folder as UTF-8, the charset write uses.
        return new String(Files.readAllBytes(sRoot.resolve(pPath)), StandardCharsets.UTF_8);
    }
}
