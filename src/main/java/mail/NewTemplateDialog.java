/*
 * A dialog that asks for a new template name and the existing template to base it on. The combo
 * box is bound to the presentation model's selection list and starts on the template marked as
 * default, or on the first one if no default exists. validateInput rejects an empty name or a name
 * the model reports as already in use, showing an error message either way. After the dialog
 * closes, callers read the result through getTemplateName and getBasedOnTemplate.
 */
package mail;

import solrafen.frameworks.qa.QaInstrumentation;
import solrafen.frameworks.ui.dev.ComponentTester;
import solrafen.frameworks.ui.view.AsDialog;

import com.jgoodies.binding.adapter.BasicComponentFactory;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Window;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import resources.Environment;
import resources.LF;

import view.StdFileNameTF;

public class NewTemplateDialog extends AsDialog {

    private static final String DEFAULT_TITLE = Messages.getString("NewTemplateDialog.title"); //$NON-NLS-1$
    private static final Logger LOGGER = LoggerFactory.getLogger(NewTemplateDialog.class);

    /**
     * Chooses the constructor that matches the owner's type; a null owner, or any window that is
     * neither a Dialog nor a Frame, throws IllegalArgumentException.
     */
    public static NewTemplateDialog construct(Window owner, boolean modal, TemplateListPM pm) {
        if (owner instanceof Dialog) {
            return new NewTemplateDialog((Dialog) owner, modal, pm);
        } else if (owner instanceof Frame) {
            return new NewTemplateDialog((Frame) owner, modal, pm);
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Main for ad-hoc testing
     */
    public static void main(String[] args) throws Exception {
        // Look and feel and the environment are set up first, because the template list reads its
        // system and user directories from Environment.
        LF.initialize();

        Environment.init(true);

        ComponentTester.start(new NewTemplateDialog((Frame) null, new TemplateListPM(new TemplateList(Environment
                .getMailTemplateDirPath(), Environment.getUserMailTemplateDirPath()))));
    }

    private static final long serialVersionUID = 4896951269750173280L;

    private JTextField nameField;
    private JLabel nameLabel;
    private TemplateListPM pm;
    private JComboBox templateCombo;
    private JLabel templateLabel;

    /**
     * Builds the dialog with no owner, using a model made by TemplateListPM's no-argument
     * constructor.
     */
    public NewTemplateDialog() {
        this((Frame) null, new TemplateListPM());
    }

    public NewTemplateDialog(Dialog owner, boolean modal, TemplateListPM pm) {
        this(owner, DEFAULT_TITLE, modal, pm);
    }

    public NewTemplateDialog(Dialog owner, String title, boolean modal, GraphicsConfiguration gc, TemplateListPM pm) {
        super(owner, title, modal, gc);
        // pm must be assigned before initGUI, because initComponents reads the selection list from
        // it.
        this.pm = pm;
        initGUI();
    }

    public NewTemplateDialog(Dialog owner, String title, boolean modal, TemplateListPM pm) {
        super(owner, title, modal);
        this.pm = pm;
        initGUI();
    }

    public NewTemplateDialog(Dialog owner, String title, TemplateListPM pm) {
        super(owner, title);
        this.pm = pm;
        initGUI();
    }

    public NewTemplateDialog(Dialog owner, TemplateListPM pm) {
        this(owner, DEFAULT_TITLE, pm);
    }

    public NewTemplateDialog(Frame owner, boolean modal, TemplateListPM pm) {
        this(owner, DEFAULT_TITLE, modal, pm);
    }

    public NewTemplateDialog(Frame owner, String title, boolean modal, GraphicsConfiguration gc, TemplateListPM pm) {
        super(owner, title, modal, gc);
        this.pm = pm;
        initGUI();
    }

    public NewTemplateDialog(Frame owner, String title, boolean modal, TemplateListPM pm) {
        super(owner, title, modal);
        this.pm = pm;
        initGUI();
    }

    public NewTemplateDialog(Frame owner, String title, TemplateListPM pm) {
        super(owner, title);
        this.pm = pm;
        initGUI();
    }

    public NewTemplateDialog(Frame owner, TemplateListPM pm) {
        this(owner, DEFAULT_TITLE, pm);
    }

    /**
     * Returns null when the combo has no selection, as happens when the template list is empty.
     */
    public Template getBasedOnTemplate() {
        return (Template) templateCombo.getSelectedItem();
    }

    public String getTemplateName() {
        return this.nameField.getText();
    }

    private void initComponents() {
        nameLabel = new JLabel(Messages.getString("NewTemplateDialog.newTemplate.name.label")); //$NON-NLS-1$
        // Uses the template naming rules to limit the characters allowed in the name and its
        // maximum length.
        nameField = new StdFileNameTF(Template.TemplateName.getIllegalChars(), Template.TemplateName
                .getMaxTemplateNameLength());
        templateLabel = new JLabel(Messages.getString("NewTemplateDialog.newTemplate.basedOn")); //$NON-NLS-1$
        // Bound through JGoodies, so changing the combo also changes the model's selection.
        templateCombo = BasicComponentFactory.createComboBox(pm.getSelectionInListModel());
        // If several templates are marked as default, the last one wins.
        for (int i = 0; i < templateCombo.getItemCount(); i++) {
            if (((Template) templateCombo.getItemAt(i)).isDefault())
                templateCombo.setSelectedIndex(i);
        }
        // With no default template, the first item is chosen; an empty list leaves the index at
        // -1.
        if (templateCombo.getSelectedIndex() == -1) {
            LOGGER.warn("Default template (Default) not found"); //$NON-NLS-1$
            if (templateCombo.getItemCount() > 0)
                templateCombo.setSelectedIndex(0);
        }
        setShowButtonPanelBorder(true);
    }

    private void initGUI() {
        initComponents();
        Container content = getContentPane();
        // Two columns and two rows, with labels right-aligned in the first column.
        content.setLayout(new MigLayout("", "[][]", "[][]")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        content.add(nameLabel, "cell 0 0,alignx trailing"); //$NON-NLS-1$
        content.add(nameField, "cell 1 0"); //$NON-NLS-1$
        content.add(templateLabel, "cell 0 1,alignx trailing"); //$NON-NLS-1$
        content.add(templateCombo, "cell 1 1"); //$NON-NLS-1$
        QaInstrumentation.ensureNamedFields(this, true);
    }

    /**
     * A null argument is ignored and the current selection stays.
     */
    void setBasedOn(Template p_Template) {
        if (p_Template != null) {
            templateCombo.setSelectedItem(p_Template);
        }
    }

    @Override
    protected boolean validateInput() {
        String name = this.nameField.getText();
        // The name is not trimmed, so a name of only spaces passes this check.
        if (name.length() == 0) {
            JOptionPane.showMessageDialog(this, Messages.getString("NewTemplateDialog.newTemplate.name.required"), //$NON-NLS-1$
                    Messages.getString("NewTemplateDialog.newTemplate.name.error.title"), //$NON-NLS-1$
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // The in-use check runs once for each combo item; if the combo is empty it never runs, and
        // any non-empty name is accepted.
        for (int i = 0; i < templateCombo.getItemCount(); i++) {
            if (pm.isNameInUse(name, false)) {
                JOptionPane.showMessageDialog(this, Messages.getString("NewTemplateDialog.newTemplate.name.alreadyExist"), //$NON-NLS-1$
                        Messages.getString("NewTemplateDialog.newTemplate.name.error.title"), //$NON-NLS-1$
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        return true;
    }

}
