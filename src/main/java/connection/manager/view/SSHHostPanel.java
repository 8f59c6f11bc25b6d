/*
 * Form panel for an SSH peer's host, user and authentication. In password mode it shows a password
 * field; in key mode it shows a key pair combo and a button that opens the key dialog, both in the
 * same cell. Edits are written straight into the current Peer. Host and display-name changes are
 * also reported to an optional SshHostDefinitionListener. setPeer and setEditable detach the combo
 * listeners while they set selections themselves, so loading a peer does not write its own values
 * back. Removing a key pair from the shared list makes the auth combo resync with the peer's
 * stored flag.
 */
package connection.manager.view;

import solrafen.frameworks.ui.view.ViewUtils;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import connection.Peer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import keys.KeyPair;
import keys.KeyPairList;
import keys.KeyPairListDialog;
import keys.KeyPairListPM;

import calsalor.Context;

public class SSHHostPanel extends JPanel {
    
    /**
     * hostChanged receives the trimmed host text. peerDisplayNameChanged fires after every user
     * edit, and after a host edit when the peer's display name object changes.
     */
    public interface SshHostDefinitionListener {
        void hostChanged(String pHost);
        void peerDisplayNameChanged();
    }
    
    private class AuthComboListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            handleAuthComboActionPerformed(e);
        }
        
    }
    
    /**
     * Only removals react: the auth combo is reset to the option matching the peer's public-key
     * flag, and nothing happens while no peer is set.
     */
    private class KeyListListener implements ListDataListener {

        public void contentsChanged(ListDataEvent e) {
        }

        public void intervalAdded(ListDataEvent e) {
        }

        public void intervalRemoved(ListDataEvent e) {
            if (mPeer != null) {
                authCombo.setSelectedItem(AUTH_OPTIONS[mPeer.isPublicKeyAuth() ? 1 : 0]);
            }
        }
        
    }
    
    private class KeyPairComboListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            handleKeyPairComboActionPerformed(e);
        }
    }

    /**
     * Index 0 is password and index 1 is public key. isSshKeyAuth compares by identity with
     * element 1, which holds because the combo model is built from this same array.
     */
    private static final String[] AUTH_OPTIONS = new String[] {
          Messages.getString("CMConnTab.auth.password.combo"),
          Messages.getString("CMConnTab.auth.public-key.combo")
    };
    private final AuthComboListener authComboListener = new AuthComboListener();
    private final KeyListListener keyListListener = new KeyListListener();
    private final KeyPairComboListener keyPairComboListener = new KeyPairComboListener();
    /**
     * Snapshot of all key pairs taken at construction; shown only in the read-only case in
     * setEditable.
     */
    private ComboBoxModel mAllKeys;
    /**
     * The combo's own model from initGUI, bound to the key list selection; restored by setEditable
     * in every other case.
     */
    private ComboBoxModel mFilteredKeys;
    private final KeyPairList mKeyPairList;
    private Peer mPeer;

    private final SshHostDefinitionListener mSshDefListener;

    private JComboBox authCombo;
    private JLabel authLabel;
    private JComboBox keyPairCombo;
    private JTextField hostField;
    private JLabel hostLabel;

    private JButton manageKeysButton;

    private JPasswordField passField;
    private JTextField userField;
    private JLabel userLabel;
    
    /**
     * The key list must not be null: its list model is subscribed to, and mKeyPairList must be
     * assigned before initGUI builds the bound combo from it.
     */
    public SSHHostPanel(SshHostDefinitionListener pSshDefListener, KeyPairList pKeyPairList) {
        mSshDefListener = pSshDefListener;
        mKeyPairList = pKeyPairList;
        mKeyPairList.getListModel().addListDataListener(keyListListener);
        mAllKeys = new DefaultComboBoxModel(mKeyPairList.getAll());
        initGUI();
    }
    
    /**
     * A null peer is stored but the fields keep their old text; later edits are then ignored,
     * because every handler checks mPeer.
     */
    public void setPeer(Peer pPeer) {
        mPeer = pPeer;
        if (mPeer == null)
            return;

        // The auth listener is detached while the selection is set from the peer, so the peer's
        // flag is not rewritten; the visibility is updated directly instead.
        authCombo.removeActionListener(authComboListener);
        authCombo.setSelectedItem(AUTH_OPTIONS[mPeer.isPublicKeyAuth() ? 1 : 0]);
        updateAuthView();
        authCombo.addActionListener(authComboListener);

        passField.setText(mPeer.getPass());
        hostField.setText(mPeer.getHost());
        userField.setText(mPeer.getUser());
        
        keyPairCombo.removeActionListener(keyPairComboListener);
        keyPairCombo.setSelectedItem(mPeer.getKeyPair());
        keyPairCombo.addActionListener(keyPairComboListener);
    }
    
    public boolean selectHostField() {
        return hostField.requestFocusInWindow();
    }
    
    /**
     * Enables or disables every child first; the model choice and reselection below need a peer.
     */
    public void setEditable(boolean pEditable) {
        ViewUtils.setContentsEditable(this, pEditable);
        if (mPeer == null)
            return;

        // When not editable and the peer's key pair is shared without shared write access, the
        // combo shows the full snapshot list; otherwise it shows the bound model. The peer's key
        // pair is then reselected with the listener detached.
        if (!pEditable && mPeer.getKeyPair() != null && mPeer.getKeyPair().isShared() && !mPeer.getKeyPair().isSharedWritable())
            keyPairCombo.setModel(mAllKeys);
        else
            keyPairCombo.setModel(mFilteredKeys);

        keyPairCombo.removeActionListener(keyPairComboListener);
        keyPairCombo.setSelectedItem(mPeer.getKeyPair());
        keyPairCombo.addActionListener(keyPairComboListener);
    }
    
    private void initGUI() {
        // Nine columns: labels in column 2, and the host and user fields span columns 4 to 6. Cell
        // 6,6 holds either the password field or the key combo, and column 8 holds the manage-keys
        // button.
        setLayout(new FormLayout(new ColumnSpec[] {
                FormFactory.UNRELATED_GAP_COLSPEC,
                ColumnSpec.decode("right:70dlu:none"),
                FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                FormFactory.DEFAULT_COLSPEC,
                FormFactory.RELATED_GAP_COLSPEC,
                ColumnSpec.decode("115dlu"),
                FormFactory.RELATED_GAP_COLSPEC,
                ColumnSpec.decode("75dlu"),
                FormFactory.UNRELATED_GAP_COLSPEC
            },
            new RowSpec[] {
                FormFactory.UNRELATED_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC,
                FormFactory.LINE_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC,
                FormFactory.LINE_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC,
                FormFactory.LINE_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC,
                FormFactory.PARAGRAPH_GAP_ROWSPEC
            }
        ));
        
        {
            hostLabel = new JLabel();
            add(hostLabel, new CellConstraints("2, 2, 1, 1, right, center"));
            hostLabel.setText(Messages.getString("CMConnTab.host.label"));
        }
        {
            hostField = new JTextField();
            add(hostField, new CellConstraints("4, 2, 3, 1, fill, fill"));
            hostField.getDocument().addDocumentListener(new BasicConnDefPanel.SimpleDocListener() {
                @Override
                protected void docValueChanged() {
                    handleHostFieldChanged();
                }
            });
            hostField.addFocusListener(new FocusAdapter() {
                public void focusLost(FocusEvent e) {
                    handleHostFieldChanged();
                }
            });
        }
        {
            userLabel = new JLabel();
            add(userLabel, new CellConstraints("2, 4, 1, 1, right, center"));
            userLabel.setText(Messages.getString("CMConnTab.user.label"));
        }
        {
            userField = new JTextField();
            add(userField, new CellConstraints("4, 4, 3, 1, fill, fill"));
            userField.getDocument().addDocumentListener(new BasicConnDefPanel.SimpleDocListener() {
                @Override
                protected void docValueChanged() {
                    handleUserFieldChanged();
                }
            });
            userField.addFocusListener(new FocusAdapter() {
                public void focusLost(FocusEvent e) {
                    handleUserFieldChanged();
                }
            });
        }
        {
            authLabel = new JLabel();
            add(authLabel, new CellConstraints("2, 6, 1, 1, right, center"));
            authLabel.setText(Messages.getString("CMConnTab.authentication.label"));
        }
        {
            authCombo = new JComboBox();
            add(authCombo, new CellConstraints("4, 6, fill, center"));
            authCombo.setModel(new DefaultComboBoxModel(AUTH_OPTIONS));
        }
        {
            passField = new JPasswordField();
            add(passField, new CellConstraints("6, 6, 1, 1, fill, center"));
            passField.getDocument().addDocumentListener(new BasicConnDefPanel.SimpleDocListener() {
                @Override
                protected void docValueChanged() {
                    handlePassFieldChanged();
                }
            });
            passField.addFocusListener(new FocusAdapter() {
                public void focusLost(FocusEvent e) {
                    handlePassFieldChanged();
                }
            });
        }
        {
            // The combo's initial model is kept as mFilteredKeys so setEditable can switch back to
            // it. The combo starts hidden because the auth combo starts on the password option.
            keyPairCombo = BasicComponentFactory.createComboBox(new KeyPairListPM(mKeyPairList).getSelectionInListModel());
            mFilteredKeys = keyPairCombo.getModel();
            keyPairCombo.setVisible(false);
            add(keyPairCombo, new CellConstraints("6, 6, 1, 1, fill, center"));
        }
        {
            manageKeysButton = new JButton(Messages.getString("CMConnTab.manage-keys.button"));
            manageKeysButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    // Opens the keys dialog; a non-null selection is put into the combo, where the
                    // key pair listener can copy it to the peer.
                    KeyPairListDialog dlg = Context.showSshKeysDialog();
                    KeyPair kp = dlg.getSelectedValue();
                    if (kp != null)
                        keyPairCombo.setSelectedItem(kp);
                }
            });
            add(manageKeysButton, new CellConstraints("8, 6, 1, 1, fill, fill"));
        }
    }

    boolean isSshKeyAuth() {
        return authCombo.getSelectedItem() == AUTH_OPTIONS[1];
    }

    /**
     * In password mode this returns null even if the combo still holds a selection.
     */
    public KeyPair getKeyPair() {
        if (!isSshKeyAuth())
            return null;
        return (KeyPair) keyPairCombo.getSelectedItem();
    }

    /**
     * Trimmed, for example " h1 " gives "h1"; the same trimmed value is what
     * handleHostFieldChanged stores.
     */
    public String getHost() {
        return hostField.getText().trim();
    }
    
    private void handleKeyPairComboActionPerformed(ActionEvent e) {
        // A null selection is ignored, so clearing the combo leaves the peer's key pair as it was.
        if (mPeer != null && keyPairCombo.getSelectedItem() != null)
            mPeer.setKeyPair((KeyPair) keyPairCombo.getSelectedItem());
    }

    private void handleAuthComboActionPerformed(ActionEvent e) {
        final boolean keyAuth = isSshKeyAuth();
        if (mPeer != null)
            mPeer.setPublicKeyAuth(keyAuth);
        updateAuthView();
    }
    
    /**
     * Exactly one of the key combo and the password field is visible, and the manage-keys button
     * follows the combo.
     */
    private void updateAuthView() {
        keyPairCombo.setVisible(isSshKeyAuth());
        passField.setVisible(!isSshKeyAuth());
        manageKeysButton.setVisible(isSshKeyAuth());
    }

    /**
     * Runs on each document change and again on focus loss, so hostChanged may fire repeatedly
     * with the same value.
     */
    private void handleHostFieldChanged() {
        if (mPeer == null)
            return;
        
        String host = hostField.getText().trim();        
        // The display name is read before setHost, so a host change that alters the name can be
        // detected by comparing the name object before and after.
        String oldName = mPeer.getDisplayName();
        mPeer.setHost(host);
        if (oldName != mPeer.getDisplayName() && mSshDefListener != null)
            mSshDefListener.peerDisplayNameChanged();
        
        if (mSshDefListener != null)
            mSshDefListener.hostChanged(getHost());
    }
    
    private void handlePassFieldChanged() {
        if (mPeer == null)
            return;
        
        // The char array is copied into a String on every keystroke and on focus loss.
        mPeer.setPass(new String(passField.getPassword()));
    }
    
    private void handleUserFieldChanged() {
        if (mPeer == null)
            return;
        
        // Unlike the host, the user text is stored untrimmed, and a name change is always
        // reported.
        mPeer.setUser(userField.getText());
        if (mSshDefListener != null)
            mSshDefListener.peerDisplayNameChanged();
    }
    
    /**
     * Fails only in key mode with no key pair selected; in password mode it always passes, and the
     * password itself is not checked. The message dialog is shown only when show is true, parented
     * to the window.
     */
    public boolean validateInput(boolean show) {
        KeyPair key = (KeyPair) keyPairCombo.getSelectedItem();
        if (isSshKeyAuth() && key == null) {
            if (show)
                JOptionPane.showMessageDialog(getTopLevelAncestor(),
                        Messages.getString("CMConnTab.select-key.message"),
                        Messages.getString("CMConnTab.select-key.message.title"), JOptionPane.PLAIN_MESSAGE);
            return false;
        }
        return true;
    }
}
