/*
 * Builds the main OpenStack Swift storage panel: account, key and path fields bound to the
 * SwiftStoragePm that the shared PeerPm holds for SWIFT. It follows the same scheme as the
 * Softlayer view but has no auth endpoint row, so the path field and browse button sit in row 2.
 * While the path field is empty it shows the effective target directory, and changes in peer
 * validation re-evaluate the enabled state of the inherited browse button.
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
import connection.openstack.SwiftStoragePm;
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

public class SwiftStorageView extends CloudStorageView {

    public static void main(String[] args) throws Exception
    {
        // Runs the view on its own on a fresh PeerPm through ComponentTester2.
        ComponentTester2.launch(new SwiftStorageView());
    }
    
    private final JTextField mAccountField;
    private final JLabel mAccountLabel;
    private final JPasswordField mKeyField;
    private final JLabel mKeyLabel;
    private final OverlayTextField mPathField;
    private final JLabel mPathLabel;
    
    /**
     * Re-runs the inherited updateBrowseBtnEnabled whenever the peer's validation result changes.
     */
    private class PeerValidationListener implements PropertyChangeListener
    {
        @Override
        public void propertyChange(PropertyChangeEvent pEvt)
        {
            updateBrowseBtnEnabled();
        }
    };
    
    public SwiftStorageView()
    {
        this(new PeerPm());
    }
    
    public SwiftStorageView(PeerPm pPeerPm)
    {
        super(pPeerPm);
        
        AsComponentFactory f = AsComponentFactory.getInstance();
        // Throws ClassCastException if the PeerPm holds anything but a SwiftStoragePm under
        // StorageE.SWIFT.
        SwiftStoragePm storagePm = (SwiftStoragePm)mPeerPm.getStoragePm(StorageE.SWIFT);
        ComponentValueModel model;
        
        setLayout(new MigLayout(
                "",
                "0[][][grow]0",
                "0[sg][sg][sg]0"));

        model = storagePm.getComponentModel("loginId");
        // False makes the field commit to loginId on each edit instead of on focus loss.
        mAccountField = BasicComponentFactory.createTextField(model, false);
        mAccountField.setName("SwiftStorageView.mAccountField");
        mAccountField.setColumns(20);
        // The message key equals the property name, which ties validation messages for loginId to
        // this field.
        ValidationComponentUtils.setMessageKey(mAccountField, "loginId");
        
        mAccountLabel = f.createComponentLabel(Messages.getString("SwiftStorageView.account.label"), mAccountField, model);
        mAccountLabel.setName("SwiftStorageView.mAccountLabel");
        mAccountLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        
        add(mAccountLabel, "cell 0 0,alignx trailing");
        add(mAccountField, "cell 1 0");
        
        model = storagePm.getComponentModel("loginKey");
        // The key is a password field, so its text is masked; it is bound to loginKey the same
        // way.
        mKeyField = BasicComponentFactory.createPasswordField(model, false);
        mKeyField.setName("SwiftStorageView.mKeyField");
        mKeyField.setColumns(20);
        ValidationComponentUtils.setMessageKey(mKeyField, "loginKey");
        
        mKeyLabel = f.createComponentLabel(Messages.getString("SwiftStorageView.key.label"), mKeyField, model);
        mKeyLabel.setName("SwiftStorageView.mKeyLabel");
        mKeyLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        
        add(mKeyLabel, "cell 0 1,alignx trailing");
        add(mKeyField, "cell 1 1");
        
        // Store path.
        model = storagePm.getComponentModel("tgtDir");
        mPathField = new OverlayTextField();
        mPathField.setName("SwiftStorageView.mPathField");
        // Bound by hand because the field is an OverlayTextField; it commits to tgtDir on each
        // edit.
        Bindings.bind(mPathField, model, false);
        mPathField.setColumns(20);
        mPathLabel = f.createComponentLabel(Messages.getString("SwiftStorageView.path.label"), mPathField, model);
        mPathLabel.setName("SwiftStorageView.mPathLabel");
        mPathLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        add(mPathLabel, "cell 0 2,alignx trailing");
        add(mPathField, "cell 1 2");
        
        // Effective store path.
        model = storagePm.getComponentModel("effectiveTgtDir");
        // Keeps the field's emptyOverlay equal to effectiveTgtDir from now on, so a blank path
        // shows the directory actually used.
        PropertyConnector.connectAndUpdate(model, mPathField, "emptyOverlay");
        mPathField.setEmptyOverlaySuffix(PATH_OVERLAY_SUFFIX);
        
        JButton browseButton = new JButton(mBrowseAction);
        add(browseButton, "cell 2 2");
        
        // Only the result property of the peer's validation model is watched.
        mPeerPm.getValidationResultModel().addPropertyChangeListener(
                "result", 
                new PeerValidationListener());
    }

    @Override
    public Component[] getFirstColumnComponents()
    {
        // Column-0 labels in row order: account, key, path.
        return new Component[] {mAccountLabel, mKeyLabel, mPathLabel};
    }

    @Override
    public StorageE getType()
    {
        return StorageE.SWIFT;
    }

    /**
     * Returns the label for this view's property.
     * @param pProperty
     * @return The label or null if not found.
     */
    public static String getPropertyLabel(String pProperty)
    {
        // Only loginId and loginKey map to labels, using the resource keys from the constructor;
        // tgtDir, other names and null return null.
        if ("loginId".equals(pProperty))
        {
            return Messages.getString("SwiftStorageView.account.label");
        }
        else if ("loginKey".equals(pProperty))
        {
            return Messages.getString("SwiftStorageView.key.label");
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
        // Writing the text of the bound field also updates tgtDir in the model, because the
        // binding commits on edit.
        mPathField.setText(pPath);
    }

}
