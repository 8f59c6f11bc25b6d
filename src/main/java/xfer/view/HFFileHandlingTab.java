/*
 * Binds a hot folder job's file handling settings (resume check, overwrite policy, timestamp
 * preservation, source deletion, move after transfer, use source base) to the inherited checkboxes
 * and combos. setJob copies the job into the controls and records the transfer direction, and
 * handleOk validates and writes the controls back into the job. The direction drives the layout:
 * handleUploadPropertyChange puts either the move-after-transfer check or the use-src-base check
 * into one grid cell, and the overwrite model getters pick download-specific models when not
 * uploading. getExcludedTransferOptions reads the peer passed to setSelectedPeer, or the job's own
 * peer when none is set.
 */
package xfer.view;

import solrafen.faspmanager.DeleteSource;
import solrafen.faspmanager.Overwrite;
import solrafen.faspmanager.Resume;

import connection.Peer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ComboBoxModel;
import javax.swing.JCheckBox;

import xfer.MyHotFolderJob;

/**
 * Handles File Handling tab for H.Folder Configuration dialog
 */
public class HFFileHandlingTab extends CMFileHandlingTab implements
		HotFolderDialog.HotFolderDialogTab {

	private static final long serialVersionUID = 9098181592688590365L;

	/**
	 * Set by setJob; handleOk dereferences it, so a non-null job must be set before OK is handled.
	 */
	protected MyHotFolderJob job = null;

	/**
	 * Cleared by setJob, so a null value makes getExcludedTransferOptions fall back to the job's
	 * own peer.
	 */
	private Peer mSelectedPeer;

	/** Whether this tab is in upload or download mode. */
	private boolean mUpload;

	private JCheckBox mUseSrcBaseCheck;

	public HFFileHandlingTab() {
		initGUI();
	}

	/**
	 * Upload property changed events.
	 */
	protected void handleUploadPropertyChange(Boolean pUpload) {
		mUpload = pUpload;

		// Both checks are added with the same constraint string, so removing one before adding the
		// other keeps a single component in that cell for each direction.
		setMoveAfterTransferVisible(mUpload);
		if (!mUpload) { // replace 'move after upload' by 'use src base name'
			remove(mMoveAfterTransferCheck);
			add(mUseSrcBaseCheck, "4, 22, 2, 1, left, fill");
		} else {
			remove(mUseSrcBaseCheck);
			add(mMoveAfterTransferCheck, "4, 22, 2, 1, left, fill");
		}
	}

	/**
	 * Called when the 'use src base' check is toggled; does nothing here.
	 */
	protected void handleUseSrcBaseCheckActionPerformed() {
	}

	/**
	 * Saves values to <code>job</code>, performs validation if needed.
	 * 
	 * @return <code>false</code> in case of validation failure.
	 */
	@Override
	public boolean handleOk() {
		if (!validateInput()) {
			return false;
		}

		job.setUpload(mUpload);

		// An unchecked resume box stores Resume.OFF whatever the combo shows; setJob reverses this
		// by checking the box whenever the stored value is not OFF.
		if (resumeCheck.isSelected())
			job.setResumeCheck((Resume) checksumCombo.getSelectedItem());
		else
			job.setResumeCheck(Resume.OFF);
		job.setOverwrite((Overwrite) overwriteCombo.getSelectedItem());
		job.setPreserveAccessTime(mPreserveAccessTimeCheck.isSelected());
		job.setPreserveModificationTime(mPreserveModificationTimeCheck
				.isSelected());
		job.setPreserveSourceAccessTime(mPreserveSourceAccessTimeCheck
				.isSelected());

		// Two checkboxes encode four values: both checked gives FILES_AND_DIRECTORIES, files only
		// gives FILES, directories only gives EMPTY_DIRECTORIES, neither gives OFF. setJob decodes
		// the same mapping.
		if (mDeleteFilesCheck.isSelected()
				&& mDeleteDirCheck.isSelected())
			job.setDeleteSource(DeleteSource.FILES_AND_DIRECTORIES);
		else if (mDeleteFilesCheck.isSelected())
			job.setDeleteSource(DeleteSource.FILES);
		else if (mDeleteDirCheck.isSelected())
			job.setDeleteSource(DeleteSource.EMPTY_DIRECTORIES);
		else
			job.setDeleteSource(DeleteSource.OFF);

		// A hidden check counts as unchecked, so a download stores false even if the box was left
		// selected.
		job.setMoveAfterTransfer(mMoveAfterTransferCheck.isVisible()
				&& mMoveAfterTransferCheck.isSelected());
		job.setMoveAfterTransferPath(getMoveAfterTransferPath());
		// Depends on setUpload having run above, since job.isUpload() reflects the direction just
		// taken from mUpload.
		job.setUseSrcBase(!job.isUpload() && mUseSrcBaseCheck.isSelected());
		return true;
	}

	/**
	 * The use-src-base check starts hidden and outside the layout; handleUploadPropertyChange adds
	 * it in download mode and updateFileHandlingCheckboxesImpl makes it visible.
	 */
	private void initGUI() {
		mUseSrcBaseCheck = new JCheckBox();
		mUseSrcBaseCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				handleUseSrcBaseCheckActionPerformed();
			}
		});
		mUseSrcBaseCheck.setText(Messages.getString("HFFileHandlingTab.use-src-base.check"));
		mUseSrcBaseCheck.setSelected(false);
		mUseSrcBaseCheck.setVisible(false);
	}

	@Override
	protected Peer.TransferOption[] getExcludedTransferOptions() {
		// The explicitly selected peer wins; otherwise the job's peer is used, and with neither
		// the method returns null.
		Peer peer = mSelectedPeer;
		if ((peer == null) && (job != null)) {
			peer = job.getPeer();
		}
		return peer == null ? null : peer.getExcludedTransferOptions();
	}

	@Override
	protected void updateFileHandlingCheckboxesImpl() {
		super.updateFileHandlingCheckboxesImpl();

		if (job == null) {
			return;
		}

		// 'use src base' is only offered for downloads
		if (mUpload) {
			mUseSrcBaseCheck.setVisible(false);
		} else {
			mUseSrcBaseCheck.setVisible(true);
		}
	}

	void setSelectedPeer(Peer pPeer) {
		// Identity comparison skips the three view refreshes when the same peer is passed again.
		if (mSelectedPeer == pPeer)
			return;

		mSelectedPeer = pPeer;
		updateResumeView();
		updatePreserveAttsView();
		updateFileHandlingCheckboxes();
	}

	//
	// these overrides leave out the OVERWRITE_ALWAYS option for downloads
	//
	@Override
	ComboBoxModel<Overwrite> getOverwriteDefault() {
		if (mUpload)
			return super.getOverwriteDefault();
		else
			return OVERWRITE_NO_ALWAYS;
	}

	@Override
	ComboBoxModel<Overwrite> getOverwriteNoTimeStamp() {
		if (mUpload)
			return super.getOverwriteNoTimeStamp();
		else
			return OVERWRITE_NO_TIME_STAMP_NO_ALWAYS;
	}

	@Override
	ComboBoxModel<Overwrite> getOverwriteNoDiff() {
		if (mUpload)
			return super.getOverwriteNoDiff();
		else
			return OVERWRITE_NO_DIFF_NO_ALWAYS;
	}

	@Override
	public void setJob(MyHotFolderJob job) {
		this.job = job;
		// A new job drops any earlier peer choice so exclusions come from this job's peer.
		mSelectedPeer = null;
		if (job == null)
			return;

		mUpload = job.isUpload();

		resumeCheck.setSelected(job.getResumeCheck() != Resume.OFF);
		checksumCombo.setSelectedItem(job.getResumeCheck());
		updateResumeView();

		mPreserveAccessTimeCheck.setSelected(job.isPreserveAccessTime());
		mPreserveModificationTimeCheck.setSelected(job
				.isPreserveModificationTime());
		mPreserveSourceAccessTimeCheck.setSelected(job
				.isPreserveSourceAccessTime());

		mDeleteFilesCheck.setSelected(job.getDeleteSource() == DeleteSource.FILES
				|| job.getDeleteSource() == DeleteSource.FILES_AND_DIRECTORIES);
		mDeleteDirCheck.setSelected(job.getDeleteSource() == DeleteSource.EMPTY_DIRECTORIES
				|| job.getDeleteSource() == DeleteSource.FILES_AND_DIRECTORIES);

		// Only uploads restore the move-after-transfer state and path; downloads hide those
		// controls and show the use-src-base check instead.
		if (mUpload) {
			mMoveAfterTransferCheck.setSelected(job.isMoveAfterTransfer());
			setMoveAfterTransferVisible(true);
			setMoveAfterTransferPath(job.getMoveAfterTransferPath(true));
		} else {
			setMoveAfterTransferVisible(false);
			mUseSrcBaseCheck.setVisible(true);
		}
		mUseSrcBaseCheck.setSelected(job.isUseSrcBase());

		// This rewrites the stored value on the job object itself while the dialog is being
		// filled, not when OK is handled.
		if (!mUpload && (job.getOverwrite() == Overwrite.ALWAYS)) {
			job.setOverwrite(Overwrite.DEFAULT); // 'always' is not offered for downloads
		}
		overwriteCombo.setSelectedItem(job.getOverwrite());

		// Runs last so the checkbox refresh sees the job and mUpload already set.
		updateFileHandlingCheckboxes();
	}

}
