/*
 * Edits a peer's in-transit encryption choice and its at-rest encryption and decryption settings
 * in a MigLayout panel. setPeer loads the peer's values into the combo, check boxes and password
 * fields, then refreshes which password rows are shown. User changes are written back to the peer
 * right away: combo and check-box changes on their action events, passwords when their field loses
 * focus. The confirmation field is never written to the peer and is read only by validateInput,
 * which reports the first failing rule.
 */
package xfer.view;

import solrafen.faspmanager.Encryption;
import solrafen.frameworks.ui.view.ViewUtils;

import connection.Peer;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import net.miginfocom.swing.MigLayout;

import view.ValidatingPanel;
import view.ViewComponentsFactory;

@SuppressWarnings("serial")
public class CMSecurityTab extends ValidatingPanel implements CMTab {
	
	protected final static String DECRYPT_TXT = Messages.getString("CMSecurityTab.decrypt-downloaded-files.check"); //$NON-NLS-1$
	protected final static String ENCRYPT_TXT = Messages.getString("CMSecurityTab.encrypt.uploaded-files.check"); //$NON-NLS-1$

	public static final String TITLE = Messages.getString("CMSecurityTab.title"); //$NON-NLS-1$
	
	protected JLabel mDecPassLabel;
	protected JPasswordField mDecPassField;

	protected JCheckBox mDecCheck;

	protected JLabel mEncPassLabel;
	protected JPasswordField mEncPassField;
	protected JLabel mEncConfirmLabel;
	protected JPasswordField mEncConfirmField;
	protected JComboBox<Encryption> mEncTransitCombo;
	protected JCheckBox mEncCheck;

	/**
	 * While null, the handlers only update the widgets and store nothing.
	 */
	private Peer mPeer = null;

	protected JLabel mEncLabel;

	protected JLabel mProtLabel;

	public CMSecurityTab() {
		initGUI();
	}

	protected void handleDecCheckActionPerformed() {
		if (mPeer != null) {
			mPeer.setDecAtRestDown(mDecCheck.isSelected());

		}
		updateDecView();
	}

	protected void handleDecPassFieldFocusLost() {
		if (mPeer != null) {
			// Each focus loss overwrites the stored password with the field's full current text,
			// including an empty one.
			mPeer.setDecAtRestDownPass(new String(mDecPassField.getPassword()));
		}
	}

	protected void handleEncCheckActionPerformed() {
		if (mPeer != null) {
			mPeer.setEncAtRestUp(mEncCheck.isSelected());
		}
		updateEncView();
	}

	protected void handleEncPassFieldFocusLost() {
		if (mPeer != null) {
			mPeer.setEncAtRestUpPass(new String(mEncPassField.getPassword()));
		}
	}
	
	protected void handleEncTransitCheckActionPerformed() {
		if (mPeer != null) {
			mPeer.setEnc((Encryption) mEncTransitCombo.getSelectedItem());
		}
	}

	protected void initGUI() {
		// "hidemode 3" lets hidden components take no space, so unchecking a box collapses its
		// password rows. Column 0 holds right-aligned labels and column 2 grows with the panel.
		setLayout(new MigLayout("hidemode 3", "[right][][grow]", "[][][][][][][]"));

		mEncLabel = new JLabel();
		mEncLabel.setText(Messages.getString("CMSecurityTab.encryption.label")); //$NON-NLS-1$
		add(mEncLabel, "cell 0 0");
		
		mEncTransitCombo = ViewComponentsFactory.createEnumCombo(CMSecurityTab.class, new Encryption[] { Encryption.AES128, Encryption.AES192, Encryption.AES256, Encryption.NONE }, null);
		mEncTransitCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				handleEncTransitCheckActionPerformed();
			}
		});
		add(mEncTransitCombo, "cell 1 0 2 1");
		
		mProtLabel = new JLabel();
		mProtLabel.setText(Messages.getString("CMSecurityTab.content-protection.label")); //$NON-NLS-1$
		add(mProtLabel, "cell 0 1");

		mEncCheck = new JCheckBox();
		mEncCheck.setText(ENCRYPT_TXT);
		mEncCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				handleEncCheckActionPerformed();
			}
		});
		
		add(mEncCheck, "cell 1 1 2 1");

		mEncPassLabel = new JLabel();
		mEncPassLabel.setText(Messages.getString("CMSecurityTab.password.encrypt.label")); //$NON-NLS-1$
		// The password labels sit in column 1 and are indented, so they read as children of the
		// check box above them.
		add(mEncPassLabel, "cell 1 2,alignx right,gapx ind null");

		mEncPassField = new JPasswordField();
		mEncPassField.setName("mEncPassField");
		mEncPassField.setColumns(10);
		mEncPassField.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				handleEncPassFieldFocusLost();
			}
		});
		add(mEncPassField, "cell 2 2");

		mEncConfirmLabel = new JLabel();
		mEncConfirmLabel.setText(Messages.getString("CMSecurityTab.password.encrypt.confirm.label")); //$NON-NLS-1$
		add(mEncConfirmLabel, "cell 1 3,alignx right,gapx ind null");

		mEncConfirmField = new JPasswordField();
		mEncConfirmField.setName("mEncConfirmField");
		mEncConfirmField.setColumns(10);
		// This field has no listener because its value matters only to the match check in
		// validateInput.
		add(mEncConfirmField, "cell 2 3");

		mDecCheck = new JCheckBox();
		mDecCheck.setText(DECRYPT_TXT);
		mDecCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				handleDecCheckActionPerformed();
			}
		});
		
		add(mDecCheck, "cell 1 4 2 1");

		mDecPassLabel = new JLabel();
		mDecPassLabel.setText(Messages.getString("CMSecurityTab.password.decrypt.label")); //$NON-NLS-1$
		add(mDecPassLabel, "cell 1 5,alignx right,gapx ind null");

		mDecPassField = new JPasswordField();
		mDecPassField.setName("mDecPassField");
		mDecPassField.setColumns(10);
		mDecPassField.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				handleDecPassFieldFocusLost();
			}
		});
		add(mDecPassField, "cell 2 5");
	}

	public void setEditable(boolean editable) {
		ViewUtils.setContentsEditable(this, editable, new Component[0]);
	}

	public void setPeer(Peer peer) {
		mPeer = peer;
		// With null, the widgets keep the previous peer's values, but later edits are no longer
		// stored anywhere.
		if (peer == null) {
			return;
		}
		mEncTransitCombo.setSelectedItem(peer.getEnc());
		// setSelected does not fire action events, so the check-box handlers do not run and the
		// view updates below are called directly.
		mEncCheck.setSelected(peer.isEncAtRestUp());
		mEncPassField.setText(peer.getEncAtRestUpPass());
		// The confirmation is filled with the stored password so that a freshly loaded peer passes
		// the match check.
		mEncConfirmField.setText(peer.getEncAtRestUpPass());
		updateEncView();

		mDecCheck.setSelected(peer.isDecAtRestDown());
		mDecPassField.setText(peer.getDecAtRestDownPass());
		updateDecView();
	}

	protected void updateDecView() {
		boolean inDecAtRest = mDecCheck.isSelected();

		// Label and field are hidden together, so an unchecked box leaves no empty password row.
		mDecPassLabel.setVisible(inDecAtRest);
		mDecPassField.setVisible(inDecAtRest);
	}

	protected void updateEncView() {
		boolean inEncAtRest = mEncCheck.isSelected();

		mEncPassLabel.setVisible(inEncAtRest);
		mEncPassField.setVisible(inEncAtRest);
		mEncConfirmLabel.setVisible(inEncAtRest);
		mEncConfirmField.setVisible(inEncAtRest);
	}

	/**
	 * Return localized string for empty password.
	 * 
	 * @return String with error text
	 */
	protected String getEmptyPasswordError() {
		return Messages.getString("CMSecurityTab.password.encrypt.empty.error"); //$NON-NLS-1$
	}
	
	public boolean validateInput(boolean showToUser) {
		String err = null;

		if (mEncCheck.isSelected()) {
			// The passwords are compared only while the confirmation is visible. "abc" against
			// "abd" gives the mismatch error. Two empty fields count as equal and fall through to
			// the empty-password check.
			if (mEncConfirmField.isVisible() && !Arrays.equals(mEncPassField.getPassword(), mEncConfirmField.getPassword())) {
				err = Messages.getString("CMSecurityTab.password.encrypt.dontmatch.error"); //$NON-NLS-1$
			} else if (mEncPassField.getPassword().length == 0) {
				// Goes through an overridable method so that the empty-password text can be
				// replaced without changing this check.
				err = getEmptyPasswordError();
			}
		}

		// Decryption is checked only if the encryption checks passed, so at most one error message
		// is produced.
		if (err == null && mDecCheck.isSelected()) {
			if (mDecPassField.getPassword().length == 0) {
				err = Messages.getString("CMSecurityTab.password.decrypt.empty.error"); //$NON-NLS-1$
			}
		}

		if (err != null) {
			if (showToUser) {
				// The dialog is parented to the enclosing window. With showToUser false, the
				// method just returns false silently.
				JOptionPane.showMessageDialog(getTopLevelAncestor(), err, Messages.getString("CMSecurityTab.error.title"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
			}

			return false;
		}

		return true;
	}
}
