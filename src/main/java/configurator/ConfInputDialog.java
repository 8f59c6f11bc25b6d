/*
 * Collects a user name and, when running on Windows, a domain in a small two-row form dialog built
 * on InputDialog. Every constructor passes its arguments to the matching parent constructor and
 * then runs init, which builds the form, hides the domain row unless the platform is Windows, and
 * passes the dialog to QaInstrumentation. handleShow clears the previous result each time the
 * dialog is shown, validateInput requires a non-empty name, and handleOk stores the trimmed name
 * and domain for callers to read through getUserInput.
 */
package configurator;

import solrafen.frameworks.qa.QaInstrumentation;
import solrafen.frameworks.ui.view.InputDialog;
import solrafen.frameworks.util.MiscUtils;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;

import javax.swing.JLabel;
import javax.swing.JTextField;

public class ConfInputDialog extends InputDialog {

	/**
	 * Chooses the Dialog or Frame constructor from the runtime type of owner; for any other
	 * Container, including null, the assertion fails when assertions are enabled, and otherwise
	 * null is returned.
	 */
	public static ConfInputDialog getInstance(final Container owner, final String title, final boolean modal)
			throws HeadlessException {
		if (owner instanceof Dialog)
			return new ConfInputDialog((Dialog) owner, title, modal);
		else if (owner instanceof Frame)
			return new ConfInputDialog((Frame) owner, title, modal);
		assert false : owner;
		return null;
	}

	private static final long serialVersionUID = -6669726520485590431L;

	private JTextField domainField;

	private JLabel domainLabel;

	private JTextField nameField;

	private JLabel nameLabel;

	/**
	 * Null until OK is handled with a non-empty name; then holds {name, domain}, both trimmed,
	 * until handleShow resets it on the next showing.
	 */
	private String[] userInput = null;

	/**
	 * @throws java.awt.HeadlessException
	 */
	public ConfInputDialog() throws HeadlessException {
		init();
	}

	/**
	 * @throws java.awt.HeadlessException
	 */
	public ConfInputDialog(final Dialog owner) throws HeadlessException {
		super(owner);
		init();
	}

	/**
	 * @throws java.awt.HeadlessException
	 */
	public ConfInputDialog(final Dialog owner, final boolean modal) throws HeadlessException {
		super(owner, modal);
		init();
	}

	/**
	 * @throws java.awt.HeadlessException
	 */
	public ConfInputDialog(final Dialog owner, final String title) throws HeadlessException {
		super(owner, title);
		init();
	}

	/**
	 * @throws java.awt.HeadlessException
	 */
	public ConfInputDialog(final Dialog owner, final String title, final boolean modal) throws HeadlessException {
		super(owner, title, modal);
		init();
	}

	/**
	 * @throws java.awt.HeadlessException
	 */
	public ConfInputDialog(final Dialog owner, final String title, final boolean modal,
			final GraphicsConfiguration gc) throws HeadlessException {
		super(owner, title, modal, gc);
		init();
	}

	/**
	 * @throws java.awt.HeadlessException
	 */
	public ConfInputDialog(final Frame owner) throws HeadlessException {
		super(owner);
		init();
	}

	/**
	 * @throws java.awt.HeadlessException
	 */
	public ConfInputDialog(final Frame owner, final boolean modal) throws HeadlessException {
		super(owner, modal);
		init();
	}

	/**
	 * @throws java.awt.HeadlessException
	 */
	public ConfInputDialog(final Frame owner, final String title) throws HeadlessException {
		super(owner, title);
		init();
	}

	/**
	 * @throws java.awt.HeadlessException
	 */
	public ConfInputDialog(final Frame owner, final String title, final boolean modal) throws HeadlessException {
		super(owner, title, modal);
		init();
	}

	/**
	 * @throws java.awt.HeadlessException
	 */
	public ConfInputDialog(final Frame owner, final String title, final boolean modal, final GraphicsConfiguration gc) {
		super(owner, title, modal, gc);
		init();
	}

	public JLabel getNameLabel() {
		return nameLabel;
	}

	public Object[] getUserInput() {
		return userInput;
	}

	@Override
	protected boolean handleOk() {
		// Checks the untrimmed length, so a name of only spaces passes and is stored as an empty
		// string after trim; with an empty name, whatever userInput already held is kept. Returns
		// true whatever the input.
		if (nameField.getText().length() != 0) {
			userInput = new String[] {
					nameField.getText().trim(), domainField.getText().trim()
			};
		}
		return true;
	}

	@Override
	protected boolean handleShow() {
		// Only the name is cleared; the domain field keeps its last text between showings.
		nameField.setText(""); //$NON-NLS-1$
		userInput = null;
		return true;
	}

	private void init() {
		// initGUI must run first because it creates the labels and fields that the following lines
		// use.
		initGUI();
		setShowButtonPanelBorder(true);
		domainLabel.setVisible(MiscUtils.isWindows());
		domainField.setVisible(MiscUtils.isWindows());
		QaInstrumentation.ensureNamedFields(this, true);
	}

	/** Initializes the GUI. */
	private void initGUI() {
		// Five columns (outer gap, right-aligned labels, label gap, growing fields, outer gap) and
		// five rows (outer gap, name row, related gap, domain row, outer gap). The 1-based cells
		// (2,2) and (4,2) therefore hold the name label and field, and (2,4) and (4,4) hold the
		// domain ones.
		getContentPane().setLayout(new FormLayout(new ColumnSpec[] {
				FormFactory.UNRELATED_GAP_COLSPEC, ColumnSpec.decode("right:default"), //$NON-NLS-1$
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC, ColumnSpec.decode("default:grow(1.0)"), //$NON-NLS-1$
				FormFactory.UNRELATED_GAP_COLSPEC
		}, new RowSpec[] {
				FormFactory.UNRELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC,
				FormFactory.DEFAULT_ROWSPEC, FormFactory.UNRELATED_GAP_ROWSPEC
		}));

		nameLabel = new JLabel();
		nameLabel.setText(Messages.getString("ConfInputDialog.user.label")); //$NON-NLS-1$
		getContentPane().add(nameLabel, new CellConstraints(2, 2));

		nameField = new JTextField();
		getContentPane().add(nameField, new CellConstraints(4, 2));

		domainLabel = new JLabel();
		domainLabel.setText(Messages.getString("ConfInputDialog.domain.label")); //$NON-NLS-1$
		getContentPane().add(domainLabel, new CellConstraints(2, 4));

		domainField = new JTextField();
		getContentPane().add(domainField, new CellConstraints(4, 4));
	}

	@Override
	protected boolean validateInput() {
		// Only the name is required; the domain may stay empty, as it does when hidden on
		// platforms other than Windows.
		return nameField.getText().length() > 0;
	}

}
