/*
 * Builds the host part of a connection form: host, user, a choice between password and public key
 * authentication, and either a password field or a key pair combo with a manage-keys button. Every
 * input is bound to a component model of the shared PeerPm. The publicKeyAuth model drives which
 * credential inputs are visible through property connectors. Edits to the host field call
 * checkNodeHost, which forces password authentication and hides the key option when the host URL
 * is a supported node. The key manage action can push a chosen key back into the combo.
 */
package connection.view;

import solrafen.frameworks.ui.dev.ComponentTester2;
import solrafen.frameworks.ui.view.AsComponentFactory;

import com.valrinex.sdk.nodecommand.util.NetworkUtils;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.beans.PropertyConnector;
import com.jgoodies.binding.list.SelectionInList;
import com.jgoodies.binding.value.ComponentValueModel;
import com.jgoodies.binding.value.ConverterFactory;
import com.jgoodies.validation.view.ValidationComponentUtils;

import connection.PeerPm;

import java.awt.Component;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import keys.KeyPair;
import keys.KeyPairListDialogAction;
import keys.KeyPairListPM;

import net.miginfocom.swing.MigLayout;

public class HostView extends JPanel {
    /**
     * Every kind of document edit re-runs the same host check, so any typed, pasted or deleted
     * text is evaluated.
     */
    private class HostTextFieldListener implements DocumentListener {
        @Override
        public void changedUpdate(final DocumentEvent e) {
            checkNodeHost();
        }

        @Override
        public void removeUpdate(final DocumentEvent e) {
            checkNodeHost();
        }

        @Override
        public void insertUpdate(final DocumentEvent e) {
            checkNodeHost();
        }
    }

    private class KeysActionListener implements PropertyChangeListener {
        @Override
        public void propertyChange(final PropertyChangeEvent pEvt) {
            // The action reports several properties; only selectedKey is handled here.
            if (!pEvt.getPropertyName().equals("selectedKey")) {
                return;
            }
            // A null selection, such as a closed dialog with no pick, leaves the current combo
            // choice unchanged.
            if (mKeysAction.getSelectedKey() != null) {
                mKeysCombo.setSelectedItem(mKeysAction.getSelectedKey());
            }
        }
    }

    public static void main(final String[] pArgs) {
        ComponentTester2.launchOnUiThread(HostView.class);
    }


    private final JLabel mAuthLabel;
    private final JTextField mHostField;
    private final JLabel mHostLabel;
    private final JRadioButton mKeyRadio;

    private final KeyPairListDialogAction mKeysAction;
    private final JButton mKeysBtn;
    private final JComboBox<KeyPair> mKeysCombo;

    private final JTextField mPassField;
    private final JRadioButton mPassRadio;
    private final PeerPm mPeerPm;
    private final JTextField mUserField;
    private final JLabel mUserLabel;

    public HostView() {
        this(new PeerPm(), new KeyPairListPM());
    }

    public HostView(final PeerPm pPeerPm, final KeyPairListPM pKeysPm) {
        mPeerPm = pPeerPm;
        mKeysAction = pKeysPm.getManageAction();
        mKeysAction.addPropertyChangeListener(new KeysActionListener());

        // A throwaway 20-column text field is used only to measure a width. Column 1 gets that
        // fixed pixel width, so the field column does not depend on its contents.
        final JTextField f = new JTextField(20);
        final int fieldWidth = f.getPreferredSize().width;

        // The 0 gaps at the edges and row starts let this panel nest inside another grid without
        // extra insets. The four rows share one size group.
        setLayout(new MigLayout("", "0[right][" + fieldWidth + "px][]0", "0[sg][sg][sg][sg]0"));

        final AsComponentFactory factory = AsComponentFactory.getInstance();

        ComponentValueModel model = mPeerPm.getComponentModel("host");
        mHostField = BasicComponentFactory.createTextField(model, false);
        // Using the preferred size as the minimum stops the layout from shrinking the field below
        // its starting width.
        mHostField.setMinimumSize(mHostField.getPreferredSize());
        mHostField.getDocument().addDocumentListener(new HostTextFieldListener());
        ValidationComponentUtils.setMessageKey(mHostField, "host");
        mHostLabel = factory.createComponentLabel(Messages.getString("HostView.host.label"), mHostField, model);
        mHostLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        add(mHostLabel, "cell 0 0,alignx trailing");
        add(mHostField, "cell 1 0,growx");

        model = mPeerPm.getComponentModel("user");
        mUserField = BasicComponentFactory.createTextField(model, false);
        mUserField.setMinimumSize(mUserField.getPreferredSize());
        ValidationComponentUtils.setMessageKey(mUserField, "user");
        mUserLabel = factory.createComponentLabel(Messages.getString("HostView.user.label"), mUserField, model);
        mUserLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        add(mUserLabel, "cell 0 1,alignx trailing");
        add(mUserField, "cell 1 1,growx");

        // Both radios share the publicKeyAuth model: false selects the password radio and true
        // selects the public key radio.
        final ComponentValueModel authModel = mPeerPm.getComponentModel("publicKeyAuth");
        mPassRadio = BasicComponentFactory.createRadioButton(authModel, false, Messages.getString("HostView.password.radio"));
        mKeyRadio = BasicComponentFactory.createRadioButton(authModel, true, Messages.getString("HostView.public-key.radio"));
        mAuthLabel = factory.createComponentLabel(Messages.getString("HostView.auth.label"), mPassRadio, authModel);
        mAuthLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        add(mAuthLabel, "cell 0 2,alignx trailing");
        add(mPassRadio, "flowx,cell 1 2");
        add(mKeyRadio, "cell 1 2");

        model = mPeerPm.getComponentModel("pass");
        mPassField = BasicComponentFactory.createPasswordField(model, false);
        // The negated auth value drives the pass model's visible property, so the password field
        // is shown only when public key authentication is off.
        PropertyConnector.connectAndUpdate(ConverterFactory.createBooleanNegator(authModel), model, "visible");
        add(mPassField, "flowx,cell 1 3,hidemode 3,growx");

        model = mPeerPm.getComponentModel("keyPair");
        final SelectionInList<KeyPair> keysModel = pKeysPm.getSelectionInListModel();
        // Making the keyPair model the selection holder means picking a key in the combo writes
        // the bean's keyPair, and a changed keyPair selects the matching entry.
        keysModel.setSelectionHolder(model);
        mKeysCombo = BasicComponentFactory.createComboBox(keysModel);
        // A zero minimum width lets the combo shrink below the width of long key names while
        // keeping its normal height.
        mKeysCombo.setMinimumSize(new Dimension(0, mKeysCombo.getPreferredSize().height));
        // The key combo and the manage button follow publicKeyAuth directly. They share row 3 with
        // the password field, and hidemode 3 lets only the visible inputs take space.
        PropertyConnector.connectAndUpdate(authModel, model, "visible");
        add(mKeysCombo, "cell 1 3,hidemode 3,growx");

        mKeysBtn = new JButton(mKeysAction);
        PropertyConnector.connectAndUpdate(authModel, mKeysBtn, "visible");
        add(mKeysBtn, "cell 2 3");
    }

    /**
     * Returns the three labels so a containing view can give them the same width as its own
     * labels. The credential row has no label and is not included.
     */
    public Component[] getFirstColumnComponents() {
        return new Component[] { mHostLabel, mUserLabel, mAuthLabel };
    }

    /**
     * The listener is added to the host field before the radio buttons are created, so the null
     * check skips edits that arrive while mKeyRadio is still unassigned.
     */
    private void checkNodeHost() {
        if (mKeyRadio != null && mHostField.getText() != null) {
            try {
                // The trimmed host text must be a full URL. A bare host name with no scheme throws
                // MalformedURLException and leaves the key option visible.
                final URL hostNodeUrl = new URL(mHostField.getText().trim());
                if (NetworkUtils.isNodeSupported(hostNodeUrl)) {
                    // doClick goes through the radio's normal action, so publicKeyAuth becomes
                    // false and the password field is shown. A password radio that is already
                    // selected is not clicked again.
                    if (!mPassRadio.isSelected()) {
                        mPassRadio.doClick();
                    }
                    mKeyRadio.setVisible(false);
                } else {
                    mKeyRadio.setVisible(true);
                }
            } catch (final MalformedURLException e) {
                // Text that is not a valid URL counts as an ordinary host, so public key
                // authentication stays available.
                mKeyRadio.setVisible(true);
            }
        }
    }
}
