package view;

import solrafen.frameworks.qa.QaInstrumentation;
import solrafen.frameworks.ui.view.AsComponentFactory;
import solrafen.frameworks.ui.view.EmptyFieldListener;
import solrafen.frameworks.ui.view.OKCancelDialog;
import solrafen.frameworks.ui.view.ViewUtils;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import keys.KeyPair;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog to prompt for the passphrase of a key pair. An optional user input is
 * provided.
 */
public class PassphraseDialog extends OKCancelDialog
{
	/**
	 * Default title.
	 */
	public static final String DEFAULT_TITLE = Messages.getString("PassphraseDialog.dialog.title");

	/**
	 * Returns a new instance of <code>PassphraseDialog</code> having the given
	 * owner.
	 * 
	 * @param pOwner
	 *                Owner window. This must be of type {@link Frame},
	 *                {@link Dialog} or <code>null</code>; otherwise, an
	 *                {@code IllegalArgumentException} is thrown. If the owner
	 *                window is <code>null</code>, an instance of
	 *                {@code PassphraseDialog} having no owner will be returned.
	 * @param pTitle
	 *                desired window title; {@code null} implies the default title
	 * @return a new instance of <code>PassphraseDialog</code>.
	 * @throws IllegalArgumentException
	 */
	public static PassphraseDialog getInstance(final Window pOwner, String pTitle)
	{
		return getInstance(pOwner, pTitle, false);
	}

	/**
	 * A null title falls back to DEFAULT_TITLE. Dialog owners are tested before Frame owners, and
	 * any other Window type throws.
	 */
	public static PassphraseDialog getInstance(final Window pOwner, String pTitle, boolean pWithUser)
	{
		PassphraseDialog result;
		if (pTitle == null)
		{
			pTitle = DEFAULT_TITLE;
		}
		if (pOwner == null)
		{
			// Unlike the owner constructors, this one passes no modal flag to the super
			// constructor.
			result = new PassphraseDialog(pTitle, pWithUser);
		}
		else if (pOwner instanceof Dialog)
		{
			result = new PassphraseDialog((Dialog) pOwner, pTitle, pWithUser);
		}
		else if (pOwner instanceof Frame)
		{
			result = new PassphraseDialog((Frame) pOwner, pTitle, pWithUser);
		}
		else
		{
			throw new IllegalArgumentException();
		}
		return result;
	}

	/** Class logger. */
	private static final Logger LOGGER = LoggerFactory.getLogger(PassphraseDialog.class);

	/** The passphrase the user enters. */
	private final JPasswordField mPassField = new JPasswordField(20);

	private final JLabel mIdValue = new JLabel();

	/** key */
	private KeyPair mKeyPair = null;

	private JTextField mUserField;

	private EmptyFieldListener mEmptyFieldListener;

	/**
	 * Creates a modal dialog with the given title.
	 */
	PassphraseDialog(Dialog pOwner, String pTitle, boolean pWithUser)
	{
		super(pOwner, pTitle, true);
		initGUI(pWithUser);
	}

	/**
	 * Creates a modal dialog with the default title and without user field.
	 */
	PassphraseDialog(Frame pOwner)
	{
		this(pOwner, DEFAULT_TITLE, false);
	}

	/**
	 * Creates a modal dialog with the given title.
	 * 
	 * @param pOwner
	 *                owner window
	 * @param pTitle
	 *                title for this dialog
	 */
	PassphraseDialog(Frame pOwner, String pTitle, boolean pWithUser)
	{
		super(pOwner, pTitle, true);
		initGUI(pWithUser);
	}

	/**
	 * Creates a dialog without owner and with the given title.
	 */
	PassphraseDialog(String pTitle, boolean pWithOwner)
	{
		super((Frame)null, pTitle);
		initGUI(pWithOwner);
	}

	/**
	 * Get's the user typed in passphrase
	 */
	public String getPassphrase()
	{
		return new String(mPassField.getPassword());
	}

	/**
	 * Get's the user name
	 * 
	 * @return a String containing the user name
	 * @throws IllegalStateException
	 *                 if the dialog was created without user field
	 */
	public String getUser()
	{
		if (mUserField == null)
		{
			throw new IllegalStateException("The user field was not enabled");
		}
		return mUserField.getText();
	}

	protected void handleCancelActionPerformed(ActionEvent pE)
	{
		// do nothing
	}

	/**
	 * Override to provide specific action.
	 */
	protected void handleOkActionPerformed(ActionEvent pE)
	{
		// do nothing
	}

	/**
	 * Initializes the graphic component of the <code>Dialog</code>.
	 */
	private void initGUI(boolean pWithUser)
	{
		String rowConstraint = null;;
		if(pWithUser)
		{
			// With a user row the order is user, gap, identity, passphrase, gap. Without it the
			// order is identity, passphrase, gap.
			rowConstraint = "[]para[][]para";
		}
		else
		{
			rowConstraint = "[][]para";
		}
		JPanel panel = new JPanel(new MigLayout("","[][]",rowConstraint));
        setContentPane(panel);
		final AsComponentFactory asComponentFactory = AsComponentFactory.getInstance();
		int row = 0;
		if (pWithUser) {
			mUserField = new JTextField(20);
			// Reuses the user label key of PassDialog.
			JLabel userLabel = asComponentFactory.createComponentLabel(Messages.getString("PassDialog.user.label"), mUserField); //$NON-NLS-1$
			panel.add(userLabel,"cell 0 0, alignx right");
			panel.add(mUserField, "cell 1 0");
			row ++;
		}
		{
			final JLabel idLabel = asComponentFactory.createComponentLabel(Messages.getString("PassphraseDialog.identity"), mIdValue); //$NON-NLS-1$
			panel.add(idLabel, "cell 0 " + row + ",alignx right");
			// The identity is shown read-only and is filled in by setKeyPair.
			panel.add(mIdValue, "cell 1 " + row);
			row++;
		}
		{
			final JLabel passLabel = asComponentFactory.createComponentLabel(Messages.getString("PassphraseDialog.passphrase.label"), mPassField); //$NON-NLS-1$
			panel.add(passLabel,"cell 0 " + row + ", alignx right");
			panel.add(mPassField, "cell 1 " + row);
			row++;
		}
		{
			// The passphrase field is always watched. The user field is watched only when it was
			// created.
			mEmptyFieldListener = ViewUtils.setEmptyFieldListener(
					mUserField == null ? new JTextField[] { mPassField} :  new JTextField[] { mPassField, mUserField},
					new JButton[] { mOKButton });
		}
		QaInstrumentation.ensureNamedFields(this, true);
	}

	public boolean needPassphrase()
	{
		// Requires setKeyPair to have been called, since mKeyPair starts null.
		return mKeyPair.isEncrypted();
	}

	public void setKeyPair(KeyPair pKeyPair)
	{
		mKeyPair = pKeyPair;
		// pKeyPair must not be null, because its identity is read immediately.
		mIdValue.setText(pKeyPair.getIdentity());
	}

	/**
	 * Requests the user to enter a passphrase. The user can cancel the dialog.
	 * 
	 * @return <code>true</code> if the user pressed ok, or <code>false</code>
	 *         if he cancelled
	 */
	public boolean showDialog()
	{
		// The passphrase is cleared on every showing, so an earlier entry is never offered again.
		// The user field keeps its text.
		this.mPassField.setText("");
		mEmptyFieldListener.updateButtons();
		setVisible(true);
		// isOK reports which button closed the dialog.
		return isOK();
	}

	public boolean validateInput() {
		final boolean result;
		// Requires setKeyPair. A wrong passphrase shows an error, returns focus to the field and
		// returns false.
		if (!mKeyPair.isPassphrase(getPassphrase())) {
			JOptionPane.showMessageDialog(this, Messages.getString("PassphraseDialog.passphrase.invalid.error"), Messages.getString("error.dialog.title"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
			mPassField.requestFocusInWindow();
			result = false;
		} else {
			result = true;
		}
		return result;
	}

}
