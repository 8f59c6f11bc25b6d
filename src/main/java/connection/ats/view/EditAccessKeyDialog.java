/*
 * Modal OK/Cancel dialog that wraps an access-key edit view in either create or edit mode. On OK
 * it builds an update or create event and passes it to the action mapped to AK_SAVE_EDIT or
 * AK_SAVE_CREATE, and it reports that event's success flag as the OK result. The dialog shows the
 * key model's validation results; when the model signals an update, the view's own checks are
 * merged in. When editing a key that has no transfer server info, a fixed error result is shown
 * instead and no validation listener is installed.
 */
package connection.ats.view;

import solrafen.frameworks.qa.QaInstrumentation;
import solrafen.frameworks.ui.view.OKCancelDialog;
import solrafen.frameworks.util.MiscUtils;

import com.jgoodies.validation.Severity;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.ValidationResultModel;
import com.jgoodies.validation.message.SimpleValidationMessage;
import com.jgoodies.validation.util.DefaultValidationResultModel;

import connection.ats.AtsAction;
import connection.ats.AtsEvents;
import connection.ats.model.AccessKeyFace;
import connection.ats.model.AccessKeyPm;
import connection.ats.model.EditMode;
import connection.ats.model.TransferServers;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Map;

import javax.swing.Action;
import javax.swing.BorderFactory;

public class EditAccessKeyDialog extends OKCancelDialog
{
	/**
	 * 600 pixels on macOS and 480 elsewhere; it is used with a height of 500 as the minimum size.
	 */
	static final int DEFAULT_WIDTH = MiscUtils.isMac() ? 600 : 480;
	private static final Dimension DEFAULT_DIMENSION = new Dimension(DEFAULT_WIDTH, 500);

	private final Map<AtsAction, Action> mActionMap;
	private final EditMode mEditMode;
	private EditAccessKeyView mEditAccessKey;

	public EditAccessKeyDialog(Frame pOwner, AccessKeyFace pAccessKey, EditMode pEditMode, Map<AtsAction, Action> pActionMap,
	                           TransferServers pServers)
	{
		super(pOwner, Messages.getString("ats.ak-edit.dialog.title"), true);
		mEditMode = pEditMode;
		mActionMap = pActionMap;
		initGui(pAccessKey, pServers, pEditMode);
		// Packing first sizes the dialog from its content, and the minimum size applied after it
		// only acts as a floor.
		pack();
		setMinimumSize(DEFAULT_DIMENSION);
		QaInstrumentation.ensureNamedFields(this, true);
	}

	private void initGui(AccessKeyFace pAccessKey, TransferServers pServers, EditMode pEditMode)
	{
		setShowButtonPanelBorder(true);
		getContentPane().setLayout(new BorderLayout());

		mEditAccessKey = new EditAccessKeyView(pAccessKey, pServers, pEditMode);
		mEditAccessKey.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 0));

		ValidationResultModel validationModel = mEditAccessKey.getAccessKeyPm().getValidationResultModel();
		if (mEditMode == EditMode.EDIT && mEditAccessKey.getAccessKey().getTransferServerInfo() == null)
		{
			// This standalone model replaces the key model's results, so the error stays for the
			// life of the dialog.
			validationModel = new DefaultValidationResultModel();
			ValidationResult vresult = new ValidationResult();
			vresult.add(new SimpleValidationMessage("Transfer server info not found.", Severity.ERROR));
			validationModel.setResult(vresult);
		}
		else
		{
			mEditAccessKey.getAccessKeyPm().setValidationListener(new ValidationUpdateHandler());
		}

		setContentPane(mEditAccessKey, validationModel, null);
	}

	public boolean validateInput()
	{
		return mEditAccessKey.validateInput();
	}

	protected void handleCancelActionPerformed(ActionEvent pE)
	{}

	protected boolean isOkActionPerformed(ActionEvent pE)
	{
		AccessKeyFace akf = mEditAccessKey.getAccessKey();
		AtsAction atsAction = mEditMode == EditMode.EDIT ? AtsAction.AK_SAVE_EDIT : AtsAction.AK_SAVE_CREATE;
		AtsEvents.AkEvent akev = null;
		if (mEditMode == EditMode.EDIT)
		{
			akev = new AtsEvents.AkUpdateEvent(mEditAccessKey, atsAction, akf, akf.getAccessKey(), mEditAccessKey.getVerifyRegionCall());
		}
		else
		{
			// In create mode the server chosen in the view is copied onto the key before the event
			// is built, and region lookup uses the find call. Edit mode keeps the key's existing
			// server and uses the verify call instead.
			akf.setTransferServerInfo(mEditAccessKey.getSelectedTransferServer());
			akev = new AtsEvents.AkCreateEvent(mEditAccessKey, atsAction, akf, akf.getAccessKey(), mEditAccessKey.getFindRegionCall());
		}
		// The map must hold an action for the chosen key. Success is read as soon as
		// actionPerformed returns, so the action has to set it during that call.
		mActionMap.get(atsAction).actionPerformed(akev);
		return akev.isSuccess();
	}

	protected void handleOkActionPerformed(ActionEvent pE)
	{}

	private void updateValidationResult()
	{
		// A null view result leaves the model untouched. Otherwise a new result holds the model's
		// current messages followed by the view's messages, and it replaces the model's result.
		ValidationResult viewResult = mEditAccessKey.getViewValidationResult();
		if (viewResult != null)
		{
			ValidationResultModel model = mEditAccessKey.getAccessKeyPm().getValidationResultModel();
			ValidationResult result = new ValidationResult();
			result.addAllFrom(model.getResult());
			result.addAllFrom(viewResult);
			model.setResult(result);
		}
	}

	private class ValidationUpdateHandler implements AccessKeyPm.ValidationListener
	{
		@Override
		public void validationUpdated()
		{
			updateValidationResult();
		}
	}
}
