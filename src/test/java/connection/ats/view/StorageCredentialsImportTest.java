package connection.ats.view;

import static connection.Ui.edt;
import static connection.Ui.field;
import static connection.Ui.find;
import static connection.Ui.later;
import static connection.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Test;

import com.valrinex.ats.api.model.v1.TransferServerInfo;
import com.valrinex.ats.api.model.v1.ak.AccessKey;
import com.valrinex.ats.api.model.v1.ak.StorageType;

import connection.ats.model.EditMode;
import connection.ats.model.AccessKeyFace;
import connection.ats.model.TransferServers;
import solrafen.frameworks.ui.view.OKCancelDialog;

/**
 * Job 4: Bluemix credentials and a Google service-account key imported into the storage form of
 * an access key, as the access-key editor builds it.
 */
public class StorageCredentialsImportTest {

    private JFrame mFrame;

    @After
    public void closeFrame() throws Exception {
        edt(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
            return null;
        });
    }

    /** The access-key form, as the access-key editor makes it for a new key, showing the type. */
    private EditStorageSpecView show(final StorageType pType) throws Exception {
        return show(pType, TransferServerInfo.builder().withId("ts-1").withCloud(pType.getCloud().name())
                .withRegion("us-south").build());
    }

    /** The access-key form for a new key of the type, offering these servers. */
    private EditStorageSpecView show(final StorageType pType, final TransferServerInfo... pServers) throws Exception {
        return edt(() -> {
            final TransferServers servers = new TransferServers();
            servers.setTransferServers(pType, Arrays.asList(pServers));
            final EditAccessKeyView view = new EditAccessKeyView(new AccessKeyFace(AccessKey.builder().build()), servers,
                    EditMode.CREATE);
            mFrame = new JFrame();
            mFrame.add(view);
            mFrame.pack();
            mFrame.setVisible(true);
            find(view, JComboBox.class, c -> c.getItemCount() > 2).setSelectedItem(pType);
            return find(view, EditStorageSpecView.class, v -> true);
        });
    }

    private static <T extends Window> T window(final Class<T> pType) throws Exception {
        return waitFor(pType.getSimpleName(), () -> {
            for (Window w : Window.getWindows()) {
                if (pType.isInstance(w) && w.isShowing() && find(w, javax.swing.JComponent.class, c -> true) != null) {
                    return pType.cast(w);
                }
            }
            return null;
        });
    }

    @Test
    public void bluemixCredentialsFillTheKeystoneFieldsAndIncompleteOnesAreRefused() throws Exception {
        final EditStorageSpecView view = show(StorageType.IBM_SWIFT);
        final AbstractButton importButton = edt(() -> find(view, AbstractButton.class,
                b -> "Import...".equals(b.getText())));

        later(importButton::doClick);
        final OKCancelDialog dlg = window(OKCancelDialog.class);
        edt(() -> {
            find(dlg, JTextArea.class, t -> t.isEditable()).setText("{\"userId\":\"u-1\",\"region\":\"dallas\"}");
            return null;
        });
        later(() -> dlg.getOkAction().actionPerformed(null));
        final JOptionPane error = waitFor("the error", () -> showing(JOptionPane.class));
        assertTrue(String.valueOf(error.getMessage()), edt(() -> texts(error)).contains("[password, projectId, auth_url]"));
        edt(() -> {
            error.setValue(JOptionPane.OK_OPTION);
            return null;
        });
        waitFor("the error to close", () -> !error.isShowing());
        assertTrue(edt(() -> dlg.isShowing()));

        edt(() -> {
            find(dlg, JTextArea.class, t -> t.isEditable()).setText("{\"auth_url\":\"https://identity.standin.test/v3\","
                    + "\"projectId\":\"p-42\",\"region\":\"dallas\",\"userId\":\"u-1\",\"password\":\"pw-1\"}");
            return null;
        });
        later(() -> dlg.getOkAction().actionPerformed(null));
        waitFor("the dialog to close", () -> !dlg.isShowing());
        assertEquals("p-42", edt(() -> field(view, "ibm.keystone.project-id").getText()));
        assertEquals("u-1", edt(() -> field(view, "ibm.keystone.user-id").getText()));
        assertEquals("pw-1", edt(() -> field(view, "ibm.keystone.password").getText()));
    }

    @Test
    public void browseIsOffWhileTheChosenServerHasNoKeystoneEndpoint() throws Exception {
        final String cloud = StorageType.IBM_SWIFT.getCloud().name();
        final TransferServerInfo bare = TransferServerInfo.builder().withId("ts-2").withCloud(cloud).withRegion("eu-gb")
                .build();
        final EditStorageSpecView view = show(StorageType.IBM_SWIFT, TransferServerInfo.builder().withId("ts-1")
                .withCloud(cloud).withRegion("us-south").withKeystoneAuthUrl("https://identity.standin.test/v3").build(), bare);
        final AbstractButton browse = edt(() -> find(view, AbstractButton.class, b -> "Browse...".equals(b.getText())));
        edt(() -> {
            field(view, "ibm.keystone.project-id").setText("p-42");
            field(view, "ibm.keystone.user-id").setText("u-1");
            field(view, "ibm.keystone.password").setText("pw-1");
            return null;
        });
        assertTrue(edt(() -> browse.isEnabled()));

        edt(() -> {
            find(view, JComboBox.class, c -> c.getSelectedItem() instanceof TransferServerInfo).setSelectedItem(bare);
            return null;
        });
        assertFalse(edt(() -> browse.isEnabled()));
    }

    @Test
    public void serviceAccountKeyFileFillsTheGoogleFieldsAndAKeylessFileIsRefused() throws Exception {
        final KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        final String pem = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, new byte[] { 10 }).encodeToString(gen.generateKeyPair().getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n";
        final Path dir = Files.createTempDirectory("calsalor-gcs-key");
        final Path key = Files.write(dir.resolve("key.json"), ("{\"type\":\"service_account\",\"project_id\":\"gcs-proj\","
                + "\"private_key\":\"" + pem.replace("\n", "\\n") + "\",\"client_email\":\"svc@gcs-proj.standin.test\"}")
                        .getBytes(StandardCharsets.UTF_8));
        final Path keyless = Files.write(dir.resolve("keyless.json"),
                "{\"type\":\"service_account\",\"project_id\":\"x\"}".getBytes(StandardCharsets.UTF_8));
        final EditStorageSpecView view = show(StorageType.GOOGLE_GCS);
        final AbstractButton importButton = edt(() -> find(view, AbstractButton.class,
                b -> "Import Key...".equals(b.getText())));

        chooseFile(importButton, keyless);
        final JOptionPane error = waitFor("the error", () -> showing(JOptionPane.class));
        assertTrue(edt(() -> texts(error)).contains("The file is not a valid service account key."));
        edt(() -> {
            error.setValue(JOptionPane.OK_OPTION);
            return null;
        });
        assertEquals("", edt(() -> field(view, "gcs.client-email").getText()));

        chooseFile(importButton, key);
        waitFor("the imported key", () -> "svc@gcs-proj.standin.test".equals(field(view, "gcs.client-email").getText()));
        assertEquals("gcs-proj", edt(() -> field(view, "gcs.project-id").getText()));
        assertEquals(pem, edt(() -> view.getCredentialsPm().getComponentModel("privateKey").getValue()));
    }

    /** Presses the button and picks the file in the file chooser it opens. */
    private static void chooseFile(final AbstractButton pButton, final Path pFile) throws Exception {
        later(pButton::doClick);
        final JFileChooser chooser = waitFor("the file chooser", () -> showing(JFileChooser.class));
        edt(() -> {
            chooser.setSelectedFile(pFile.toFile());
            chooser.approveSelection();
            return null;
        });
    }

    /** The first showing component of the type in any dialog, or null. */
    private static <T extends java.awt.Component> T showing(final Class<T> pType) {
        for (Window w : Window.getWindows()) {
            if (w instanceof javax.swing.JDialog && w.isShowing() && find(w, pType, c -> true) != null) {
                return find(w, pType, c -> true);
            }
        }
        return null;
    }

    /** The texts of the labels and text areas under a component. */
    private static String texts(final java.awt.Container pRoot) {
        final StringBuilder sb = new StringBuilder();
        for (java.awt.Component c : pRoot.getComponents()) {
            if (c instanceof javax.swing.JLabel) {
                sb.append(((javax.swing.JLabel) c).getText()).append('\n');
            } else if (c instanceof javax.swing.text.JTextComponent) {
                sb.append(((javax.swing.text.JTextComponent) c).getText()).append('\n');
            }
            if (c instanceof java.awt.Container) {
                sb.append(texts((java.awt.Container) c));
            }
        }
        return sb.toString();
    }
}
