/*
 * Builds a one-row form for the host storage's target directory: a label, a text field bound to
 * the storage PM's tgtDir model, and a browse button that uses the PeerPm's browse action. The
 * field's emptyOverlay property follows the effectiveTgtDir model. Storage derives effectiveTgtDir
 * from the last visited dir whenever tgtDir is empty. A file picked in the browse dialog reaches
 * setTargetPath through PeerStorageView's listener. Changes to the validation result re-run
 * updateBrowseBtnEnabled.
 */
package connection.storage;

import solrafen.frameworks.ui.swing.OverlayTextField;
import solrafen.frameworks.ui.view.AsComponentFactory;

import com.jgoodies.binding.adapter.Bindings;
import com.jgoodies.binding.beans.PropertyConnector;
import com.jgoodies.binding.value.ComponentValueModel;

import connection.PeerPm;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * View for {@link HostStorage} attributes.
 */
public class HostStorageView extends PeerStorageView {

    /**
     * Updates browse button enabled state when the validation result changes.
     */
    private class PeerValidationListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent pEvt) {
            updateBrowseBtnEnabled();
        }
    }

    private final OverlayTextField mPathField;
    private final JLabel mTgtDirLabel;

    public HostStorageView() {
        this(new PeerPm());
    }

    /**
     * @param pPeerPm
     *            the PeerPm
     */
    public HostStorageView(PeerPm pPeerPm) {
        // The super constructor must run first, because it sets mPeerPm and mBrowseAction, which
        // the following lines use.
        super(pPeerPm);

        // getType() is safe to call during construction because it returns a constant and reads no
        // field.
        StoragePm<?> storagePm = mPeerPm.getStoragePm(getType());
        // Three columns with no outer gaps: the label, the field, and the button, which takes the
        // spare width.
        setLayout(new MigLayout("", "0[][][grow]0", "0[]0")); //$NON-NLS-1$ //$NON-NLS-2$
        AsComponentFactory factory = AsComponentFactory.getInstance();

        // path
        ComponentValueModel model = storagePm.getComponentModel(Storage.PROPERTY_TGT_DIR);
        mPathField = new OverlayTextField();
        // With commitOnFocusLost false, each edit is written to the model at once rather than on
        // focus loss.
        Bindings.bind(mPathField, model, false);
        mPathField.setColumns(20);
        mTgtDirLabel = factory.createComponentLabel(Messages.getString("HostStorageView.path.label"), mPathField, model); //$NON-NLS-1$
        mTgtDirLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        add(mTgtDirLabel, "cell 0 0,alignx trailing"); //$NON-NLS-1$
        add(mPathField, "cell 1 0"); //$NON-NLS-1$

        // path overlay
        model = storagePm.getComponentModel(Storage.PROPERTY_EFFECTIVE_TGT_DIR);
        // connectAndUpdate copies the current effective dir into the overlay right away, then
        // keeps it in sync.
        PropertyConnector.connectAndUpdate(model, mPathField, "emptyOverlay"); //$NON-NLS-1$
        mPathField.setEmptyOverlaySuffix(PATH_OVERLAY_SUFFIX);

        // browse button
        JButton browseButton = new JButton(mBrowseAction);
        add(browseButton, "cell 2 0"); //$NON-NLS-1$
        mPeerPm.getValidationResultModel().addPropertyChangeListener("result", //$NON-NLS-1$
                new PeerValidationListener());
    }

    @Override
    public Component[] getFirstColumnComponents() {
        return new Component[] { mTgtDirLabel };
    }

    @Override
    public StorageE getType() {
        return StorageE.HOST;
    }

    @Override
    protected void setTargetPath(String pPath) {
        // Setting the text goes through the field's binding, so the chosen path also reaches
        // tgtDir.
        mPathField.setText(pPath);
    }
}
