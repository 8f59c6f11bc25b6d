/*
 * Main S3 connection panel with access id, secret key and bucket path fields, plus a Browse
 * button. The fields are bound to the S3 storage model held by the peer presentation model. The
 * path field's emptyOverlay property follows the model's effectiveTgtDir, with a fixed suffix. A
 * listener on the peer's validation result re-evaluates whether Browse is enabled whenever the
 * result changes.
 */
package connection.aws.view;

import solrafen.frameworks.ui.dev.ComponentTester2;
import solrafen.frameworks.ui.swing.OverlayTextField;
import solrafen.frameworks.ui.view.AsComponentFactory;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.adapter.Bindings;
import com.jgoodies.binding.beans.PropertyConnector;
import com.jgoodies.binding.value.ComponentValueModel;
import com.jgoodies.validation.ValidationResultModel;
import com.jgoodies.validation.view.ValidationComponentUtils;

import connection.PeerPm;
import connection.aws.S3StoragePm;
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

public class S3StorageView extends CloudStorageView {

    public static void main(String[] pArgs) throws Exception {
        ComponentTester2.launch(new S3StorageView());
    }

    private final JTextField mAccountField;

    private final JLabel mAccountLabel;

    private final JPasswordField mKeyField;

    private final JLabel mKeyLabel;

    private final OverlayTextField mPathField;

    private final JLabel mPathLabel;

    public S3StorageView() {
        // Standalone use creates its own peer model, which must supply an S3 storage model for the
        // cast below.
        this(new PeerPm());
    }
    
    /**
     * Re-checks the Browse button on every validation result change, so fixing a field can enable
     * it with no other user action.
     */
    private class PeerValidationListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent pEvt) {
            updateBrowseBtnEnabled();
        }
        
    }

    public S3StorageView(PeerPm pPeerPm) {
        super(pPeerPm);

        AsComponentFactory factory = AsComponentFactory.getInstance();

        // The cast assumes the peer keeps an S3StoragePm registered under StorageE.S3.
        S3StoragePm storagePm = (S3StoragePm) mPeerPm
                .getStoragePm(StorageE.S3);

        // The three rows share a size group so they have equal height; the third column holds the
        // Browse button beside the path.
        setLayout(new MigLayout("", "0[][][grow]0", "0[sg][sg][sg]0"));

        // loginId
        ComponentValueModel model = storagePm.getComponentModel("loginId");
        // Edits commit to loginId on each keystroke; the message key matches the validator's
        // loginId errors.
        mAccountField = BasicComponentFactory.createTextField(model, false);
        mAccountField.setName("S3StorageView.mAccountField");
        mAccountField.setColumns(20);
        ValidationComponentUtils
                .setMessageKey(mAccountField, "loginId");
        mAccountLabel = factory
                .createComponentLabel(
                        Messages.getString("S3StorageView.id.label"),
                        mAccountField, model);
        mAccountLabel.setName("S3StorageView.mAccountLabel");
        mAccountLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        add(mAccountLabel, "cell 0 0,alignx trailing");
        add(mAccountField, "cell 1 0");

        // loginKey
        model = storagePm.getComponentModel("loginKey");
        // A password field hides the secret key while binding it the same way as the id field.
        mKeyField = BasicComponentFactory.createPasswordField(model, false);
        mKeyField.setName("S3StorageView.mKeyField");
        mKeyField.setColumns(20);
        ValidationComponentUtils
                .setMessageKey(mKeyField, "loginKey");
        mKeyLabel = factory
                .createComponentLabel(
                        Messages.getString("S3StorageView.key.label"),
                        mKeyField, model);
        mKeyLabel.setName("S3StorageView.mKeyLabel");
        mKeyLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        add(mKeyLabel, "cell 0 1,alignx trailing");
        add(mKeyField, "cell 1 1");

        model = storagePm.getComponentModel("tgtDir");
        mPathField = new OverlayTextField();
        mPathField.setName("S3StorageView.mPathField");
        // Bound by hand because the overlay field is not created by the binding factory; false
        // again commits on each keystroke.
        Bindings.bind(mPathField, model, false);
        mPathField.setColumns(20);
        ValidationComponentUtils
                .setMessageKey(mPathField, "tgtDir");
        mPathLabel = factory
                .createComponentLabel(
                        Messages.getString("S3StorageView.bucket.label"),
                        mPathField, model);
        mPathLabel.setName("S3StorageView.mPathLabel");
        mPathLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        add(mPathLabel, "cell 0 2,alignx trailing");
        add(mPathField, "cell 1 2");

        model = storagePm.getComponentModel("effectiveTgtDir");
        // Copies the current effectiveTgtDir into the field's emptyOverlay property at once, then
        // keeps the two in sync.
        PropertyConnector.connectAndUpdate(model, mPathField, "emptyOverlay");
        mPathField.setEmptyOverlaySuffix(PATH_OVERLAY_SUFFIX);
        
        //Browse
        JButton browseButton = new JButton(mBrowseAction);
        add(browseButton, "cell 2 2");
        
        mPeerPm.getValidationResultModel().addPropertyChangeListener(
                ValidationResultModel.PROPERTY_RESULT, new PeerValidationListener());
    }

    @Override
    public Component[] getFirstColumnComponents() {
        return new Component[] { mAccountLabel, mKeyLabel, mPathLabel };
    }

    @Override
    public StorageE getType() {
        return StorageE.S3;
    }

    /**
     * Maps a property name to its field label. Only loginId and loginKey are known; any other
     * name, including null, yields null.
     */
    public static String getPropertyLabel(String pProperty) {
        if ("loginId".equals(pProperty)) {
            return Messages.getString("S3StorageView.id.label");
        } else if ("loginKey".equals(pProperty)) {
            return Messages.getString("S3StorageView.key.label");
        }

        return null;
    }

    @Override
    protected void setTargetPath(String pPath) {
        // Writing the text into the bound field pushes the new path into the tgtDir model through
        // the binding.
        mPathField.setText(pPath);
    }

}
