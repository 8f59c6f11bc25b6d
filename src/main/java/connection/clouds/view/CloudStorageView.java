/*
 * Base view for cloud storage settings that ties the browse action's enabled state to the
 * validation result of the peer presentation model, ignoring messages keyed to the host field.
 */
package connection.clouds.view;

import com.jgoodies.validation.Severity;
import com.jgoodies.validation.ValidationMessage;
import com.jgoodies.validation.ValidationResult;

import connection.Peer;
import connection.PeerPm;
import connection.storage.PeerStorageView;

import java.util.Iterator;

/**
 * Base class for cloud storage views
 * 
 */
public abstract class CloudStorageView extends PeerStorageView {

    public CloudStorageView(PeerPm pPeerPm) {
        super(pPeerPm);
    }

    @Override
    protected void updateBrowseBtnEnabled() {
        // Only the view whose type matches the peer's current storage type updates the browse
        // action; any other view returns without touching it.
        if (getType() != ((Peer) mPeerPm.getBean()).getStorageType()) {
            return;
        }
        ValidationResult vr = mPeerPm.getValidationResultModel().getResult();
        Iterator<ValidationMessage> it = vr.iterator();
        boolean err = false;
        // Any message of ERROR severity that is not keyed as host disables browsing; warnings and
        // infos leave it enabled.
        while (it.hasNext()) {
            ValidationMessage message = it.next();
            if (message.key() != "host" && message.severity() == Severity.ERROR) {
                err = true;
            }
        }

        mBrowseAction.setEnabled(err);

        mBrowseAction.setEnabled(!err);
    }

}
