/*
 * Starts the whole program once for the class in temporary folders. The tests drive its
 * Connections dialog to create one connection per cloud storage type, fill in the fields each type
 * needs, change advanced settings and press OK. Each GUI test then builds a new PeerManager from
 * the shared and user ui.conf files, as a restarted program reads them, and compares the storage
 * bean properties with what was typed. Ui's edt runs a task on the event thread and waits, later
 * runs one without waiting, and waitFor polls. Two tests skip the GUI and call the SAS validator
 * and clonePeer directly.
 */
package connection;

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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTextField;

import org.apache.commons.beanutils.PropertyUtils;
import com.jgoodies.validation.ValidationResult;
import org.junit.BeforeClass;
import org.junit.Test;

import connection.manager.view.ConnList;
import connection.manager.view.ConnManagerDialog;
import connection.manager.view.CreateConnectionDialog;
import connection.azure.AzureStorage;
import connection.azure.AzureStorageSas;
import connection.azure.AzureStorageSasValidator;
import connection.storage.StorageE;
import connection.view.CxnAdvDialog;
import calsalor.Context;
import resources.Environment;

/**
 * Connections whose storage is a cloud, set up in the Connections dialog and browsed in the right
 * pane of the running program, against the cloud stand-in's folders.
 */
public class CloudConnectionJobsTest {

    /** A valid shared access URL of container "media" of account "sasacct". */
    static final String SAS_URL = "https://sasacct.blob.core.windows.net/media?sv=2019-02-02&sr=c&sp=rwdl"
            + "&se=2099-01-01T00:00:00Z&sig=c2lnbmF0dXJl";

    /**
     * Main window of the program started once for the class; every GUI test opens the Connections
     * dialog from it, and all of them share its saved files.
     */
    private static JFrame sFrame;

    @BeforeClass
    public static void startProgram() throws Exception {
        // A new temporary base for each run. The two properties, set before Ui.startProgram, place
        // the cloud folders and the program's test base directory below it.
        final Path base = Files.createTempDirectory("calsalor-clouds");
        System.setProperty("solrafen.clouds.standin.root", base.resolve("clouds").toString());
        System.setProperty("environment.base.tests.dir", base.resolve("program").toString());
        sFrame = Ui.startProgram();
    }

    /** The fields each storage view asks for, in the order they are filled. */
    private static Map<StorageE, String[][]> credentials() {
        // A LinkedHashMap keeps insertion order, so connections are made and fields filled in the
        // same order every run. Each pair holds a key, used both by Ui.field to find the text
        // field and as the storage bean property read back, and the value typed in.
        final Map<StorageE, String[][]> result = new LinkedHashMap<StorageE, String[][]>();
        result.put(StorageE.S3, new String[][] { { "loginId", "AKID1" }, { "loginKey", "s3-secret" } });
        result.put(StorageE.GOOGLE, new String[][] { { "projectId", "proj-7" } });
        result.put(StorageE.LIMELIGHT, new String[][] { { "accountId", "acct9" }, { "loginId", "lluser" }, { "loginKey", "ll-key" } });
        result.put(StorageE.SOFTLAYER_SWIFT_V1, new String[][] { { "loginId", "sluser" }, { "loginKey", "sl-key" },
                { "authEndpoint", "https://dal05.objectstorage.softlayer.net/auth/v1.0" } });
        result.put(StorageE.SWIFT, new String[][] { { "loginId", "swuser" }, { "loginKey", "sw-key" } });
        result.put(StorageE.AZURE, new String[][] { { "loginId", "blobacct" }, { "loginKey", "YmxvYmtleQ==" } });
        result.put(StorageE.AZURE_SAS, new String[][] { { "azureSharedUrl", SAS_URL } });
        result.put(StorageE.AZURE_FILES, new String[][] { { "filesServiceEndpoint", "https://filesacct.file.core.windows.net/share1" },
                { "loginKey", "files-key" } });
        return result;
    }

    /**
     * Job 1: a connection of each cloud type; its view blocks Advanced and Browse while a field it
     * needs is empty; saved with the secrets encrypted and read back as a restarted program reads
     * it.
     */
    @Test
    public void connectionOfEachCloudTypeIsCheckedSavedAndReadBack() throws Exception {
        final ConnManagerDialog dlg = openConnections(sFrame);
        // Kept by storage type so that each can be found by UUID in the restarted manager.
        final Map<StorageE, Peer> peers = new LinkedHashMap<StorageE, Peer>();
        for (Map.Entry<StorageE, String[][]> type : credentials().entrySet()) {
            final Peer peer = addInDialog(dlg, type.getKey().name());
            final String[][] fields = type.getValue();
            for (int i = 0; i < fields.length; i++) {
                // Checked before each field is filled: Advanced must stay off while any needed
                // field is empty, so it may turn on only after the last one.
                assertFalse(type.getKey() + " without " + fields[i][0], edt(() -> advancedButton(dlg).isEnabled()));
                setField(dlg, fields[i][0], fields[i][1]);
            }
            // Enabling can lag behind the last field set, so the test polls until both Advanced
            // and the button carrying a BrowsePeerAction are on.
            waitFor(type.getKey() + " complete", () -> advancedButton(dlg).isEnabled()
                    && find(dlg, JButton.class, b -> b.getAction() instanceof BrowsePeerAction).isEnabled());
            peers.put(type.getKey(), peer);
        }
        pressOk(dlg);

        // The user's ui.conf written by OK is read whole as text. None of the secret values typed
        // above, including the sig value of SAS_URL, may appear in it as typed.
        final String saved = new String(Files.readAllBytes(Path.of(Environment.getUserUiConfFilePath())));
        for (String secret : new String[] { "s3-secret", "ll-key", "sl-key", "sw-key", "YmxvYmtleQ==", "c2lnbmF0dXJl", "files-key" }) {
            assertFalse(secret, saved.contains(secret));
        }
        // Built on the event thread over both files loaded afresh, so it reads the connections as
        // a restarted program would.
        final PeerManager restarted = edt(() -> new PeerManager(new ConnectionProviderImpl(),
                load(Environment.getUiConfFilePath()), load(Environment.getUserUiConfFilePath())));
        for (Map.Entry<StorageE, Peer> e : peers.entrySet()) {
            final Peer read = restarted.getPeerByUuid(e.getValue().getUuid());
            assertNotNull(e.getKey().name(), read);
            assertEquals(e.getKey(), read.getStorageType());
            for (String[] f : credentials().get(e.getKey())) {
                // Each key is read as a bean property of the reread storage and compared as text,
                // so a secret that was not saved as typed must still come back equal to the input.
                assertEquals(e.getKey() + " " + f[0], f[1], String.valueOf(PropertyUtils.getProperty(read.getStorage(), f[0])));
            }
        }
    }

    /**
     * Job 2: each cloud type's part of the advanced dialog; OK keeps the change (saved and read
     * back), Cancel reverts it.
     */
    @Test
    public void advancedSettingsOfEachCloudTypeAreKeptOrReverted() throws Exception {
        // component name in the advanced dialog, storage property, the value set there
        final Map<StorageE, String[]> settings = new LinkedHashMap<StorageE, String[]>();
        // Checkbox settings are clicked once, so the third column is the value one click leaves,
        // such as "AES256" here or "false" for SOFTLAYER_SWIFT_V1, not text typed.
        settings.put(StorageE.S3, new String[] { "S3AdvView.mServerSideEncCheck", "serverSideEncryption", "AES256" });
        settings.put(StorageE.GOOGLE, new String[] { "GSAdvView.mHostField", "host", "gs.standin.test" });
        settings.put(StorageE.LIMELIGHT, new String[] { "LimelightAdvView.mApiField", "apiHost", "api.standin.test" });
        settings.put(StorageE.SOFTLAYER_SWIFT_V1, new String[] { "SoftlayerAdvView.mIsUseInternalCheck", "useInternalAuthEndpoint", "false" });
        settings.put(StorageE.SWIFT, new String[] { "SwiftAdvView.mAuthField", "authPath", "v2.0" });
        // The value names an AzureStorage.AzureApi constant, which valueOf turns into the item
        // selected in the combo box.
        settings.put(StorageE.AZURE, new String[] { "AzureAdvView.mApiCombo", "azureApi", "PAGE" });
        final ConnManagerDialog dlg = openConnections(sFrame);
        final Map<StorageE, Peer> peers = new LinkedHashMap<StorageE, Peer>();
        for (Map.Entry<StorageE, String[]> e : settings.entrySet()) {
            final Peer peer = addInDialog(dlg, e.getKey().name());
            for (String[] f : credentials().get(e.getKey())) {
                setField(dlg, f[0], f[1]);
            }
            final String[] set = e.getValue();
            // The value before any change, kept as text for the Cancel round to compare against.
            final String before = String.valueOf(PropertyUtils.getProperty(peer.getStorage(), set[1]));
            // Cancel runs first and OK second. Otherwise a change that OK had already kept would
            // hide whether Cancel reverts.
            for (boolean ok : new boolean[] { false, true }) {
                waitFor("advanced enabled", () -> advancedButton(dlg).isEnabled());
                // Clicked without waiting, leaving the test thread to take the advanced dialog
                // with window(CxnAdvDialog.class).
                later(() -> advancedButton(dlg).doClick());
                final CxnAdvDialog adv = window(CxnAdvDialog.class);
                edt(() -> {
                    // Picked by component name and handled by kind: text fields get the text,
                    // combo boxes the enum constant, and anything else is treated as a button and
                    // clicked once.
                    final JComponent c = find(adv, JComponent.class, x -> set[0].equals(x.getName()));
                    if (c instanceof JTextField) {
                        ((JTextField) c).setText(set[2]);
                    } else if (c instanceof JComboBox) {
                        ((JComboBox<?>) c).setSelectedItem(AzureStorage.AzureApi.valueOf(set[2]));
                    } else {
                        ((AbstractButton) c).doClick();
                    }
                    // The task has no result, so it returns null for edt to hand back.
                    return null;
                });
                // The button is located by the dialog's own OK or Cancel action, so its label does
                // not matter.
                later(() -> button(adv, ok ? adv.getOkAction() : adv.getCancelAction()).doClick());
                // The storage property is read only after the dialog has closed.
                waitFor("advanced dialog closed", () -> !adv.isShowing());
                assertEquals(e.getKey().name(), ok ? set[2] : before, String.valueOf(PropertyUtils.getProperty(peer.getStorage(), set[1])));
            }
            peers.put(e.getKey(), peer);
        }
        pressOk(dlg);
        // Only the values kept by OK must survive the save and the reread.
        final PeerManager restarted = edt(() -> new PeerManager(new ConnectionProviderImpl(),
                load(Environment.getUiConfFilePath()), load(Environment.getUserUiConfFilePath())));
        for (Map.Entry<StorageE, Peer> e : peers.entrySet()) {
            final Peer read = restarted.getPeerByUuid(e.getValue().getUuid());
            assertEquals(e.getKey().name(), settings.get(e.getKey())[2],
                    String.valueOf(PropertyUtils.getProperty(read.getStorage(), settings.get(e.getKey())[1])));
        }
    }

    /**
     * The shared access URL's checks, as each keystroke of the field runs them: every missing or
     * wrong part is named (none throws), a valid URL passes.
     */
    @Test
    public void sharedAccessUrlChecksNameWhatIsWrong() throws Exception {
        final String base = "https://sasacct.blob.core.windows.net/media";
        // Each case is a URL with the exact error text expected, or null where the URL must pass.
        // Several missing fields are named together in one message, in brackets, as in the [se,
        // sp] case.
        final String[][] cases = {
            { base, "The URL lacks the shared access signature (the part after \"?\")." },
            { base + "?sv=2019-02-02&sr=c&sp=rwdl&se=2099-01-01T00:00:00Z", "The URL lacks the signature (sig)." },
            { base + "?sv=2019-02-02&sr=c&sp=rwdl&sig=c2lnbmF0dXJl", "The URL lacks the expiry time (se)." },
            { base + "?sv=2019-02-02&sr=c&sig=c2lnbmF0dXJl", "The URL lacks these fields: [se, sp]" },
            { base + "?sv=2019-02-02&sr=b&sp=rwdl&se=2099-01-01T00:00:00Z&sig=c2lnbmF0dXJl", "The signature must be for a container (sr=c)." },
            { base + "?sv=2019-02-02&sr=c&sp=rwdl&se=2001-01-01T00:00:00Z&sig=c2lnbmF0dXJl", "The shared access signature has expired." },
            { SAS_URL, null } };
        for (String[] c : cases) {
            // A new storage for every case, so no earlier URL's state carries over; errors come
            // back as messages in the ValidationResult.
            final AzureStorageSas sas = new AzureStorageSas();
            sas.setAzureSharedUrl(c[0]);
            final ValidationResult result = new AzureStorageSasValidator().validate(sas);
            if (c[1] == null) {
                assertFalse(c[0], result.hasErrors());
            } else {
                assertEquals(c[0], c[1], result.getMessagesText());
            }
        }
        // the field masks the URL from the account name on, with or without its "?" part
        final AzureStorageSas bare = new AzureStorageSas();
        bare.setAzureSharedUrl(base);
        assertEquals("https://sasacct".length(), bare.getSharedAccess().getHiddenOffsetStart());
    }

    /**
     * A shared access connection's path below its container stays through showing another
     * connection (of another container) and back, through OK, and through a restart.
     */
    @Test
    public void sharedAccessPathBelowTheContainerIsKept() throws Exception {
        final ConnManagerDialog dlg = openConnections(sFrame);
        // The first connection uses container docs, made by replacing /media? with /docs? in
        // SAS_URL.
        final Peer other = addInDialog(dlg, "AZURE_SAS");
        setField(dlg, "azureSharedUrl", SAS_URL.replace("/media?", "/docs?"));
        // Looked up once by name and kept; the later check reads it after the selection moves
        // between connections.
        final JTextField path = edt(() -> find(dlg, JTextField.class, t -> "AzureStorageSasView.mPathField".equals(t.getName())));
        final Peer peer = addInDialog(dlg, "AZURE_SAS");
        setField(dlg, "azureSharedUrl", SAS_URL);
        edt(() -> {
            // Typed while the second connection, of container media, is the selected one.
            path.setText("/media/in");
            return null;
        });
        final ConnList list = edt(() -> find(dlg, ConnList.class, l -> true));
        // Selects the docs connection and then the media one again; the typed path must survive
        // the switch.
        for (Peer p : new Peer[] { other, peer }) {
            edt(() -> {
                list.setSelectedValue(p, true);
                return null;
            });
        }
        assertEquals("/media/in", edt(() -> path.getText()));
        pressOk(dlg);
        // Where no path was typed, the target directory is the container alone, /docs, taken from
        // the URL.
        assertEquals("/docs", other.getStorage().getTgtDir());
        final PeerManager restarted = edt(() -> new PeerManager(new ConnectionProviderImpl(),
                load(Environment.getUiConfFilePath()), load(Environment.getUserUiConfFilePath())));
        // The restarted manager must read /media/in back for the media connection.
        assertEquals("/media/in", restarted.getPeerByUuid(peer.getUuid()).getStorage().getTgtDir());
    }

    /** A clone made without credentials of a shared access connection keeps none of its signature. */
    @Test
    public void sharedAccessCloneWithoutCredentialsHasNoSignature() throws Exception {
        final Peer clone = edt(() -> {
            final Peer p = new Peer();
            p.setStorageType(StorageE.AZURE_SAS);
            ((AzureStorageSas) p.getStorage()).setAzureSharedUrl(SAS_URL);
            // Cloned on the event thread with true as the second argument; the validator's errors
            // below show the clone has no valid shared access URL.
            return Context.getPeerManager().clonePeer(p, true);
        });
        // the clone is not complete: its shared access URL must be entered again
        assertTrue(new AzureStorageSasValidator().validate((AzureStorageSas) clone.getStorage()).hasErrors());
    }

    // ------------------------------------------------------------------------------------------

    /** Adds a connection with the wizard's remote-host mode, names it, sets its host and storage type. */
    private static Peer addInDialog(final ConnManagerDialog pDlg, final String pName) throws Exception {
        final ConnList list = edt(() -> find(pDlg, ConnList.class, l -> true));
        // The peers listed before the add, so that the new one can be told apart from them.
        final Set<Peer> before = new HashSet<Peer>(Arrays.asList(edt(() -> list.getPeers())));
        // Add is clicked without waiting; the create dialog's OK is then pressed at once,
        // accepting the mode it opens with.
        later(() -> button(pDlg, "mAddButton").doClick());
        final CreateConnectionDialog create = window(CreateConnectionDialog.class);
        later(() -> button(create, create.getOkAction()).doClick());
        // waitFor treats null as "not yet" and returns the first selected peer that is not in the
        // earlier set.
        final Peer peer = waitFor("new connection", () -> before.contains(list.getSelectedPeer()) ? null : list.getSelectedPeer());
        edt(() -> {
            peer.setName(pName);
            // Every connection gets host 127.0.0.1.
            field(pDlg, "host").setText("127.0.0.1");
            return null;
        });
        edt(() -> {
            // The storage type combo is the first combo with more than two items. pName must be a
            // StorageE constant name, as valueOf throws for any other.
            find(pDlg, JComboBox.class, c -> c.getItemCount() > 2).setSelectedItem(StorageE.valueOf(pName));
            return null;
        });
        return peer;
    }

    private static void setField(final Window pWindow, final String pKey, final String pValue) throws Exception {
        edt(() -> {
            // Runs on the event thread; field finds the text field by its key within the window.
            field(pWindow, pKey).setText(pValue);
            return null;
        });
    }

    private static JButton advancedButton(final Window pWindow) {
        // Advanced is the first button in the window whose action is a CxnAdvDialogAction.
        return find(pWindow, JButton.class, b -> b.getAction() instanceof CxnAdvDialogAction);
    }
}
