/*
 * Binds a Peer for editing and builds one storage presentation model per entry in the peer's
 * storage map, keyed by storage type, plus an advanced-dialog action and a browse action. One
 * listener, registered on this model and on every storage model, reruns PeerValidator on any bean
 * property change and stores the result in a shared ValidationResultModel. setBean rebinds the
 * storage models and the browse action to the new peer, then revalidates.
 */
package connection;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.ValidationResultModel;
import com.jgoodies.validation.util.DefaultValidationResultModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;

/**
 * Presentation model for connection.Peer.
 * Allows editing and viewing of {@link connection.Peer}s.
 *
 * @see connection.Peer
 */
public class PeerPm extends PresentationModel<connection.Peer>
{
    private final connection.CxnAdvDialogAction mAdvAction;
    private final BrowsePeerAction mBrowseAction;
    private final HashMap<connection.storage.StorageE, connection.storage.StoragePm<?>> mStoragePms;
    private final ValidationResultModel mValidationResultModel;

    public PeerPm()
    {
        // Binds a newly constructed Peer so the model is usable without an existing one.
        this(new connection.Peer());
    }

    public PeerPm(connection.Peer pPeer)
    {
        super(pPeer);
        // The storage models are built once from this first peer's storage map, so setBean can
        // only rebind them and never adds or removes storage types.
        mStoragePms = connection.CxnUtils.createStoragePmsHash(pPeer.getStorageMap().values());
        mAdvAction = new connection.CxnAdvDialogAction(this);
        mBrowseAction = new BrowsePeerAction(pPeer);
        mValidationResultModel = new DefaultValidationResultModel();

        // register the validation update handler for this and its StoragePms
        ValidationUpdateHandler listener = new ValidationUpdateHandler();
        // A single listener instance serves this model and each storage model.
        this.addBeanPropertyChangeListener(listener);
        for (connection.storage.StoragePm<?> pm : mStoragePms.values())
            pm.addBeanPropertyChangeListener(listener);
        // Validates once up front so the result model reflects the initial peer before any
        // property change.
        updateValidationResult();
    }

    public connection.CxnAdvDialogAction getAdvAction()
    {
        return mAdvAction;
    }

    public BrowsePeerAction getBrowseAction()
    {
        return mBrowseAction;
    }

    public connection.storage.StoragePm<?> getStoragePm(connection.storage.StorageE pType)
    {
        return mStoragePms.get(pType);
    }

    public HashMap<connection.storage.StorageE, connection.storage.StoragePm<?>> getStoragePms()
    {
        // Returns the field itself, so changes made through this map affect this model.
        return mStoragePms;
    }

    public ValidationResultModel getValidationResultModel()
    {
        return mValidationResultModel;
    }

    @Override
    public void setBean(connection.Peer pPeer)
    {
        super.setBean(pPeer);
        // Each storage model takes the new peer's storage entry of its own type.
        for (connection.storage.StoragePm<?> s : mStoragePms.values())
            s.setBean(pPeer.getStorageMap().get(s.getType()));
        mBrowseAction.setPeer(pPeer);
        // Revalidates because replacing the bean changes every property without a per-property
        // event here.
        updateValidationResult();
    }

    /**
     * This method uses a {@link connection.PeerValidator} for validation.
     * Can be used to trigger manual revalidation.{@code PeerPm} uses this method
     * internally to obtain validation updates from changes to its connection.Peer or
     * its {@link connection.storage.StoragePm}s
     */
    public void updateValidationResult()
    {
        ValidationResult result = new connection.PeerValidator().validate((connection.Peer) getBean());
        mValidationResultModel.setResult(result);
    }

    // Listener implementation
    private final class ValidationUpdateHandler implements PropertyChangeListener
    {
        @Override
        public void propertyChange(PropertyChangeEvent pEvt)
        {
            // Ignores which property changed and validates the whole peer each time.
            updateValidationResult();
        }
    }
}
