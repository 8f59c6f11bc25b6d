package connection.storage;

import connection.BrowsePeerAction;
import connection.Peer;
import connection.PeerPm;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Base view for peer storage attributes.
 */
public abstract class PeerStorageView extends StorageView {

    /**
     * Updates path field when selecting path in a storage browse dialog.
     */
    private class PathSelectedListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent pEvt) {
            // The browse action fires other properties too; only a file selection sets the path.
            if (!pEvt.getPropertyName().equals("selectedFile")) { //$NON-NLS-1$
                return;
            }

            // The browse action comes from the shared PeerPm, so only the view for the peer's
            // current storage type takes the path; a null selection is ignored.
            if (mBrowseAction.getSelectedFile() != null
                    && ((Peer) mPeerPm.getBean()).getStorageType().equals(getType())) {
                setTargetPath(mBrowseAction.getSelectedFile().getPath());
            }
        }
    }

    protected final BrowsePeerAction mBrowseAction;
    protected final PeerPm mPeerPm;

    /**
     * @param pPeerPm
     *            the PeerPm
     */
    protected PeerStorageView(PeerPm pPeerPm) {
        mPeerPm = pPeerPm;
        mBrowseAction = mPeerPm.getBrowseAction();
        // Registered during construction, but it only runs on later selections, after subclass
        // fields are set.
        mBrowseAction.addPropertyChangeListener(new PathSelectedListener());
    }

    /**
     * Concrete subclasses define the behavior to set target path.
     *
     * @param pPath
     *            the path to set as the target dir or where to save.
     */
    protected abstract void setTargetPath(String pPath);

    protected void updateBrowseBtnEnabled() {
        // Views for storage types not currently selected leave the shared action untouched.
        if (getType() != ((Peer) mPeerPm.getBean()).getStorageType()) {
            return;
        }
        boolean err = mPeerPm.getValidationResultModel().getResult().hasErrors();
        mBrowseAction.setEnabled(err);
        mBrowseAction.setEnabled(!err);
    }

    @Override
    public void updateFromValidation() {
        // Validation changes reach the button through the same type check.
        updateBrowseBtnEnabled();
    }
}
