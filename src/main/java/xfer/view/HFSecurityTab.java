/*
 * Maps a hot folder job's in-transit encryption and at-rest encryption password onto the inherited
 * security controls. The direction from setJob or handleUploadPropertyChange decides whether the
 * at-rest check reads as encrypt or decrypt, whether the confirmation field shows, and which
 * empty-password error is returned. handleOk writes the controls back after validation.
 */
package xfer.view;

import solrafen.faspmanager.Encryption;
import solrafen.frameworks.ui.view.ViewUtils;

import java.awt.Component;

import xfer.MyHotFolderJob;

/**
 * Handles Security tab for H.Folder dialog.
 */
public class HFSecurityTab extends CMSecurityTab implements HotFolderDialog.HotFolderDialogTab {

	/** Whether this tab is in upload or download mode. */
	private boolean mUpload;

	private MyHotFolderJob mJob = null;

	@Override
	public boolean handleOk() {
		if (!validateInput())
			return false;

		mJob.setEncryption((Encryption) mEncTransitCombo.getSelectedItem());
		mJob.setEncAtRest(mEncCheck.isSelected());
		// The password is kept only while the at-rest check is selected; otherwise an empty string
		// is stored.
		mJob.setEncAtRestPass(mEncCheck.isSelected() ? new String(mEncPassField
				.getPassword()) : "");

		return true;
	}

	@Override
	protected void initGUI() {
		super.initGUI();
		// hide the decryption controls in hot folder mode;
		// downloads use the encryption check as a decrypt check instead
		mDecCheck.setVisible(false);
		mDecPassLabel.setVisible(false);
		mDecPassField.setVisible(false);
	}

	public void handleUploadPropertyChange(Boolean pUpload) {
		mUpload = pUpload;

		mEncCheck.setText(pUpload ? ENCRYPT_TXT : DECRYPT_TXT);

		boolean sel = mEncCheck.isSelected();
		// The confirmation field appears only when the check is selected and the tab is in upload
		// mode; in download mode the check acts as decrypt.
		mEncConfirmLabel.setVisible(sel && pUpload);
		mEncConfirmField.setVisible(sel && pUpload);
	}

	@Override
	protected void updateEncView() {
		boolean sel = mEncCheck.isSelected();
		mEncPassLabel.setVisible(sel);
		mEncPassField.setVisible(sel);

		mEncConfirmLabel.setVisible(sel && mUpload);
		mEncConfirmField.setVisible(sel && mUpload);
	}

	@Override
	protected String getEmptyPasswordError() {
		// In download mode the empty-password message is the decrypt variant rather than the
		// inherited one.
		if (!mUpload) {
			return Messages.getString("CMSecurityTab.password.decrypt.empty.error");
		}
		return super.getEmptyPasswordError();
	}

	@Override
	public void setEditable(boolean pEditable) {
		ViewUtils.setContentsEditable(this, pEditable, new Component[0]);
	}

	@Override
	public void setJob(MyHotFolderJob pJob) {
		mJob = pJob;
		if (mJob == null)
			return;

		mEncTransitCombo.setSelectedItem(pJob.getEncryption());
		mEncCheck.setSelected(pJob.isEncAtRest());
		mEncPassField.setText(pJob.getEncAtRestPass());
		mEncConfirmField.setText(pJob.getEncAtRestPass());

		// mUpload must be set before updateEncView, which reads it to decide whether to show the
		// confirmation field.
		mUpload = pJob.isUpload();
		mEncCheck.setText(pJob.isUpload() ? ENCRYPT_TXT : DECRYPT_TXT);

		updateEncView();
	}
}
