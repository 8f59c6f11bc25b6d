/*
 * End-to-end tests of the program's remote pane against cloud storages whose files live under a
 * temporary folder. The program starts once per class, and each test clears that folder and makes
 * saved connections with cloudPeer. The tests drive the panes and dialogs through their actions
 * and check both the listing and the files on disk. Helpers run UI work through edt or later and
 * poll with waitFor, so each step waits for the program instead of sleeping.
 */
package calsalor;

import static connection.Ui.button;
import static connection.Ui.edt;
import static connection.Ui.find;
import static connection.Ui.later;
import static connection.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.sshd.server.SshServer;
import org.jdesktop.application.Application;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import connection.BrowsePeerAction;
import connection.Peer;
import connection.aws.view.S3MkdirDialog;
import connection.google.GSStorage;
import connection.manager.view.ConnList;
import connection.manager.view.ConnManagerDialog;
import connection.google.view.GSAuthDialog;
import connection.storage.StorageE;
import solrafen.clouds.aws.s3.S3Region;
import standins.sshserver.SshServerStandIn;

/**
 * The jobs of a saved cloud storage connection in the right pane of the running program: browse,
 * new buckets and folders, rename, copy, move, delete, failed connects, uploads and downloads,
 * against the cloud stand-in's folders.
 */
public class CloudPaneJobsTest {

    /** Property names and values of the storage of each type. */
    private static final Map<StorageE, String[]> CREDENTIALS = new EnumMap<StorageE, String[]>(StorageE.class);
    static {
        // Each array alternates bean property name and value, and cloudPeer sets them in pairs on
        // the peer's storage. So the length must be even, and a type without an entry cannot be
        // passed to cloudPeer.
        CREDENTIALS.put(StorageE.S3, new String[] { "loginId", "AKID1", "loginKey", "s3-secret" });
        CREDENTIALS.put(StorageE.LIMELIGHT, new String[] { "accountId", "acct9", "loginId", "lluser", "loginKey", "ll-key" });
        CREDENTIALS.put(StorageE.SOFTLAYER_SWIFT_V1, new String[] { "loginId", "sluser", "loginKey", "sl-key",
                "authEndpoint", "https://dal05.objectstorage.softlayer.net/auth/v1.0" });
        CREDENTIALS.put(StorageE.SWIFT, new String[] { "loginId", "swuser", "loginKey", "sw-key" });
        CREDENTIALS.put(StorageE.AZURE, new String[] { "loginId", "blobacct", "loginKey", "YmxvYmtleQ==" });
        CREDENTIALS.put(StorageE.AZURE_SAS, new String[] { "azureSharedUrl", "https://sasacct.blob.core.windows.net/media?sv=2019-02-02"
                + "&sr=c&sp=rwdl&se=2099-01-01T00:00:00Z&sig=c2lnbmF0dXJl" });
        CREDENTIALS.put(StorageE.AZURE_FILES, new String[] { "filesServiceEndpoint", "https://filesacct.file.core.windows.net/share1",
                "loginKey", "files-key" });
    }

    /**
     * The root of the storages' folder trees; each test resolves a type's folder against it to
     * check files directly.
     */
    private static Path sClouds;

    @BeforeClass
    public static void startProgram() throws Exception {
        // Every property is set before Programs.startInTestMode, as they configure the program
        // being started; the first one points the storages at sClouds.
        final Path base = Files.createTempDirectory("calsalor-cloudpane");
        sClouds = base.resolve("clouds");
        System.setProperty("solrafen.clouds.standin.root", sClouds.toString());
        // the Google client of the program and the sign-in stand-in that knows it; no browser
        System.setProperty("gs_client_secrets.json", Files.write(base.resolve("gs_client_secrets.json"),
                "{\"installed\":{\"client_id\":\"desk.standin\",\"client_secret\":\"desk-secret\",\"redirect_uris\":[\"urn:ietf:wg:oauth:2.0:oob\"]}}"
                        .getBytes(StandardCharsets.UTF_8)).toString());
        System.setProperty("solrafen.clouds.google.standin.secrets", Files.write(base.resolve("google-signin.json"),
                ("{\"client_id\":\"desk.standin\",\"client_secret\":\"desk-secret\",\"code\":\"4/standin-code\","
                        + "\"refresh_token\":\"refresh-standin\",\"access_token\":\"access-standin\",\"expires_in\":3600}")
                        .getBytes(StandardCharsets.UTF_8)).toString());
        System.setProperty("connections.auth.can-browse.disabled", "true");
        Programs.startInTestMode();
    }

    /** Each test starts with empty storages. */
    @Before
    public void emptyStorages() throws Exception {
        // Sorting the walk in reverse puts children before their folders, so each folder is
        // already empty when File.delete reaches it. sClouds itself is deleted too, and failed
        // deletes are ignored.
        if (Files.exists(sClouds)) {
            try (Stream<Path> files = Files.walk(sClouds)) {
                files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
    }

    /** A test that fails while connected leaves the connection list to the next. */
    @After
    public void backToTheList() throws Exception {
        closeMessages();
        // Messages are closed first; then the test disconnects only if a right pane is still
        // showing, so the next test starts at the connection list.
        if (edt(() -> panel().getRightChooser() != null && panel().getRightChooser().isShowing())) {
            disconnect();
        }
    }

    /**
     * Job 3: connect to a storage of each cloud type; a new bucket or container at the root, a new
     * folder in it, a file renamed (not onto a name in use), copied and cut to another folder, a
     * folder deleted only after Yes; the stand-in's folders show each change.
     */
    @Test
    public void browseEachCloudTypeWithNewFolderRenameCopyMoveAndDelete() throws Exception {
        // The LinkedHashMap makes the types run in a fixed order. Each value is that type's root
        // folder under sClouds and matches its credentials; for example the AZURE folder carries
        // the loginId blobacct.
        final Map<StorageE, String> folders = new LinkedHashMap<StorageE, String>();
        folders.put(StorageE.S3, "s3/s3.standin.test");
        folders.put(StorageE.LIMELIGHT, "limelight/solrafen-api.agile.lldns.net/acct9");
        folders.put(StorageE.SOFTLAYER_SWIFT_V1, "swift/dal05.objectstorage.softlayer.net");
        folders.put(StorageE.SWIFT, "swift/auth.api.rackspacecloud.com");
        folders.put(StorageE.AZURE, "azu/blobacct.blob.core.windows.net");
        folders.put(StorageE.AZURE_SAS, "azu/sasacct.blob.core.windows.net");
        folders.put(StorageE.AZURE_FILES, "azure-files/filesacct.file.core.windows.net");
        for (Map.Entry<StorageE, String> type : folders.entrySet()) {
            final Path root = sClouds.resolve(type.getValue());
            final ScpFileChooser chooser = connect(cloudPeer(type.getKey()));
            // With no names, this waits for an empty root, which holds because @Before cleared
            // sClouds.
            waitForListing(chooser);
            newFolder(chooser, "box1");
            waitForListing(chooser, "box1");
            assertTrue(type.getKey().name(), Files.isDirectory(root.resolve("box1")));

            // These files are written on disk without the program, and the listing after goTo must
            // show them.
            write(root.resolve("box1/a.txt"), "alpha");
            write(root.resolve("box1/b.txt"), "beta");
            goTo(chooser, "/box1");
            newFolder(chooser, "docs");
            newFolder(chooser, "old");
            // waitForListing compares order too: folders come first, then files, each group by
            // name.
            waitForListing(chooser, "docs", "old", "a.txt", "b.txt");

            // Renaming onto a name in use must be refused with a message naming b.txt; the rename
            // to a free name then goes through.
            rename(chooser, "b.txt", "a.txt");
            assertTrue(waitForMessage().contains("b.txt"));
            closeMessages();
            rename(chooser, "b.txt", "c.txt");
            waitForListing(chooser, "docs", "old", "a.txt", "c.txt");

            // The cut of c.txt replaces the copied a.txt on the clipboard. So the paste in docs
            // moves only c.txt: the listing shows it alone, its text is beta, and box1 no longer
            // has it.
            select(chooser, "a.txt");
            clipboard(chooser, chooser.getCopyAction());
            select(chooser, "c.txt");
            clipboard(chooser, chooser.getCutAction());
            goTo(chooser, "/box1/docs");
            waitForListing(chooser);
            clipboard(chooser, chooser.getPasteAction());
            waitForListing(chooser, "c.txt");
            assertEquals("beta", read(root.resolve("box1/docs/c.txt")));
            assertFalse(Files.exists(root.resolve("box1/c.txt")));

            goTo(chooser, "/box1");
            waitForListing(chooser, "docs", "old", "a.txt");
            select(chooser, "old");
            // Delete goes through later because it waits on a confirmation that answer closes from
            // the test thread. No must keep the folder, and Yes removes it.
            later(() -> chooser.getDeleteAction().actionPerformed(null));
            answer(JOptionPane.NO_OPTION);
            assertTrue(Files.isDirectory(root.resolve("box1/old")));
            later(() -> chooser.getDeleteAction().actionPerformed(null));
            answer(JOptionPane.YES_OPTION);
            waitForListing(chooser, "docs", "a.txt");
            assertFalse(Files.exists(root.resolve("box1/old")));
            assertEquals("alpha", read(root.resolve("box1/a.txt")));
            disconnect();
        }
    }

    /**
     * Errors: a missing secret is asked for under the storage view's labels, and a cancelled
     * prompt leaves the list; a bucket that does not exist is reported and the pane opens at the
     * root.
     */
    @Test
    public void missingCredentialsAndMissingBucketAreReported() throws Exception {
        // An empty loginKey makes the connect ask for the key. The prompt is found as the showing
        // password field, and its window must carry the S3 view's label.
        final Peer noKey = cloudPeer(StorageE.S3);
        edt(() -> {
            noKey.getStorage().setLoginKey("");
            return null;
        });
        startConnect(noKey);
        final JPasswordField prompt = waitFor("the key prompt", () -> showingPassword());
        assertTrue(edt(() -> find(SwingUtilities.getWindowAncestor(prompt), JLabel.class,
                l -> l.getText().startsWith("Secret access key")) != null));
        press(prompt, "Cancel");
        // the cancelled connector has ended when its connection is no longer the one connecting
        waitFor("the connection list", () -> panel().getConnPanel().isShowing() && !prompt.isShowing()
                && panel().getConnPanel().getConnectorPeer(false) == null);
        // The second attempt succeeds with the key typed into the prompt, and with no target
        // folder the pane opens at the root.
        startConnect(noKey);
        final JPasswordField again = waitFor("the key prompt", () -> showingPassword());
        edt(() -> {
            again.setText("s3-secret");
            return null;
        });
        press(again, "OK");
        waitFor("the prompt to close", () -> !again.isShowing());
        final ScpFileChooser chooser = waitForPane();
        assertEquals("/", edt(() -> chooser.getCurrentDirectory().getPath()));
        disconnect();

        // A target folder naming a missing bucket gives the message, but the connect still opens
        // the pane at /.
        final Peer gone = cloudPeer(StorageE.S3);
        edt(() -> {
            gone.getStorage().setTgtDir("/no-such-bucket");
            return null;
        });
        startConnect(gone);
        assertEquals("No such file or folder.", waitForMessage());
        closeMessages();
        final ScpFileChooser root = waitForPane();
        assertEquals("/", edt(() -> root.getCurrentDirectory().getPath()));
        disconnect();
    }

    /**
     * Job 5: files uploaded from the local pane arrive in the storage's folder, files downloaded
     * from the cloud pane arrive in the local folder (S3, Azure blob by shared access, Limelight's
     * account, SoftLayer over its private endpoint).
     */
    @Test
    public void uploadAndDownloadBetweenLocalPaneAndCloud() throws Exception {
        final Map<StorageE, String> folders = new LinkedHashMap<StorageE, String>();
        folders.put(StorageE.S3, "s3/s3.standin.test");
        folders.put(StorageE.AZURE_SAS, "azu/sasacct.blob.core.windows.net");
        folders.put(StorageE.LIMELIGHT, "limelight/solrafen-api.agile.lldns.net/acct9");
        folders.put(StorageE.SOFTLAYER_SWIFT_V1, "swift/dal05.objectstorage.softlayer.net");
        // One local folder serves every type. Waiting on up2.txt and then up1.txt passes whichever
        // arrives first.
        final Path local = Files.createTempDirectory("calsalor-cloud-local");
        write(local.resolve("up1.txt"), "first");
        write(local.resolve("up2.txt"), "second");
        goTo(panel().getLeftChooser(), local.toString());
        waitForListing(panel().getLeftChooser(), "up1.txt", "up2.txt");
        for (Map.Entry<StorageE, String> type : folders.entrySet()) {
            final Path bucket = sClouds.resolve(type.getValue()).resolve("xfer");
            // The file to download is written before connecting, so the first listing of /xfer
            // already has it. Its name carries the type, so a file from an earlier type cannot
            // satisfy a later wait.
            write(bucket.resolve("down-" + type.getKey() + ".txt"), "from " + type.getKey());
            final Peer peer = cloudPeer(type.getKey());
            edt(() -> {
                peer.setUser("xfer");
                peer.setPass("xfer-pw");
                return null;
            });
            final ScpFileChooser chooser = connect(peer);
            goTo(chooser, "/xfer");
            waitForListing(chooser, "down-" + type.getKey() + ".txt");

            // sendRight sends the left pane's selection to the connected right pane; the files
            // show up later, so the bucket folder is polled.
            select(panel().getLeftChooser(), "up1.txt", "up2.txt");
            edt(() -> {
                panel().sendRight(false);
                return null;
            });
            waitFor(type.getKey() + " upload", () -> Files.isRegularFile(bucket.resolve("up2.txt")));
            waitFor(type.getKey() + " upload done", () -> Files.isRegularFile(bucket.resolve("up1.txt")));
            assertEquals("second", read(bucket.resolve("up2.txt")));

            select(chooser, "down-" + type.getKey() + ".txt");
            edt(() -> {
                panel().sendLeft(false);
                return null;
            });
            waitFor(type.getKey() + " download", () -> Files.isRegularFile(local.resolve("down-" + type.getKey() + ".txt")));
            // readQuietly gives an empty string while the file cannot be read, so the poll keeps
            // waiting until the file holds the full expected text.
            waitFor(type.getKey() + " downloaded", () -> readQuietly(local.resolve("down-" + type.getKey() + ".txt")).equals("from " + type.getKey()));
            disconnect();
        }
    }

    /**
     * Job 4 and 3 for Google: a connection without a project asks for the sign-in code and the
     * project; a wrong code ends in the sign-in's error, the right one connects and keeps the
     * project and the tokens (encrypted in the saved file); a new bucket, folder and delete.
     */
    @Test
    public void googleSignInAsksForCodeAndProjectThenBrowses() throws Exception {
        // A GOOGLE peer is created with no project or tokens, so the connect opens the sign-in
        // dialog.
        final Peer peer = edt(() -> {
            final Peer p = new Peer();
            p.setName("Google " + System.nanoTime());
            p.setHost("127.0.0.1");
            p.setStorageType(StorageE.GOOGLE);
            Context.getPeerManager().addPeer(p);
            return p;
        });
        startConnect(peer);
        // A wrong code must end in a message containing invalid_grant and go back to the list. The
        // code that matches the sign-in file written in startProgram connects.
        signIn("4/wrong", "photos-proj");
        assertTrue(waitForMessage().contains("invalid_grant"));
        closeMessages();
        waitFor("the connection list", () -> panel().getConnPanel().isShowing());

        startConnect(peer);
        signIn("4/standin-code", "photos-proj");
        final ScpFileChooser chooser = waitForPane();
        waitForListing(chooser);
        assertEquals("photos-proj", ((GSStorage) peer.getStorage()).getProjectId());
        // Saving the user configuration writes the storage under keys starting
        // PEER_<uuid>.storage.GOOGLE. The refresh token appears only in its encrypted entry, and
        // the plain token from startProgram must not appear anywhere in the file.
        edt(() -> {
            Context.saveConf(Context.ConfE.USER, null);
            return null;
        });
        final String saved = read(Path.of(resources.Environment.getUserUiConfFilePath()));
        final String key = "PEER_" + peer.getUuid() + ".storage.GOOGLE.";
        assertTrue(saved.contains(key + "projectId=photos-proj"));
        assertTrue(saved.contains(key + "refreshTokenEncrypted=mock"));
        assertFalse(saved.contains("refresh-standin"));

        final Path root = sClouds.resolve("gs/storage.googleapis.com");
        newFolder(chooser, "gbucket");
        waitForListing(chooser, "gbucket");
        goTo(chooser, "/gbucket");
        newFolder(chooser, "raw");
        waitForListing(chooser, "raw");
        // Deleting raw asks for confirmation like the other deletes, and the bucket gbucket must
        // remain.
        select(chooser, "raw");
        later(() -> chooser.getDeleteAction().actionPerformed(null));
        answer(JOptionPane.YES_OPTION);
        waitForListing(chooser);
        assertTrue(Files.isDirectory(root.resolve("gbucket")));
        assertFalse(Files.exists(root.resolve("gbucket/raw")));
        disconnect();
    }

    /**
     * Job 3 for NetStorage (browsed over SSH): without a target folder the connection asks for one;
     * with one, the pane opens in it and lists it.
     */
    @Test
    public void netStorageOpensInItsTargetFolder() throws Exception {
        final Path base = Files.createTempDirectory("calsalor-netstorage");
        final Path root = Files.createDirectories(base.resolve("root"));
        write(root.resolve("media/clip.mp4"), "clip");
        Files.createDirectories(root.resolve("media/stills"));
        // user.home is changed only while the server starts, and finally restores it even when the
        // start throws.
        final String home = System.getProperty("user.home");
        System.setProperty("user.home", base.toString());
        final SshServer server;
        try {
            server = SshServerStandIn.start(0, "ns", "ns-pw", root, null);
        } finally {
            System.setProperty("user.home", home);
        }
        try {
            final Peer peer = edt(() -> {
                final Peer p = new Peer();
                p.setName("NetStorage " + System.nanoTime());
                p.setHost("127.0.0.1");
                // The peer takes its port from server.getPort, not from the 0 given to start.
                p.setSshPort(server.getPort());
                p.setUser("ns");
                p.setPass("ns-pw");
                p.setStorageType(StorageE.NET_STORAGE);
                Context.getPeerManager().addPeer(p);
                return p;
            });
            // Without a target folder the connect is refused with a message. After /media is set,
            // the pane opens there and lists the folder stills before the file clip.mp4.
            startConnect(peer);
            assertTrue(waitForMessage().contains("Set a target folder for this connection."));
            closeMessages();
            waitFor("the connection list", () -> panel().getConnPanel().isShowing());

            edt(() -> {
                peer.getStorage().setTgtDir("/media");
                return null;
            });
            final ScpFileChooser chooser = connect(peer);
            assertEquals("/media", edt(() -> chooser.getCurrentDirectory().getPath()));
            waitForListing(chooser, "stills", "clip.mp4");
            disconnect();
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop(true);
        }
    }

    /**
     * Job 3 in the Connections dialog: the S3 view's Browse makes a new bucket in the region chosen
     * and puts the bucket picked into the connection.
     */
    @Test
    public void browseOfTheS3ViewMakesABucketInARegionAndPicksIt() throws Exception {
        final Peer peer = cloudPeer(StorageE.S3);
        final AbstractButton connections = button(Programs.waitForMainFrame(), "connectionsButton");
        // The click goes through later, and the dialog is then looked up among Window.getWindows,
        // since the click does not return it.
        later(connections::doClick);
        final ConnManagerDialog dlg = waitFor("the Connections dialog", () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof ConnManagerDialog && w.isShowing()) {
                    return (ConnManagerDialog) w;
                }
            }
            return null;
        });
        edt(() -> {
            find(dlg, ConnList.class, l -> true).setSelectedValue(peer, true);
            return null;
        });
        // The Browse button is located by its BrowsePeerAction, not its text, and is polled until
        // the selected peer enables it.
        final AbstractButton browse = waitFor("the Browse button", () -> find(dlg, AbstractButton.class,
                b -> b.getAction() instanceof BrowsePeerAction && b.isEnabled()));
        later(browse::doClick);
        final ScpFileChooser picker = waitFor("the bucket picker", () -> {
            for (Window w : Window.getWindows()) {
                // The picker is any other showing dialog that holds an ScpFileChooser.
                if (w instanceof JDialog && w != dlg && w.isShowing() && find(w, ScpFileChooser.class, c -> true) != null) {
                    return find(w, ScpFileChooser.class, c -> true);
                }
            }
            return null;
        });
        waitForListing(picker);
        later(() -> picker.getNewFolderAction().actionPerformed(null));
        final S3MkdirDialog mkdir = waitFor("the bucket dialog", () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof S3MkdirDialog && w.isShowing()) {
                    return (S3MkdirDialog) w;
                }
            }
            return null;
        });
        // Name, region and OK are done in one edt call. The region lands in the bucket-locations
        // file, where the assertion keeps only the text after the last pics=; for example, lines
        // a=US and pics=EU give EU.
        edt(() -> {
            find(mkdir, JTextField.class, t -> true).setText("pics");
            find(mkdir, JComboBox.class, c -> true).setSelectedItem(S3Region.EU_WEST_1);
            button(mkdir, mkdir.getOkAction()).doClick();
            return null;
        });
        waitForListing(picker, "pics");
        select(picker, "pics");
        // Approving with the UI's approve button text puts /pics into the peer's target folder,
        // which is checked before the dialog's OK.
        press(picker, edt(() -> picker.getUI().getApproveButtonText(picker)));
        waitFor("the bucket in the form", () -> "/pics".equals(peer.getStorage().getTgtDir()));
        later(() -> button(dlg, dlg.getOkAction()).doClick());
        waitFor("the dialog to close", () -> !dlg.isShowing());
        assertEquals("EU", read(sClouds.resolve("s3/s3.standin.test/.standin-bucket-locations.properties")).replaceAll("(?s).*pics=", "").trim());
    }

    // ------------------------------------------------------------------------------------------

    /** A saved connection of the type with the credentials of {@link #CREDENTIALS}. */
    private static Peer cloudPeer(final StorageE pType) throws Exception {
        // The peer is built and added to the peer manager in one edt call, so it shows in the
        // table that startConnect selects from. System.nanoTime keeps the names distinct across
        // tests sharing the program.
        return edt(() -> {
            final Peer peer = new Peer();
            peer.setName(pType + " " + System.nanoTime());
            peer.setHost("127.0.0.1");
            peer.setStorageType(pType);
            // Entries are read two at a time: i is the property name and i + 1 is its value. For
            // S3 this sets loginId and loginKey.
            for (int i = 0; i < CREDENTIALS.get(pType).length; i += 2) {
                PropertyUtils.setProperty(peer.getStorage(), CREDENTIALS.get(pType)[i], CREDENTIALS.get(pType)[i + 1]);
            }
            if (pType == StorageE.S3) {
                // This S3 host name also names the S3 folder under sClouds that the tests check.
                peer.getStorage().setHost("s3.standin.test");
            }
            Context.getPeerManager().addPeer(peer);
            return peer;
        });
    }

    private static ChoosersViewPanel panel() {
        return Application.getInstance(Main.class).getChoosersViewPanel();
    }

    /** Connects the right pane to the connection, as its Connect button does. */
    private static ScpFileChooser connect(final Peer pPeer) throws Exception {
        startConnect(pPeer);
        return waitForPane();
    }

    private static void startConnect(final Peer pPeer) throws Exception {
        edt(() -> {
            // Only this peer is selected, so connectToSelectedPeer connects to it alone.
            find(panel().getConnPanel(), ConnTable.class, t -> true).setSelectedPeers(new Peer[] { pPeer });
            return null;
        });
        // later: a failed check of the connection shows its message while connecting
        later(() -> panel().getConnPanel().connectToSelectedPeer());
    }

    private static ScpFileChooser waitForPane() throws Exception {
        return waitFor("the remote pane", () -> {
            final ScpFileChooser c = panel().getRightChooser();
            // The pane counts as ready only when it is showing, has a current directory and no
            // rescan is running, so callers can read its directory right away.
            return c != null && c.isShowing() && c.getCurrentDirectory() != null && !c.getUI().isRescanning() ? c : null;
        });
    }

    private static void disconnect() throws Exception {
        edt(() -> {
            // Disconnect is found by its text from Messages, so it depends on that resource value.
            find(panel().getRightChooser(), AbstractButton.class,
                    b -> Messages.getString("ConnPanel.disconnect.button").equals(b.getText())).doClick();
            return null;
        });
        waitFor("the connection list", () -> panel().getConnPanel().isShowing());
    }

    private static void goTo(final ScpFileChooser pChooser, final String pPath) throws Exception {
        edt(() -> {
            pChooser.setCurrentDirectory(pChooser.getFileSystemView().createFileObject(pPath));
            return null;
        });
    }

    /** Waits until the pane lists exactly these names, in this order. */
    private static void waitForListing(final ScpFileChooser pChooser, final String... pNames) throws Exception {
        // last keeps the names of the latest poll. On timeout, waitFor's AssertionError is
        // replaced by assertEquals, so the failure shows the expected and the actual listing.
        final List<String> expected = Arrays.asList(pNames);
        final List<String> last = new ArrayList<String>();
        try {
            waitFor("the listing " + expected, () -> {
                last.clear();
                for (int j = 0; j < pChooser.getUI().getModel().getSize(); j++) {
                    last.add(((File) pChooser.getUI().getModel().getElementAt(j)).getName());
                }
                // A running rescan can still change the model, so a match counts only once
                // rescanning has ended.
                return last.equals(expected) && !pChooser.getUI().isRescanning();
            });
        } catch (AssertionError e) {
            assertEquals(expected, last);
        }
    }

    /** New folder by name: the S3 bucket dialog at an S3 root, the name prompt elsewhere. */
    private static void newFolder(final ScpFileChooser pChooser, final String pName) throws Exception {
        later(() -> pChooser.getNewFolderAction().actionPerformed(null));
        final Window prompt = waitFor("the folder name prompt", () -> {
            for (Window w : Window.getWindows()) {
                // Only a showing dialog with a text field that is either an S3MkdirDialog or holds
                // a JOptionPane counts as the prompt.
                if (w instanceof JDialog && w.isShowing() && find(w, JTextField.class, t -> true) != null
                        && (w instanceof S3MkdirDialog || find(w, JOptionPane.class, o -> true) != null)) {
                    return w;
                }
            }
            return null;
        });
        edt(() -> {
            find(prompt, JTextField.class, t -> true).setText(pName);
            if (prompt instanceof S3MkdirDialog) {
                button(prompt, ((S3MkdirDialog) prompt).getOkAction()).doClick();
            } else {
                // The input value is set before the value, because setting the value ends the
                // option pane, and the input is read from it then.
                find(prompt, JOptionPane.class, o -> true).setInputValue(pName);
                find(prompt, JOptionPane.class, o -> true).setValue(Integer.valueOf(JOptionPane.OK_OPTION));
            }
            return null;
        });
        waitFor("the prompt to close", () -> !prompt.isShowing());
    }

    /** Selects files in the view shown, as a click would. */
    private static void select(final ScpFileChooser pChooser, final String... pNames) throws Exception {
        edt(() -> {
            final JList<?> list = find(pChooser, JList.class, l -> true);
            final List<Integer> indices = new ArrayList<Integer>();
            for (int j = 0; j < list.getModel().getSize(); j++) {
                if (Arrays.asList(pNames).contains(((File) list.getModel().getElementAt(j)).getName())) {
                    indices.add(j);
                }
            }
            // Names missing from the list are ignored, and if none is found the selection is
            // cleared.
            list.setSelectedIndices(indices.stream().mapToInt(Integer::intValue).toArray());
            return null;
        });
    }

    private static void rename(final ScpFileChooser pChooser, final String pOld, final String pNew) throws Exception {
        select(pChooser, pOld);
        edt(() -> {
            // The rename action opens an editor inside the list. Typing is queued with later so
            // the editor's text field exists by then, and postActionEvent commits it as Enter
            // would. rename does not wait for the result.
            pChooser.getRenameAction().actionPerformed(null);
            return null;
        });
        later(() -> {
            final JTextField field = find(find(pChooser, JList.class, l -> true), JTextField.class, t -> true);
            field.setText(pNew);
            field.postActionEvent();
        });
    }

    private static void clipboard(final ScpFileChooser pChooser, final Action pAction) throws Exception {
        edt(() -> {
            pAction.actionPerformed(new ActionEvent(pChooser, 0, ""));
            return null;
        });
    }

    private static JOptionPane showingMessage() {
        for (Window w : Window.getWindows()) {
            // Any showing dialog holding a JOptionPane counts, questions and prompts included, so
            // closeMessages answers OK to each.
            if (w instanceof JDialog && w.isShowing() && find(w, JOptionPane.class, o -> true) != null) {
                return find(w, JOptionPane.class, o -> true);
            }
        }
        return null;
    }

    /** @return the text of the next message shown. */
    private static String waitForMessage() throws Exception {
        // String.valueOf turns a message that is not text into its toString form, and a null
        // message into the text null.
        return String.valueOf(waitFor("a message", () -> showingMessage()).getMessage());
    }

    private static void answer(final int pOption) throws Exception {
        final JOptionPane pane = waitFor("a question", () -> showingMessage());
        edt(() -> {
            pane.setValue(Integer.valueOf(pOption));
            return null;
        });
        // Waiting for the close keeps the next step from finding the same question again.
        waitFor("the question to close", () -> !pane.isShowing());
    }

    private static void closeMessages() throws Exception {
        // The loop repeats while any message shows, since closing one can uncover another.
        while (edt(() -> showingMessage()) != null) {
            answer(JOptionPane.OK_OPTION);
        }
    }

    /** Answers the Google sign-in dialog with the code and the project. */
    private static void signIn(final String pCode, final String pProject) throws Exception {
        final GSAuthDialog dlg = waitFor("the sign-in dialog", () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof GSAuthDialog && w.isShowing()) {
                    return (GSAuthDialog) w;
                }
            }
            return null;
        });
        edt(() -> {
            // Both fields are found by their component names as they stand.
            find(dlg, JTextField.class, t -> "GSAuthDialog.mProjectField ".equals(t.getName())).setText(pProject);
            find(dlg, JTextField.class, t -> "GSAuthDialog.mAuthorizationCodeField".equals(t.getName())).setText(pCode);
            return null;
        });
        // OK goes through later, and callers then wait for the pane or a message.
        later(() -> button(dlg, dlg.getOkAction()).doClick());
    }

    private static String readQuietly(final Path pFile) {
        try {
            return read(pFile);
        } catch (Exception e) {
            return "";
        }
    }

    private static JPasswordField showingPassword() {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing() && find(w, JPasswordField.class, p -> true) != null) {
                return find(w, JPasswordField.class, p -> true);
            }
        }
        return null;
    }

    /** Presses the button of the window of pComponent with the text. */
    private static void press(final Component pComponent, final String pText) {
        later(() -> find(SwingUtilities.getWindowAncestor(pComponent), AbstractButton.class, b -> pText.equals(b.getText())).doClick());
    }

    private static void write(final Path pFile, final String pText) throws Exception {
        // Missing parent folders are created, so tests can write into bucket folders that do not
        // exist yet; the text is always UTF-8, matching read.
        Files.createDirectories(pFile.getParent());
        Files.write(pFile, pText.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(final Path pFile) throws Exception {
        return new String(Files.readAllBytes(pFile), StandardCharsets.UTF_8);
    }

}
