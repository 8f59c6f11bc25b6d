/*
 * Builds a panel whose top row holds a new/import radio pair in one button group and whose center
 * is a card-layout panel holding a single NewKeyPairView bound to the shared KeyPairPM. The radio
 * row is hidden, so the new-key card is the only content a user can reach. The getter hands that
 * card to the owner, which reads input not held in the PM, such as the passphrase confirmation.
 * The no-argument constructor builds the view on a fresh PM.
 */
package keys;

import solrafen.frameworks.qa.QaInstrumentation;
import solrafen.frameworks.ui.view.Borders;

import java.awt.BorderLayout;
import java.awt.CardLayout;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>View</code> to input a new key pair, with its content shown in a card
 * layout.
 */
public class AddKeyPairView extends JPanel {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(AddKeyPairView.class);

    private static final long serialVersionUID = 1575153688337030738L;

    private JPanel contentPanel;

    private JRadioButton importRadio;

    private NewKeyPairView newKeyPairView;

    private JRadioButton newRadio;

    /**
     * Passed on to NewKeyPairView, so whatever the card edits lands in the same model the owning
     * dialog validates and commits.
     */
    private final KeyPairPM pm;

    public AddKeyPairView() {
        this(new KeyPairPM());
    }

    public AddKeyPairView(KeyPairPM pm) {
        this.pm = pm;
        initGUI();
    }

    public NewKeyPairView getNewKeyPairView() {
        return newKeyPairView;
    }

    private void initGUI() {
        setLayout(new BorderLayout(0, 0));

        JPanel buttonPanel = new JPanel();
        add(buttonPanel, BorderLayout.NORTH);
        buttonPanel.setLayout(new MigLayout("", "[]", "[]"));
        buttonPanel.setBorder(
                Borders.LINE_SHADOW_BORDER_SOUTH);
        // the choice between new and import is hidden
        buttonPanel.setVisible(false);

        // The group makes the two radios mutually exclusive; newRadio starts selected, matching
        // the only card added below.
        ButtonGroup bg = new ButtonGroup();

        newRadio = new JRadioButton(Messages.getString("AddKeyPairView.new.radio")); //$NON-NLS-1$
        newRadio.setSelected(true);
        // Both radios share cell 0 0; flowx lays them out side by side within that one cell.
        buttonPanel.add(newRadio, "flowx,cell 0 0,alignx left,aligny center"); //$NON-NLS-1$
        bg.add(newRadio);

        importRadio = new JRadioButton(Messages.getString(
                "AddKeyPairView.import.radio")); //$NON-NLS-1$
        buttonPanel.add(importRadio, "cell 0 0"); //$NON-NLS-1$
        bg.add(importRadio);

        contentPanel = new JPanel();
        add(contentPanel, BorderLayout.CENTER);
        // CardLayout shows one child at a time, and with a single card added that card is the one
        // shown.
        contentPanel.setLayout(new CardLayout(0, 0));

        newKeyPairView = new NewKeyPairView(pm);
        contentPanel.add(newKeyPairView, "84369f31-9c05-461f-bf36-2879291298d4");
        QaInstrumentation.ensureNamedFields(this, true);
    }
}
