/*
 * Abstract base for the per-storage-type sub-panels, holding the storage spec presentation model,
 * the edit mode, the known transfer servers and a browse action. Subclasses supply the selected
 * server, the region lookup and reading and writing of the full path. Validation runs over the
 * whole access key, and the result decides through canBrowse whether browsing is enabled. Browsing
 * builds a Peer from the current spec and path, opens the peer browser and writes the chosen
 * file's path back through setFullPath.
 */
package connection.ats.view;

import solrafen.frameworks.ui.view.ViewUtils;

import com.valrinex.ats.api.model.v1.TransferServerInfo;
import com.valrinex.ats.api.model.v1.ak.Credentials;
import com.valrinex.ats.api.model.v1.ak.StorageSpec;
import com.valrinex.ats.api.model.v1.ak.StorageSpecHelper;
import com.valrinex.ats.api.model.v1.ak.StorageType;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.ValidationResultModel;

import connection.BrowsePeerAction;
import connection.Peer;
import connection.PeerPm;
import connection.ats.AtsModelHelper;
import connection.ats.model.EditMode;
import connection.ats.model.StorageSpecPm;
import connection.ats.model.TransferServers;
import connection.storage.Storage;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JLabel;

import model.PresentModel;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class EditStorageSpecView extends ColumnsPanel {
    private static final Logger LOGGER = LoggerFactory.getLogger(EditStorageSpecView.class);

    /**
     * Returned when no server list is set, so callers get an empty list rather than null.
     */
    private static final List<TransferServerInfo> NO_SERVER = Collections
            .unmodifiableList(new ArrayList<TransferServerInfo>());

    private final EditMode mEditMode;

    private final StorageSpecPm mStorageSpecPm;

    private final BrowseAction mBrowseAction;

    private TransferServers mTransferServers;

    public EditStorageSpecView(EditMode pEditMode, String pColumnConstraint, StorageSpecPm pStorageSpecPm) {
        super(new MigLayout("", pColumnConstraint, ""));
        mEditMode = pEditMode;
        mStorageSpecPm = pStorageSpecPm;
        mBrowseAction = new BrowseAction();
    }

    protected EditMode getEditMode() {
        return mEditMode;
    }

    protected void setAllTransferServers(TransferServers pServers) {
        mTransferServers = pServers;
    }

    /**
     * Without a server list it creates one containing only pServer for this view's storage type,
     * so a key being edited still shows its server. A null server or an id missing from the list
     * is only logged, never thrown.
     */
    protected void setCurrentTransferServer(TransferServerInfo pServer) {
        if (mTransferServers == null) {
            TransferServers tr = new TransferServers();
            tr.setTransferServers(getStorageType(), Arrays.asList(pServer));
            mTransferServers = tr;
        }

        if ((pServer == null) || (mTransferServers.getTransferServer(pServer.getId()) == null)) {
            String err = ((pServer == null) ? "No transfer server found." : "Transfer server not found with id ["
                    + pServer.getId() + "].");
            LOGGER.warn(err);
        }
    }

    private List<TransferServerInfo> getTransferServers(StorageType pStorage) {
        return mTransferServers == null ? NO_SERVER : mTransferServers.getTransferServers(pStorage);
    }

    protected abstract TransferServerInfo getSelectedTransferServer();

    protected StorageType getStorageType() {
        // The storage type is read from the spec bean, which must be a StorageSpec for the cast to
        // hold.
        return ((StorageSpec) mStorageSpecPm.getBean()).getType();
    }

    protected List<TransferServerInfo> getTransferServers4Storage() {
        return getTransferServers(getStorageType());
    }

    protected StorageSpecPm getStorageSpecPm() {
        return mStorageSpecPm;
    }

    protected PresentModel<Credentials> getCredentialsPm() {
        return getStorageSpecPm().getCredentialsPm();
    }

    protected void handleError(String pTitleKey, String pMsg, Throwable pT) {
        // The throwable's message is appended to pMsg when present, e.g. "Cannot list: " plus
        // "timeout".
        ViewUtils.logAndShowError(LoggerFactory.getLogger(getClass()), null, Messages.getString(pTitleKey), pMsg
                + (pT == null ? "" : pT.getMessage()), pT);
    }

    /**
     * Determine whether to enable or disable browsing action.
     * 
     * @param pResult result of validation
     * @return true if enabled
     */
    protected abstract boolean canBrowse(ValidationResultModel pResult);

    protected abstract String getStorageRegion(StorageSpecHelper.FullPath pFullPath);

    protected abstract void setFullPath(String pFullPath);

    protected abstract String getFullPath();

    protected ValidationResult getViewValidationResult() {
        return null;
    }

    /**
     * Reruns validation for the whole access key, not just this spec, then enables browsing by the
     * subclass rule.
     */
    @Override
    protected ValidationResultModel updateValidationResult() {
        ValidationResultModel r = mStorageSpecPm.getAccessKeyPm().updateValidationResult();
        mBrowseAction.setEnabled(canBrowse(r));
        return r;
    }

    protected BrowseAction getBrowseAction() {
        return mBrowseAction;
    }

    protected void addEmptyLine(int pRow) {
        JLabel label = new JLabel(".");
        // This spacer is two thirds of a text line high, tighter than the spacer used by the
        // access-key panel.
        label.setMinimumSize(new Dimension(label.getPreferredSize().width, label.getPreferredSize().height * 2 / 3));
        label.setText("");
        add(label, "cell 0 " + pRow);
    }

    protected Storage createStorage() {
        return AtsModelHelper.createStorage((StorageSpec) getStorageSpecPm().getBean());
    }

    protected Peer createPeer() {
        Peer peer = new Peer();
        Storage stor = createStorage();

        String fullPath = getFullPath();
        // Gives the path a leading slash, so "bucket/dir" becomes "/bucket/dir"; null or empty
        // paths are left as they are.
        if (fullPath != null && !fullPath.isEmpty() && !fullPath.startsWith("/")) {
            fullPath = "/" + fullPath;
        }
        stor.setTgtDir(fullPath);
        // The storage is stored under its own type, and that type is also set as the peer's
        // storage type, so the peer resolves to this storage.
        peer.setStorageType(stor.getType());
        peer.getStorageMap().put(stor.getType(), stor);
        return peer;
    }

    protected PeerPm createPeerPm() {
        return new PeerPm(createPeer());
    }

    class BrowseAction extends AbstractAction {
        BrowseAction() {
            super(Messages.getString("ak.browseAction.name.button"));
            putValue(MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_B));
        }

        @Override
        public void actionPerformed(ActionEvent pE) {
            // A new PeerPm is built on each click, so browsing always uses the values currently in
            // the fields.
            final PeerPm pm = createPeerPm();
            final BrowsePeerAction browsePeer = pm.getBrowseAction();
            browsePeer.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent pEvt) {
                    // Only "selectedFile" changes are handled; a null selection leaves the current
                    // path unchanged.
                    if (!"selectedFile".equals(pEvt.getPropertyName())) {
                        return;
                    }
                    if (browsePeer.getSelectedFile() != null) {
                        String fullPath = browsePeer.getSelectedFile().getPath();
                        setFullPath(fullPath);
                    }
                }
            });

            pm.getBrowseAction().actionPerformed(null);
        }
    }
}
