/*
 * Starts the program once in test mode against a node whose file root, state folder, user,
 * password and shares come from system properties, registers a peer for a free local port, and
 * attaches a policy to the user through the node's access-control client. Each test connects
 * through the connection list, drives the remote pane with the Panes helpers and reads the message
 * boxes the program shows. The static panel, peer and folders are shared by all tests, so they
 * rely on startProgram having run first. The after-method answers leftover boxes, disconnects and
 * puts the peer's delete-source setting back, so each test starts from the same state.
 */
package calsalor;

import static calsalor.Panes.connect;
import static calsalor.Panes.disconnect;
import static calsalor.Panes.goTo;
import static calsalor.Panes.nextMessage;
import static calsalor.Panes.onEdt;
import static calsalor.Panes.select;
import static calsalor.Panes.waitFor;
import static calsalor.Panes.waitForListing;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Application;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.valrinex.sdk.nodecommand.NodeClient;
import com.valrinex.sdk.nodecommand.config.NodeSetting;
import com.valrinex.sdk.nodecommand.services.accessControl.AccessControl;
import com.valrinex.sdk.nodecommand.services.accessControl.model.Policy;
import com.valrinex.sdk.nodecommand.services.accessControl.model.Statement;

import connection.Peer;
import solrafen.faspmanager.DeleteSource;

/**
 * The jobs of a connection to a node that serves shared folders, with a policy attached to the
 * user that leaves one share read-only: the shares are the roots, their rights enable the pane's
 * actions, and what the policy forbids is refused with the node's error.
 */
public class NodeSharesJobsTest {

    /**
     * Given both to the node through system properties and to the peer, so the program logs in as
     * the very user the policy is attached to.
     */
    private static final String USER = "sharer";
    private static final String PASSWORD = "sharepass";

    /**
     * The folder the node serves; tests look at its files directly to prove that a refused action
     * left them as they were.
     */
    private static Path sRoot;
    /**
     * The local folder shown in the left pane: up1.txt and folder/u2.txt are the upload sources,
     * and a downloaded a.txt lands here.
     */
    private static Path sLocal;
    private static ChoosersViewPanel sPanel;
    private static Peer sNode;
    private static AccessControl sAccess;

    @BeforeClass
    public static void startProgram() throws Exception {
        // Each run gets fresh temporary folders, so files left by an earlier run cannot change the
        // listings the tests expect.
        Path base = Files.createTempDirectory("calsalor-shares");
        sRoot = Files.createDirectories(base.resolve("node-files"));
        sLocal = Files.createDirectories(base.resolve("local"));
        // The expected listings follow from these files: docs holds sub, a.txt and b.txt, photos
        // holds p.txt, and top.txt lies outside both shares, so it must never appear among the
        // roots.
        write(sRoot, "docs/a.txt", "hello");
        write(sRoot, "docs/b.txt", "world");
        write(sRoot, "docs/sub/s.txt", "in a folder");
        write(sRoot, "photos/p.txt", "photo");
        write(sRoot, "top.txt", "not in a share");
        write(sLocal, "up1.txt", "one");
        write(sLocal, "folder/u2.txt", "two");
        // Set before Main.main so that they are in place when the program and its node start.
        System.setProperty("nodestandin.root", sRoot.toString());
        System.setProperty("nodestandin.state", base.resolve("node-state").toString());
        System.setProperty("nodestandin.user", USER);
        System.setProperty("nodestandin.password", PASSWORD);
        System.setProperty("nodestandin.shares", "true");
        System.setProperty("environment.base.tests.dir", base.resolve("program").toString());
        // The -t flag starts test mode; waitForMainFrame polls up to a minute for the showing
        // window named mainFrame, and only then is the panel taken from the application.
        Main.main(new String[] { "-t" });
        Programs.waitForMainFrame();
        sPanel = Application.getInstance(Main.class).getChoosersViewPanel();

        // Binding a socket to port 0 lets the system pick a free port; the socket is closed at the
        // end of the try block, so the port is free for the node again.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        sNode = new Peer();
        sNode.setName("Shares");
        sNode.setHost("http://127.0.0.1:" + port);
        sNode.setUser(USER);
        sNode.setPass(PASSWORD);
        // The peer manager is changed on the event thread, like all Swing-side state in these
        // tests.
        onEdt(() -> {
            Context.getPeerManager().addPeer(sNode);
            return null;
        });

        // the node's administrator leaves the user everything on photos, but only reading on docs
        sAccess = new NodeClient(new NodeSetting(NodeSetting.Scheme.HTTP, "127.0.0.1", port, USER, PASSWORD), 2)
                .getAccessControl();
        // The statements allow everything under photos but only files:read and files:view under
        // docs, so mkdir, write and delete under docs are refused while photos permits them.
        sAccess.createPolicy(Policy.builder().withId("docs-read-only").withStatements(
                Statement.builder().withActions("permissions:*").withResources("").build(),
                Statement.builder().withActions("files:*").withResources("arn:node:files:/photos*").build(),
                Statement.builder().withActions("files:read", "files:view").withResources("arn:node:files:/docs*").build())
                .build());
        // Attaching the policy to the same user the peer logs in as is what makes the refusals
        // seen in the tests apply to the program's connection.
        sAccess.setAttachedUsers("docs-read-only", new String[] { USER });
    }

    @After
    public void disconnectAndClose() throws Exception {
        Panes.closeOptionPanes();
        disconnect(sPanel);
        onEdt(() -> {
            sNode.setDeleteSource(DeleteSource.OFF);
            return null;
        });
    }

    /**
     * Job 4: the top folders are the roots, also in the look-in list; the share's rights enable
     * deleting and renaming; a new folder where the policy forbids it is refused with the node's
     * error.
     */
    @Test
    public void sharesAreTheRootsAndTheirRightsGuideTheActions() throws Exception {
        // connect returns the remote pane once it exists, shows and has a current folder.
        ScpFileChooser chooser = connect(sPanel, sNode);
        String[] roots = onEdt(() -> Arrays.stream(chooser.getFileSystemView().getRoots()).map(File::getPath)
                .toArray(String[]::new));
        // The shares are the roots in this order, and top.txt, which lies outside them, is not
        // one.
        assertArrayEquals(new String[] { "/docs", "/photos" }, roots);
        goTo(chooser, "/docs/sub");
        waitForListing(chooser, "s.txt");
        // After going into /docs/sub, the look-in list holds the roots plus the open folder's
        // path: /docs, /docs/sub, /photos.
        assertEquals(Arrays.asList("/docs", "/docs/sub", "/photos"), onEdt(() -> {
            JComboBox<?> lookIn = Panes.find(chooser, JComboBox.class);
            List<String> items = new ArrayList<String>();
            for (int i = 0; i < lookIn.getItemCount(); i++) {
                items.add(((File) lookIn.getItemAt(i)).getPath());
            }
            return items;
        }));

        goTo(chooser, "/docs");
        waitForListing(chooser, "sub", "a.txt", "b.txt");
        select(chooser, "a.txt");
        // Waiting until copy is enabled proves the selection's rights have been applied before
        // delete and rename are checked as disabled; checking at once could pass only because
        // nothing had been evaluated yet.
        waitFor("the actions of a read-only file", () -> onEdt(() -> chooser.getCopyAction().isEnabled()));
        assertFalse(onEdt(() -> chooser.getDeleteAction().isEnabled() || chooser.getRenameAction().isEnabled()));
        // select with no names clears the selection, so New Folder acts on the current folder,
        // /docs.
        select(chooser);
        // Posted later because the action opens a modal input box; running it through onEdt would
        // block this thread until the box closed.
        SwingUtilities.invokeLater(() -> chooser.getNewFolderAction().actionPerformed(null));
        JOptionPane input = Panes.waitForOptionPane();
        // Accepting the proposed name sends the mkdir to the node, which refuses it; the program
        // then shows the node's error text.
        Panes.press(SwingUtilities.getWindowAncestor(input), "OK");
        waitFor("the name to be taken", () -> !onEdt(input::isShowing));
        assertTrue(nextMessage().contains("Forbidden: [" + USER + "] may not [files:mkdir] on [/docs]"));
        // The node's folder is checked as well, so a message shown after a successful create would
        // still fail the test.
        assertFalse(Files.exists(sRoot.resolve("docs/New Folder")));

        // photos allows every files action, so selecting p.txt there must enable both delete and
        // rename.
        goTo(chooser, "/photos");
        waitForListing(chooser, "p.txt");
        select(chooser, "p.txt");
        waitFor("the actions of a writable file", () -> onEdt(() -> chooser.getDeleteAction().isEnabled()
                && chooser.getRenameAction().isEnabled()));
    }

    /**
     * Job 4: uploads into the read-only share and a download that would delete its sources there
     * are refused, with the node's error or the missing right; the others run.
     */
    @Test
    public void transfersThePolicyForbidsAreRefused() throws Exception {
        ScpFileChooser chooser = connect(sPanel, sNode);
        goTo(chooser, "/docs");
        waitForListing(chooser, "sub", "a.txt", "b.txt");
        // The single file reaches the node and is refused with the node's own error text.
        upload("up1.txt");
        assertTrue(nextMessage().contains("Forbidden: [" + USER + "] may not [files:write] on [/docs]"));
        upload("folder");
        // Uploading a folder is refused by the program itself, with a message that names the
        // missing right.
        assertEquals("You are not allowed to create folders in /docs.", nextMessage());
        assertFalse(Files.exists(sRoot.resolve("docs/up1.txt")));

        // With delete-source set to FILES, a download would have to delete a.txt on the node after
        // copying it, which docs does not allow.
        onEdt(() -> {
            sNode.setDeleteSource(DeleteSource.FILES);
            return null;
        });
        select(chooser, "a.txt");
        // sendLeft transfers the right pane's selection into the left pane's folder; it is posted
        // later because it may show a modal message.
        SwingUtilities.invokeLater(() -> sPanel.sendLeft(false));
        assertEquals("You are not allowed to delete /docs/a.txt.", nextMessage());
        onEdt(() -> {
            sNode.setDeleteSource(DeleteSource.OFF);
            return null;
        });
        // With OFF again the same selection downloads, and the node's a.txt must remain in place.
        SwingUtilities.invokeLater(() -> sPanel.sendLeft(false));
        waitFor("the download", () -> Files.exists(sLocal.resolve("a.txt")));
        assertTrue(Files.exists(sRoot.resolve("docs/a.txt")));

        goTo(chooser, "/photos");
        waitForListing(chooser, "p.txt");
        // A folder and a file together into photos: the wait requires the folder's contents to
        // arrive as well.
        upload("folder", "up1.txt");
        waitFor("the upload", () -> Files.exists(sRoot.resolve("photos/folder/u2.txt"))
                && Files.exists(sRoot.resolve("photos/up1.txt")));
    }

    // ------------------------------------------------------------------------------------------

    /** Uploads local files into the remote pane's folder. */
    private static void upload(String... pNames) throws Exception {
        // The left pane is pointed at sLocal, then polled for up to ten seconds until the names
        // appear, because its listing fills in after the folder change.
        ScpFileChooser left = onEdt(() -> sPanel.getLeftChooser());
        onEdt(() -> {
            left.setCurrentDirectory(sLocal.toFile());
            return null;
        });
        for (int i = 0; i < 100 && !Panes.listing(left).containsAll(Arrays.asList(pNames)); i++) {
            Thread.sleep(100);
        }
        select(left, pNames);
        // sendRight copies the left selection into the remote pane's current folder; posted later
        // so that any message box it opens can be read by nextMessage.
        SwingUtilities.invokeLater(() -> sPanel.sendRight(false));
    }

    /**
     * Parent folders are created first so nested paths such as docs/sub/s.txt can be written; the
     * text is written as UTF-8, replacing an existing file.
     */
    private static void write(Path pDir, String pPath, String pText) throws Exception {
        Path p = pDir.resolve(pPath);
        Files.createDirectories(p.getParent());
        Files.write(p, pText.getBytes(StandardCharsets.UTF_8));
    }
}
