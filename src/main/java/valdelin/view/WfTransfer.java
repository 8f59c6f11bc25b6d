/*
 * Builds a watch-folder editor tab for transfer settings as a grid of labelled fields, each bound
 * to a component model from the WatchFolderPm: regular transfer settings, transport token, tags
 * and cookie, and file and drop error handling. A content-protection section joins one checkbox,
 * two password fields and a reset button. Two listeners tie them together: an anonymous
 * UseEncryption on the checkbox and a ConfirmPasswordListener on both password documents. Both end
 * in validateContentProtect(boolean, boolean), which posts one ValidationMessage, or null, to the
 * model. initGui builds every component before invoking the checkbox listener once, so enabled
 * states and validation match the loaded checkbox value.
 */
package valdelin.view;

import solrafen.frameworks.ui.validation.ValidationMessages;

import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.TransferEncryption;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.TransferPolicy;
import com.jgoodies.validation.Severity;
import com.jgoodies.validation.ValidationMessage;
import com.jgoodies.validation.message.SimpleValidationMessage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import view.ViewComponentsFactory;

import valdelin.model.EditMode;
import valdelin.model.WatchFolderPm;
import valdelin.model.WatchFolderValidator;

public class WfTransfer extends WfTab
{
	/**
	 * Both password fields are bound to the same "contentProtectPassword" model, and validation
	 * requires their characters to be equal.
	 */
	private JPasswordField mContentProtectPass;
	private JPasswordField mContentProtectConfirmPass;
	/**
	 * Assigned near the end of initGui; validateContentProtect() dereferences it, so calling that
	 * method earlier would throw.
	 */
	private UseEncryption mUseEncryptListener;

	public WfTransfer(WatchFolderPm pWatchFolderPm)
	{
		super(pWatchFolderPm);
		// Runs after super(...), since initGui reads every model through getWatchFolderPm().
		initGui();
	}

	private void initGui()
	{
		final JComponent contentPane = setupContentPane(false);

		// regular
		final JComboBox<TransferPolicy> policyField = WfComponentsFactory.createEnumCombo(TransferPolicy.class,
				getWatchFolderPm().getRegular().getComponentModel("policy"));
		JLabel policyLabel = WfComponentsFactory.createComponentLabel("wf.edit.transport.regular.policy", policyField);
		// Each row puts the label in column 0, right-aligned, and the field in column 1, stretched
		// horizontally; rows are numbered from 1 downward.
		contentPane.add(policyLabel, "cell 0 1,alignx trailing");
		contentPane.add(policyField, "cell 1 1,growx");

		final JTextField targetRateField = createBandwidthField(
				getWatchFolderPm().getRegular().getComponentModel("targetRate"),
				"transport.regular.target-rate");
		JLabel targetRateLabel = WfComponentsFactory.createComponentLabel("wf.edit.transport.regular.target-rate",
				targetRateField);
		contentPane.add(targetRateLabel, "cell 0 2,alignx trailing");
		contentPane.add(targetRateField, "cell 1 2,growx");

		final JTextField minRateField = createBandwidthField(
				getWatchFolderPm().getRegular().getComponentModel("minRate"),
				"transport.regular.min-rate");
		JLabel minRateLabel = WfComponentsFactory.createComponentLabel("wf.edit.transport.regular.min-rate",
				minRateField);
		contentPane.add(minRateLabel, "cell 0 3,alignx trailing");
		contentPane.add(minRateField, "cell 1 3,growx");


		final JComboBox<TransferEncryption> cipherField = WfComponentsFactory.createEnumCombo(TransferEncryption.class,
				getWatchFolderPm().getRegular().getComponentModel("cipher"));
		JLabel cipherLabel = WfComponentsFactory.createComponentLabel("wf.edit.transport.regular.cipher", cipherField);
		contentPane.add(cipherLabel, "cell 0 4,alignx trailing");
		contentPane.add(cipherField, "cell 1 4,growx");

		// Token, tags and cookie come from getTransport(), while most other settings use
		// getRegular().
		final JTextField tokenField = createTextField(
				getWatchFolderPm().getTransport().getComponentModel("token"), "transport.token");
		JLabel tokenLabel = WfComponentsFactory.createComponentLabel("wf.edit.transport.token", tokenField);
		contentPane.add(tokenLabel, "cell 0 5,alignx trailing");
		contentPane.add(tokenField, "cell 1 5,growx");

		final JTextField tagsField = createTextField(
				getWatchFolderPm().getTransport().getComponentModel("tagsAsString"), "transport.tags");
		JLabel tagsLabel = WfComponentsFactory.createComponentLabel("wf.edit.transport.tags", tagsField);
		contentPane.add(tagsLabel, "cell 0 6,alignx trailing");
		contentPane.add(tagsField, "cell 1 6,growx");




		final JTextField readBlkSizeField = createByteSizeField(
				getWatchFolderPm().getRegular().getComponentModel("readBlkSize"),
				"transport.regular.readBlk-size");
		JLabel readBlkSizeLabel = WfComponentsFactory.createComponentLabel("wf.edit.transport.regular.readBlk-size",
				readBlkSizeField);
		contentPane.add(readBlkSizeLabel, "cell 0 7,alignx trailing");
		contentPane.add(readBlkSizeField, "cell 1 7,growx");

		final JTextField writeBlkSizeField = createByteSizeField(
				getWatchFolderPm().getRegular().getComponentModel("writeBlkSize"),
				"transport.regular.writeBlk-size");
		JLabel writeBlkSizeLabel = WfComponentsFactory.createComponentLabel("wf.edit.transport.regular.writeBlk-size",
				writeBlkSizeField);
		contentPane.add(writeBlkSizeLabel, "cell 0 8,alignx trailing");
		contentPane.add(writeBlkSizeField, "cell 1 8,growx");

		final JTextField datagramSizeField = createByteSizeField(
				getWatchFolderPm().getRegular().getComponentModel("datagramSize"),
				"transport.regular.datagram-size");
		JLabel datagramSizeLabel = WfComponentsFactory.createComponentLabel("wf.edit.transport.regular.datagram-size",
				datagramSizeField);
		contentPane.add(datagramSizeLabel, "cell 0 9,alignx trailing");
		contentPane.add(datagramSizeField, "cell 1 9,growx");

		final JTextField rexmsgSizeField = createByteSizeField(
				getWatchFolderPm().getRegular().getComponentModel("rexmsgSize"),
				"transport.regular.rexmsg-size");
		JLabel rexmsgSizeLabel = WfComponentsFactory.createComponentLabel("wf.edit.transport.regular.rexmsg-size",
				rexmsgSizeField);
		contentPane.add(rexmsgSizeLabel, "cell 0 10,alignx trailing");
		contentPane.add(rexmsgSizeField, "cell 1 10,growx");


		final JTextField rawOptionField = createCommandLineField(
				getWatchFolderPm().getRegular().getComponentModel("rawOptions"),
				"transport.regular.raw-options");
		JLabel rawOptionLabel = WfComponentsFactory.createComponentLabel("wf.edit.transport.regular.raw-options",
				rawOptionField);
		contentPane.add(rawOptionLabel, "cell 0 11,alignx trailing");
		contentPane.add(rawOptionField, "cell 1 11,growx");


		final JTextField cookieField = createTextField(
				getWatchFolderPm().getTransport().getComponentModel("cookie"), "transport.cookie");
		JLabel cookieLabel = WfComponentsFactory.createComponentLabel("wf.edit.transport.cookie", cookieField);
		contentPane.add(cookieLabel, "cell 0 12,alignx trailing");
		contentPane.add(cookieField, "cell 1 12,growx");

		// The checkbox below is given empty text, so this label is the only caption for the
		// content-protection row.
		JLabel encryptLabelTitle = new JLabel(Messages.getString("wf.edit.transport.regular.content-protection"));
		contentPane.add(encryptLabelTitle, "cell 0 13,alignx trailing");

		final JCheckBox useEncrypt = ViewComponentsFactory.createCheckField(
				getWatchFolderPm().getRegular().getComponentModel("useContentProtectPassword"),
				""); //$NON-NLS-1$
		contentPane.add(useEncrypt, "cell 1 13,growx");

		// Captured once at build time and never refreshed. It decides whether the reset button is
		// shown, and its negation decides whether empty passwords are rejected.
		final boolean hasPassword = useEncrypt.isSelected();

		// One instance listens to both password documents, so typing in either field re-runs the
		// comparison. hasPassword seeds both its fixed and its mutable flag.
		final ConfirmPasswordListener passwConfirmer = new ConfirmPasswordListener(hasPassword);
		mContentProtectPass = createPasswordField(
				getWatchFolderPm().getRegular().getComponentModel("contentProtectPassword"),
				"transport.content-protect", false);
		mContentProtectPass.getDocument().addDocumentListener(passwConfirmer);

		JLabel encryptLabel = WfComponentsFactory
				.createComponentLabel("wf.edit.transport.regular.content-protection.password", mContentProtectPass);
		contentPane.add(encryptLabel, "cell 0 14,alignx trailing");
		contentPane.add(mContentProtectPass, "cell 1 14,growx");


		final JButton resetPwdBtn = new JButton(
				Messages.getString("wf.edit.transport.regular.content-protection.reset-password"));
		resetPwdBtn.setToolTipText(
				Messages.getString("wf.edit.transport.regular.content-protection.reset-password.tooltip"));
		// When no password existed at build time, the button is still created and later enabled or
		// disabled by the checkbox listener, but it is never added to the pane.
		if (hasPassword)
		{
			contentPane.add(resetPwdBtn, "cell 2 14");

			resetPwdBtn.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent pE)
				{
					// Both fields get the same placeholder so that they match. Between the two
					// calls they differ, so the document listener briefly posts the mismatch
					// error; the second setText makes them equal again and clears it.
					mContentProtectPass.setText("*****");
					mContentProtectConfirmPass.setText("*****");

				}
			});
		}

		// Created after the reset listener, which is fine because that listener reads this field
		// only when clicked. It must exist before mUseEncryptListener runs at the end of initGui.
		mContentProtectConfirmPass = createPasswordField(
				getWatchFolderPm().getRegular().getComponentModel("contentProtectPassword"),
				"transport.content-protect", false);
		mContentProtectConfirmPass.getDocument().addDocumentListener(passwConfirmer);
		JLabel encryptConfirmLabel = WfComponentsFactory.createComponentLabel(
				"wf.edit.transport.regular.content-protection.confirm-password", mContentProtectConfirmPass);
		contentPane.add(encryptConfirmLabel, "cell 0 15,alignx trailing");
		contentPane.add(mContentProtectConfirmPass, "cell 1 15,growx");

		// actionPerformed ignores its event and goes back through validateContentProtect() to
		// validateContentProtection. This lets the end of initGui fire it with a null event.
		mUseEncryptListener = new UseEncryption()
		{
			@Override
			public void actionPerformed(ActionEvent pE)
			{
				validateContentProtect();
			}

			@Override
			boolean validateContentProtection()
			{
				// The password fields, their labels and the reset button are enabled exactly when
				// the checkbox is selected.
				boolean need = useEncrypt.isSelected();

				resetPwdBtn.setEnabled(need);
				mContentProtectPass.setEnabled(need);
				encryptLabel.setEnabled(need);
				mContentProtectConfirmPass.setEnabled(need);
				encryptConfirmLabel.setEnabled(need);


				// Keeps the shared document listener in step, so later typing is validated against
				// the current checkbox state rather than the one at build time.
				passwConfirmer.mPasswordRequired = need;
				// Non-empty is enforced only when no password existed at build time. For example,
				// in EDIT mode a newly selected checkbox with both fields empty gives the
				// empty-password error, but when a password was already set, the same empty fields
				// pass.
				return validateContentProtect(need, !hasPassword);
			}
		};
		useEncrypt.addActionListener(mUseEncryptListener);



		JLabel errLabel = new JLabel(Messages.getString("wf.edit.transport.error-handling"));
		contentPane.add(errLabel, "cell 0 16,alignx trailing");

		// Max retries and retry timeout are read from file error handling, while the retry period
		// below comes from drop error handling.
		final JTextField mexRetriesField = createIntegerField(
				getWatchFolderPm().getTransportFileErrorHandling()
						.getComponentModel("maxRetries"),
				"transport.regular.error.max-retries");
		JLabel mexRetriesLabel = WfComponentsFactory.createComponentLabel("wf.edit.transport.regular.error.max-retries",
				mexRetriesField);
		contentPane.add(mexRetriesLabel, "cell 0 17,alignx trailing");
		contentPane.add(mexRetriesField, "cell 1 17,growx");

		final JTextField retryTimeoutField = createDurationField(
				getWatchFolderPm().getTransportFileErrorHandling()
						.getComponentModel("retryTimeout"),
				"transport.regular.error.retry-timeout");
		JLabel retryTimeoutLabel = WfComponentsFactory.createComponentLabel(
				"wf.edit.transport.regular.error.retry-timeout", retryTimeoutField);
		contentPane.add(retryTimeoutLabel, "cell 0 18,alignx trailing");
		contentPane.add(retryTimeoutField, "cell 1 18,growx");

		final JTextField retryPeriodField = createDurationField(
				getWatchFolderPm().getTransportDropErrorHandling()
						.getComponentModel("retryPeriod"),
				"transport.regular.error.retry-period");
		JLabel retryPeriodLabel = WfComponentsFactory.createComponentLabel(
				"wf.edit.transport.regular.error.retry-period", retryPeriodField);
		contentPane.add(retryPeriodLabel, "cell 0 19,alignx trailing");
		contentPane.add(retryPeriodField, "cell 1 19,growx");


		// Syncs the enabled states with the loaded checkbox value and posts the initial validation
		// result.
		mUseEncryptListener.actionPerformed(null);
	}

	/**
	 * Recomputes enabled states and validation from the current checkbox. It returns true when no
	 * error was posted.
	 */
	boolean validateContentProtect()
	{
		return mUseEncryptListener.validateContentProtection();
	}

	/**
	 * When a password is not required, msg stays null and any earlier content-protection error is
	 * cleared. Otherwise a mismatch is checked first. Two empty arrays are equal, so the empty
	 * check is reached only after a match, and only in EditMode.EDIT with pEnforceNotEmpty set.
	 */
	boolean validateContentProtect(boolean pPasswordRequired, boolean pEnforceNotEmpty)
	{
		ValidationMessage msg = null;
		if (pPasswordRequired)
		{
			// getPassword returns char arrays, so Arrays.equals compares their contents rather
			// than references.
			if (!Arrays.equals(mContentProtectPass.getPassword(), mContentProtectConfirmPass.getPassword()))
			{
				msg = new SimpleValidationMessage(ValidationMessages.ERR_ENC_PASSWORDS_DONT_MATCH, Severity.ERROR,
						"transport.content-protect");
			}
			if ((msg == null) && (getWatchFolderPm().getEditMode() == EditMode.EDIT) && pEnforceNotEmpty)
			{
				if (mContentProtectPass.getPassword().length == 0)
				{
					msg = new SimpleValidationMessage(
							WatchFolderValidator.getValidationMessage("empty-password.error"), Severity.ERROR, //$NON-NLS-1$
							"transport.content-protect");
				}
			}
		}
		// Posted even when null, so a passing check replaces any message posted by an earlier
		// call.
		getWatchFolderPm().updateValidationResult(msg);

		return (msg == null);
	}

	/**
	 * Pairs ActionListener with a validation hook, so the anonymous subclass in initGui can
	 * capture its local components while validateContentProtect() reaches them through the field.
	 */
	abstract private class UseEncryption implements ActionListener
	{
		abstract boolean validateContentProtection();
	}

	/**
	 * Its validateModel override re-runs the password check with the requirement flag that is
	 * current at that moment.
	 */
	private class ConfirmPasswordListener extends TextFieldListener
	{
		/**
		 * Whether a password existed when the tab was built; it stays fixed for the listener's
		 * life.
		 */
		final boolean mHadPassword;
		/**
		 * Updated by the checkbox listener on every toggle; it starts equal to mHadPassword.
		 */
		boolean mPasswordRequired;

		ConfirmPasswordListener(boolean pPasswordRequired)
		{
			mHadPassword = pPasswordRequired;
			mPasswordRequired = pPasswordRequired;
		}

		@Override
		protected void validateModel()
		{
			// Negating mHadPassword matches the checkbox path, so both listeners apply the same
			// empty-password rule.
			validateContentProtect(mPasswordRequired, !mHadPassword);
		}
	}
}
