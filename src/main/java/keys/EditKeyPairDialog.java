package keys;

import solrafen.frameworks.qa.QaInstrumentation;
import solrafen.frameworks.ui.dev.ComponentTester;
import solrafen.frameworks.ui.view.AsDialog;

import com.jgoodies.binding.value.BufferedValueModel;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Window;

import resources.LF;

/**
 * <code>Dialog</code> to edit a key pair.
 */
public class EditKeyPairDialog extends AsDialog {

    private static final String DEFAULT_TITLE = Messages
            .getString("EditKeyPairDialog.dialog.title");

    private static final long serialVersionUID = 8055405088484417945L;

    /**
     * Convenience factory method to create an instance of this class based on
     * the type of the <code>owner</code> window.
     * 
     * @param owner
     *            the <code>Dialog</code> or <code>Frame</code> to be used as
     *            the parent of this dialog
     * @param modal
     *            specifies whether dialog blocks user input to other top-level
     *            windows when shown
     * @param pm
     *            the PM whose values are edited in the dialog
     * @return a new instance of the class corresponding to the type of the
     *         <code>owner</code> window
     */
    public static EditKeyPairDialog construct(Window owner, boolean modal, KeyPairPM pm) {
        // Dispatches like AddKeyPairDialog.construct, but a null or other owner throws with no
        // message.
        if (owner instanceof java.awt.Dialog)
            return new EditKeyPairDialog((java.awt.Dialog) owner, modal, pm);

        if (owner instanceof java.awt.Frame)
            return new EditKeyPairDialog((java.awt.Frame) owner, modal, pm);

        throw new IllegalArgumentException();
    }

    /**
     * Main function (testing purposes only).
     */
    public static void main(String[] args) throws Exception {
        LF.initialize();

        EditKeyPairDialog dialog = new EditKeyPairDialog();
        ComponentTester.start(dialog);
    }

    private final KeyPairPM pm;

    public EditKeyPairDialog() {
        // Opens without an owner on a fresh KeyPairPM.
        this((java.awt.Frame) null, new KeyPairPM());
    }

    public EditKeyPairDialog(java.awt.Dialog owner, boolean modal, KeyPairPM pm) {
        this(owner, DEFAULT_TITLE, modal, pm);
    }

    public EditKeyPairDialog(java.awt.Dialog owner, KeyPairPM pm) {
        this(owner, DEFAULT_TITLE, pm);
    }

    public EditKeyPairDialog(java.awt.Dialog owner, String title, boolean modal,
            GraphicsConfiguration gc, KeyPairPM pm) {
        super(owner, title, modal, gc);
        this.pm = pm;
        initGUI();
    }

    public EditKeyPairDialog(java.awt.Dialog owner, String title, boolean modal,
            KeyPairPM pm) {
        super(owner, title, modal);
        this.pm = pm;
        initGUI();
    }

    public EditKeyPairDialog(java.awt.Dialog owner, String title, KeyPairPM pm) {
        super(owner, title);
        this.pm = pm;
        initGUI();
    }

    public EditKeyPairDialog(java.awt.Frame owner, boolean modal, KeyPairPM pm) {
        this(owner, DEFAULT_TITLE, modal, pm);
    }

    public EditKeyPairDialog(java.awt.Frame owner, KeyPairPM pm) {
        this(owner, DEFAULT_TITLE, pm);
    }

    public EditKeyPairDialog(java.awt.Frame owner, String title, boolean modal,
            GraphicsConfiguration gc, KeyPairPM pm) {
        super(owner, title, modal, gc);
        this.pm = pm;
        initGUI();
    }

    public EditKeyPairDialog(java.awt.Frame owner, String title, boolean modal,
            KeyPairPM pm) {
        super(owner, title, modal);
        this.pm = pm;
        initGUI();
    }

    public EditKeyPairDialog(java.awt.Frame owner, String title, KeyPairPM pm) {
        super(owner, title);
        this.pm = pm;
        initGUI();
    }

    @Override
    protected void handleCancel() {
        // Only the buffered edits are dropped. The PM comes from the caller and is not disposed
        // here.
        pm.triggerFlush();
    }

    /**
     * Commits the buffered values and closes the window if the committed
     * values match the ones entered.
     * 
     * @return <code>true</code> if the window was closed
     */
    protected boolean handleOk() {
        // The entered values are captured before the commit, which may change what the buffered
        // models hold.
        BufferedValueModel identityModel = pm
                .getBufferedModel("identity");
        BufferedValueModel sharedModel = pm
                .getBufferedModel("shared");

        String identity = identityModel.getString();
        boolean shared = sharedModel.booleanValue();

        pm.triggerCommit();

        // Fires a change from the entered to the committed value, so bound fields refresh when the
        // two differ.
        identityModel.fireValueChange(identity, identityModel.getString());
        sharedModel.fireValueChange(shared,
                sharedModel.booleanValue());

        // The dialog stays open when the commit altered either value, leaving the committed values
        // on screen. The entered identity must not be null here.
        return (identity.equals(identityModel.getString()))
                && (shared == sharedModel.booleanValue());
    }

    private void initGUI() {
        getContentPane().setLayout(new BorderLayout());
        EditKeyPairView editTemplateView = new EditKeyPairView(pm);
        getContentPane().add(editTemplateView, BorderLayout.CENTER);
        setShowButtonPanelBorder(true);
        pack();
        QaInstrumentation.ensureNamedFields(this, true);
    }

}
