/*
 * Drives the running Swing program against an AtsApiStandIn HTTP service started once for the
 * class. startProgram points the API client config, the OAuth client secrets and the working
 * directories at it through system properties before Ui.startProgram. Tests open dialogs by
 * clicking inside later(), wait with window and waitFor, and read or set components inside edt().
 * They then check the result both in the tables and by asking the service directly through
 * AtsApiClient. Most tests begin with addSubscription, so that an active subscription with a fresh
 * API key exists. The stopped-service test rewrites CONFIG and puts it back in finally for the
 * tests that follow.
 */
package connection.ats;

import static connection.Ui.button;
import static connection.Ui.edt;
import static connection.Ui.field;
import static connection.Ui.find;
import static connection.Ui.later;
import static connection.Ui.openConnections;
import static connection.Ui.waitFor;
import static connection.Ui.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.valrinex.ats.api.model.v1.ApiKey;
import com.valrinex.ats.api.model.v1.TransferServerInfo;
import com.valrinex.ats.api.model.v1.ak.AccessKey;
import com.valrinex.ats.api.model.v1.ak.AzureCredentials;
import com.valrinex.ats.api.model.v1.ak.AzureSASCredentials;
import com.valrinex.ats.api.model.v1.ak.AzureSASStorageSpec;
import com.valrinex.ats.api.model.v1.ak.AzureStorageSpec;
import com.valrinex.ats.api.model.v1.ak.StorageType;
import com.valrinex.ats.client.AtsApiClient;
import com.valrinex.ats.client.apikeys.view.ApiKeyDialog;
import com.valrinex.ats.client.model.ApiAuth;
import com.valrinex.ats.client.model.AtsSubscription;
import com.valrinex.ats.oauth2.view.OauthDialog;
import com.valrinex.common.utils.JsonProcessor;

import calsalor.Context;
import calsalor.ScpFileChooser;
import connection.Peer;
import connection.Ui;
import connection.ats.model.AccessKeyFace;
import connection.ats.model.AccessKeyTableModel.AkColumn;
import connection.ats.model.ApiKeyFace;
import connection.ats.model.ApiKeyTableModel;
import connection.ats.model.SubscriptionFace;
import connection.ats.model.SubscriptionTableModel;
import connection.ats.view.AccessKeyDialog;
import connection.ats.view.AccessKeyTable;
import connection.ats.view.ApiKeyTable;
import connection.ats.view.ApiKeysDialog;
import connection.ats.view.AtsCreateSubscriptionSelector;
import connection.ats.view.EditAccessKeyDialog;
import connection.ats.view.SubscriptionDialog;
import connection.ats.view.SubscriptionTable;
import connection.manager.view.ConnManagerDialog;
import connection.manager.view.CreateConnectionDialog;
import solrafen.frameworks.ui.view.OKCancelDialog;
import standins.ats.AtsApiStandIn;

/**
 * The transfer-service jobs of the running program against the web API stand-in: subscriptions
 * and their API keys, access keys, and connections made with an access key, from a subscription
 * and after an OAuth sign-in.
 */
public class AtsJobsTest {

    /**
     * System property holding the API client's JSON config, {"url": ...}; it is set at start-up
     * and briefly rewritten by the stopped-service test.
     */
    private static final String CONFIG = "ats.api.client.config";

    /**
     * Started in startProgram and stopped in stopService; its URL goes into the config, the OAuth
     * secrets and the expected hosts.
     */
    private static AtsApiStandIn sStandIn;
    /**
     * Main window of the program. Its menu bar opens Access Keys, and chooser() skips it because
     * it holds a file chooser of its own.
     */
    private static JFrame sFrame;

    @BeforeClass
    public static void startProgram() throws Exception {
        // Port 0 lets the service take a free port; getUrl then gives the address used everywhere
        // below.
        sStandIn = AtsApiStandIn.start(0);
        System.setProperty(CONFIG, config(sStandIn.getUrl()));
        final File dir = Files.createTempDirectory("calsalor-ats").toFile();
        final File secrets = new File(dir, "ats_client_secrets.json");
        // OAuth client secrets whose authorization and token URIs point at the service, so the
        // sign-in test's page and its code exchange both go there.
        Files.write(secrets.toPath(), ("{\"client_id\":\"ats-standin-client\",\"client_secret\":\"ats-standin-secret\","
                + "\"auth_uri\":\"" + sStandIn.getUrl() + "/oauth/authorize\",\"token_uri\":\"" + sStandIn.getUrl()
                + "/oauth/token\"}").getBytes(StandardCharsets.UTF_8));
        System.setProperty("ats_client_secrets.json", secrets.getPath());
        System.setProperty("create-connection.ats.use-oauth", "true");
        System.setProperty("connection.ats.view.list-api-keys", "true");
        System.setProperty("environment.base.tests.dir", dir.getPath());
        // Folders made under this root in the browse test are what its file chooser is expected to
        // list.
        System.setProperty("solrafen.clouds.standin.root", new File(dir, "clouds").getPath());
        // Ui.startProgram runs last, so every property set above is already in place.
        sFrame = Ui.startProgram();
    }

    @AfterClass
    public static void stopService() {
        sStandIn.stop();
    }

    @Test
    public void apiKeyPastedInAddsTheSubscriptionAndAWrongOneIsRefused() throws Exception {
        final SubscriptionFace before = addSubscription();
        final AccessKeyDialog keys = openAccessKeys();
        later(() -> find(keys, AbstractButton.class, b -> "Subscriptions...".equals(b.getText())).doClick());
        final SubscriptionDialog subs = window(SubscriptionDialog.class);

        // A wrong secret first: a 401 error must appear, and the active subscription must stay the
        // one added above.
        pasteApiKey(subs, true);
        closeError("401");
        assertEquals(before.getApiKeyId(), Context.getAtsSubscriptionManager().getActiveSubscription().getApiKeyId());

        final ApiKey key = pasteApiKey(subs, false);
        // Returns null until the active subscription carries the pasted key's id.
        final SubscriptionFace added = waitFor("subscription", () -> {
            final SubscriptionFace s = Context.getAtsSubscriptionManager().getActiveSubscription();
            return key.getId().equals(s.getApiKeyId()) ? s : null;
        });
        assertEquals(key.getSecret(), added.getApiKey().getSecret());
        assertEquals("Stand-in User", added.getAtsSubscription().getName());
        // A single row, even though the same subscription has been added several times.
        assertEquals(1, edt(() -> find(subs, SubscriptionTable.class, t -> true).getRowCount()).intValue());
        // the secret is kept encrypted in the settings
        final String saved = Context.getUiConf().getUserProperties().getProperty("ATS_SUBSCRIPTION_standin-user");
        assertTrue(saved, saved.contains(key.getId()));
        assertFalse(saved, saved.contains(key.getSecret()));
        close(subs);
        close(keys);
    }

    @Test
    public void activeSharedSubscriptionIsRestoredWhenTheSettingsAreReadAgain() throws Exception {
        final SubscriptionFace sub = addSubscription();
        final Properties shared = new Properties();
        final Properties user = new Properties();
        edt(() -> {
            // A manager over fresh Properties, apart from the program's own, saves the
            // subscription built with the flag true; a second manager over the same Properties
            // must read it back as active.
            final AtsSubscriptionManager mgr = new AtsSubscriptionManager(shared, user);
            mgr.addSubscription(new SubscriptionFace(sub.getAtsSubscription(), sub.getApiKey(), true), true);
            return mgr.saveAll();
        });
        final SubscriptionFace active = edt(() -> new AtsSubscriptionManager(shared, user).getActiveSubscription());
        assertNotNull(active);
        assertEquals(sub.getApiKeyId(), active.getApiKeyId());
        // The active subscription's id is written to the user Properties under
        // ATS_SUBSCRIPTION_ACTIVE.
        assertEquals(sub.getAtsSubscription().getId(), user.getProperty("ATS_SUBSCRIPTION_ACTIVE"));
    }

    @Test
    public void accessKeyTextHidesTheSharedAccessSignature() {
        final AccessKey key = AccessKey.builder().withStorage(AzureSASStorageSpec.builder().withPath("/in")
                .withCredentials(AzureSASCredentials.builder().withSharedAccessSignature("sv=1&sig=sas-secret").build())
                .build()).build();
        assertFalse(key.toString(), key.toString().contains("sas-secret"));
    }

    @Test
    public void accessKeysAreCreatedListedEditedExportedImportedAndDeleted() throws Exception {
        final ApiAuth auth = ApiAuth.from(addSubscription().getApiKey());
        final AccessKeyDialog dlg = openAccessKeys();
        final AccessKeyTable table = edt(() -> find(dlg, AccessKeyTable.class, t -> true));
        // Snapshot of the keys before creation, so the new key can be told apart as the one
        // missing from this list.
        final List<AccessKeyFace> before = Arrays.asList(edt(() -> table.getTableModel().getAllAccessKeys()));

        later(() -> button(dlg, "ats.ak.addButton").doClick());
        final EditAccessKeyDialog create = window(EditAccessKeyDialog.class);
        // The storage type combo is the one whose first item is a StorageType.
        edt(() -> {
            find(create, JComboBox.class, c -> c.getItemCount() > 0 && c.getItemAt(0) instanceof StorageType)
                    .setSelectedItem(StorageType.AZURE);
            return null;
        });
        edt(() -> {
            // OK is clicked inside edt, so the assert below runs after the click is handled; with
            // no account filled in, the dialog must stay open.
            button(create, create.getOkAction()).doClick();
            return null;
        });
        assertTrue("created without a storage account", create.isShowing());
        edt(() -> {
            field(create, "azu-account-name").setText("acct1");
            field(create, "azu-access-key").setText("azure-key-1");
            field(create, "azu-full-path").setText("cont1/data");
            return null;
        });
        // A valid OK is clicked through later, and the test then waits for the dialog to close.
        later(() -> button(create, create.getOkAction()).doClick());
        waitFor("key created", () -> !create.isShowing());
        final AccessKeyFace made = waitFor("key listed", () -> {
            for (AccessKeyFace k : table.getTableModel().getAllAccessKeys()) {
                if (!before.contains(k)) {
                    return k;
                }
            }
            return null;
        });
        // Read back from the service: the path "cont1/data" gains a leading slash, and the key is
        // placed on azure-eastus.
        AccessKey onServer = serverKey(auth, made.getAccessKey().getId());
        assertEquals("/cont1/data", onServer.getStorage().getFullPath());
        assertEquals("azure-eastus", onServer.getTransferServerId());
        assertEquals("eastus", made.getTransferServerInfo().getRegion());

        // edit the path
        edt(() -> {
            select(table, made.getAccessKey().getId());
            return null;
        });
        editFullPath(dlg, "/cont1/archive");
        onServer = serverKey(auth, made.getAccessKey().getId());
        assertEquals("/cont1/archive", onServer.getStorage().getFullPath());

        // export, then import: the service makes a new key of the same storage
        final File file = Files.createTempFile("access-keys", ".json").toFile();
        chooseFile(dlg, "Export...", file);
        waitFor("exported", () -> file.length() > 0);
        final AccessKey[] exported = JsonProcessor.DEFAULT.deserialize(file, AccessKey[].class);
        // The export holds every row of the table, not only one key.
        assertEquals(edt(() -> table.getTableModel().getRowCount()).intValue(), exported.length);
        // Service-side count before the import; the import must add exported.length keys to it.
        final int count = new AtsApiClient(null).pub().getAccessKeys(auth).length;
        chooseFile(dlg, "Import...", file);
        waitFor("imported", () -> {
            try {
                return new AtsApiClient(null).pub().getAccessKeys(auth).length == count + exported.length;
            } catch (Exception e) {
                // The checked exception is wrapped because the waitFor lambda cannot throw it.
                throw new IllegalStateException(e);
            }
        });
        // The copy is the row with path /cont1/archive that is not the original key.
        final AccessKeyFace copy = waitFor("import listed", () -> row(table, "/cont1/archive", made));
        assertEquals("eastus", copy.getTransferServerInfo().getRegion());
        // a file of no keys is refused
        Files.write(file.toPath(), "not keys".getBytes(StandardCharsets.UTF_8));
        // The file text is not JSON, so the error shown is expected to contain the parser's
        // "Unrecognized token".
        chooseFile(dlg, "Import...", file);
        closeError("Unrecognized token");

        // delete the first key
        edt(() -> {
            select(table, made.getAccessKey().getId());
            return null;
        });
        later(() -> button(dlg, "ats.ak.delButton").doClick());
        answer("Delete", JOptionPane.YES_OPTION);
        waitFor("deleted", () -> row(table, made.getAccessKey().getId()) == null);
        // The key must be gone from the service too, not only from the table.
        assertNull(serverKey(auth, made.getAccessKey().getId()));
        close(dlg);
    }

    @Test
    public void editedAccessKeyTakesItsPlaceInTheSortedTable() throws Exception {
        final ApiAuth auth = ApiAuth.from(addSubscription().getApiKey());
        final String[] ids = new String[2];
        for (int i = 0; i < ids.length; i++) {
            // Two keys made straight on the service with paths from "bc".charAt(i), so ids[0] gets
            // /b and ids[1] gets /c; their full paths are expected as /sorted/b and /sorted/c.
            ids[i] = new AtsApiClient(null).pub().createAccessKey(auth, AzureStorageSpec.builder().withContainer("sorted")
                    .withPath("/" + "bc".charAt(i)).withCredentials(AzureCredentials.builder().withAccount("acct5")
                            .withKey("azure-key-5").withStorageEndpoint("blob.core.windows.net").build()).build(),
                    "azure-eastus").getId();
        }
        final AccessKeyDialog dlg = openAccessKeys();
        final AccessKeyTable table = edt(() -> find(dlg, AccessKeyTable.class, t -> true));
        edt(() -> {
            // A single toggle sorts by full path ascending, so after the edit ids[0] at /sorted/d
            // must move below ids[1] at /sorted/c.
            table.getTableSorter().toggleSortOrder(table.getTableModel().getColumnIndex(AkColumn.FULL_PATH));
            select(table, ids[0]);
            return null;
        });
        editFullPath(dlg, "/sorted/d");
        // /sorted/d now follows /sorted/c
        assertTrue("edited key sorted anew", edt(() -> viewRow(table, ids[0]) > viewRow(table, ids[1])));
        close(dlg);
    }

    /**
     * New keys of IBM Swift and IBM COS: Browse lists the cloud stand-in's folder of their endpoint,
     * and the bucket picked becomes the key's path.
     */
    @Test
    public void browseOfNewIbmKeysPicksABucketOfTheirStorage() throws Exception {
        addSubscription();
        final AccessKeyDialog dlg = openAccessKeys();
        // storage type, scheme, its credential fields, its path field
        final String[][] types = { { "IBM_SWIFT", "swift", "ibm.keystone.project-id", "ibm.keystone.user-id",
                "ibm.keystone.password", "ibm.full-path" },
                { "IBM_S3", "s3", "aws-s3-access-key-id", "aws-s3-access-key-secret", "aws-full-path" } };
        for (String[] t : types) {
            Files.createDirectories(new File(System.getProperty("solrafen.clouds.standin.root"), t[1] + "/127.0.0.1/box-" + t[1]).toPath());
            later(() -> button(dlg, "ats.ak.addButton").doClick());
            final EditAccessKeyDialog create = window(EditAccessKeyDialog.class);
            edt(() -> {
                find(create, JComboBox.class, c -> c.getItemCount() > 0 && c.getItemAt(0) instanceof StorageType)
                        .setSelectedItem(StorageType.valueOf(t[0]));
                return null;
            });
            edt(() -> {
                // Fills only the credential fields, from index 2 up to the next-to-last. For
                // IBM_S3 that is indexes 2 and 3, and index 4, aws-full-path, is the field checked
                // after picking.
                for (int i = 2; i < t.length - 1; i++) {
                    field(create, t[i]).setText("value-" + i);
                }
                return null;
            });
            later(() -> find(create, AbstractButton.class, b -> "Browse...".equals(b.getText())).doClick());
            final ScpFileChooser picker = (ScpFileChooser) chooser();
            final File box = waitFor("the bucket", () -> {
                // Scans the chooser's model for a folder named box-<scheme>, returning null until
                // it appears.
                for (int i = 0; i < picker.getUI().getModel().getSize(); i++) {
                    if (("box-" + t[1]).equals(((File) picker.getUI().getModel().getElementAt(i)).getName())) {
                        return (File) picker.getUI().getModel().getElementAt(i);
                    }
                }
                return null;
            });
            later(() -> {
                picker.setSelectedFile(box);
                picker.approveSelection();
            });
            // The picked bucket must become "/box-" plus the scheme in the type's path field.
            waitFor("the bucket picked", () -> ("/box-" + t[1]).equals(field(create, t[t.length - 1]).getText()));
            close(create);
        }
        close(dlg);
    }

    @Test
    public void subscriptionsAreReloadedAndTheirApiKeysListedAndDeleted() throws Exception {
        final SubscriptionFace sub = addSubscription();
        edt(() -> {
            // Renamed locally on the EDT, so the reload can be seen restoring the name the service
            // reports.
            sub.getAtsSubscription().setName("Old name");
            return null;
        });
        final AccessKeyDialog keys = openAccessKeys();
        later(() -> find(keys, AbstractButton.class, b -> "Subscriptions...".equals(b.getText())).doClick());
        final SubscriptionDialog dlg = window(SubscriptionDialog.class);
        final SubscriptionTable subs = edt(() -> find(dlg, SubscriptionTable.class, t -> true));
        // The refresh-all-sub action from the table's ActionMap is fired through later; the wait
        // below expects the service's name to come back.
        later(() -> subs.getActionMap().get("refresh-all-sub").actionPerformed(new ActionEvent(subs, 0, null)));
        waitFor("reloaded", () -> "Stand-in User".equals(sub.getAtsSubscription().getName()));

        edt(() -> {
            subs.setRowSelectionInterval(0, 0);
            return null;
        });
        later(() -> button(dlg, "ats.ak.editButton").doClick());
        final ApiKeysDialog apiKeys = window(ApiKeysDialog.class);
        final ApiKeyTable table = edt(() -> find(apiKeys, ApiKeyTable.class, t -> true));
        final ApiAuth auth = ApiAuth.from(sub.getApiKey());
        final int count = new AtsApiClient(null).pub().getApiKeys(auth).length;
        // The table must list as many API keys as the service returns for this subscription's
        // auth.
        assertEquals(count, edt(() -> table.getRowCount()).intValue());
        // the subscription's own key cannot be deleted
        edt(() -> {
            select(table, sub.getApiKeyId());
            return null;
        });
        assertFalse(edt(() -> button(apiKeys, "ats.apk.delButton").isEnabled()));

        // A second key created on the service after the dialog opened; the table shows it only
        // after refresh-all-apk.
        final ApiKey other = newApiKey();
        later(() -> table.getActionMap().get("refresh-all-apk").actionPerformed(new ActionEvent(table, 0, null)));
        waitFor("listed again", () -> table.getRowCount() == count + 1);
        edt(() -> {
            select(table, other.getId());
            return null;
        });
        later(() -> button(apiKeys, "ats.apk.delButton").doClick());
        answer("Delete", JOptionPane.YES_OPTION);
        waitFor("API key deleted", () -> table.getRowCount() == count);
        // The deletion must also be seen on the service.
        assertEquals(count, new AtsApiClient(null).pub().getApiKeys(auth).length);
        close(apiKeys);
        close(dlg);
        close(keys);
    }

    /**
     * No dialog shows these changes in place (subscriptions are renamed through their list, API
     * keys show only their id), so the table models are asked directly.
     */
    @Test
    public void subscriptionAndApiKeyChangedInPlaceUpdateTheirRow() {
        final SubscriptionTableModel subs = new SubscriptionTableModel(null);
        final ApiKeyTableModel keys = new ApiKeyTableModel();
        final ApiKey key = new ApiKey("key-1", "secret-1");
        subs.update(subscription("Old name", key));
        keys.update(new ApiKeyFace(key));
        // A second update with the same key but a new name must report row 0 as updated.
        assertEquals(Arrays.asList(0), updatedRows(subs, () -> subs.update(subscription("New name", key))));
        // The same key id with another secret counts as the same row.
        assertEquals(Arrays.asList(0), updatedRows(keys, () -> keys.update(new ApiKeyFace(new ApiKey("key-1", "secret-2")))));
    }

    @Test
    public void connectionWithAnAccessKeyIsSavedAndAWrongSecretRefused() throws Exception {
        final ApiAuth auth = ApiAuth.from(addSubscription().getApiKey());
        // Key made straight on the service on the azure-westeurope server, whose details the saved
        // connection is expected to take.
        final AccessKey key = new AtsApiClient(null).pub().createAccessKey(auth, AzureStorageSpec.builder()
                .withContainer("cont2").withPath("/").withCredentials(AzureCredentials.builder().withAccount("acct2")
                        .withKey("azure-key-2").withStorageEndpoint("blob.core.windows.net").build()).build(),
                "azure-westeurope");
        final ConnManagerDialog cm = openConnections(sFrame);
        // Mode index 2 leads to the page with the access-key id and secret fields; index 1, used
        // below, leads to the subscription page.
        final CreateConnectionDialog dlg = newConnection(cm, 2);
        edt(() -> {
            field(dlg, "ats.connection.name").setText("Node key");
            field(dlg, "access-key.id").setText(key.getId());
            field(dlg, "access-key.secret").setText("wrong");
            return null;
        });
        later(() -> button(dlg, "ok").doClick());
        // The wrong secret is refused with a 401, and the creation dialog stays open for another
        // try.
        closeError("401");
        assertTrue(dlg.isShowing());
        edt(() -> {
            field(dlg, "access-key.secret").setText(key.getSecret());
            return null;
        });
        final Peer peer = finish(cm, dlg, "Node key");
        assertEquals(key.getId(), peer.getUser());
        assertEquals(key.getSecret(), peer.getPass());
        assertEquals("https://127.0.0.1:9092", peer.getHost());
        assertEquals(33001, peer.getSshPort());
        assertEquals("westeurope", JsonProcessor.DEFAULT.fromString(peer.getAtsServerInfo(), TransferServerInfo.class).getRegion());
        final String uuid = peer.getUuid();
        // The user saved under PEER_<uuid>_USER is the access key's id.
        assertEquals(key.getId(), Context.getUiConf().getUserProperties().getProperty("PEER_" + uuid + "_USER"));
    }

    @Test
    public void connectionFromTheChosenSubscriptionGetsANewAccessKey() throws Exception {
        final SubscriptionFace sub = addSubscription();
        final ConnManagerDialog cm = openConnections(sFrame);
        final CreateConnectionDialog dlg = newConnection(cm, 1);
        // The subscription combo is the one whose selection is a SubscriptionFace; it must default
        // to the subscription just added.
        final JComboBox<?> subs = waitFor("subscriptions", () -> find(dlg, JComboBox.class, c -> c.getSelectedItem() instanceof SubscriptionFace));
        assertEquals(sub.getApiKeyId(), ((SubscriptionFace) subs.getSelectedItem()).getApiKeyId());
        fillAzure(dlg, "Sub blob", "acct3", "cont3/in");
        final Peer peer = finish(cm, dlg, "Sub blob");
        // The connection's user is the id of a new access key on the service, and that key's
        // secret is its password.
        final AccessKey key = serverKey(ApiAuth.from(sub.getApiKey()), peer.getUser());
        assertNotNull(key);
        assertEquals("/cont3/in", key.getStorage().getFullPath());
        assertEquals(key.getSecret(), peer.getPass());
        assertEquals("standin-subscription", peer.getAtsSubscriptionId());
        assertEquals("standin-user", peer.getAtsUserId());
        assertEquals("eastus", JsonProcessor.DEFAULT.fromString(peer.getAtsServerInfo(), TransferServerInfo.class).getRegion());
    }

    @Test
    public void oauthSignInGivesTheConnectionItsSubscriptionAndAWrongCodeIsRefused() throws Exception {
        final ApiAuth auth = ApiAuth.from(addSubscription().getApiKey());
        final ConnManagerDialog cm = openConnections(sFrame);
        final CreateConnectionDialog dlg = newConnection(cm, 1);
        edt(() -> {
            // UNKNOWN_SUBSCRIPTION makes OK lead to the new-subscription page and then to the
            // OAuth sign-in.
            find(dlg, JComboBox.class, c -> c.getSelectedItem() instanceof SubscriptionFace)
                    .setSelectedItem(SubscriptionFace.UNKNOWN_SUBSCRIPTION);
            return null;
        });
        fillAzure(dlg, "Signed in", "acct4", "cont4");
        later(() -> button(dlg, "ok").doClick());
        waitFor("new subscription page", () -> find(dlg, AtsCreateSubscriptionSelector.class, s -> true));

        later(() -> button(dlg, "ok").doClick());
        OauthDialog oauth = window(OauthDialog.class);
        // The authorization URL is fetched as a browser would; the code sits between <pre> and
        // </pre>, and +5 skips the five characters of "<pre>".
        final String page = get(new URL(urlField(oauth, "OauthDialog.mAuthorizationUrlField")));
        final String code = page.substring(page.indexOf("<pre>") + 5, page.indexOf("</pre>"));
        // A wrong code produces an invalid_grant error, and the creation dialog is still showing.
        enter(oauth, "OauthDialog.mAuthorizationCodeField", "wrong-code");
        closeError("invalid_grant");
        assertTrue(dlg.isShowing());

        // OK again reopens the sign-in, and this time the real code is entered.
        later(() -> button(dlg, "ok").doClick());
        oauth = window(OauthDialog.class);
        enter(oauth, "OauthDialog.mAuthorizationCodeField", code);
        final Peer peer = save(cm, dlg, "Signed in");
        assertEquals("standin-user", peer.getAtsUserId());
        assertEquals("standin-subscription", peer.getAtsSubscriptionId());
        // The path "cont4" is expected on the service as "/cont4/".
        assertEquals("/cont4/", serverKey(auth, peer.getUser()).getStorage().getFullPath());
        assertEquals("standin-user", Context.getUiConf().getUserProperties().getProperty("PEER_" + peer.getUuid() + "_ATS_USER_ID"));
    }

    @Test
    public void accessKeysOfAStoppedServiceOrOfAnUnknownApiKeyAreReported() throws Exception {
        final SubscriptionFace sub = addSubscription();
        final int port;
        // A free port is bound and closed again, so nothing listens there and the client gets
        // "Connection refused".
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty(CONFIG, config("http://127.0.0.1:" + port));
        AccessKeyDialog dlg;
        try {
            // The error is closed first, then the keys dialog is expected with Add disabled.
            later(() -> chooseAccessKeys());
            closeError("Connection refused");
            dlg = window(AccessKeyDialog.class);
            assertFalse(edt(() -> button(dlg, "ats.ak.addButton").isEnabled()));
            close(dlg);
        } finally {
            // Restored in finally so the tests that follow reach the service again.
            System.setProperty(CONFIG, config(sStandIn.getUrl()));
        }

        // the subscription's API key is deleted with another one
        new AtsApiClient(null).pub().deleteApiKey(ApiAuth.from(newApiKey()), sub.getApiKey());
        later(() -> chooseAccessKeys());
        closeError("401");
        close(window(AccessKeyDialog.class));
    }

    // ---------------------------------------------------------------------------------------------

    private static String config(final String pUrl) {
        return "{\"url\":\"" + pUrl + "\"}";
    }

    /** A new API key, signed in for on the stand-in's page as a browser would. */
    private static ApiKey newApiKey() throws Exception {
        // createApiKey gives a page address, and signedInKey reads the key from that page.
        return signedInKey(new AtsApiClient(null).pub().createApiKey(null, "made by the test").toURL());
    }

    private static ApiKey signedInKey(final URL pPage) throws Exception {
        final String page = get(pPage);
        // The page holds the key's JSON between <pre> tags with its quotes written as &quot;; they
        // are turned back into quotes before parsing.
        final String json = page.substring(page.indexOf("<pre>") + 5, page.indexOf("</pre>")).replace("&quot;", "\"");
        return JsonProcessor.DEFAULT.fromString(json, ApiKey.class);
    }

    /** Adds (again) the stand-in's subscription with a new API key, as the program does for a key given. */
    private static SubscriptionFace addSubscription() throws Exception {
        // FromSubscriptionAction runs on the EDT against the program's own subscription manager.
        // The test at the top then sees its API key as the active subscription's.
        final ApiKey key = newApiKey();
        return edt(() -> {
            final FromSubscriptionAction add = new FromSubscriptionAction(Context.getAtsSubscriptionManager(), key);
            add.run();
            assertTrue(add.getResult());
            return add.getAtsSubscription();
        });
    }

    private static String get(final URL pUrl) throws Exception {
        try (InputStream in = pUrl.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void chooseAccessKeys() {
        // Searches every menu of the main window for the item by its text and clicks it; it fails
        // if no such item exists.
        for (int i = 0; i < sFrame.getJMenuBar().getMenuCount(); i++) {
            for (Component c : sFrame.getJMenuBar().getMenu(i).getMenuComponents()) {
                if (c instanceof JMenuItem && "Access Keys...".equals(((JMenuItem) c).getText())) {
                    ((JMenuItem) c).doClick();
                    return;
                }
            }
        }
        throw new AssertionError("No menu item Access Keys...");
    }

    private static AccessKeyDialog openAccessKeys() throws Exception {
        later(() -> chooseAccessKeys());
        // the keys of the active subscription are listed before the dialog shows
        return window(AccessKeyDialog.class);
    }

    private static void close(final OKCancelDialog pDlg) throws Exception {
        // Closes through the Cancel action and waits until the dialog is hidden.
        later(() -> button(pDlg, pDlg.getCancelAction()).doClick());
        waitFor("closed", () -> !pDlg.isShowing());
    }

    /** The key of the table with this id. */
    private static AccessKeyFace row(final AccessKeyTable pTable, final String pId) {
        return row(pTable, pId, null);
    }

    /** The key of the table with this id or full path, other than pNot. */
    private static AccessKeyFace row(final AccessKeyTable pTable, final String pText, final AccessKeyFace pNot) {
        for (AccessKeyFace k : pTable.getTableModel().getAllAccessKeys()) {
            if (k != pNot && (pText.equals(k.getAccessKey().getId())
                    || pText.equals(k.getAccessKey().getStorage().getFullPath()))) {
                return k;
            }
        }
        return null;
    }

    /** Selects the row of the table whose access key or API key has the id. */
    private static void select(final JTable pTable, final String pId) {
        // viewRow gives a view index, which setRowSelectionInterval takes, so selection stays
        // right when the table is sorted.
        final int i = viewRow(pTable, pId);
        pTable.setRowSelectionInterval(i, i);
    }

    /** The shown row of the table whose access key or API key has the id. */
    /** Edits the full path of the key selected in the dialog and saves it. */
    private static void editFullPath(final AccessKeyDialog pDialog, final String pPath) throws Exception {
        later(() -> button(pDialog, "ats.ak.editButton").doClick());
        final EditAccessKeyDialog edit = window(EditAccessKeyDialog.class);
        edt(() -> {
            // Only the Azure path field is set, so this edits Azure keys only.
            field(edit, "azu-full-path").setText(pPath);
            return null;
        });
        later(() -> button(edit, edit.getOkAction()).doClick());
        waitFor("edited", () -> !edit.isShowing());
    }

    private static int viewRow(final JTable pTable, final String pId) {
        for (int i = 0; i < pTable.getRowCount(); i++) {
            // Column 0 holds the face object itself, whether for an access key or an API key. When
            // no row matches, the method throws, so select fails immediately.
            final Object v = pTable.getValueAt(i, 0);
            if ((v instanceof AccessKeyFace && pId.equals(((AccessKeyFace) v).getAccessKey().getId()))
                    || (v instanceof ApiKeyFace && pId.equals(((ApiKeyFace) v).getApiKey().getId()))) {
                return i;
            }
        }
        throw new AssertionError("No row " + pId);
    }

    private static SubscriptionFace subscription(final String pName, final ApiKey pKey) {
        final AtsSubscription sub = new AtsSubscription();
        // Fixed id "sub-1", so two calls with different names stand for the same subscription.
        sub.setId("sub-1");
        sub.setName(pName);
        return new SubscriptionFace(sub, pKey, false);
    }

    /** The rows the model reports updated while pChange runs. */
    private static List<Integer> updatedRows(final TableModel pModel, final Runnable pChange) {
        final List<Integer> rows = new ArrayList<Integer>();
        // Only UPDATE events are recorded, with their first row. The listener is attached just
        // while pChange runs on the calling thread.
        final TableModelListener l = e -> {
            if (e.getType() == TableModelEvent.UPDATE) {
                rows.add(e.getFirstRow());
            }
        };
        pModel.addTableModelListener(l);
        pChange.run();
        pModel.removeTableModelListener(l);
        return rows;
    }

    private static AccessKey serverKey(final ApiAuth pAuth, final String pId) throws Exception {
        // Looks the key up on the service by id and returns null when it is absent; the delete
        // test relies on that null.
        for (AccessKey k : new AtsApiClient(null).pub().getAccessKeys(pAuth)) {
            if (k.getId().equals(pId)) {
                return k;
            }
        }
        return null;
    }

    /** Exports or imports through the menu of the dialog, choosing pFile. */
    private static void chooseFile(final AccessKeyDialog pDlg, final String pItem, final File pFile) throws Exception {
        edt(() -> {
            button(pDlg, "ats.ak.impexpButton").doClick();
            return null;
        });
        // The import/export button opens a popup whose item is searched for by text in every
        // window.
        final JMenuItem item = waitFor(pItem, () -> {
            for (Window w : Window.getWindows()) {
                final JMenuItem i = find(w, JMenuItem.class, m -> pItem.equals(m.getText()));
                if (i != null) {
                    return i;
                }
            }
            return null;
        });
        later(() -> {
            ((JPopupMenu) item.getParent()).setVisible(false);
            item.doClick();
        });
        final JFileChooser chooser = chooser();
        later(() -> {
            chooser.setSelectedFile(pFile);
            chooser.approveSelection();
        });
    }

    /** The file chooser of a showing window. */
    private static JFileChooser chooser() throws Exception {
        return waitFor("file chooser", () -> {
            for (Window w : Window.getWindows()) {
                // the main window's local pane is a file chooser too
                final JFileChooser c = w.isShowing() && w != sFrame ? find(w, JFileChooser.class, f -> true) : null;
                if (c != null) {
                    return c;
                }
            }
            return null;
        });
    }

    /** The showing option pane whose message holds the text. */
    private static JOptionPane optionPane(final String pText) throws Exception {
        return waitFor("message " + pText, () -> {
            for (Window w : Window.getWindows()) {
                // Matches on the message and on the text of every nested component, so messages
                // built from components are found too.
                final JOptionPane p = w.isShowing() ? find(w, JOptionPane.class, o -> textOf(o).contains(pText)) : null;
                if (p != null) {
                    return p;
                }
            }
            return null;
        });
    }

    private static String textOf(final Component pComponent) {
        final StringBuilder sb = new StringBuilder();
        // Collects the text of a String message, text component or label, then appends the text of
        // every child recursively, separated by spaces.
        if (pComponent instanceof JOptionPane && ((JOptionPane) pComponent).getMessage() instanceof String) {
            sb.append(((JOptionPane) pComponent).getMessage());
        } else if (pComponent instanceof JTextComponent) {
            sb.append(((JTextComponent) pComponent).getText());
        } else if (pComponent instanceof javax.swing.JLabel) {
            sb.append(((javax.swing.JLabel) pComponent).getText());
        }
        if (pComponent instanceof Container) {
            for (Component c : ((Container) pComponent).getComponents()) {
                sb.append(' ').append(textOf(c));
            }
        }
        return sb.toString();
    }

    private static void closeError(final String pText) throws Exception {
        answer(pText, JOptionPane.OK_OPTION);
    }

    private static void answer(final String pText, final int pValue) throws Exception {
        final JOptionPane pane = optionPane(pText);
        // Setting the value answers the option pane; the wait then confirms it has closed.
        later(() -> pane.setValue(pValue));
        waitFor("answered", () -> !pane.isShowing());
    }

    /** Adds a subscription with the API key pasted into the dialog; a wrong secret when pWrong. */
    private static ApiKey pasteApiKey(final SubscriptionDialog pSubs, final boolean pWrong) throws Exception {
        later(() -> button(pSubs, "ats.ak.addButton").doClick());
        // The dialog looked for is the showing OKCancelDialog that contains an
        // AtsCreateSubscriptionSelector.
        final OKCancelDialog choice = waitFor("new subscription", () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof OKCancelDialog && w.isShowing() && find((OKCancelDialog) w, AtsCreateSubscriptionSelector.class, s -> true) != null) {
                    return (OKCancelDialog) w;
                }
            }
            return null;
        });
        later(() -> button(choice, "ok").doClick());
        final ApiKeyDialog paste = window(ApiKeyDialog.class);
        // The real key is obtained from the dialog's URL as a browser would. Its JSON is pasted
        // with the secret replaced by "wrong" when pWrong is set, but the real key is returned
        // either way.
        final ApiKey key = signedInKey(new URL(urlField(paste, "ApiKeyDialog.mAuthorizationUrlField")));
        enter(paste, "ApiKeyDialog.mApiKeyField", JsonProcessor.DEFAULT.toString(pWrong ? new ApiKey(key.getId(), "wrong") : key));
        return key;
    }

    private static String urlField(final Window pDlg, final String pName) throws Exception {
        return edt(() -> find(pDlg, JTextComponent.class, t -> pName.equals(t.getName())).getText());
    }

    /** Types the text into the named field of the dialog and presses OK. */
    private static void enter(final OKCancelDialog pDlg, final String pName, final String pText) throws Exception {
        edt(() -> {
            find(pDlg, JTextComponent.class, t -> pName.equals(t.getName())).setText(pText);
            return null;
        });
        later(() -> button(pDlg, pDlg.getOkAction()).doClick());
    }

    /** Adds a connection in the mode of the radio button with this index and goes to its page. */
    private static CreateConnectionDialog newConnection(final ConnManagerDialog pCm, final int pMode) throws Exception {
        later(() -> button(pCm, "mAddButton").doClick());
        final CreateConnectionDialog dlg = window(CreateConnectionDialog.class);
        edt(() -> {
            final List<JRadioButton> modes = new ArrayList<JRadioButton>();
            // ArrayList.add always returns true, so the predicate is always false; find therefore
            // visits every radio button and collects them in order.
            find(dlg, JRadioButton.class, r -> !modes.add(r));
            modes.get(pMode).doClick();
            return null;
        });
        later(() -> button(dlg, "ok").doClick());
        // The mode page is reached once no radio buttons remain and the connection name field
        // exists.
        waitFor("mode page", () -> find(dlg, JRadioButton.class, r -> true) == null
                && field(dlg, "ats.connection.name") != null);
        // the subscription page lists the transfer servers when it shows
        waitFor("servers", () -> {
            for (Window w : Window.getWindows()) {
                // Waits until no showing dialog carries the ats-api info title.
                if (w instanceof JDialog && w.isShowing()
                        && Messages.getString("ats-api.action.info.title").equals(((JDialog) w).getTitle())) {
                    return false;
                }
            }
            return true;
        });
        return dlg;
    }

    private static void fillAzure(final CreateConnectionDialog pDlg, final String pName, final String pAccount,
            final String pPath) throws Exception {
        // Waits for a combo that lists AZURE among its items.
        final JComboBox<?> types = waitFor("storage types", () -> find(pDlg, JComboBox.class, c -> {
            for (int i = 0; i < c.getItemCount(); i++) {
                if (c.getItemAt(i) == StorageType.AZURE) {
                    return true;
                }
            }
            return false;
        }));
        edt(() -> {
            types.setSelectedItem(StorageType.AZURE);
            field(pDlg, "ats.connection.name").setText(pName);
            return null;
        });
        // A separate edt run after the type is chosen, so the Azure fields are looked up only once
        // the type change has been handled.
        edt(() -> {
            field(pDlg, "azu-account-name").setText(pAccount);
            // The access key is derived from the account, so "acct3" gives "key-of-acct3".
            field(pDlg, "azu-access-key").setText("key-of-" + pAccount);
            field(pDlg, "azu-full-path").setText(pPath);
            return null;
        });
    }

    /** Presses OK of the creation, then saves with the connection manager; returns the saved connection. */
    private static Peer finish(final ConnManagerDialog pCm, final CreateConnectionDialog pDlg, final String pName)
            throws Exception {
        later(() -> button(pDlg, "ok").doClick());
        return save(pCm, pDlg, pName);
    }

    /** Once the creation has closed, presses OK of the connection manager; returns the saved connection. */
    private static Peer save(final ConnManagerDialog pCm, final CreateConnectionDialog pDlg, final String pName)
            throws Exception {
        // Waits for the creation to close and for the manager's OK to close its dialog. It then
        // finds the saved connection by name in the program's PeerManager.
        waitFor("created", () -> !pDlg.isShowing());
        later(() -> button(pCm, pCm.getOkAction()).doClick());
        waitFor("saved", () -> !pCm.isShowing());
        final Peer peer = edt(() -> {
            for (Peer p : Context.getPeerManager().getPeers()) {
                if (pName.equals(p.getName())) {
                    return p;
                }
            }
            return null;
        });
        assertNotNull(pName, peer);
        // A saved connection must carry transfer-server info, never an empty string.
        assertNotEquals("", peer.getAtsServerInfo());
        return peer;
    }
}
