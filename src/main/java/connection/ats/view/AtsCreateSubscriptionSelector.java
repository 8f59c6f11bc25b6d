/*
 * Builds the panel where a new subscription is set up either by Solrafen ID or by an API key id
 * and secret, plus the modal dialog that hosts the panel. Choosing a radio button runs
 * updateOptionsState, which toggles the key fields and the paste button and then recomputes
 * validation. Validation writes into a result model only after SelectSubscriptionDialog has handed
 * one in, and it then notifies an optional listener. The paste action fills the id and secret
 * fields from a JSON API key on the system clipboard.
 */
package connection.ats.view;

import solrafen.frameworks.qa.QaInstrumentation;
import solrafen.frameworks.ui.view.OKCancelDialog;
import solrafen.frameworks.ui.view.ViewUtils;

import com.valrinex.ats.api.model.v1.ApiKey;
import com.valrinex.common.utils.JsonProcessor;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.ValidationResultModel;
import com.jgoodies.validation.util.DefaultValidationResultModel;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import model.PresentModel;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import resources.Icons;

/**
 * Lets the user pick between an Solrafen ID and an API key for a new subscription; id and secret are
 * editable only for the API-key choice.
 */
public class AtsCreateSubscriptionSelector extends ColumnsPanel {
	private static final Logger LOGGER = LoggerFactory.getLogger(AtsCreateSubscriptionSelector.class);

	public static enum NewSubscription {
		VIA_SOLRAFEN_ID, VIA_API_KEY
	}

	private static final String API_KEI_ID = "new-subscription.api-key-id";
	private static final String API_KEI_SECRET = "new-subscription.api-key-secret";

	/**
	 * This is the one key object behind the id and secret component models, and getApiKey hands
	 * out this same instance. Both values start empty, so choosing the API-key option right away
	 * yields two not-empty errors.
	 */
	private final ApiKey mApiKey = new ApiKey("", "");
	private final PresentModel<ApiKey> mApiKeyPm = new PresentModel<>(mApiKey);

	/**
	 * This is null until SelectSubscriptionDialog sets it; until then validation only notifies the
	 * listener.
	 */
	private DefaultValidationResultModel mValidationResultModel;

	private JRadioButton mSolrafenId;
	private JRadioButton mApiKeys;
	private JTextField mIdField;
	private JTextField mSecretField;
	private final PasteApiKeyFromClipboard mPasteAction = new PasteApiKeyFromClipboard();
	private ValidationListener mValidationListener;

	public AtsCreateSubscriptionSelector() {
		// Shares the column constraint string of EditAccessKeyView.
		super(new MigLayout("", EditAccessKeyView.COLUMNS_CONSTRAINT, ""));
		initGui();
	}

	private void initGui() {
		ActionListener optionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent pE) {
				updateOptionsState();
			}
		};
		// A change listener also fires on arming and rollover, so updateOptionsState can run
		// several times per click; each run only recomputes state.
		ChangeListener changeListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent changeEvent) {
				updateOptionsState();
			}
		};
		JLabel globalLabel = new JLabel(Messages.getString("new-subscription.selection.label"));
		globalLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		add(globalLabel, "cell 0 0,alignx left, spanx 2");
		// The group makes the two options exclusive, so getNewSubscription can decide by looking
		// at mApiKeys alone.
		ButtonGroup btns = new ButtonGroup();
		mSolrafenId = new JRadioButton(Messages.getString("new-subscription.via-solrafen-id"), true);
		mSolrafenId.setToolTipText(Messages.getString("new-subscription.via-solrafen-id.tooltip"));
		add(mSolrafenId, "cell 0 1 2, alignx left");
		mSolrafenId.addActionListener(optionListener);
		mSolrafenId.addChangeListener(changeListener);
		btns.add(mSolrafenId);
		inColumn(0, mSolrafenId);

		mApiKeys = new JRadioButton(Messages.getString("new-subscription.via-api-keys"));
		mApiKeys.setToolTipText(Messages.getString("new-subscription.via-api-keys.tooltip"));
		add(mApiKeys, "cell 0 2 2, alignx left");
		mApiKeys.addActionListener(optionListener);
		mApiKeys.addChangeListener(changeListener);
		btns.add(mApiKeys);
		{
			mIdField = createTextField(mApiKeyPm.getComponentModel("id"), API_KEI_ID);
			JLabel idLabel = createComponentLabel(API_KEI_ID + ".label", mIdField);
			idLabel.setHorizontalAlignment(SwingConstants.TRAILING);
			JButton btnPaste = new JButton(mPasteAction);
			add(idLabel, "cell 0 3,alignx trailing");
			add(mIdField, "cell 1 3, growx");
			add(btnPaste, "cell 2 3");
			inColumn(0, idLabel);
			inColumn(1, mIdField);
		}

		{
			// A throwaway field set to 30 columns supplies the minimum size, so the secret field
			// keeps that width when the layout shrinks; once columns are set, the field's text
			// does not affect its preferred width.
			JTextField tf = new JTextField("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
			tf.setColumns(30);
			mSecretField = createPasswordField(mApiKeyPm.getComponentModel("secret"), API_KEI_SECRET);
			mSecretField.setMinimumSize(tf.getPreferredSize());
			JLabel secretLabel = createComponentLabel(API_KEI_SECRET + ".label", mSecretField);
			add(secretLabel, "cell 0 4,alignx trailing");
			add(mSecretField, "cell 1 4, growx");
			inColumn(0, secretLabel);
			inColumn(1, mSecretField);
		}
		// Solrafen ID is selected at first, so this leaves the key fields and paste disabled.
		updateOptionsState();
	}

	private void updateOptionsState() {
		// With the ID choice selected, both fields and the paste action are disabled but keep
		// whatever text they hold.
		boolean enableApiKey = getNewSubscription() == NewSubscription.VIA_API_KEY;
		mSecretField.setEnabled(enableApiKey);
		mIdField.setEnabled(enableApiKey);
		mPasteAction.setEnabled(enableApiKey);
		updateValidationResult();
	}

	/**
	 * Any state where the API-key button is not selected counts as the Solrafen ID choice.
	 */
	public NewSubscription getNewSubscription() {
		if (mApiKeys.isSelected()) {
			return NewSubscription.VIA_API_KEY;
		} else {
			return NewSubscription.VIA_SOLRAFEN_ID;
		}
	}
	/**
	 * Returns the bound object itself, not a copy, and null for the Solrafen ID choice.
	 */
	public ApiKey getApiKey() {
		switch (getNewSubscription()) {
		case VIA_API_KEY:
			return mApiKey;
		default:
			return null;
		}
	}

	void setValidationResultModel(DefaultValidationResultModel pModel) {
		mValidationResultModel = pModel;
	}

	/**
	 * Null and empty values both fail, and a value of only spaces passes. The message is looked up
	 * under the key plus ".error", and the key itself tags the error.
	 */
	void notEmpty(String pValue, String pKey, ValidationResult r) {
		if (pValue == null || pValue.isEmpty()) {
			r.addError(Messages.getString(pKey + ".error"), pKey);
		}
	}

	/**
	 * The Solrafen ID choice never adds errors.
	 */
	public void updateValidationResult(ValidationResult pResult) {
		if (getNewSubscription() == NewSubscription.VIA_API_KEY) {
			// Checks the bound key object, not the text of the fields.
			notEmpty(mApiKey.getId(), API_KEI_ID, pResult);
			notEmpty(mApiKey.getSecret(), API_KEI_SECRET, pResult);
		}
	}

	@Override
	protected ValidationResultModel updateValidationResult() {
		if (mValidationResultModel != null) {
			// A new result replaces the previous one each time, so errors from a former choice
			// vanish after switching options.
			ValidationResult r = new ValidationResult();
			updateValidationResult(r);
			mValidationResultModel.setResult(r);
		}
		if (mValidationListener != null)
			mValidationListener.validationUpdated();
		// Returns null while no model has been set.
		return mValidationResultModel;
	}

	public void setValidationListener(ValidationListener pListener) {
		mValidationListener = pListener;
	}

	SelectSubscriptionDialog createDialog(java.awt.Dialog pDialog) {
		return new SelectSubscriptionDialog(pDialog, this);
	}

	/**
	 * Hosts the selector in a modal dialog whose own result model receives the selector's
	 * validation.
	 */
	static class SelectSubscriptionDialog extends OKCancelDialog {
		private static final Dimension DEFAULT_DIMENSION = new Dimension(450, 420);
		private final DefaultValidationResultModel mValidationResultModel = new DefaultValidationResultModel();

		SelectSubscriptionDialog(Dialog pDialog, AtsCreateSubscriptionSelector pSelector) {
			super(pDialog, Messages.getString("new-subscription.selection.dialog.title"), true);
			// The model is set before initGui, so the same instance reaches setContentPane
			// together with the OK button.
			pSelector.setValidationResultModel(mValidationResultModel);
			initGui(pSelector);
			pack();
			setMinimumSize(DEFAULT_DIMENSION);
			getOkAction().setEnabled(false);
			QaInstrumentation.ensureNamedFields(this, true);
		}

		void initGui(AtsCreateSubscriptionSelector pSelector) {
			setShowButtonPanelBorder(true);
			JPanel mainPane = new JPanel(new MigLayout("",
					// columns
					"[grow]",
					"[grow]"
					// rows
					));
			setContentPane(mainPane, mValidationResultModel, mOKButton);
			JPanel theMain = new JPanel(new BorderLayout());
			theMain.add(pSelector, BorderLayout.CENTER);

			mainPane.add(theMain, "cell 0 0, grow");
		}

		protected void handleCancelActionPerformed(ActionEvent pE) {
		}

		protected void handleOkActionPerformed(ActionEvent pE) {
		}
	}

	/**
	 * Notified after every revalidation, whether or not a result model is set.
	 */
	public static interface ValidationListener {
		void validationUpdated();
	}

	/**
	 * Its enabled state follows the option choice through updateOptionsState.
	 */
	class PasteApiKeyFromClipboard extends AbstractAction {
		PasteApiKeyFromClipboard() {
			putValue(SHORT_DESCRIPTION, Messages.getString("new-subscription.api.key.paste.tooltip"));
			putValue(SMALL_ICON, Icons.getIcon("icon_file2.png"));
		}

		@Override
		public void actionPerformed(ActionEvent pE) {
			try {
				Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();

				Transferable t = null;
				// A null clipboard or null contents leave the fields unchanged.
				if (clpbrd != null) {
					t = clpbrd.getContents(this);
				}
				if (t != null) {// t is presumably a text
					String json = null;
					try {
						// Only string contents are used. Any other content throws here and is
						// shown as an error, which leaves json null so parsing is skipped.
						json = (String) t.getTransferData(DataFlavor.stringFlavor);
					} catch (Exception e) {
						ViewUtils.logAndShowError(LOGGER, AtsCreateSubscriptionSelector.this, e.getLocalizedMessage(), e);
					}
					if (json != null)
						try {
							// The text must parse as an ApiKey. The id and secret go into the
							// fields, while the description, which has no field, is set on the key
							// object directly.
							ApiKey pasted = JsonProcessor.DEFAULT.fromString(json, ApiKey.class);
							mIdField.setText(pasted.getId());
							mSecretField.setText(pasted.getSecret());
							mApiKey.setDescription(pasted.getDescription());
						} catch (Exception e1) {
							// the pasted text may hold the key secret, so it is not logged
							String err = "Error parsing clipboard content: " + e1;
							ViewUtils.logAndShowError(LOGGER, AtsCreateSubscriptionSelector.this, err, e1);
						}
				}
			} catch (Exception e) {
				// Failures outside the inner handlers, such as getting the clipboard itself, are
				// only logged as a warning, with no dialog.
				LOGGER.warn("Error pasting from clipboard: " + e);
			}
		}
	}
}
