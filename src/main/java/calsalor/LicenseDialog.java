/*
 * Dialog that shows a license's own editing UI and, when in new mode, refuses to accept an invalid
 * license. Construction builds the layout, starts with a single close button, packs, and registers
 * component names for QA. setLicense swaps the centre content for the license's UI, and setNewMode
 * switches the title and buttons between entering a new license and changing an existing one.
 */
package calsalor;

import solrafen.frameworks.qa.QaInstrumentation;
import solrafen.frameworks.ui.view.AsDialog;
import solrafen.frameworks.ui.view.DefaultButtonPanel;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.HeadlessException;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import resources.ScpLicense;

@SuppressWarnings("serial")
public class LicenseDialog extends AsDialog {

	private static final String CHANGE_TITLE = Messages.getString("LicenseDialog.edit.title"); //$NON-NLS-1$

	private static final Logger LOGGER = LoggerFactory.getLogger(LicenseDialog.class);

	private static final String NEW_TITLE = Messages.getString("LicenseDialog.new.title"); //$NON-NLS-1$

	private static final long serialVersionUID = 5210404465133610095L;

	private ScpLicense license = null;

	private boolean newMode = false;

	public LicenseDialog() throws HeadlessException {
		init();
	}

	public LicenseDialog(final Frame owner, final boolean modal) throws HeadlessException {
		super(owner, modal);
		init();
	}

	public LicenseDialog(final Dialog owner, final boolean modal) throws HeadlessException {
		super(owner, modal);
		init();
	}

	/**
	 * Packing happens here, before any license UI has been added; setLicense does not pack again.
	 */
	private void init() {
		initGUI();

		buttonPanel.setType(DefaultButtonPanel.Type.CLOSE);
		setShowButtonPanelBorder(true);
		pack();


		QaInstrumentation.ensureNamedFields(this, true);
	}

	private void initGUI() {
		setTitle(CHANGE_TITLE);
		getContentPane().setLayout(new BorderLayout());
	}

	/**
	 * Requires a non-null license, whose getUI is called at once; every earlier content is removed
	 * first, so only one license UI is shown.
	 */
	public void setLicense(final ScpLicense license) {
		this.license = license;
		getContentPane().removeAll();
		getContentPane().add(license.getUI(), BorderLayout.CENTER);
	}

	/**
	 * New mode offers OK and Cancel under the new-license title; otherwise there is only OK and
	 * the change title.
	 */
	public void setNewMode(final boolean newMode) {
		this.newMode = newMode;
		if (newMode) {
			setTitle(NEW_TITLE);
			buttonPanel.setType(DefaultButtonPanel.Type.OK_CANCEL);
		} else {
			setTitle(CHANGE_TITLE);
			buttonPanel.setType(DefaultButtonPanel.Type.OK);
		}
	}

	/**
	 * Validity is checked only in new mode, which needs setLicense to have been called first; on
	 * failure an error dialog is shown and false is returned.
	 */
	@Override
	protected boolean validateInput() {
		if (newMode && !license.isValid()) {
			JOptionPane.showMessageDialog(this,
					Messages.getString("LicenseDialog.license.invalid.error"), //$NON-NLS-1$
					Messages.getString("LicenseDialog.license.invalid.title"), //$NON-NLS-1$
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}
}
