/*
 * Holds a hot folder job's priority and target and minimum rates, hiding the inherited name,
 * retry, speed override and advanced controls. setDirection shows either the upload or the
 * download rate fields, and handleOk stores the priority plus the visible pair of rates in the
 * job's single target and minimum fields. Focus-lost handlers treat a negative parsed rate as
 * invalid and restore the job's stored value in the selected unit; the target handlers also write
 * valid rates straight into the job.
 */
package xfer.view;

import solrafen.frameworks.ui.unit.RateUnitE;
import solrafen.frameworks.ui.view.ViewUtils;

import connection.Peer;

import java.awt.Component;

import xfer.MyHotFolderJob;
import xfer.PriorityE;

/**
 * Handles Transfer tab for H.Folder dialog.
 */
public class HFXferTab extends CMXferTab implements HotFolderDialog.HotFolderDialogTab {

	private static final long serialVersionUID = 9137959260810764838L;

	/**
	 * Kept so setJob can pass the current editable state to updatePriorityView.
	 */
	private boolean editable = true;

	private MyHotFolderJob job = null;

	/** Whether this tab is in upload or download mode. */
	private boolean upload = true;

	public HFXferTab() {

		{
			// hiding name field with all related components
			nameLabel.setVisible(false);
			customXferNameField.setVisible(false);
			xferNameCombo.setVisible(false);

			overrideSpeedCheck.setVisible(false);

			// retry insignificant
			retryCheck.setVisible(false);
			retryField.setVisible(false);
			retryForLabel.setVisible(false);
			retryOptionsButton.setVisible(false);
			retryUnitCombo.setVisible(false);
			retryLabel.setVisible(false);

			// non-visible controls of advanced panel
			advancedSettingsButton.setVisible(false);

			// Advanced dialog
			mtuField.setVisible(false);
			mtuCheck.setVisible(false);
			disablePreCalcCheck.setVisible(false);
			bytesLabel.setVisible(false);
		}
	}

	@Override
	protected void handleMinDownRateFieldFocusLost() {
		super.handleMinDownRateFieldFocusLost();
		long minDownKbps = getMinDownKbps();
		// A negative result from getMinDownKbps means the text was not accepted, so the field
		// shows the job's stored minimum again; valid values are not written to the job here.
		if (minDownKbps < 0) {
			minDownRateField.setText(RateUnitE.toUnitAsString(job.getMinimumKbps(),
					RateUnitE.KBPS, (RateUnitE) minDownUnitCombo.getSelectedItem()));
		}
	}

	@Override
	protected void handleMinUpRateFieldFocusLost() {
		super.handleMinUpRateFieldFocusLost();
		long minUpKbps = getMinUpKbps();
		if (minUpKbps < 0) {
			minUpRateField.setText(RateUnitE.toUnitAsString(job.getMinimumKbps(),
					RateUnitE.KBPS, (RateUnitE) minUpUnitCombo.getSelectedItem()));
		}
	}

	@Override
	public boolean handleOk() {
		if (!validateInput())
			return false;

		PriorityE priority = (PriorityE) priorityCombo.getSelectedItem();
		// One combo entry carries both the priority and the policy stored on the job.
		job.setPriority(priority.priority);
		job.setPolicy(priority.policy);
		// Only the visible direction's fields are stored, since the job keeps one target and one
		// minimum rate for both directions.
		if (upload) {
			job.setTargetKbps(getTgtUpKbps());
			job.setMinimumKbps(getMinUpKbps());
		} else {
			job.setTargetKbps(getTgtDownKbps());
			job.setMinimumKbps(getMinDownKbps());
		}

		return true;
	}

	@Override
	protected void handleTgtDownRateFieldFocusLost() {
		super.handleTgtDownRateFieldFocusLost();
		long downKbps = getTgtDownKbps();
		if (downKbps < 0) {
			tgtDownRateField.setText(RateUnitE.toUnitAsString(job.getTargetKbps(),
					RateUnitE.KBPS, (RateUnitE) tgtDownUnitCombo.getSelectedItem()));
		} else {
			// Unlike the minimum rate handlers, a valid target is written to the job immediately,
			// before OK.
			job.setTargetKbps(downKbps);
		}
	}

	@Override
	protected void handleTgtDownUnitComboActionPerformed() {
		super.handleTgtDownUnitComboActionPerformed();
		// The null check allows unit changes while no job is set; the target handlers dereference
		// job without one.
		if (job != null) {
			job.setTargetKbps(getTgtDownKbps());
		}
	}

	@Override
	protected void handleTgtUpRateFieldFocusLost() {
		super.handleTgtUpRateFieldFocusLost();
		long upKbps = getTgtUpKbps();
		if (upKbps < 0) {
			tgtUpRateField.setText(RateUnitE.toUnitAsString(job.getTargetKbps(),
					RateUnitE.KBPS, (RateUnitE) tgtUpUnitCombo.getSelectedItem()));
		} else {
			job.setTargetKbps(upKbps);
		}
	}

	@Override
	protected void handleTgtUpUnitComboActionPerformed() {
		super.handleTgtUpUnitComboActionPerformed();
		if (job != null) {
			job.setTargetKbps(getTgtUpKbps());
		}
	}

	/**
	 * Upload and download controls get opposite visibility, so exactly one set of rate fields
	 * shows for a direction.
	 */
	public void setDirection(boolean pUpload) {
		upload = pUpload;
		tgtDownRateField.setVisible(!pUpload);
		tgtDownUnitCombo.setVisible(!pUpload);
		minDownRateField.setVisible(!pUpload);
		minDownUnitCombo.setVisible(!pUpload);
		downRateLabel.setVisible(!pUpload);
		tgtUpRateField.setVisible(pUpload);
		tgtUpUnitCombo.setVisible(pUpload);
		minUpRateField.setVisible(pUpload);
		minUpUnitCombo.setVisible(pUpload);
		upRateLabel.setVisible(pUpload);
	}

	@Override
	public void setEditable(boolean pEditable) {
		editable = pEditable;
		ViewUtils.setContentsEditable(this, pEditable, new Component[0]);
	}

	@Override
	public void setJob(MyHotFolderJob job) {
		this.job = job;
		if (job == null)
			return;
		// The peer supplies the display unit for each rate field; the stored rates are in kbps.
		Peer peer = job.getPeer();

		priorityCombo.setSelectedItem(PriorityE.valueOf(job.getPriority(),
				job.getPolicy()));
		updatePriorityView(editable);

		// The same stored target and minimum fill both upload and download fields, each converted
		// from kbps to that peer's unit for the field.
		tgtUpRateField.setText(RateUnitE.toUnitAsString(job.getTargetKbps(),
				RateUnitE.KBPS, peer.getTgtUpRateUnit()));
		minUpRateField.setText(RateUnitE.toUnitAsString(job.getMinimumKbps(),
				RateUnitE.KBPS, peer.getMinUpRateUnit()));
		tgtDownRateField.setText(RateUnitE.toUnitAsString(job.getTargetKbps(),
				RateUnitE.KBPS, peer.getTgtDownRateUnit()));
		minDownRateField.setText(RateUnitE.toUnitAsString(job.getMinimumKbps(),
				RateUnitE.KBPS, peer.getMinDownRateUnit()));

		setCombosUnit(peer);
		// Direction is applied after the fields are filled, so only the pair matching the job's
		// direction stays visible.
		setDirection(job.isUpload());
	}

	/**
	 * Left empty so the inherited advanced settings view is not updated on this tab.
	 */
	@Override
	protected void updateAdvancedSettingsView() {}

}
