/*
 * Edits a hot folder job's mail notification settings: enable flag, start, complete and error
 * triggers, template, recipients, subject and message. setJob fills the controls and subscribes to
 * the job's mailTemplate property so outside template changes refresh the combo; handleOk
 * validates and writes back. validateInput adds a template sharing rule: an unshared template with
 * mail enabled needs the user's consent to share it, and with mail disabled the combo falls back
 * to the default template.
 */
package xfer.view;

import solrafen.frameworks.ui.view.ViewUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.swing.JOptionPane;

import mail.Template;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xfer.MyHotFolderJob;

/**
 * Handles Tracking tab for H.Folder dialog.
 */
public class HFTrackingTab extends CMTrackingTab implements HotFolderDialog.HotFolderDialogTab {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(HFTrackingTab.class);

	private static final long serialVersionUID = 6507078031166985295L;

	/**
	 * Reads the job field when the event fires, so it follows whichever job setJob last stored.
	 */
	private class HotFolderListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
        	updateTemplateCombo(job.getMailTemplate());
        }
	}
	/** Hot folder property changes listener. */
    private final HotFolderListener hotFolderListener = new HotFolderListener();

	private MyHotFolderJob job = null;

	public HFTrackingTab() {
		initGUI();
	}

	@Override
	public boolean handleOk() {
		if (!validateInput())
			return false;

		job.setMailEnabled(mailCheck.isSelected());
		job.setMailMessage(messageTextArea.getText());
		job.setMailTemplate((Template) templateCombo.getSelectedItem());
		try {
			// Parsing is non-strict; if it throws, the error is logged, the job's recipients stay
			// as they were and OK still succeeds.
			job.setMailTo(InternetAddress.parse(toTextArea.getText(), false));
		} catch (AddressException ex) {
			LOGGER.error(ex.getLocalizedMessage(), ex);
		}
		job.setMailWhenComplete(completeCheck.isSelected());
		job.setMailWhenError(errorCheck.isSelected());
		job.setMailWhenStart(startCheck.isSelected());
		job.setMailSubject(subjectField.getText());

		return true;
	}

	protected void initGUI() {
		// The receipt option is unchecked and hidden for hot folders before the receipt view is
		// refreshed.
		receiptCheck.setSelected(false);
		receiptCheck.setVisible(false);
		updateReceiptView();
	}

	@Override
	public void setJob(MyHotFolderJob job) {
	    // Detaching from the previous job stops its template changes from updating this tab once
	    // another job is shown.
	    if (this.job != null) {
	        this.job.removePropertyChangeListener("mailTemplate", hotFolderListener);
	    }
		this.job = job;
		if (job == null)
			return;
		job.addPropertyChangeListener("mailTemplate", hotFolderListener);

		mailCheck.setSelected(job.isMailEnabled());
		updateMailView();
		startCheck.setSelected(job.isMailWhenStart());
		completeCheck.setSelected(job.isMailWhenComplete());
		errorCheck.setSelected(job.isMailWhenError());

		updateTemplateCombo(job.getMailTemplate());
		toTextArea.setText(InternetAddress.toString(job.getMailTo()));
		messageTextArea.setText(job.getMailMessage());
		subjectField.setText(job.getMailSubject());
	}

	@Override
	public boolean validateInput(boolean pShowToUser) {
		if (!super.validateInput(pShowToUser))
			return false;

		Template template = (Template) templateCombo.getSelectedItem();
		// A template that is not shared passes only after the user confirms sharing and setShared
		// succeeds; in silent validation it simply fails.
		if (!template.isShared()) {
			if (mailCheck.isSelected()) {
				if (!pShowToUser)
					return false;

				String message = Messages.getMessage(
						"HFTrackingTab.template.share.confirm.question",
						template.getName());
				int option = JOptionPane.showConfirmDialog(
						getTopLevelAncestor(), message, Messages
								.getString("HFTrackingTab.template.share.confirm.title"),
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (option != JOptionPane.OK_OPTION)
					return false;

				try {
					template.setShared(true);
				} catch (PropertyVetoException e) {
					ViewUtils.logAndShowError(LOGGER, getTopLevelAncestor(), Messages.getMessage(
							"HFTrackingTab.template.share.error", e.getLocalizedMessage()), e);
					return false;
				}
			} else {
				// With mail disabled there is no prompt; the combo is reset to the default
				// template and validation passes.
				updateTemplateCombo(templateListPM.getDefaultTemplate());
			}
		}

		return true;
	}

}
