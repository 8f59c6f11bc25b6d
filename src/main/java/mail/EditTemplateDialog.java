/*
 * Hosts an EditTemplateView in an AsDialog for a single TemplatePM. Every constructor stores the
 * model before building the GUI, because the view reads it immediately. OK validates the model's
 * input, shows the first error message, and then commits the buffered edits. Cancel discards them
 * by flushing. The static construct method chooses the Dialog-owned or Frame-owned constructor
 * from the runtime type of the owner window.
 */
package mail;

import solrafen.frameworks.qa.QaInstrumentation;
import solrafen.frameworks.ui.dev.ComponentTester;
import solrafen.frameworks.ui.view.AsDialog;

import com.jgoodies.binding.value.BufferedValueModel;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Window;
import java.io.File;

import javax.swing.JOptionPane;

import resources.Environment;
import resources.LF;

public class EditTemplateDialog extends AsDialog {
	private static final String DEFAULT_TITLE = Messages.getString("EditTemplateDialog.title");

	private static final long serialVersionUID = -6398493515681467106L;
	private final TemplatePM pm;

	/**
	 * Only Dialog and Frame owners are accepted; any other Window, and null (which fails both
	 * instanceof tests), throws IllegalArgumentException.
	 */
	public static EditTemplateDialog construct(Window owner, boolean modal, TemplatePM pm) {
		if (owner instanceof Dialog) {
			return new EditTemplateDialog((Dialog) owner, modal, pm);
		}

		if (owner instanceof Frame) {
			return new EditTemplateDialog((Frame) owner, modal, pm);
		}

		throw new IllegalArgumentException();
	}

	/**
	 * Standalone harness: it initializes the look and feel and the environment, builds the default
	 * template from the user and system template directories, and shows the dialog through
	 * ComponentTester.
	 */
	public static void main(String[] args) throws Exception {
		LF.initialize();

		Environment.init(true);
		Template template = new Template(Context.DEFAULT_TEMPLATE_NAME,
				new File(Environment.getUserMailTemplateDirPath()), new File(
						Environment.getMailTemplateDirPath()), false);
		TemplatePM pm = new TemplatePM(template);

		EditTemplateDialog dialog = new EditTemplateDialog(
				(Frame) null, pm);
		ComponentTester.start(dialog);
	}

	/**
	 * Used to create dialog.
	 */
	public EditTemplateDialog() {
		// Creates an ownerless dialog around a fresh TemplatePM.
		this((Frame) null, new TemplatePM());
	}

	/**
	 * Creates the dialog with the given modality.
	 * 
	 * @param owner
	 * @param modal
	 */
	public EditTemplateDialog(Dialog owner, boolean modal, TemplatePM pm) {
		this(owner, DEFAULT_TITLE, modal, pm);
	}

	public EditTemplateDialog(Dialog owner, String title, boolean modal,
			GraphicsConfiguration gc, TemplatePM pm) {
		super(owner, title, modal, gc);
		// pm is final, so each constructor path assigns it exactly once, and always before
		// initGUI.
		this.pm = pm;
		initGUI();

	}

	public EditTemplateDialog(Dialog owner, String title, boolean modal, TemplatePM pm) {
		super(owner, title, modal);
		this.pm = pm;
		initGUI();
	}

	public EditTemplateDialog(Dialog owner, String title, TemplatePM pm) {
		super(owner, title);
		this.pm = pm;
		initGUI();
	}
	
	public EditTemplateDialog(Dialog owner, TemplatePM pm) {
		this(owner, DEFAULT_TITLE, pm);
	}	
	/**
	 * Creates the dialog with the given modality.
	 * 
	 * @param owner
	 * @param modal
	 */
	public EditTemplateDialog(Frame owner, boolean modal, TemplatePM pm) {
		this(owner, DEFAULT_TITLE, modal, pm);
	}

	public EditTemplateDialog(Frame owner, String title, boolean modal,
			GraphicsConfiguration gc, TemplatePM pm) {
		super(owner, title, modal, gc);
		this.pm = pm;
		initGUI();
	}

	public EditTemplateDialog(Frame owner, String title, boolean modal, TemplatePM pm) {
		super(owner, title, modal);
		this.pm = pm;
		initGUI();
	}

	public EditTemplateDialog(Frame owner, String title, TemplatePM pm) {
		super(owner, title);
		this.pm = pm;
		initGUI();
	}

	public EditTemplateDialog(Frame owner, TemplatePM pm) {
		this(owner, DEFAULT_TITLE, pm);
	}


	@Override
	protected void handleCancel() {
		// Cancel throws away the buffered edits instead of committing them.
		pm.triggerFlush();
	}

	/**
	 * Takes a snapshot of the buffered name and shared flag, commits, then fires change events
	 * using the snapshot as the old value. OK succeeds only if both committed values still equal
	 * the snapshot. For example, if the name was "Invoice" before the commit and is still
	 * "Invoice" afterwards, with the shared flag unchanged, the result is true.
	 */
	protected boolean handleOk() {
		final BufferedValueModel nameModel = pm.getBufferedModel("name");
		final BufferedValueModel sharedModel = pm.getBufferedModel("shared");
		final String name = nameModel.getString();
		final boolean shared = sharedModel.booleanValue();

		pm.triggerCommit();

		nameModel.fireValueChange(name, nameModel.getString());
		sharedModel.fireValueChange(shared, sharedModel.booleanValue());

		return name.equals(nameModel.getString())
				&& shared == sharedModel.booleanValue();
	}

	private void initGUI() {
		getContentPane().setLayout(new BorderLayout());
		EditTemplateView editTemplateView = new EditTemplateView(pm);
		getContentPane().add(editTemplateView, BorderLayout.CENTER);
		setShowButtonPanelBorder(true);

		// pack sizes the dialog to the view's preferred size; the instrumentation call runs after
		// the whole component tree exists.
		pack();

		QaInstrumentation.ensureNamedFields(this, true);
	}

	@Override
	protected boolean validateInput() {
		// validate returns null when the input is valid; otherwise its message is shown in an
		// error dialog and false rejects the input.
		final String result = pm.validate();

		if (result != null) {
			JOptionPane.showMessageDialog(this, result,
					Messages.getString("error.dialog.title"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}
}
