/*
 * A Swing form panel that edits a Peer's SSH port, FASP port and browse connection timeout.
 * setPeer copies the peer's values into the two text fields and the combo. The focus-lost handlers
 * and the combo listener write edits back to that same peer, so mPeer is shared state, and all
 * three handlers do nothing until a non-null peer has been set. Port text that fails validation is
 * reverted to the peer's current value rather than stored.
 */
package connection.manager.view;

import solrafen.frameworks.util.ConversionUtils;
import solrafen.frameworks.util.ValidationUtils;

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

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SshAdvancedSettingPanel extends JPanel
{
    /**
     * Kept as a single named instance so that setPeer can remove and re-add the exact same
     * listener object.
     */
    private class TimeoutComboListener implements ActionListener
    {
        @Override
        public void actionPerformed(final ActionEvent e)
        {
            handleTimeoutComboBoxActionPerformed(e);
        }
    }

    /*** CONSTANTS ***/
    private static final String[] TIMEOUT_OPTIONS = new String[] {
            Messages.getString("CMConnTab.timeout.20seconds.combo"),
            Messages.getString("CMConnTab.timeout.1minute.combo"),
            Messages.getString("CMConnTab.timeout.2minute.combo")
    };


    /*** MODEL ***/
    private Peer mPeer;


    /*** VIEW ***/
    private JTextField faspPortField;
    private JLabel faspPortLabel;
    private JTextField sshPortField;
    private JLabel sshPortLabel;
    private JComboBox timeoutCombo;
    /**
     * The listener is first attached inside setPeer, so the combo fires nothing into the model
     * before a non-null peer has been set.
     */
    private final TimeoutComboListener timeoutComboListener = new TimeoutComboListener();
    private JLabel timeoutLabel;

    /*** CONSTRUCTOR ***/
    public SshAdvancedSettingPanel()
    {
        // Passing null makes initGUI fall back to its built-in four-column layout.
        this(null);
    }

    /**
     * @param pColumnSpec define the layout for this panel (number of columns) with this param or default
     *                    if passing in null.
     */
    public SshAdvancedSettingPanel(final ColumnSpec[] pColumnSpec)
    {
        initGUI(pColumnSpec);
    }


    /*** PUBLIC INTERFACE ***/
    public void setPeer(final Peer pPeer)
    {
        mPeer = pPeer;

        if (mPeer == null)
        {
            return;
        }

        sshPortField.setText("" + mPeer.getSshPort());
        faspPortField.setText("" + mPeer.getFaspPort());
        // The listener is detached while the selection is set from the peer. Otherwise a stored
        // timeout such as 30 would show as the first option, and the handler would write 20 back
        // into the peer.
        timeoutCombo.removeActionListener(timeoutComboListener);
        int option = 0;

        // Maps the timeout in seconds to a combo index: 60 gives 1, 120 gives 2, and any other
        // value, including 20, gives 0.
        switch (mPeer.getBrowseConnTimeoutS())
        {
            case 60:
                option = 1;
                break;
            case 120:
                option = 2;
                break;
            default:
                break;
        }

        timeoutCombo.setSelectedItem(TIMEOUT_OPTIONS[option]);
        timeoutCombo.addActionListener(timeoutComboListener);
    }

    /**
     * Refreshes only the SSH port field from the peer, leaving the FASP port and timeout
     * untouched.
     */
    public void peerPortChanged()
    {
        if (mPeer == null)
        {
            return;
        }

        sshPortField.setText("" + mPeer.getSshPort());
    }

    /*** VIEW METHODS ***/
    private void initGUI(final ColumnSpec[] pColumnSpec)
    {
        // A supplied spec replaces only the columns; the seven rows are always the same, with
        // components on rows 2, 4 and 6. Because components sit in columns 2 and 4, a supplied
        // column spec must provide at least four columns.
        this.setLayout(new FormLayout(pColumnSpec != null ? pColumnSpec
                : new ColumnSpec[] {
                        FormFactory.UNRELATED_GAP_COLSPEC,
                        ColumnSpec.decode("right:70dlu:none"),
                        FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                        ColumnSpec.decode("left:default") },
                        new RowSpec[] {
                                FormFactory.UNRELATED_GAP_ROWSPEC,
                                FormFactory.DEFAULT_ROWSPEC,
                                FormFactory.RELATED_GAP_ROWSPEC,
                                FormFactory.DEFAULT_ROWSPEC,
                                FormFactory.RELATED_GAP_ROWSPEC,
                                FormFactory.DEFAULT_ROWSPEC,
                                FormFactory.UNRELATED_GAP_ROWSPEC }));

        // SSH port
        sshPortLabel = new JLabel();
        this.add(sshPortLabel, new CellConstraints(2, 2));
        sshPortLabel.setText(Messages.getString("CMConnTab.ssh-port.label"));

        sshPortField = new JTextField();
        sshPortField.setColumns(6);
        this.add(sshPortField, new CellConstraints(4, 2));
        sshPortField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(final FocusEvent e)
            {
                handleSshPortFieldFocusLost(e);
            }
        });

        // FASP port
        faspPortLabel = new JLabel();
        this.add(faspPortLabel, new CellConstraints(2, 4));
        faspPortLabel.setText(Messages.getString("CMConnTab.fasp.port.label"));

        faspPortField = new JTextField();
        faspPortField.setColumns(6);
        this.add(faspPortField, new CellConstraints(4, 4));
        faspPortField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(final FocusEvent e)
            {
                handleFaspPortFieldFocusLost(e);
            }
        });

        // timeout
        timeoutLabel = new JLabel();
        this.add(timeoutLabel, new CellConstraints(2, 6));
        timeoutLabel.setText(Messages.getString("CMConnTab.timeout.label"));

        timeoutCombo = new JComboBox<String>();
        this.add(timeoutCombo, new CellConstraints(4, 6));
        // The model is built from TIMEOUT_OPTIONS itself, so the selected items are the very
        // String instances that the handler compares with ==.
        timeoutCombo.setModel(new DefaultComboBoxModel<String>(TIMEOUT_OPTIONS));
    }

    private void handleTimeoutComboBoxActionPerformed(final ActionEvent e)
    {
        if (mPeer == null)
        {
            return;
        }

        // Reference comparison works because every combo item is an element of TIMEOUT_OPTIONS.
        // Any selection other than index 1 or 2 stores 20 seconds.
        if (timeoutCombo.getSelectedItem() == TIMEOUT_OPTIONS[1])
        {
            mPeer.setBrowseConnTimeoutS(60);
        }
        else if (timeoutCombo.getSelectedItem() == TIMEOUT_OPTIONS[2])
        {
            mPeer.setBrowseConnTimeoutS(120);
        }
        else
        {
            mPeer.setBrowseConnTimeoutS(20);
        }
    }

    private void handleSshPortFieldFocusLost(final FocusEvent e)
    {
        if (mPeer == null)
        {
            return;
        }

        // -1 is passed as the conversion fallback, so the port check alone decides whether the
        // entry is kept.
        final int port = ConversionUtils.intFromString(sshPortField.getText(), -1);
        final boolean isValid = ValidationUtils.isPortValid(port);

        if (isValid)
        {
            mPeer.setSshPort(port);
        }
        else
        {
            // On invalid text the field shows the peer's stored port again, so this field never
            // pushes a rejected value into the peer.
            sshPortField.setText("" + mPeer.getSshPort());
        }
    }

    private void handleFaspPortFieldFocusLost(final FocusEvent e)
    {
        if (mPeer == null)
        {
            return;
        }

        // Same parse, validate and revert rules as the SSH port, applied to the FASP port.
        final int port = ConversionUtils.intFromString(faspPortField.getText(), -1);
        final boolean isValid = ValidationUtils.isPortValid(port);

        if (isValid)
        {
            mPeer.setFaspPort(port);
        }
        else
        {
            faspPortField.setText("" + mPeer.getFaspPort());
        }
    }
}
