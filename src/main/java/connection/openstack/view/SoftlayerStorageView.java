/*
 * Builds the main Softlayer storage panel: user, API key, auth endpoint and path fields, each
 * bound to a property of the SoftlayerStoragePm that the shared PeerPm holds for
 * SOFTLAYER_SWIFT_V1. The text fields commit on every edit rather than on focus loss, so the model
 * and its validation see each keystroke. While the path field is empty, it shows the model's
 * effective target directory as an overlay. A listener on the peer's validation result re-checks
 * whether the button for the inherited browse action may be enabled.
 */
package connection.openstack.view;

import solrafen.frameworks.ui.dev.ComponentTester2;
import solrafen.frameworks.ui.swing.OverlayTextField;
import solrafen.frameworks.ui.view.AsComponentFactory;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.adapter.Bindings;
import com.jgoodies.binding.beans.PropertyConnector;
import com.jgoodies.binding.value.ComponentValueModel;
import com.jgoodies.validation.view.ValidationComponentUtils;

import connection.PeerPm;
import connection.clouds.view.CloudStorageView;
import connection.openstack.SoftlayerStoragePm;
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

public class SoftlayerStorageView extends CloudStorageView {

    public static void main(String[] args) throws Exception
    {
        // Opens this view on its own through ComponentTester2, with a fresh PeerPm from the
        // no-argument constructor.
        ComponentTester2.launch(new SoftlayerStorageView());
    }
    
    private final JTextField mUserField;
    private final JLabel mUserLabel;
    private final JPasswordField mApiKeyField;
    private final JLabel mApiKeyLabel;
    private final JTextField mAuthEndpointField;
    private final JLabel mAuthEndpointLabel;
    private final OverlayTextField mPathField;
    private final JLabel mPathLabel;
    
    /**
     * Calls the inherited updateBrowseBtnEnabled each time the peer's validation result changes,
     * so the browse button follows the current field values.
     */
    private class PeerValidationListener implements PropertyChangeListener
    {
        @Override
        public void propertyChange(PropertyChangeEvent pEvt)
        {
            updateBrowseBtnEnabled();
        }
    };
    
    public SoftlayerStorageView()
    {
        this(new PeerPm());
    }
    
    public SoftlayerStorageView(PeerPm pPeerPm)
    {
        super(pPeerPm);
        
        AsComponentFactory f = AsComponentFactory.getInstance();
        // The cast requires the PeerPm to hold a SoftlayerStoragePm under this key; any other type
        // throws ClassCastException here.
        SoftlayerStoragePm storagePm = (SoftlayerStoragePm)mPeerPm.getStoragePm(StorageE.SOFTLAYER_SWIFT_V1);
        ComponentValueModel model;
        
        // The columns are label, field, and a growing third column that holds only the browse
        // button on the path row.
        setLayout(new MigLayout(
                "",
                "0[][][grow]0",
                "0[sg][sg][sg]0"));

        model = storagePm.getComponentModel("loginId");
        // False means the text is committed to the model on each edit, not on focus loss.
        mUserField = BasicComponentFactory.createTextField(model, false);
        mUserField.setName("SoftlayerStorageView.mAccountField");
        mUserField.setColumns(20);
        // Links the field to validation messages keyed loginId, the same name as the bound
        // property, so errors on that property can be shown against this field.
        ValidationComponentUtils.setMessageKey(mUserField, "loginId");
        
        mUserLabel = f.createComponentLabel(Messages.getString("SoftlayerStorageView.username.label"), mUserField, model);
        mUserLabel.setName("SoftlayerStorageView.mAccountLabel");
        mUserLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        
        add(mUserLabel, "cell 0 0,alignx trailing");
        add(mUserField, "cell 1 0");
        
        model = storagePm.getComponentModel("loginKey");
        mApiKeyField = BasicComponentFactory.createPasswordField(model, false);
        mApiKeyField.setName("SoftlayerStorageView.mApiKeyField");
        mApiKeyField.setColumns(20);
        ValidationComponentUtils.setMessageKey(mApiKeyField, "loginKey");
        
        mApiKeyLabel = f.createComponentLabel(Messages.getString("SoftlayerStorageView.apikey.label"), mApiKeyField, model);
        mApiKeyLabel.setName("SoftlayerStorageView.mApiKeyLabel");
        mApiKeyLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        
        add(mApiKeyLabel, "cell 0 1,alignx trailing");
        add(mApiKeyField, "cell 1 1");
        
        model = storagePm.getComponentModel("authEndpoint");
        mAuthEndpointField = BasicComponentFactory.createTextField(model, false);
        mAuthEndpointField.setName("SoftlayerStorageView.mAuthEndpointField");
        mAuthEndpointField.setColumns(20);
        ValidationComponentUtils.setMessageKey(mAuthEndpointField, "authEndpoint");
        
        mAuthEndpointLabel = f.createComponentLabel(Messages.getString("SoftlayerStorageView.auth-endpoint.label"), mAuthEndpointField, model);
        mAuthEndpointLabel.setName("SoftlayerStorageView.mAuthEndpointLabel");
        mAuthEndpointLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        
        add(mAuthEndpointLabel, "cell 0 2,alignx trailing");
        add(mAuthEndpointField, "cell 1 2");
        
        // Store path.
        model = storagePm.getComponentModel("tgtDir");
        mPathField = new OverlayTextField();
        mPathField.setName("SoftlayerStorageView.mPathField");
        // Bound by hand rather than through BasicComponentFactory because the field must be an
        // OverlayTextField; false again commits on each edit.
        Bindings.bind(mPathField, model, false);
        mPathField.setColumns(20);
        mPathLabel = f.createComponentLabel(Messages.getString("SoftlayerStorageView.path.label"), mPathField, model);
        mPathLabel.setName("SoftlayerStorageView.mPathLabel");
        mPathLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        add(mPathLabel, "cell 0 3,alignx trailing");
        add(mPathField, "cell 1 3");
        
        // Effective store path.
        model = storagePm.getComponentModel("effectiveTgtDir");
        // connectAndUpdate copies effectiveTgtDir into the field's emptyOverlay now and on every
        // later change, so an empty path field shows the directory that will actually be used.
        PropertyConnector.connectAndUpdate(model, mPathField, "emptyOverlay");
        mPathField.setEmptyOverlaySuffix(PATH_OVERLAY_SUFFIX);
        
        JButton browseButton = new JButton(mBrowseAction);
        add(browseButton, "cell 2 3");
        
        // Listens only to the result property of the peer's validation model, not to the storage
        // fields themselves.
        mPeerPm.getValidationResultModel().addPropertyChangeListener(
                "result", 
                new PeerValidationListener());
    }

    @Override
    public Component[] getFirstColumnComponents()
    {
        // Row order is username, API key, auth endpoint, path; these are all the labels in column
        // 0.
        return new Component[] {mUserLabel, mApiKeyLabel, mAuthEndpointLabel, mPathLabel};
    }

    @Override
    public StorageE getType()
    {
        return StorageE.SOFTLAYER_SWIFT_V1;
    }

    /**
     * Returns the label for this view's property.
     * @param pProperty
     * @return The label or null if not found.
     */
    public static String getPropertyLabel(String pProperty)
    {
        // Maps only loginId and loginKey, using the same resource keys as the constructor's
        // labels; authEndpoint, tgtDir or a null argument fall through to null.
        if ("loginId".equals(pProperty))
        {
            return Messages.getString("SoftlayerStorageView.username.label");
        }
        else if ("loginKey".equals(pProperty))
        {
            return Messages.getString("SoftlayerStorageView.apikey.label");
        }
        
        return null;
    }

    /**
     * Updates the store path.
     * @param pPath
     */
    @Override
    protected void setTargetPath(String pPath)
    {
        // Setting the text of the bound field pushes the path into the tgtDir model as well, since
        // the binding commits on edit.
        mPathField.setText(pPath);
    }

}
