package connection.manager.view;

import static connection.Ui.button;
import static connection.Ui.edt;
import static connection.Ui.field;
import static connection.Ui.find;
import static connection.Ui.later;
import static connection.Ui.load;
import static connection.Ui.openConnections;
import static connection.Ui.pressOk;
import static connection.Ui.waitFor;
import static connection.Ui.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JPasswordField;

import org.junit.BeforeClass;
import org.junit.Test;

import calsalor.ConnPanel;
import calsalor.Context;
import connection.ConnectionProviderImpl;
import connection.CxnAdvDialogAction;
import connection.Peer;
import connection.PeerManager;
import connection.Ui;
import connection.storage.StorageE;
import connection.view.CxnAdvDialog;
import connection.view.HostView;
import resources.Environment;
import solrafen.faspmanager.DeleteSource;
import solrafen.frameworks.ui.swing.TextButton;
import solrafen.frameworks.ui.view.OKCancelDialog;
import solrafen.frameworks.util.persistence.SortedProperties;
import xfer.view.CMFileHandlingTab;

/**
 * The Connections dialog and the connections pane of the running program: add and edit, rename,
 * clone, remove, advanced settings, export and import.
 */
public class ConnManagerDialogTest {

    private static JFrame sFrame;

    @BeforeClass
    public static void startProgram() throws Exception {
        System.setProperty("environment.base.tests.dir", Files.createTempDirectory("calsalor-cnx").toString());
        sFrame = Ui.startProgram();
    }

    @Test
    public void addedConnectionIsSavedEncryptedAndReadBackAfterRestart() throws Exception {
        final ConnManagerDialog dlg = openConnections(sFrame);
        final ConnList list = edt(() -> find(dlg, ConnList.class, l -> true));
        final Set<Peer> before = new HashSet<Peer>(Arrays.asList(edt(() -> list.getPeers())));
        later(() -> button(dlg, "mAddButton").doClick());
        final CreateConnectionDialog create = window(CreateConnectionDialog.class);
        later(() -> button(create, create.getOkAction()).doClick());
        final Peer peer = waitFor("new connection", () -> before.contains(list.getSelectedPeer()) ? null : list.getSelectedPeer());
        edt(() -> {
            // the new connection is loaded into the connection view after the list selected it
            final HostView host = find(dlg, HostView.class, h -> true);
            field(host, "host").setText("127.0.0.1");
            field(host, "user").setText("alice");
            find(host, JPasswordField.class, p -> true).setText("secret1");
            find(dlg, JComboBox.class, c -> c.getItemCount() > 2).setSelectedItem(StorageE.S3);
            return null;
        });
        edt(() -> {
            field(dlg, "loginId").setText("AKID");
            field(dlg, "loginKey").setText("s3-secret");
            return null;
        });
        pressOk(dlg);

        // the main pane selects the new connection
        waitFor("new connection selected", () -> Context.getPeerManager().getPeerByUuid(peer.getUuid()) != null
                && Arrays.asList(find(sFrame, ConnPanel.class, c -> true).getSelectedPeers()).contains(peer));

        final String saved = new String(Files.readAllBytes(new java.io.File(Environment.getUserUiConfFilePath()).toPath()));
        final String key = "PEER_" + peer.getUuid();
        assertTrue(saved.contains(key + "_HOST=127.0.0.1"));
        assertTrue(saved.contains(key + "_PASS_ENCRYPTED=mock"));
        assertTrue(saved.contains(key + ".storage.S3.loginKeyEncrypted=mock"));
        assertFalse(saved.contains("secret1"));
        assertFalse(saved.contains("s3-secret"));

        final Peer read = reloadedPeer(peer.getUuid());
        assertEquals("alice", read.getUser());
        assertEquals("secret1", read.getPass());
        assertEquals(StorageE.S3, read.getStorageType());
        assertEquals("AKID", read.getStorage().getLoginId());
        assertEquals("s3-secret", read.getStorage().getLoginKey());
        assertFalse(read.isShared());
    }

    @Test
    public void renamedClonedAndRemovedConnectionsAreSaved() throws Exception {
        final Peer depot = addPeer("Depot");
        final ConnManagerDialog dlg = openConnections(sFrame);
        final ConnList list = waitFor("list", () -> find(dlg, ConnList.class, l -> l.getModel().getSize() > 0));

        // two clones get distinct names
        final Peer[] clones = new Peer[2];
        for (int i = 0; i < 2; i++) {
            edt(() -> {
                list.setSelectedValue(depot, true);
                button(dlg, "mCloneButton").doClick();
                return null;
            });
            clones[i] = waitFor("clone", () -> {
                final Peer p = list.getSelectedPeer();
                return (p != null && p != depot && p != clones[0]) ? p : null;
            });
        }
        assertNotEquals(clones[0].getName(), clones[1].getName());
        assertTrue(clones[0].getName().startsWith("Depot"));
        assertNotEquals(depot.getUuid(), clones[0].getUuid());

        // rename the second clone
        later(() -> find(dlg, TextButton.class, b -> true).doClick());
        final OKCancelDialog rename = waitFor("rename dialog", () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof OKCancelDialog && w != dlg && w.isShowing()) {
                    return (OKCancelDialog) w;
                }
            }
            return null;
        });
        later(() -> {
            find(rename, javax.swing.JTextField.class, f -> true).setText("Depot archive");
            button(rename, rename.getOkAction()).doClick();
        });
        waitFor("renamed", () -> "Depot archive".equals(clones[1].getName()));

        // remove the original
        edt(() -> {
            list.setSelectedValue(depot, true);
            button(dlg, "mRemoveButton").doClick();
            return null;
        });
        waitFor("removed", () -> list.getPeerByName("Depot") == null);
        pressOk(dlg);

        final SortedProperties user = load(Environment.getUserUiConfFilePath());
        for (String k : user.stringPropertyNames()) {
            assertFalse(k, k.contains(depot.getUuid()));
        }
        assertFalse(user.getProperty("PEERS").contains(depot.getUuid()));
        assertEquals("Depot archive", user.getProperty("PEER_" + clones[1].getUuid() + "_NAME"));
        assertEquals(clones[0].getName(), user.getProperty("PEER_" + clones[0].getUuid() + "_NAME"));
        assertEquals("",  user.getProperty("PEER_" + clones[0].getUuid() + "_PASS_ENCRYPTED"));
    }

    @Test
    public void advancedSettingsAreKeptOnOkAndRevertedOnCancel() throws Exception {
        final Peer peer = addPeer("Tuned");
        final ConnManagerDialog dlg = openConnections(sFrame);
        edt(() -> {
            find(dlg, ConnList.class, l -> true).setSelectedValue(peer, true);
            return null;
        });
        setAdvanced(dlg, 2222, 45, true);
        assertEquals(2222, peer.getSshPort());
        setAdvanced(dlg, 3333, 50, false);
        assertEquals(2222, peer.getSshPort());
        assertEquals(45, peer.getBrowseConnTimeoutS());
        pressOk(dlg);

        final Peer read = reloadedPeer(peer.getUuid());
        assertEquals(2222, read.getSshPort());
        assertEquals(45, read.getBrowseConnTimeoutS());
    }

    @Test
    public void moveAfterTransferIsRevertedOnCancel() throws Exception {
        final Peer peer = addPeer("Mover");
        final ConnManagerDialog dlg = openFileHandling(peer);
        edt(() -> {
            find(dlg, JCheckBox.class, c -> c.getText().startsWith("Move the source files")).doClick();
            return null;
        });
        assertTrue(peer.isMoveAfterTransfer());
        later(() -> button(dlg, dlg.getCancelAction()).doClick());
        waitFor("dialog closed", () -> !dlg.isShowing());
        assertFalse(peer.isMoveAfterTransfer());
    }

    @Test
    public void aConnectionThatMovesItsSourcesNoLongerDeletesThem() throws Exception {
        final Peer peer = addPeer("Mover and deleter");
        edt(() -> {
            peer.setDeleteSource(DeleteSource.FILES);
            peer.setMoveAfterTransfer(true);
            return null;
        });
        final ConnManagerDialog dlg = openFileHandling(peer);
        waitFor("delete box cleared", () -> {
            final JCheckBox delete = find(dlg, JCheckBox.class, c -> c.getText().startsWith("Delete the source files"));
            return !delete.isSelected() && !delete.isEnabled();
        });
        assertEquals(DeleteSource.OFF, peer.getDeleteSource());
        later(() -> button(dlg, dlg.getCancelAction()).doClick());
        waitFor("dialog closed", () -> !dlg.isShowing());
    }

    @Test
    public void connectionsExportedWithEncryptedPasswordsAreImportedBack() throws Exception {
        final Peer peer = addPeer("Exported");
        final ConnPanel pane = edt(() -> find(sFrame, ConnPanel.class, c -> true));
        edt(() -> {
            pane.setSelectedPeers(new Peer[] { peer });
            return null;
        });
        waitFor("selected", () -> Arrays.asList(pane.getSelectedPeers()).contains(peer));
        final java.io.File file = Files.createTempDirectory("calsalor-export").resolve("connections.conf").toFile();

        later(() -> pane.exportConnections());
        final OKCancelDialog export = passwordsDialog(file, "file-pw", "other-pw");
        assertFalse(edt(() -> button(export, export.getOkAction()).isEnabled()));
        later(() -> {
            find(export, JPasswordField.class, p -> "other-pw".equals(new String(p.getPassword()))).setText("file-pw");
            button(export, export.getOkAction()).doClick();
        });
        waitFor("exported", () -> file.isFile() && file.length() > 0);
        final String text = new String(Files.readAllBytes(file.toPath()));
        assertTrue(text.contains(peer.getUuid()));
        assertFalse(text.contains("bobpw"));

        edt(() -> {
            Context.getPeerManager().deletePeer(peer);
            return null;
        });
        later(() -> pane.importConnections());
        final OKCancelDialog imp = passwordsDialog(file, "file-pw", null);
        later(() -> button(imp, imp.getOkAction()).doClick());
        final Peer read = waitFor("imported", () -> Context.getPeerManager().getPeerByUuid(peer.getUuid()));
        assertEquals("bobpw", read.getPass());
        assertEquals("bob-s3-secret", read.getStorage().getLoginKey());
    }

    /** Fills the import or export dialog: file, encrypted passwords, the password and its confirmation. */
    private static OKCancelDialog passwordsDialog(final java.io.File pFile, final String pPass, final String pConfirm)
            throws Exception {
        final OKCancelDialog dlg = waitFor("import/export dialog", () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof OKCancelDialog && w.isShowing() && find((OKCancelDialog) w, JComboBox.class, c -> true) != null) {
                    return (OKCancelDialog) w;
                }
            }
            return null;
        });
        edt(() -> {
            find(dlg, javax.swing.JTextField.class, f -> !(f instanceof JPasswordField)).setText(pFile.getPath());
            find(dlg, JComboBox.class, c -> true).setSelectedIndex(2);
            return null;
        });
        edt(() -> {
            final JPasswordField pass = find(dlg, JPasswordField.class, p -> true);
            pass.setText(pPass);
            if (pConfirm != null) {
                find(dlg, JPasswordField.class, p -> p != pass).setText(pConfirm);
            }
            return null;
        });
        return dlg;
    }

    /** Opens the advanced dialog of the selected connection, sets the SSH port and timeout and closes it. */
    private static void setAdvanced(final ConnManagerDialog pDlg, final int pPort, final int pTimeout, final boolean pOk)
            throws Exception {
        later(() -> find(pDlg, javax.swing.JButton.class, b -> b.getAction() instanceof CxnAdvDialogAction).doClick());
        final CxnAdvDialog adv = window(CxnAdvDialog.class);
        later(() -> {
            ((JFormattedTextField) field(adv, "sshPort")).setValue(pPort);
            ((JFormattedTextField) field(adv, "browseConnTimeoutS")).setValue(pTimeout);
            button(adv, pOk ? adv.getOkAction() : adv.getCancelAction()).doClick();
        });
        waitFor("advanced dialog closed", () -> !adv.isShowing());
    }

    /** Opens the Connections dialog on the peer's file-handling tab. */
    private static ConnManagerDialog openFileHandling(final Peer pPeer) throws Exception {
        final ConnManagerDialog dlg = openConnections(sFrame);
        edt(() -> {
            find(dlg, ConnList.class, l -> true).setSelectedValue(pPeer, true);
            final ConnectionTabsPane tabs = find(dlg, ConnectionTabsPane.class, t -> true);
            tabs.setSelectedIndex(tabs.indexOfTab(CMFileHandlingTab.TITLE));
            return null;
        });
        return dlg;
    }

    private static Peer addPeer(final String pName) throws Exception {
        return edt(() -> {
            final Peer p = new Peer();
            p.setName(pName);
            p.setHost("127.0.0.1");
            p.setUser("bob");
            p.getStorageMap().get(StorageE.S3).setLoginId("BOBID");
            p.setPass("bobpw");
            p.setStorageType(StorageE.S3);
            p.getStorage().setLoginKey("bob-s3-secret");
            Context.getPeerManager().addPeer(p);
            return p;
        });
    }

    /** The peer as a restarted program reads it from the saved files. */
    private static Peer reloadedPeer(final String pUuid) throws Exception {
        return edt(() -> {
            final PeerManager pm = new PeerManager(new ConnectionProviderImpl(),
                    load(Environment.getUiConfFilePath()), load(Environment.getUserUiConfFilePath()));
            final Peer p = pm.getPeerByUuid(pUuid);
            assertNotNull(p);
            return p;
        });
    }
}
