/*
 * Shows the watch folder editor in a modal OK/Cancel dialog and routes its buttons to actions from
 * the shared action map. OK builds a WfEvent for SAVE_CREATE or SAVE_EDIT, depending on the edit
 * mode, runs the save action, and returns whether that action marked the event successful. Cancel
 * fires CANCEL_EDIT with the same watch folder data. validateInput hands off to the editor, which
 * validates the WatchFolderPm created here around the watch folder.
 */
package valdelin.view;

import solrafen.frameworks.qa.QaInstrumentation;
import solrafen.frameworks.ui.view.OKCancelDialog;

import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.WatchFolder;

import connection.PeerManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Map;

import javax.swing.Action;
import javax.swing.BorderFactory;

import keys.KeyPairList;

import node.NodeConnector;
import node.rund.model.ServiceFace;

import pref.UserPref;

import valdelin.WfAction;
import valdelin.model.EditMode;
import valdelin.model.WatchFolderFace;
import valdelin.model.WatchFolderPm;

public class EditWatchFolderDialog extends OKCancelDialog {
	/**
	 * Used as the minimum size, 700 by 450 pixels, not as the initial size.
	 */
	private static final Dimension DEFAULT_DIMENSION = new Dimension(700, 450);

	private final Map<WfAction, Action> mActionMap;
	private final WatchFolderFace mWatchFolderFace;
	private final WatchFolder mWatchFolder;
	private final EditMode mEditMode;
	private final WatchFolderPm mWatchFolderPm;
	private EditWatchFolder mEditWatchFolder;
	private final ServiceFace mService;
	private final NodeConnector mNodeConnector;
	private final UserPref mUserPrefs;
	private final PeerManager mPeerManager;
	private final KeyPairList mKeys;


	/**
	 * @param pActionMap
	 *            not null.
	 * @param pWatchFolder
	 *            not null.
	 * @param pEditMode
	 *            not null.
	 */
	public EditWatchFolderDialog(final Frame pOwner,
			final Map<WfAction, Action> pActionMap, final WatchFolderFace pWatchFolderFace,
			final WatchFolder pWatchFolder, final EditMode pEditMode,
			final ServiceFace pService, final NodeConnector pNodeConnector, final UserPref pUserPrefs,
			final PeerManager pPeerManager, final KeyPairList pKeys) {
		// pWatchFolderFace is not checked and may be null; it is only passed on in events.
		super(pOwner, true);
		if (pWatchFolder == null) {
			throw new IllegalArgumentException("Null watch folder not allowed.");
		}
		if (pActionMap == null) {
			throw new IllegalArgumentException("Null action map not allowed.");
		}
		if (pEditMode == null) {
			throw new IllegalArgumentException("Null edit mode not allowed.");
		}
		mActionMap = pActionMap;
		mWatchFolderFace = pWatchFolderFace;
		mWatchFolder = pWatchFolder;
		// The presentation model is built here and shared with every editor tab, so edits go into
		// it and validation reads from it.
		mWatchFolderPm = new WatchFolderPm(mWatchFolder, pEditMode);
		mEditMode = pEditMode;
		mService = pService;
		mNodeConnector = pNodeConnector;
		mUserPrefs = pUserPrefs;
		mPeerManager = pPeerManager;
		mKeys = pKeys;

		// Modes other than CREATE and EDIT leave the title unset.
		switch (mEditMode) {
		case CREATE:
			setTitle(Messages.getString("dialog.create.title"));
			break;
		case EDIT:
			setTitle(Messages.getString("dialog.edit.title"));
			break;
		default:
			break;
		}
		initGui();
	}

	private void initGui() {
		setShowButtonPanelBorder(true);
		getContentPane().setLayout(new BorderLayout());
		// Admin rights come from whether the START_ADMIN_SERVICES action is enabled; that map
		// entry must exist, or this call throws NullPointerException.
		mEditWatchFolder = new EditWatchFolder(mWatchFolderPm, mService, mNodeConnector, mUserPrefs,
				mPeerManager, mKeys,
				mActionMap.get(WfAction.START_ADMIN_SERVICES).isEnabled());
		mEditWatchFolder.setBorder(
				BorderFactory.createEmptyBorder(10, 0, 5, 0));

		// The validation result model is handed to the dialog together with the editor panel.
		setContentPane(mEditWatchFolder, mWatchFolderPm.getValidationResultModel(), null);
		setMinimumSize(DEFAULT_DIMENSION);
		QaInstrumentation.ensureNamedFields(this, true);
	}

	@Override
	protected void handleCancelActionPerformed(final ActionEvent pE) {
		mActionMap.get(WfAction.CANCEL_EDIT).actionPerformed(
				new WfEvents.WfEvent(this, WfAction.CANCEL_EDIT, mWatchFolderFace,
				mWatchFolder, mService));
	}

	@Override
	protected boolean isOkActionPerformed(final ActionEvent pE) {
		// CREATE mode saves with SAVE_CREATE; any other mode, EDIT included, uses SAVE_EDIT.
		final WfAction wfAction = mEditMode == EditMode.CREATE ? WfAction.SAVE_CREATE : WfAction.SAVE_EDIT;
		final Action save = mActionMap.get(wfAction);
		final WfEvents.WfEvent wfe = new WfEvents.WfEvent(this, wfAction, mWatchFolderFace, mWatchFolder, mService);
		save.actionPerformed(wfe);
		// The result is read as soon as actionPerformed returns, so it reflects only what the save
		// action recorded on the event during that call.
		return wfe.isSuccess();
	}

	@Override
	protected void handleOkActionPerformed(final ActionEvent pE) {
	}

	public boolean validateInput() {
		return mEditWatchFolder.validateWatchFolder();
	}
}
