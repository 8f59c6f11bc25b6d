/*
 * Builds the Swing form for a Google Cloud Storage storage spec: a region selector, project ID and
 * client e-mail fields the user cannot type into, a full-path field with a browse button, and a
 * max-segments option, each placed in a numbered grid cell. The constructor lays out every widget
 * once and then validates, and each region change validates again. The credential values come from
 * importing a service-account JSON key, which writes the private key into the credentials model
 * and the e-mail and project ID into their fields. Browsing needs the inherited checks plus
 * non-empty project ID, e-mail and private key.
 */
package connection.ats.view.storage;

import solrafen.clouds.google.gs.GsSessionFactory;
import solrafen.frameworks.ui.view.ViewUtils;

import com.valrinex.ats.api.model.v1.ak.GoogleCredentials;
import com.valrinex.ats.api.model.v1.ak.StorageType;
import com.valrinex.common.utils.JsonProcessor;
import com.jgoodies.validation.ValidationResultModel;

import connection.ats.model.EditMode;
import connection.ats.model.StorageSpecPm;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleGcsStorageView extends RegionalStorageSpecView {
	private static final Logger LOGGER = LoggerFactory.getLogger(GoogleGcsStorageView.class);

	/**
	 * Static, so it is shared by every instance: the key-import dialog reopens in the folder of
	 * the last key chosen in any GCS form. It starts as null, which JFileChooser treats as the
	 * user's default directory.
	 */
	private static String sLastVisitedDir;

	private JTextField mProjectIdField;
	private JTextField mClientEmailField;
	protected JTextField mMaxSegmentsField;

	public GoogleGcsStorageView(EditMode pEditMode, String pColumnConstraint, StorageSpecPm pStorageSpecPm) {
		super(pEditMode, pColumnConstraint, pStorageSpecPm);
		// initGui runs after the superclass constructor has returned, so the models and helpers it
		// reads come from state that constructor set up.
		initGui();
	}


	private void initGui() {
		//Server region
		StorageRegionSelector.StorageRegionCombo regionsCombo = StorageRegionSelector.createStorageRegionCombo(StorageType.GOOGLE_GCS.getCloud(), getTransferServers4Storage(), new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent pE) {
				updateValidationResult();
			}
		});
		setRegionsCombo(regionsCombo);
		JLabel serversLabel = createComponentLabel("google-gcs.region.label", regionsCombo);
		add(serversLabel, "cell 0 0,alignx trailing");
		add(regionsCombo, "cell 1 0,growx");
		inColumn(0, serversLabel);
		inColumn(1, regionsCombo);

		//project Id
		mProjectIdField = createOverlayTextField(Messages.getString("google-gcs.import_key.overlay"), getCredentialsPm().getComponentModel("projectId"), "gcs.project-id");
		// Read-only because its value comes from the imported key file rather than from typing.
		mProjectIdField.setEditable(false);
		JLabel projectIdLabel = createComponentLabel("google-gcs.project-id.label", mProjectIdField);
		projectIdLabel.setToolTipText(Messages.getString("google-gcs.project-id.label.tooltip"));
		add(projectIdLabel, "cell 0 1,alignx trailing");
		add(mProjectIdField, "cell 1 1,growx");
		inColumn(0, projectIdLabel);
		inColumn(1, mProjectIdField);

		//import key button
		JButton importKeyBtn = new JButton(new ImportServiceAccountKeyAction());
		add(importKeyBtn, "cell 2 1");

		//client e-mail
		mClientEmailField = createTextField(getCredentialsPm().getComponentModel("clientEmail"), "gcs.client-email");
		// Read-only for the same reason as the project ID: the import action sets it.
		mClientEmailField.setEditable(false);
		JLabel clientEmailLabel = createComponentLabel("google-gcs.client-email.label", mClientEmailField);
		clientEmailLabel.setToolTipText(Messages.getString("google-gcs.client-email.label.tooltip"));
		add(clientEmailLabel, "cell 0 2,alignx trailing");
		add(mClientEmailField, "cell 1 2,growx");
		inColumn(0, clientEmailLabel);
		inColumn(1, mClientEmailField);

		//full path
		addEmptyLine(3);
		// mPathField is inherited; assigning it here gives the base class's browse action a field
		// to work with.
		mPathField = createTextField(getStorageSpecPm().getComponentModel("fullPath"), "gcs.full-path");
		JLabel pathLabel = createComponentLabel("google-gcs.full-path.label", mPathField);
		final JButton browseBtn = new JButton(getBrowseAction());
		add(pathLabel, "cell 0 4,alignx trailing");
		add(mPathField, "cell 1 4,growx");
		add(browseBtn, "cell 2 4");
		inColumn(0, pathLabel);
		inColumn(1, mPathField);

		//options
		addEmptyLine(5);
		JLabel options = new JLabel(Messages.getString("google-gcs.options.label"));
		// Derives an 11-point bold font so the options header stands out from the field labels.
		options.setFont(options.getFont().deriveFont(11f).deriveFont(Font.BOLD));
		add(options, "cell 0 6");
		inColumn(0, options);

		//max-segments
		mMaxSegmentsField = createIntegerField(getStorageSpecPm().getComponentModel("maxSegmentsPerCompose"), "gcs.max-segments");
		JLabel maxSegmentsLabel = createComponentLabel("google-gcs.max-segments.label", mMaxSegmentsField);
		maxSegmentsLabel.setToolTipText(Messages.getString("google-gcs.max-segments.label.tooltip"));
		add(maxSegmentsLabel, "cell 0 7,alignx trailing");
		add(mMaxSegmentsField, "cell 1 7,growx");

		// Validates once after every field exists, so the first error display matches the values
		// already in the models.
		updateValidationResult();
	}

	@Override
	protected StorageType getStorageType() {
		return StorageType.GOOGLE_GCS;
	}

	@Override
	protected boolean canBrowse(final ValidationResultModel pValidation) {
		// All four conditions must hold: after a successful import the three credential values are
		// set, so browsing then depends only on the inherited check.
		if (super.canBrowse(pValidation) && mProjectIdField.getText().length() > 0 &&
				mClientEmailField.getText().length() > 0 && ((String)getCredentialsPm().getComponentModel("privateKey").getValue()).length() > 0) {
			return true;
		}
		return false;
	}

	@Override
	protected String getNoRegionErrorKey() {
		return "gcs.no-region";
	}

	private class ImportServiceAccountKeyAction extends AbstractAction {

		ImportServiceAccountKeyAction() {
			super(Messages.getString("google-gcs.import_key.button.name"));
			putValue(Action.SHORT_DESCRIPTION, Messages.getString("google-gcs.import_key.button.tooltip"));
		}

		@Override
		public void actionPerformed(final ActionEvent pE) {
			// Opens in the shared last-visited folder; null gives the default directory.
			final JFileChooser chooser = new JFileChooser(sLastVisitedDir);
			chooser.setFileFilter(new FileFilter() {

				@Override
				public boolean accept(final File f) {
					// Accepts every file, so keys without a .json extension can still be picked;
					// the filter only supplies the dialog's description text.
					return true;
				}

				@Override
				public String getDescription() {
					return Messages.getMessage("google-gcs.import_key.file-dialog.description");
				}
			});
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

			if (chooser.showOpenDialog(ViewUtils.getActiveWindow()) == JFileChooser.APPROVE_OPTION) {
				final File jsonFile = chooser.getSelectedFile();

				try {
					// The canonical path is used only to remember the folder: for
					// "/home/u/keys/sa.json", getFullPath yields "/home/u/keys/". If it fails, a
					// warning is logged and the import still goes on.
					final String path = jsonFile.getCanonicalPath();
					sLastVisitedDir = FilenameUtils.getFullPath(path);
				} catch (final IOException e) {
					LOGGER.warn("Could not get canonical path from [" + jsonFile + "]");
				}

				try {
					// Read or parse failures surface as IOException and end in the parse-error
					// dialog with the exception message; no field is changed.
					final GoogleCredentials.ServiceAccountCredentials sac = JsonProcessor.DEFAULT.deserialize(jsonFile, GoogleCredentials.ServiceAccountCredentials.class);
					// Private key and client e-mail must both be present and non-empty; the
					// project ID is not checked here and is copied as it is.
					if (sac.getPrivateKey() == null || sac.getPrivateKey().isEmpty() || sac.getClientEmail() == null || sac.getClientEmail().isEmpty()) {
						ViewUtils.logAndShowError(LOGGER, null, Messages.getString("google-gcs.import_key.file.json.invalid.title"), Messages.getString("google-gcs.import_key.file.json.invalid.error"), null);
						return;
					}

					//try to check if that key works
					GsSessionFactory.privateKeyFromPkcs8(sac.getPrivateKey());

					// The private key has no visible field, so it goes straight into the
					// credentials model, where canBrowse reads it.
					getCredentialsPm().getComponentModel("privateKey").setValue(sac.getPrivateKey());
					mClientEmailField.setText(sac.getClientEmail());
					mProjectIdField.setText(sac.getProjectId());

				} catch (final IOException e) {
					ViewUtils.logAndShowError(LOGGER, null, Messages.getString("google-gcs.import_key.file.json.parse-error.title"), e.getMessage(), e);
				}
			}
		}
	}
}
