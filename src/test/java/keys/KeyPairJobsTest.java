/*
 * Runs the whole program with -t against a temporary base folder and works its key manager through
 * the Swing UI: listing, copying and exporting a public key, then creating, importing, renaming,
 * sharing, unsharing and deleting keys, and finally logging in with a created key. startProgram
 * seeds home/.ssh with five unencrypted RSA keys before Main starts. Each test uses its own key
 * names, because all tests share one running program, its Context and its single peer manager.
 * Connections added with saveConnection stay saved, and that is what triggers the unshare and
 * delete refusals.
 */
package keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.apache.sshd.server.SshServer;
import org.jdesktop.application.Application;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import calsalor.ConnPanel;
import calsalor.Context;
import calsalor.Main;
import com.jcraft.jsch.JSch;
import connection.Peer;
import connection.PeerFactory;
import resources.Environment;
import standins.sshserver.SshServerStandIn;
import view.StdFileNameTF;

/**
 * The jobs of Tools > Manage keys, run in the started program: the key manager dialog, its add,
 * edit, import and delete steps, the vetoes of the program's key listener, and a login with a
 * created key to the SSH server stand-in.
 */
public class KeyPairJobsTest {

    /**
     * Base folder of the run; it also holds the exported key, the authorized keys file and the
     * server's remote folder.
     */
    private static Path sBase;
    /**
     * Folder the seeded keys are written to; the tests check key files here after each job.
     */
    private static File sUserDir;
    /**
     * Only the login test starts a server, so this stays null when that test does not run, hence
     * the null check on stop.
     */
    private static SshServer sServer;

    @BeforeClass
    public static void startProgram() throws Exception {
        sBase = Files.createTempDirectory("calsalor-keys");
        System.setProperty("environment.base.tests.dir", sBase.toString());
        sUserDir = sBase.resolve("home/.ssh").toFile();
        sUserDir.mkdirs();
        // keys the user already has when the program starts
        for (String id : new String[] { "listed-a", "listed-b", "edit-me", "delete-me", "delete-used" }) {
            writeKey(new File(sUserDir, id), "listed@test");
        }
        Main.main(new String[] { "-t" });
        Ui.waitForWindow(JFrame.class);
        // Tests read the key list and the peer manager from Context directly, so both must exist
        // before any test runs.
        Ui.waitUntil("the key list", () -> Context.getKeyPairList() != null && Context.getPeerManager() != null);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (sServer != null) {
            sServer.stop(true);
        }
    }

    private static void writeKey(File pPrivate, String pComment) throws Exception {
        // Each call makes a new 2048-bit RSA pair, and the private file is written without a
        // passphrase.
        final com.jcraft.jsch.KeyPair k = com.jcraft.jsch.KeyPair.genKeyPair(new JSch(), com.jcraft.jsch.KeyPair.RSA, 2048);
        k.writePrivateKey(pPrivate.getAbsolutePath());
        // A null comment writes no .pub file; the import test relies on this to check that the
        // source folder still has no public file afterwards.
        if (pComment != null) {
            k.writePublicKey(pPrivate.getAbsolutePath() + ".pub", pComment);
        }
    }

    private static KeyPairListDialog openManager() throws Exception {
        // The action runs with a null event through later, and the result is whichever
        // KeyPairListDialog window then appears.
        Ui.later(() -> Context.getActionMap().get(KeyPairListDialogAction.class).actionPerformed(null));
        return Ui.waitForWindow(KeyPairListDialog.class);
    }

    private static void close(KeyPairListDialog pDialog) throws Exception {
        Ui.click(pDialog, "close");
        Ui.waitUntil("the key manager to close", () -> !pDialog.isShowing());
    }

    private static JTable table(KeyPairListDialog pDialog) {
        // The key table is found by its component name, not by its position in the dialog.
        return Ui.find(pDialog, JTable.class, t -> "KeyPairListView.keyTable".equals(t.getName()));
    }

    private static void select(JTable pTable, String... pIdentities) throws Exception {
        // Rows are looked up first, then the selection is rebuilt on the event thread: clearing it
        // and adding one interval per row gives a multi-row selection, as the delete test needs
        // for two keys.
        final List<Integer> rows = new ArrayList<>();
        for (String id : pIdentities) {
            rows.add(Ui.rowOf(pTable, id));
        }
        Ui.onEdt(() -> {
            pTable.clearSelection();
            for (int r : rows) {
                pTable.addRowSelectionInterval(r, r);
            }
            return null;
        });
    }

    /** A saved connection to 127.0.0.1 that logs in with the key, as the connection manager adds one. */
    private static Peer saveConnection(KeyPair pKey, int pPort) throws Exception {
        final Peer peer = PeerFactory.DefaultPeerFactory.getInstance().createPeer();
        peer.setHost("127.0.0.1");
        peer.setSshPort(pPort);
        peer.setUser("kuser");
        peer.setKeyPair(pKey);
        peer.setPublicKeyAuth(true);
        Ui.onEdt(() -> {
            // The manager's list is copied, extended and handed back whole to updatePeers; the
            // peer then stays saved for the rest of the run.
            final List<Peer> peers = new ArrayList<>(Context.getPeerManager().getPeers());
            peers.add(peer);
            return Context.getPeerManager().updatePeers(peers.toArray(new Peer[0]));
        });
        return peer;
    }

    private static String mode(File pFile) throws Exception {
        return PosixFilePermissions.toString(Files.getPosixFilePermissions(pFile.toPath()));
    }

    @Test
    public void listsTheKeysAndShowsCopiesAndExportsAPublicKey() throws Exception {
        final KeyPairListDialog dialog = openManager();
        final JTable table = table(dialog);
        // Seeded keys are listed in name order, so listed-a comes before listed-b.
        assertTrue(Ui.rowOf(table, "listed-a") >= 0);
        assertTrue(Ui.rowOf(table, "listed-a") < Ui.rowOf(table, "listed-b"));

        select(table, "listed-b");
        // The .pub line holds type, key data and comment; the view is expected to show only the
        // first two fields, without the listed@test comment.
        final String[] pub = new String(Files.readAllBytes(new File(sUserDir, "listed-b.pub").toPath()),
                StandardCharsets.UTF_8).trim().split(" ");
        final String shown = Ui.onEdt(() -> Ui.find(dialog, JTextArea.class, null).getText().trim());
        assertEquals(pub[0] + " " + pub[1], shown);

        Ui.click(dialog, "KeyPairListView.CopyToClipboardAction");
        // Reading the clipboard can throw while it is busy or holds no text yet, so any exception
        // counts as not yet.
        Ui.waitUntil("the clipboard", () -> {
            try {
                return shown.equals(Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
            } catch (Exception e) {
                return false;
            }
        });

        final File exported = sBase.resolve("exported.pub").toFile();
        Ui.click(dialog, "KeyPairListView.ExportToFileAction");
        Ui.choose(exported);
        Ui.waitUntil("the exported key", exported::isFile);
        // The file is compared with the trimmed shown text as it stands, so the export must write
        // only the type and key data, with no trailing newline or comment.
        assertEquals(shown, new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8));
        close(dialog);
    }

    @Test
    public void createsAKeyPairThatIsSelectedAfterwardsWithItsModeSet() throws Exception {
        final KeyPairListDialog dialog = openManager();
        Ui.click(dialog, "KeyPairListView.NewAction");
        final AddKeyPairDialog add = Ui.waitForWindow(AddKeyPairDialog.class);
        // Pressing OK with no identity is refused with a message before any file is made.
        Ui.click(add, "ok");
        assertEquals("Enter an identity.", Ui.answer(JOptionPane.OK_OPTION));

        final StdFileNameTF identity = Ui.find(add, StdFileNameTF.class, null);
        Ui.type(identity, "listed-a");
        Ui.click(add, "ok");
        // A name already used by a seeded key is refused the same way.
        assertEquals("A key named listed-a already exists.", Ui.answer(JOptionPane.OK_OPTION));

        // the same dialog comes back with what was entered
        Ui.waitUntil("the add dialog again", add::isShowing);
        Ui.type(identity, "created-key");
        final JPasswordField passphrase = Ui.find(add, JPasswordField.class, null);
        Ui.type(passphrase, "secret1");
        // The fields found before are reused; the second password field, picked as the one that is
        // not passphrase, takes the repeated passphrase.
        Ui.type(Ui.find(add, JPasswordField.class, f -> f != passphrase), "secret1");
        Ui.click(add, "ok");

        final File created = new File(sUserDir, "created-key");
        Ui.waitUntil("the created key", () -> new File(sUserDir, "created-key.pub").isFile());
        final JTable table = table(dialog);
        // The new key must end up as the only selected row, with its name in column 0.
        Ui.waitUntil("the created key selected", () -> {
            try {
                return Ui.onEdt(() -> table.getSelectedRowCount() == 1
                        && "created-key".equals(table.getValueAt(table.getSelectedRow(), 0)));
            } catch (Exception e) {
                return false;
            }
        });
        // A new private key gets owner read and write only, and with a passphrase its file text
        // carries ENCRYPTED, as the header of an encrypted PEM key does.
        assertEquals("rw-------", mode(created));
        assertTrue(new String(Files.readAllBytes(created.toPath()), StandardCharsets.US_ASCII).contains("ENCRYPTED"));
        assertTrue(Context.getKeyPairList().get("created-key", false).isEncrypted());
        close(dialog);
    }

    @Test
    public void importsAKeyIntoTheKeyFolder() throws Exception {
        // The source folder lies outside the key folder and holds one file that is no key and one
        // private key without a .pub file.
        final File outside = Files.createTempDirectory(sBase, "outside").toFile();
        final File junk = new File(outside, "not-a-key");
        Files.write(junk.toPath(), "not a key".getBytes(StandardCharsets.UTF_8));
        final File source = new File(outside, "imported-key");
        writeKey(source, null);

        final KeyPairListDialog dialog = openManager();
        Ui.click(dialog, "KeyPairListView.ImportAction");
        // Importing the junk file fails with a message and copies nothing into the key folder.
        Ui.choose(junk);
        assertTrue(Ui.answer(JOptionPane.OK_OPTION).startsWith("The key could not be created."));
        assertFalse(new File(sUserDir, "not-a-key").exists());

        Ui.click(dialog, "KeyPairListView.ImportAction");
        Ui.choose(source);
        final JTable table = table(dialog);
        Ui.waitUntil("the imported key listed", () -> {
            try {
                return Ui.rowOf(table, "imported-key") >= 0;
            } catch (Exception e) {
                return false;
            }
        });
        // The copy in the key folder gets owner-only mode and a generated .pub file.
        assertEquals("rw-------", mode(new File(sUserDir, "imported-key")));
        assertTrue(new File(sUserDir, "imported-key.pub").isFile());
        // the folder the key came from is left as it was
        assertFalse(new File(outside, "imported-key.pub").exists());
        close(dialog);
    }

    @Test
    public void renamesSharesAndUnsharesAKeyButKeepsItSharedWhileASharedConnectionUsesIt() throws Exception {
        // Shared keys live in the folder named by Environment; sharing moves a key there from the
        // user folder.
        final File sharedDir = new File(Environment.getSshKeyDirPath());
        final KeyPair key = Context.getKeyPairList().get("edit-me", false);
        // Port 22 is only stored; this test makes no login and just needs a saved connection that
        // uses the key.
        final Peer peer = saveConnection(key, 22);

        final KeyPairListDialog dialog = openManager();
        final JTable table = table(dialog);
        select(table, "edit-me");
        Ui.click(dialog, "KeyPairListView.EditAction");
        EditKeyPairDialog edit = Ui.waitForWindow(EditKeyPairDialog.class);
        Ui.type(Ui.find(edit, StdFileNameTF.class, null), "edited");
        Ui.click(edit, "ok");
        // Renaming moves both files, and the saved connection follows the new name.
        Ui.waitUntil("the renamed files", () -> new File(sUserDir, "edited").isFile() && !new File(sUserDir, "edit-me").exists());
        assertFalse(new File(sUserDir, "edit-me").exists());
        assertEquals("edited", peer.getPublicKeyIdentity());

        select(table, "edited");
        Ui.click(dialog, "KeyPairListView.EditAction");
        edit = Ui.waitForWindow(EditKeyPairDialog.class);
        final JCheckBox share = Ui.find(edit, JCheckBox.class, null);
        // The seeded key starts in the user folder, so toggling the checkbox asks to share it.
        Ui.onEdt(() -> {
            share.doClick();
            return null;
        });
        Ui.click(edit, "ok");
        Ui.waitUntil("the shared files", () -> new File(sharedDir, "edited.pub").isFile());
        assertFalse(new File(sUserDir, "edited").exists());
        assertTrue(peer.isKeyPairShared());

        // a shared connection, as an administrator's configuration gives one
        peer.setShared(true);
        // With the connection marked shared, unsharing its key is refused and the key and its
        // shared file stay put; cancel then closes the edit dialog without changes.
        try {
            select(table, "edited");
            Ui.click(dialog, "KeyPairListView.EditAction");
            final EditKeyPairDialog unshare = Ui.waitForWindow(EditKeyPairDialog.class);
            final JCheckBox shared = Ui.find(unshare, JCheckBox.class, null);
            Ui.onEdt(() -> {
                shared.doClick();
                return null;
            });
            Ui.click(unshare, "ok");
            assertTrue(Ui.answer(JOptionPane.OK_OPTION).startsWith("The SSH key edited cannot be unshared."));
            Ui.click(unshare, "cancel");
            Ui.waitUntil("the edit dialog to close", () -> !unshare.isShowing());
            assertTrue(key.isShared());
            assertTrue(new File(sharedDir, "edited").isFile());
        } finally {
            // The flag is cleared even when an assertion fails, because the peer stays in the peer
            // manager for the later tests.
            peer.setShared(false);
        }
        close(dialog);
    }

    @Test
    public void deletesKeysButNotOneASavedConnectionUses() throws Exception {
        // This saved connection is what blocks the deletion of delete-used.
        saveConnection(Context.getKeyPairList().get("delete-used", false), 22);
        final KeyPairListDialog dialog = openManager();
        final JTable table = table(dialog);
        select(table, "delete-me", "delete-used");
        Ui.click(dialog, "KeyPairListView.DeleteAction");
        // The first pane asks to confirm both keys; after OK, the second refuses the used key and
        // names the connection as user@host.
        assertEquals("Delete the 2 selected keys?", Ui.answer(JOptionPane.OK_OPTION));
        final String refusal = Ui.answer(JOptionPane.OK_OPTION);
        assertTrue(refusal, refusal.startsWith("The SSH key delete-used cannot be deleted."));
        assertTrue(refusal, refusal.contains("kuser@127.0.0.1"));

        // delete-me is removed even though the other selected key was refused.
        Ui.waitUntil("the deleted key gone", () -> {
            try {
                return Ui.rowOf(table, "delete-me") < 0;
            } catch (Exception e) {
                return false;
            }
        });
        assertFalse(new File(sUserDir, "delete-me").exists());
        assertFalse(new File(sUserDir, "delete-me.pub").exists());
        assertTrue(Ui.rowOf(table, "delete-used") >= 0);
        assertTrue(new File(sUserDir, "delete-used").isFile());
        close(dialog);
    }

    @Test
    public void logsInWithACreatedKeyFromAConnection() throws Exception {
        final KeyPairList keys = Context.getKeyPairList();
        // The key is made on the event thread through the list's own methods, without a passphrase
        // and without the add dialog, then inserted in sorted order.
        final KeyPair key = Ui.onEdt(() -> {
            final KeyPair k = keys.createKeyPair();
            k.setIdentity("login-key");
            k.setType(KeyTypeE.RSA);
            k.create();
            keys.addSorted(k);
            return k;
        });
        final Path authorized = sBase.resolve("authorized_keys");
        // The server gets the new public key as its only authorized key, in a file with owner-only
        // mode.
        Files.write(authorized, Files.readAllBytes(key.getPublicKeyFile().toPath()));
        Files.setPosixFilePermissions(authorized, PosixFilePermissions.fromString("rw-------"));
        // Port 0 lets the server pick its port, which is read back with getPort; a password is
        // given, but the saved connection has public key login set.
        sServer = SshServerStandIn.start(0, "kuser", "not-used", sBase.resolve("remote"), authorized);
        final Peer peer = saveConnection(key, sServer.getPort());

        // The file is placed after the server starts, in a folder created if it is missing, so the
        // remote listing has an entry to show.
        Files.write(Files.createDirectories(sBase.resolve("remote")).resolve("remote-file.txt"), new byte[1]);
        final JFrame frame = Application.getInstance(Main.class).getMainFrame();
        final ConnPanel connections = Ui.find(frame.getContentPane(), ConnPanel.class, null);
        Ui.onEdt(() -> {
            connections.setSelectedPeers(new Peer[] { peer });
            return null;
        });
        // Selection is polled on the event thread until the panel reports exactly this peer, since
        // connectToSelectedPeer acts on the selection.
        Ui.waitUntil("the connection selected", () -> {
            try {
                return Ui.onEdt(() -> connections.getSelectedPeer() == peer);
            } catch (Exception e) {
                return false;
            }
        });
        Ui.onEdt(() -> {
            connections.connectToSelectedPeer();
            return null;
        });
        // the remote pane lists the server's folder
        Ui.waitUntil("the login with the created key", () -> {
            // The login counts as done once any JList in the main frame lists an entry ending in
            // remote-file.txt; lookup errors count as not yet.
            try {
                return Ui.onEdt(() -> Ui.find(frame.getContentPane(), JList.class, l -> {
                    for (int i = 0; i < l.getModel().getSize(); i++) {
                        if (String.valueOf(l.getModel().getElementAt(i)).endsWith("remote-file.txt")) {
                            return true;
                        }
                    }
                    return false;
                }) != null);
            } catch (Exception e) {
                return false;
            }
        });
    }
}
