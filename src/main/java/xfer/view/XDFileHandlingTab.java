/*
 * Shows a transfer order's file-handling settings in this tab and writes them back into the same
 * XferParams object when the dialog is confirmed. setOrder fills the resume, overwrite, preserve,
 * delete and move-after-transfer controls. It must run before checkPathWritable or handleOk,
 * because both dereference mOrder. Downloads from a node without delete permission turn off source
 * deletion and lock the delete checkboxes through mAllowDelete. handleOk validates first, then
 * maps the controls back to params.
 */
package xfer.view;

import solrafen.faspmanager.DeleteSource;
import solrafen.faspmanager.Overwrite;
import solrafen.faspmanager.Resume;
import solrafen.faspmanager.XferParams;
import solrafen.frameworks.util.MiscUtils;

import connection.Peer;

import java.io.File;
import java.util.List;

import javax.swing.JLabel;

import org.apache.commons.lang.SystemUtils;

import xfer.XferJobOrder;

public class XDFileHandlingTab extends CMFileHandlingTab implements XferDialog.XferDialogTab {
	private static final long serialVersionUID = -960634262771079892L;
	protected XferJobOrder mOrder;
	/**
	 * Cleared only by setOrder; while it is false, updateFileHandlingCheckboxesImpl keeps both
	 * delete checkboxes disabled.
	 */
	private boolean mAllowDelete = true;
	@Override
	protected void handleComponentShown() {
	}
	
	@Override
	protected boolean checkPathWritable(
		final String               pPath,
		final JLabel                pErrorLabel
	) {
		// Succeeds only if the superclass check passes and the order's first source path is
		// non-empty with a parent directory other than pPath. An empty source list or empty first
		// path returns false. Example: the source is /data/in/a.txt and pPath is /data/in, so the
		// parents match, the error label is shown and the result is false. Only the first source
		// path is compared.
		if (super.checkPathWritable(pPath, pErrorLabel)) {
			final List<String> paths = mOrder.getSource().getPaths();
			if (!paths.isEmpty()) {
				final String path = paths.get(0);
				if (path != null && !path.isEmpty()) {
					final File file = new File(path);
					final File parentFile = file.getParentFile();
					final String parentPath = parentFile == null ? null : parentFile.getAbsolutePath();
					// Moving into the source's own directory is not allowed
					if (parentPath != null && parentPath.equals(pPath)) {
						if (pErrorLabel != null) {
							final String errorMessage = Messages.getString("CMFileHandlingTab.move-after-transfer.same-dir.error");
							pErrorLabel.setText(errorMessage);
							pErrorLabel.setVisible(true);
						}
						return false;
					}
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public boolean handleOk() {
		if (!validateInput()) {
			return false;
		}
		final XferParams params = mOrder.getXferParams();
		
		params.resumeCheck = (Resume) checksumCombo.getSelectedItem();
		
		// Two checkboxes become one enum: both checked gives FILES_AND_DIRECTORIES, files only
		// gives FILES, directories only gives EMPTY_DIRECTORIES. setOrder decodes the same mapping
		// back into the checkboxes.
		if (mDeleteFilesCheck.isSelected() && mDeleteDirCheck.isSelected()) {
			params.deleteSource = DeleteSource.FILES_AND_DIRECTORIES;
		} else if (mDeleteFilesCheck.isSelected()) {
			params.deleteSource = DeleteSource.FILES;
		} else if (mDeleteDirCheck.isSelected()) {
			params.deleteSource = DeleteSource.EMPTY_DIRECTORIES;
		} else
			params.deleteSource = DeleteSource.OFF;
		
        params.overwrite         = (Overwrite) overwriteCombo.getSelectedItem();
        
        params.preserveAccessTime = mPreserveAccessTimeCheck.isSelected();
        params.preserveModificationTime = mPreserveModificationTimeCheck.isSelected();
        params.preserveSourceAccessTime = mPreserveSourceAccessTimeCheck.isSelected();
        params.preserveOwner = mPreserveOwnerCheck.isSelected();

		// With resume unchecked the combo choice is ignored and OFF is stored; setOrder reads OFF
		// back as an unchecked resume box.
		if (resumeCheck.isSelected())
			params.resumeCheck = (Resume) checksumCombo.getSelectedItem();
		else
			params.resumeCheck = Resume.OFF;
		
		params.moveAfterTransferPath = getMoveAfterTransferPath();
		
		return true;
	}

	@Override
	protected Peer.TransferOption[] getExcludedTransferOptions() {
		// Returns null until an order is set, otherwise the server peer's excluded options.
		return mOrder == null ? null : mOrder.getServerPeer().getExcludedTransferOptions();
	}

	@Override
	protected void updateFileHandlingCheckboxesImpl() {
		// The superclass update runs first, so this override only disables, never enables.
		super.updateFileHandlingCheckboxesImpl();
		
		if (!mAllowDelete) {
			mDeleteFilesCheck.setEnabled(false);
			mDeleteDirCheck.setEnabled(false);
		}
	}
	
	@Override
	public void setOrder(
		final XferJobOrder pOrder
	) {
		// Stored before the null check, so passing null clears the current order and leaves the
		// controls unchanged.
		mOrder = pOrder;
		if (pOrder == null)
			return;

		final XferParams params = pOrder.getXferParams();
		resumeCheck.setSelected(params.resumeCheck != Resume.OFF);
		overwriteCombo.setSelectedItem(params.overwrite);
		checksumCombo.setSelectedItem(params.resumeCheck);
		updateResumeView();

		mPreserveAccessTimeCheck.setSelected(params.preserveAccessTime);
		mPreserveModificationTimeCheck.setSelected(params.preserveModificationTime);
		mPreserveSourceAccessTimeCheck.setSelected(params.preserveSourceAccessTime);
		mPreserveOwnerCheck.setSelected(params.preserveOwner);
		updatePreserveAttsView();

		// Downloads from a node without delete permission cannot remove source files
		if (pOrder.getNodePermissions() != null) {
			if (!pOrder.isUpload()) {
				if (!pOrder.getNodePermissions().isCanDelete()) {
					params.deleteSource = DeleteSource.OFF;
					mAllowDelete = false;
				}
			}
		}
		mDeleteFilesCheck.setSelected(params.deleteSource == DeleteSource.FILES || params.deleteSource == DeleteSource.FILES_AND_DIRECTORIES);
		mDeleteDirCheck.setSelected(params.deleteSource == DeleteSource.EMPTY_DIRECTORIES || params.deleteSource == DeleteSource.FILES_AND_DIRECTORIES);
		// Move-after-transfer is offered only for uploads; the checkbox is selected exactly when
		// the order already has a path.
		if (pOrder.isUpload()) {
			setMoveAfterTransferVisible(true);
			mMoveAfterTransferCheck.setSelected(params.moveAfterTransferPath != null);
			setMoveAfterTransferPath(params.moveAfterTransferPath);
		} else {
			setMoveAfterTransferVisible(false);
		}
		// Runs after mAllowDelete and the delete checkbox selections are settled.
		updateFileHandlingCheckboxes();
		// Preserve-owner is shown only when the local system is Unix-like and the server peer
		// reports Linux or Mac.
		mPreserveOwnerCheck.setVisible(
			SystemUtils.IS_OS_UNIX &&
			(pOrder.getServerPeer().getOs() == MiscUtils.Os.LINUX ||
			pOrder.getServerPeer().getOs() == MiscUtils.Os.MAC)
		);
	}
}
