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
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog to prompt for user name and password. An optional account input is
 * provided.
 */
public class PassDialog extends OKCancelDialog
{
	/**
	 * Default title from the resource bundle.
	 */
	public static final String DEFAULT_TITLE = Messages.getString("PassDialog.dialog.title");

	/**
	 * Returns a new instance of <code>PassDialog</code> having the given owner.
	 * 
	 * @param pOwner
	 *                Owner window. This must be of type {@link Frame},
	 *                {@link Dialog} or <code>null</code>; otherwise, an
	 *                {@code IllegalArgumentException} is thrown. If the owner
	 *                window is <code>null</code>, an instance of
	 *                {@code PassDialog} having no owner will be returned.
	 * @param pTitle
	 *                desired window title; {@code null} implies the default title
	 * @return a new instance of <code>PassDialog</code>.
	 * @throws IllegalArgumentException
	 *                 if the owner window is not of the correct type.
	 */
	public static PassDialog createInstance(final Window pOwner, String pTitle)
	{
		
		// No account field.
		return createInstance(pOwner, pTitle, false);
	}

	/**
	 * A null title falls back to DEFAULT_TITLE. Dialog owners are tested before Frame owners, and
	 * any other Window type throws.
	 */
	public static PassDialog createInstance(final Window pOwner, String pTitle, boolean pWithAccount)
	{
		PassDialog result;
		if (pTitle == null)
		{
			pTitle = DEFAULT_TITLE;
		}
		if (pOwner == null)
		{
			// Unlike the owner constructors, this one passes no modal flag to the super
			// constructor.
			result = new PassDialog(pTitle, pWithAccount);
		}
		else if (pOwner instanceof Dialog)
		{
			result = new PassDialog((Dialog) pOwner, pTitle, pWithAccount);
		}
		else if (pOwner instanceof Frame)
		{
			result = new PassDialog((Frame) pOwner, pTitle, pWithAccount);
		}
		else
		{
			throw new IllegalArgumentException();
		}
		return result;
	}

	/** Class logger */
	private static final Logger LOGGER = LoggerFactory.getLogger(PassDialog.class);

	/** The account information for a user. */
	private JTextField mAccountField;

	/** The accountLabel for account information. */
	private JLabel mAccountLabel;

	/** The password the user enters. */
	private final JPasswordField mPassField = new JPasswordField(20);

	/** Indicates whether the user would like his password remembered. */
	private final JCheckBox mRememberCheck = new JCheckBox();

	private JLabel mPassLabel;

	/** Field for the user's accountName. */
	private final JTextField mUserField = new JTextField(20);

	private JLabel mUserLabel;

	/** Is the user ID field editable? */
	private boolean mUserEditable;

	private EmptyFieldListener mEmptyFieldListener;

	/**
	 * Creates a modal dialog with the default title.
	 * 
	 * @param pOwner
	 */
	PassDialog(Dialog pOwner, boolean pWithAccount)
	{
		this(pOwner, DEFAULT_TITLE, pWithAccount);
	}

	/**
	 * Creates a modal dialog with the given title.
	 * 
	 * @param pOwner
	 */
	PassDialog(Dialog pOwner, String pTitle, boolean pWithAccount)
	{
		super(pOwner, pTitle, true);
		initGUI(pWithAccount);
	}

	/**
	 * Creates a modal dialog with the default title and without account field.
	 * 
	 * @param pOwner
	 */
	PassDialog(Frame pOwner)
	{
		this(pOwner, DEFAULT_TITLE, false);
	}

	/**
	 * Creates a modal dialog with the given title.
	 * 
	 * @param pOwner
	 */
	PassDialog(Frame pOwner, String pTitle, boolean pWithAccount)
	{
		super(pOwner, pTitle, true);
		initGUI(pWithAccount);
	}

	/**
	 * Creates a dialog without owner and with the given title.
	 */
	PassDialog(String pTitle, boolean pWithAccount)
	{
		super((Frame)null, pTitle);
		initGUI(pWithAccount);
	}


	/**
	 * Get's the user typed in password
	 */
	public String getPassword()
	{
		// Copies the typed characters into a new String.
		return new String(mPassField.getPassword());
	}


	/**
	 * Get's the user name typed into the user field
	 * 
	 * @return a String containing the user name
	 */

	public String getUser()
	{
		return mUserField.getText();
	}


	/**
	 * Get's the account name typed into the input field
	 * 
	 * @return a String containing the account name
	 * @throws IllegalStateException
	 *                 if the dialog was created without account field
	 */

	public String getAccount()
	{
		if (mAccountField == null)
		{
			throw new IllegalStateException("The account field was not enabled");
		}
		return mAccountField.getText();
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
	private void initGUI(boolean pWithAccount)
	{
		// One row per field plus the check box row: account (optional), user, password, remember.
		// A paragraph gap follows the last row.
		String rowConstraint = null;;
		if(pWithAccount)
		{
			rowConstraint = "[][][][]para";
		}
		else
		{
			rowConstraint = "[][][]para";
		}
		
        JPanel panel = new JPanel(new MigLayout("","[][]",rowConstraint));
		setContentPane(panel);
		int row = 0;
		AsComponentFactory asComponentFactory = AsComponentFactory.getInstance();
		if (pWithAccount) {
			mAccountField = new JTextField(20);
			mAccountLabel = asComponentFactory.createComponentLabel(Messages.getString("PassDialog.account.label"), mAccountField); //$NON-NLS-1$
			panel.add(mAccountLabel, "cell 0 0,alignx right");
			panel.add(mAccountField, "cell 1 0");
			// row counts the rows already placed, so user and password move down by one when the
			// account row exists.
			row++;
		}

		{
			
			mUserLabel = asComponentFactory.createComponentLabel(Messages.getString("PassDialog.user.label"), mUserField); //$NON-NLS-1$
			panel.add(mUserLabel, "cell 0 "+ row +",alignx right");
			panel.add(mUserField, "cell 1 "+ row);
			row++;
		}
		{
			mPassLabel = asComponentFactory.createComponentLabel(Messages.getString("PassDialog.password.label"), mPassField); //$NON-NLS-1$
			panel.add(mPassLabel, "cell 0 "+ row + ",alignx right");
			panel.add(mPassField, "cell 1 "+ row);
			row++;
		}
		String remember;
		if (pWithAccount) {
			// The check box wording depends on whether an account is also entered.
			remember = Messages.getString("PassDialog.remember-login-password.label"); //$NON-NLS-1$
		} else {
			remember = Messages.getString("PassDialog.remember-password.label"); //$NON-NLS-1$
		}
		mRememberCheck.setText(remember);
		panel.add(mRememberCheck, "cell 1 "+ row);
		
		// Only fields that exist are handed to ViewUtils together with the OK button. The account
		// field is included only when it was created.
		final JTextField[] fields;
		if (mAccountField == null) {
			fields = new JTextField[] { mUserField, mPassField };
		} else {
			fields = new JTextField[] { mUserField, mPassField, mAccountField };
		}
		mEmptyFieldListener = ViewUtils.setEmptyFieldListener(fields, new JButton[] { mOKButton });

		// An owner-less dialog keeps its default position.
		if (getOwner() != null)
		{
			setLocationRelativeTo(getOwner());
		}

		QaInstrumentation.ensureNamedFields(this, true);
	}

    /**
     * Set the user label
     * 
     * @param pUserLabel
     */
    public void setUserLabel( String pUserLabel )
    {
        // Null keeps the current label text.
        if ( pUserLabel == null ) 
            return;
        
        mUserLabel.setText( pUserLabel );
    }
    
    /**
	 * Set the password label
	 * 
	 * @param pPasswordLabel the password label
	 */
	public void setPasswordLabel( String pPasswordLabel )
	{
		if ( pPasswordLabel == null )
		{
			return;
		}
		mPassLabel.setText( pPasswordLabel );
	}

	/**
	 * Determines whether the "Remember Login/Password" checkbox is selected.
	 * 
	 * @return true if selected
	 */
	public boolean isRememberLogin()
	{
		return mRememberCheck.isSelected();
	}

	/**
	 * Sets whether the "Remember Login/Password" checkbox is visible. False, if
	 * it is invisible, otherwise true.
	 * 
	 * @param pVisible
	 */
	public void setRememberCheckVisible( boolean pVisible )
	{
		mRememberCheck.setVisible( pVisible );
	}
	
	public void setUserEditable(boolean pValue) {
		// Only read by showDialog. True keeps the user field enabled even when a user name is
		// prefilled.
		mUserEditable = pValue;
	}

	/**
	 * Requests the user to enter a password. The user can cancel the dialog.
	 * 
	 * @param pUser the user
	 * @param pPassword the password
	 * @param pRememberLogin whether to remember the user
	 * @return <code>true</code> if the user pressed ok, or <code>false</code>
	 *         if he cancelled
	 */
	public boolean showDialog(String pUser, String pPassword, boolean pRememberLogin)
	{
		// Passes a null account, so use this form only on dialogs without an account field. With
		// an account field, showDialog needs a non-null account.
		return showDialog(null, pUser,  pPassword, pRememberLogin);
	}
	
	public boolean showDialog(String pAccount, String pUser, String pPassword, boolean pRememberLogin)
	{
		if (mAccountField != null) {
			// pAccount must not be null here. A prefilled account disables the field, and an empty
			// one leaves it editable.
			mAccountField.setText(pAccount);
			mAccountField.setEnabled(pAccount.length() == 0);
		}
		mUserField.setText(pUser);
		mPassField.setText(pPassword);
		// pUser must not be null. A prefilled user is disabled unless setUserEditable(true) was
		// called.
		mUserField.setEnabled(pUser.length() == 0 || mUserEditable);
		mRememberCheck.setSelected(pRememberLogin);
		// Button state is refreshed because the fields were filled programmatically.
		mEmptyFieldListener.updateButtons();

		// a hidden check box is removed from the layout
		if (!mRememberCheck.isVisible())
		{
			// The removal lasts for the life of this dialog. Making the box visible later does not
			// add it back.
			getContentPane().remove(mRememberCheck);
			revalidate();
		}

		// For the modal constructors this blocks until the dialog closes, and isOK then reports
		// the choice.
		setVisible(true);
		return isOK();
	}
	
	public boolean validateInput() {
		// everything handled by seting an EmptyFieldListener.
		return true;
	}
}
