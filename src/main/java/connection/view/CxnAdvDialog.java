/*
 * Dialog for editing a Peer's advanced connection settings through a PeerPm and a CxnAdvView. Each
 * time it is shown, validation is refreshed and a clone of the peer is stored as a backup. Cancel
 * restores the peer from that backup and validates again. OK discards the backup and keeps the
 * edits. The construct methods choose a constructor from the owner's runtime type.
 */
package connection.view;

import solrafen.frameworks.qa.QaInstrumentation;
import solrafen.frameworks.ui.dev.ComponentTester2;
import solrafen.frameworks.ui.view.OKCancelDialog;

import connection.Peer;
import connection.PeerPm;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;

/**
 * Additional Connection Settings dialog
 */
public class CxnAdvDialog extends OKCancelDialog {

    /**
     * Creates the dialog for a Dialog or Frame owner.
     */
    public static CxnAdvDialog construct(Window pOwner, boolean pModal, Peer pPeer) {
        // Any Window that is neither a Dialog nor a Frame is rejected with
        // IllegalArgumentException.
        if (pOwner instanceof Dialog)
            return new CxnAdvDialog((Dialog) pOwner, pModal, pPeer);
        if (pOwner instanceof Frame)
            return new CxnAdvDialog((Frame) pOwner, pModal, pPeer);
        throw new IllegalArgumentException("Dialog or Frame owner expected"); //$NON-NLS-1$
    }

    /**
     * Creates the dialog for a Dialog or Frame owner.
     */
    public static CxnAdvDialog construct(Window pOwner, boolean pModal, PeerPm pPeerPm) {
        if (pOwner instanceof Dialog)
            return new CxnAdvDialog((Dialog) pOwner, pModal, pPeerPm);
        if (pOwner instanceof Frame)
            return new CxnAdvDialog((Frame) pOwner, pModal, pPeerPm);
        throw new IllegalArgumentException("Dialog or Frame owner expected"); //$NON-NLS-1$
    }

    /**
     * Launches a non-modal dialog for a new, empty Peer, with no owner.
     */
    public static void main(String[] args) {
        ComponentTester2.launchOnUiThread(new CxnAdvDialog());
    }

    /**
     * Null except between onSetVisible and the OK or Cancel handler.
     */
    private Peer mBackup = null;

    private final PeerPm mPeerPm;

    public CxnAdvDialog() {
        this((Frame) null, false, new Peer());
    }

    public CxnAdvDialog(Dialog pOwner, boolean pModal, Peer pPeer) {
        super(pOwner, pModal);
        mPeerPm = new PeerPm(pPeer);
        init();
    }

    public CxnAdvDialog(Dialog pOwner, boolean pModal, PeerPm pPeerPm) {
        super(pOwner, pModal);
        mPeerPm = pPeerPm;
        init();
    }

    public CxnAdvDialog(Frame pOwner, boolean pModal, Peer pPeer) {
        super(pOwner, pModal);
        mPeerPm = new PeerPm(pPeer);
        init();
    }

    public CxnAdvDialog(Frame pOwner, boolean pModal, PeerPm pPeerPm) {
        super(pOwner, pModal);
        mPeerPm = pPeerPm;
        init();
    }

    protected void handleCancelActionPerformed(ActionEvent pE) {
        ((Peer) mPeerPm.getBean()).revertTo(mBackup);
        mPeerPm.updateValidationResult();
        mBackup = null;
    }

    protected void handleOkActionPerformed(ActionEvent pE) {
        mBackup = null;
    }

    private void init() {
        CxnAdvView view = new CxnAdvView(mPeerPm);
        // The null argument passes no OK button to the base dialog.
        setContentPane(view, mPeerPm.getValidationResultModel(), /* okButton */null);
        setTitle(Messages.getString("CxnAdvDialog.title")); //$NON-NLS-1$
        setShowButtonPanelBorder(true);
        QaInstrumentation.ensureNamedFields(this, true);
    }

    @Override
    public void onSetVisible() {
        mPeerPm.updateValidationResult();
        // The backup is taken after validation and before the base class shows the dialog, so it
        // holds the peer as it was before any edit.
        mBackup = ((Peer) mPeerPm.getBean()).clone(false);
        super.onSetVisible();
    }

}
