/*
 * Lets the user view and change a peer's retry settings: the initial interval, the maximal
 * interval and a multiplier whose controls are built but hidden. The handlers write into the peer
 * as soon as a field loses focus or a combo fires, so the dialog edits the peer live rather than
 * on OK. A clone of the peer taken when the dialog is shown serves as the undo copy that cancel
 * writes back. The peer must be given through setPeer before the dialog is shown, or nothing is
 * loaded.
 */
package xfer.view;

import solrafen.frameworks.qa.QaInstrumentation;
import solrafen.frameworks.ui.unit.TimeUnitE;
import solrafen.frameworks.ui.view.AsDialog;
import solrafen.frameworks.ui.view.ViewUtils;
import solrafen.frameworks.util.ConversionUtils;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import connection.Peer;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import resources.Environment;

import calsalor.Helpers;

/**
 * Dialog showing and allowing to set Retry attributes.
 * 
 */
public class RetryDialog extends AsDialog
{

    private static final long serialVersionUID = -6318180198229694776L;

    /**
     * Picks the constructor from the owner's type; any other window type trips the assertion when
     * assertions are enabled and otherwise yields null.
     */
    public static RetryDialog getInstance(final Window pOwner, final boolean pModal)
    {
        if (pOwner instanceof Dialog)
        {
            return new RetryDialog((Dialog) pOwner, pModal);
        }
        else if (pOwner instanceof Frame)
        {
            return new RetryDialog((Frame) pOwner, pModal);
        }
        else
        {
            assert false; // unexpected window
        }
        return null;
    }

    /**
     * Undo copy taken each time the dialog is shown, or when the peer is replaced while visible;
     * handleCancel copies its five retry values back onto the peer.
     */
    private Peer backup;

    protected JTextField baseField;

    protected JComboBox baseUnitCombo;

    protected JTextField maxField;

    protected JComboBox maxUnitCombo;

    /**
     * Kept in ascending order: loadPeer stops at the first choice not below the peer's multiplier.
     */
    protected Float[] multiplierChoices = new Float[] { 1f, 1.5f, 2f, 3f, 5f, 10f };

    protected JComboBox multiplierCombo;

    /**
     * Edited directly by every handler, so it must be set before any field loses focus or any
     * combo fires.
     */
    private Peer peer;

    /**
     * Creates new RetryDialog
     */
    public RetryDialog() throws HeadlessException
    {
        super();
        init();
    }

    /**
     * Creates new form RetryDialog
     */
    public RetryDialog(final java.awt.Dialog pParent, final boolean pModal) throws HeadlessException
    {
        super(pParent, pModal);
        init();
    }

    /**
     * Creates new form RetryDialog
     */
    public RetryDialog(final java.awt.Frame pParent, final boolean pModal) throws HeadlessException
    {
        super(pParent, pModal);
        init();
    }

    /**
     * The field text is parsed with -1 as the fallback for unparsable input, then turned into
     * seconds with the unit currently selected in the combo beside it.
     */
    protected int getBaseS()
    {
        return (int) TimeUnitE.secondsFromUnit(ConversionUtils.intFromString(baseField.getText(), -1, false),
                (TimeUnitE) baseUnitCombo.getSelectedItem());
    }

    protected int getMaxS()
    {
        return (int) TimeUnitE.secondsFromUnit(ConversionUtils.intFromString(maxField.getText(), -1, false),
                (TimeUnitE) maxUnitCombo.getSelectedItem());
    }

    /**
     * A negative result rewrites the field from the seconds already stored in the peer, shown in
     * the selected unit, and leaves the peer unchanged; otherwise the new seconds are stored.
     */
    protected void handleBaseFieldFocusLost(final FocusEvent pE)
    {
        final int value = getBaseS();
        if (value < 0)
        {
            // restore field to old value
            baseField.setText(""
                    + TimeUnitE.secondsToUnit(peer.getRetryBaseIntS(), (TimeUnitE) baseUnitCombo.getSelectedItem()));
        }
        else
        {
            // value is accepted in settings
            peer.setRetryBaseIntS(value);
        }
    }

    /**
     * The number in the field is kept and read again against the newly selected unit, so changing
     * the unit changes the stored seconds rather than converting the displayed number; the unit is
     * stored afterwards.
     */
    protected void handleBaseUnitComboActionPerformed(final ActionEvent pE)
    {
        peer.setRetryBaseIntS(getBaseS());
        peer.setRetryBaseIntUnit((TimeUnitE) baseUnitCombo.getSelectedItem());
    }

    /**
     * Runs the superclass cancel first, then undoes every live edit by restoring all five retry
     * values from the backup.
     */
    @Override
    protected void handleCancel()
    {
        super.handleCancel();
        // apply backup
        peer.setRetryBaseIntS(backup.getRetryBaseIntS());
        peer.setRetryBaseIntUnit(backup.getRetryBaseIntUnit());
        peer.setRetryMaxIntS(backup.getRetryMaxIntS());
        peer.setRetryMaxIntUnit(backup.getRetryMaxIntUnit());
        peer.setRetryMultiplier(backup.getRetryMultiplier());
    }

    /**
     * Same rule as the initial interval: negative input is replaced by the peer's stored maximal
     * seconds, anything else is stored.
     */
    protected void handleMaxFieldFocusLost(final FocusEvent pE)
    {
        final int value = getMaxS();
        if (value < 0)
        {
            // invalid value
            maxField.setText(""
                    + TimeUnitE.secondsToUnit(peer.getRetryMaxIntS(), (TimeUnitE) maxUnitCombo.getSelectedItem()));
        }
        else
        {
            peer.setRetryMaxIntS(value);
        }
    }

    /**
     * As with the initial interval, the typed number is reinterpreted in the new unit before the
     * unit itself is stored.
     */
    protected void handleMaxUnitComboActionPerformed(final ActionEvent pE)
    {
        peer.setRetryMaxIntS(getMaxS());
        peer.setRetryMaxIntUnit((TimeUnitE) maxUnitCombo.getSelectedItem());
    }

    /**
     * The combo holds Float entries from multiplierChoices, so the selection is stored as is.
     */
    protected void handleMultiplierComboActionPerformed(final ActionEvent pE)
    {
        peer.setRetryMultiplier((Float) multiplierCombo.getSelectedItem());
    }

    private void init()
    {
        initGUI();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initGUI()
    {
        // Seven columns: gaps at both ends, right-aligned labels in column 2, fields in column 4,
        // unit combos in the growing column 6; rows 2 and 4 hold the initial and maximal
        // intervals, row 5 the multiplier.
        getContentPane().setLayout(new FormLayout(
                new ColumnSpec[] { FormFactory.UNRELATED_GAP_COLSPEC, ColumnSpec.decode("right:default"),
                        FormFactory.LABEL_COMPONENT_GAP_COLSPEC, FormFactory.DEFAULT_COLSPEC,
                        FormFactory.RELATED_GAP_COLSPEC, ColumnSpec.decode("left:default:grow(1.0)"),
                        FormFactory.UNRELATED_GAP_COLSPEC },
                new RowSpec[] { FormFactory.UNRELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.LINE_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.UNRELATED_GAP_ROWSPEC }));
        setTitle(Messages.getString("RetryDialog.title"));

        final JLabel baseLabel = new JLabel();
        getContentPane().add(baseLabel, new CellConstraints("2, 2, 1, 1, right, center"));
        baseLabel.setText(Messages.getString("RetryDialog.interval.initial.label"));

        baseField = new JTextField();
        baseField.setColumns(5);
        getContentPane().add(baseField, new CellConstraints("4, 2, 1, 1, fill, fill"));
        // Typed text reaches the peer only when the field loses focus, not on each keystroke.
        baseField.addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusLost(final FocusEvent pE)
            {
                handleBaseFieldFocusLost(pE);
            }
        });

        baseUnitCombo = new JComboBox();
        getContentPane().add(baseUnitCombo, new CellConstraints("6, 2, 1, 1, left, fill"));
        baseUnitCombo.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent pE)
            {
                handleBaseUnitComboActionPerformed(pE);
            }
        });
        // The listener is added before the model, so any action the combo fires while its model is
        // set or later loaded also goes through the handler.
        baseUnitCombo.setModel(Helpers.createTimeUnitComboBoxModel());
        baseUnitCombo.setRenderer(new Helpers.EnumRenderer());

        final JLabel maxLabel = new JLabel();
        getContentPane().add(maxLabel, new CellConstraints("2, 4, 1, 1, fill, center"));
        maxLabel.setText(Messages.getString("RetryDialog.interval.maximal.label"));

        maxField = new JTextField();
        maxField.setColumns(5);
        getContentPane().add(maxField, new CellConstraints("4, 4, 1, 1, fill, fill"));
        maxField.addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusLost(final FocusEvent pE)
            {
                handleMaxFieldFocusLost(pE);
            }
        });

        maxUnitCombo = new JComboBox();
        getContentPane().add(maxUnitCombo, new CellConstraints("6, 4, 1, 1, left, fill"));
        maxUnitCombo.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent pE)
            {
                handleMaxUnitComboActionPerformed(pE);
            }
        });
        maxUnitCombo.setModel(Helpers.createTimeUnitComboBoxModel());
        maxUnitCombo.setRenderer(new Helpers.EnumRenderer());

        // start - the multiplier controls are created but hidden

        final JLabel multiplierLabel = new JLabel();
        getContentPane().add(multiplierLabel, new CellConstraints("2, 5, 1, 1, right, center"));
        multiplierLabel.setText(Messages.getString("RetryDialog.interval.multiplier.separator.label"));
        // The multiplier label and its panel are both hidden, though
        // handleMultiplierComboActionPerformed and loadPeer still drive the combo.
        multiplierLabel.setVisible(false);

        final JPanel multiplierPanel = new JPanel();
        multiplierPanel.setLayout(new FormLayout(
                new ColumnSpec[] { FormFactory.DEFAULT_COLSPEC, FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                        FormFactory.DEFAULT_COLSPEC },
                new RowSpec[] { FormFactory.DEFAULT_ROWSPEC }));
        // The panel spans three columns starting at column 4, covering the field, gap and unit
        // columns.
        getContentPane().add(multiplierPanel, new CellConstraints(4, 5, 3, 1));
        multiplierPanel.setVisible(false);

        final JLabel multiplierLabel2 = new JLabel();
        multiplierPanel.add(multiplierLabel2, new CellConstraints());
        multiplierLabel2.setText(Messages.getString("RetryDialog.interval.multiplier.label"));

        multiplierCombo = new JComboBox();
        multiplierPanel.add(multiplierCombo, new CellConstraints(3, 1));
        multiplierCombo.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent pE)
            {
                handleMultiplierComboActionPerformed(pE);
            }
        });
        // The combo model is built from multiplierChoices itself, so the loop in loadPeer selects
        // entries that exist in it.
        multiplierCombo.setModel(new DefaultComboBoxModel(multiplierChoices));

        // end - the multiplier controls

        QaInstrumentation.ensureNamedFields(this, true);
    }

    /**
     * Shows the peer's stored seconds converted to its stored unit and selects that unit. The
     * multiplier loop picks the smallest choice at or above the peer's value: 1.2 selects 1.5, 3
     * selects 3, and anything above 10 changes no selection. Contents stay editable unless the
     * peer is shared and connections are not writable; OK and Cancel are passed as exceptions to
     * the editable switch.
     */
    private void loadPeer()
    {
        baseField.setText(""
                + TimeUnitE.secondsToUnit(peer.getRetryBaseIntS(), peer.getRetryBaseIntUnit()));
        baseUnitCombo.setSelectedItem(peer.getRetryBaseIntUnit());
        maxField.setText(""
                + TimeUnitE.secondsToUnit(peer.getRetryMaxIntS(), peer.getRetryMaxIntUnit()));
        maxUnitCombo.setSelectedItem(peer.getRetryMaxIntUnit());
        for (final Float multiplierChoice : multiplierChoices)
        {
            if (peer.getRetryMultiplier() <= multiplierChoice)
            {
                multiplierCombo.setSelectedItem(multiplierChoice);
                break;
            }
        }
        // disable controls if peer cannot be modified
        ViewUtils.setContentsEditable(this, !peer.isShared() || Environment.isConnWritable(),
                new Component[] { buttonPanel.getOkButton(), buttonPanel.getCancelButton() });
    }

    /**
     * When the dialog is hidden only the reference is stored; backup and loading then happen in
     * setVisible(true).
     */
    void setPeer(Peer peer)
    {
        this.peer = peer;
        // if dialog is visible then load dialog with data
        if (isVisible())
        {
            backup = peer.clone(false);
            loadPeer();
        }
    }

    /**
     * Backup and loading happen only when showing with a peer set; hiding just delegates to the
     * superclass.
     */
    @Override
    public void setVisible(boolean b)
    {
        // take a backup and load the peer when showing the dialog
        if (peer != null)
        {
            if (b)
            {
                backup = peer.clone(false);
                loadPeer();
            }
        }
        super.setVisible(b);
    }

    @Override
    protected boolean validateInput()
    {
        // The superclass result is ignored; only the comparison below decides validity.
        super.validateInput();
        boolean isValid = true;

        // Compares seconds computed afresh from the fields and unit combos, not the peer's stored
        // values; equal intervals pass, e.g. 60 seconds against 1 minute is accepted if both
        // convert to 60.
        if (getBaseS() > getMaxS())
        {
            isValid = false;
            JOptionPane.showMessageDialog(this, Messages.getString("RetryDialog.interval.intitial-greater-then-max.error"),
                    Messages.getString("RetryDialog.interval.intitial-greater-then-max.title"),
                    JOptionPane.ERROR_MESSAGE);
        }
        return isValid;
    }
}
