/*
 * Builds the panel for an Azure connection given by account name and key, plus a target path field
 * and a browse button. The fields bind to the loginId, loginKey and tgtDir properties of the
 * AzureStoragePm that the peer model returns for AZURE. When the path field is empty, it shows the
 * effective target directory as an overlay. The account and key fields carry the validation keys
 * AzureStorageValidator reports on. The browse button's enabled state is recomputed on each new
 * peer validation result.
 */
package connection.azure.view;

import solrafen.frameworks.ui.dev.ComponentTester2;
import solrafen.frameworks.ui.swing.OverlayTextField;
import solrafen.frameworks.ui.view.AsComponentFactory;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.adapter.Bindings;
import com.jgoodies.binding.beans.PropertyConnector;
import com.jgoodies.binding.value.ComponentValueModel;
import com.jgoodies.validation.view.ValidationComponentUtils;

import connection.PeerPm;
import connection.azure.AzureStoragePm;
import connection.clouds.view.CloudStorageView;
import connection.storage.StorageE;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class AzureStorageView extends CloudStorageView {

    /**
     * Refreshes browse availability whenever the peer's validation result changes.
     */
    private class PeerValidationListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent pEvt) {
            updateBrowseBtnEnabled();
        }
    }

    /**
     * Opens the panel on its own, with a new PeerPm, through ComponentTester2.
     */
    public static void main(String[] args) throws Exception {
        ComponentTester2.launch(new AzureStorageView());
    }

    private final JTextField mAccountField;
    private final JLabel mAccountLabel;

    private final JPasswordField mKeyField;
    private final JLabel mKeyLabel;
    private final OverlayTextField mPathField;

    private final JLabel mPathLabel;

    /**
     * Uses a fresh PeerPm that no other view shares.
     */
    public AzureStorageView() {
        this(new PeerPm());
    }

    @SuppressWarnings("unchecked")
    public AzureStorageView(PeerPm pPeerPm) {
        super(pPeerPm);

        // The cast relies on the peer returning an AzureStoragePm for AZURE.
        AzureStoragePm storagePm = (AzureStoragePm) mPeerPm.getStoragePm(StorageE.AZURE);

        // Three equal-height rows; column 2 holds only the browse button and takes the spare
        // width.
        setLayout(new MigLayout("", "0[][][grow]0", "0[sg][sg][sg]0"));

        AsComponentFactory factory = AsComponentFactory.getInstance();
        // account field
        ComponentValueModel model = storagePm.getComponentModel("loginId");
        // With false, each edit is committed to loginId at once instead of on focus loss.
        mAccountField = BasicComponentFactory.createTextField(model, false);
        mAccountField.setName("AzureStorageView.mAccountField");
        mAccountField.setColumns(20);
        // Validation messages keyed "loginId" are shown against this field.
        ValidationComponentUtils.setMessageKey(mAccountField, "loginId");
        mAccountLabel = factory.createComponentLabel(Messages.getString("AzureStorageView.account.label"), mAccountField, model); //$NON-NLS-1$
        mAccountLabel.setName("AzureStorageView.mAccountLabel");
        mAccountLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        add(mAccountLabel, "cell 0 0,alignx trailing");
        add(mAccountField, "cell 1 0");
        // key field
        model = storagePm.getComponentModel("loginKey");
        // The key is masked on screen and committed to loginKey on each edit, the same way as the
        // account.
        mKeyField = BasicComponentFactory.createPasswordField(model, false);
        mKeyField.setName("AzureStorageView.mKeyField");
        mKeyField.setColumns(20);
        // Tied to the "loginKey" errors that AzureStorageValidator produces for a blank key.
        ValidationComponentUtils.setMessageKey(mKeyField, "loginKey");
        mKeyLabel = factory.createComponentLabel(Messages.getString("AzureStorageView.key.label"), mKeyField, model);
        mKeyLabel.setName("AzureStorageView.mKeyLabel");
        mKeyLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        add(mKeyLabel, "cell 0 1,alignx trailing");
        add(mKeyField, "cell 1 1");
        // path field
        model = storagePm.getComponentModel("tgtDir");
        mPathField = new OverlayTextField();
        mPathField.setName("AzureStorageView.mPathField");
        // Edits go to tgtDir, and setTargetPath writes through this same binding.
        Bindings.bind(mPathField, model, false);
        mPathField.setColumns(20);
        mPathLabel = factory.createComponentLabel(Messages.getString("AzureStorageView.path.label"), mPathField, model);
        mPathLabel.setName("AzureStorageView.mPathLabel");
        mPathLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        add(mPathLabel, "cell 0 2,alignx trailing");
        add(mPathField, "cell 1 2");
        // overlay text
        model = storagePm.getComponentModel("effectiveTgtDir");
        // connectAndUpdate copies the effective directory into emptyOverlay at once and again on
        // every change, so the hint stays current while the field is empty.
        PropertyConnector.connectAndUpdate(model, mPathField, "emptyOverlay");
        mPathField.setEmptyOverlaySuffix(PATH_OVERLAY_SUFFIX);
        // browse button
        JButton browseButton = new JButton(mBrowseAction);
        // The button shares mBrowseAction, so the action's enabled state also enables or disables
        // the button.
        add(browseButton, "cell 2 2");
        // No periodic revalidation is scheduled here, so browse availability changes only when a
        // new validation result is published.
        mPeerPm.getValidationResultModel().addPropertyChangeListener("result", new PeerValidationListener());
    }

    @Override
    public Component[] getFirstColumnComponents() {
        // All three labels are returned, so an enclosing form can align them.
        return new Component[]{mAccountLabel, mKeyLabel, mPathLabel};
    }

    @Override
    public StorageE getType() {
        return StorageE.AZURE;
    }

    /**
     * Returns the label for loginId or loginKey, and null for any other property name, including
     * null.
     */
    public static String getPropertyLabel(String pProperty) {
        if ("loginId".equals(pProperty))
            return Messages.getString("AzureStorageView.account.label"); //$NON-NLS-1$
        if ("loginKey".equals(pProperty))
            return Messages.getString("AzureStorageView.key.label"); //$NON-NLS-1$
        return null;
    }

    @Override
    protected void setTargetPath(String pPath) {
        // Replaces the field text; through the binding, the new path reaches tgtDir.
        mPathField.setText(pPath);
    }
}
