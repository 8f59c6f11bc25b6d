/*
 * Lays out an identity text field and a sharing checkbox in a two-column MigLayout, each bound to
 * a buffered model of the KeyPairPM, so edits stay in the buffer until the PM is committed or
 * flushed. initGUI must call initComponents first, because the layout code adds the fields that
 * method creates.
 */
package keys;

import solrafen.frameworks.qa.QaInstrumentation;
import solrafen.frameworks.ui.view.ViewUtils;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.adapter.Bindings;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import view.StdFileNameTF;

/**
 * <code>View</code> to edit the identity and sharing of a key pair.
 */
public class EditKeyPairView extends JPanel {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(EditKeyPairView.class);

    private static final long serialVersionUID = 5232600111480392321L;

    private JTextField identityField;

    private final KeyPairPM pm;

    private JCheckBox shareCheck;

    public EditKeyPairView() {
        this(new KeyPairPM());
    }

    public EditKeyPairView(KeyPairPM pm) {
        this.pm = pm;
        initGUI();
    }

    private void initComponents() {
        identityField = new StdFileNameTF(StdFileNameTF.ILLEGAL_CHARACTERS, 50);
        // The third argument commits on focus lost: typed text reaches the buffered identity model
        // when the field loses focus, not on each keystroke.
        Bindings.bind(identityField, pm.getBufferedModel("identity"), true);
        identityField.setColumns(20);

        shareCheck = BasicComponentFactory.createCheckBox(pm
                .getBufferedModel("shared"),
                Messages.getString("EditKeyPairView.allow-shared-conn.checkbox")); //$NON-NLS-1$
        // Read once at build time, so a later change to sharedWritable does not re-enable or
        // disable the checkbox.
        shareCheck.setEnabled(pm.getModel("sharedWritable").booleanValue());

    }

    private void initGUI() {
        initComponents();

        // Two columns: labels right-aligned in the first, fields in the second, which takes any
        // extra width; one row each for identity and sharing.
        setLayout(new MigLayout("", "[right][grow]", "[][]")); //$NON-NLS-1$ //$NON-NLS-2$

        JLabel identityLabel = new JLabel(Messages
                .getString("EditKeyPairView.identity.label")); //$NON-NLS-1$
        add(identityLabel, "cell 0 0,alignx trailing"); //$NON-NLS-1$
        add(identityField, "cell 1 0,alignx left"); //$NON-NLS-1$

        JLabel sharedLabel = new JLabel(Messages
                .getString("EditKeyPairView.access.label")); //$NON-NLS-1$
        add(sharedLabel, "cell 0 1"); //$NON-NLS-1$
        add(shareCheck, "cell 1 1"); //$NON-NLS-1$

        ViewUtils.setContentsEditable(this, pm.isEditable(), new Component[]{shareCheck});
        QaInstrumentation.ensureNamedFields(this, true);
    }

}
