/*
 * Abstract Swing form for storage types that authenticate with an access key and a secret against
 * a region-specific endpoint. Subclasses supply the message keys, the model property names, how an
 * endpoint is read from a transfer server and where it is stored. The constructor lays out rows
 * for region, key, secret and path, and then, like every later region change, looks up the
 * selected server's endpoint, hands it to the subclass and re-validates.
 */
package connection.ats.view.storage;

import com.valrinex.ats.api.model.v1.TransferServerInfo;
import com.jgoodies.validation.ValidationResultModel;

import connection.ats.model.EditMode;
import connection.ats.model.StorageSpecPm;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

public abstract class IBMCosStorageView extends RegionalStorageSpecView {
	private JTextField mUsernameField;
	private JTextField mApiKeyField;


	public IBMCosStorageView(EditMode pEditMode, String pColumnConstraint, StorageSpecPm pStorageSpecPm) {
		super(pEditMode, pColumnConstraint, pStorageSpecPm);
		// initGui calls the abstract getters while the superclass constructor is still running,
		// before any subclass field is initialised, so overrides must not depend on subclass
		// fields.
		initGui();
	}

	abstract protected String getRegionLabelKey();

	abstract protected String getAccessKeyAccessorName();

	abstract protected String getAccessKeyErrorKey();

	abstract protected String getAccessKeyLabelKey();

	abstract protected String getSecretKeyAccessorName();

	abstract protected String getSecretKeyErrorKey();

	abstract protected String getSecretKeyLabelKey();

	/**
	 * Subclasses may override this when their spec names the path property differently.
	 */
	protected String getFullPathAccessorName() {
		return "fullPath";
	}

	abstract protected String getFullPathErrorKey();

	abstract protected String getFullPathLabelKey();

	private void initGui() {
		//Server region
		final StorageRegionSelector.StorageRegionCombo regionsCombo = StorageRegionSelector.createStorageRegionCombo(getStorageType().getCloud(), getTransferServers4Storage(), new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent pE) {
				updateAuthEndpoint();
			}
		});
		setRegionsCombo(regionsCombo);
		// In edit mode the region is fixed, so the endpoint derived from it cannot change.
		if (getEditMode() == EditMode.EDIT) { //do not allow to change region
			regionsCombo.setEnabled(false);
		}
		JLabel serversLabel = createComponentLabel(getRegionLabelKey(), regionsCombo);
		add(serversLabel, "cell 0 0,alignx trailing");
		add(regionsCombo, "cell 1 0,growx");
		inColumn(0, serversLabel);
		inColumn(1, regionsCombo);

		//username
		mUsernameField = createTextField(getCredentialsPm().getComponentModel(getAccessKeyAccessorName()), getAccessKeyErrorKey());
		JLabel usernameLabel = createComponentLabel(getAccessKeyLabelKey(), mUsernameField);
		add(usernameLabel, "cell 0 1,alignx trailing");
		add(mUsernameField, "cell 1 1,growx");
		inColumn(0, usernameLabel);
		inColumn(1, mUsernameField);

		//APIkey
		JTextField tf = new JTextField("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx"); //just for sizing
		mApiKeyField = createPasswordField(getCredentialsPm().getComponentModel(getSecretKeyAccessorName()), getSecretKeyErrorKey());
		mApiKeyField.setPreferredSize(tf.getPreferredSize());
		JLabel apiKeyLabel = createComponentLabel(getSecretKeyLabelKey(), mApiKeyField);
		add(apiKeyLabel, "cell 0 2,alignx trailing");
		add(mApiKeyField, "cell 1 2,growx");
		inColumn(0, apiKeyLabel);
		inColumn(1, mApiKeyField);

		//full path
		addEmptyLine(3);
		mPathField = createTextField(getStorageSpecPm().getComponentModel(getFullPathAccessorName()), getFullPathErrorKey());
		JLabel pathLabel = createComponentLabel(getFullPathLabelKey(), mPathField);
		final JButton browseBtn = new JButton(getBrowseAction());
		add(pathLabel, "cell 0 4,alignx trailing");
		add(mPathField, "cell 1 4,growx");
		add(browseBtn, "cell 2 4");
		inColumn(0, pathLabel);
		inColumn(1, mPathField);

		// Sets the endpoint from the initial region selection and validates once the layout is
		// complete.
		updateAuthEndpoint();
	}

	abstract protected String getAuthEndpoint(final TransferServerInfo pServerInfo);

	abstract protected void updateAuthEndpoint(final String pAuthEndpoint);

	private void updateAuthEndpoint() {
		// Order matters: the endpoint for the selected server, which may be null, is stored before
		// validation runs, so validation sees the new value.
		String authEndpoint = getAuthEndpoint((TransferServerInfo) getRegionsCombo().getSelectedItem());
		updateAuthEndpoint(authEndpoint);
		updateValidationResult();
	}

	abstract protected String getSelectedAuthenticationEndpoint();

	@Override
	protected boolean canBrowse(final ValidationResultModel pValidation) {
		// Does not consult the inherited check: only key, secret and the subclass's current
		// endpoint must be non-empty.
		if (mUsernameField.getText().length() > 0 && mApiKeyField.getText().length() > 0) {
			String auth = getSelectedAuthenticationEndpoint();
			if (auth != null && auth.length() > 0) {
				return true;
			}
		}
		return false;
	}
}
