package keys;

import solrafen.frameworks.qa.QaInstrumentation;
import solrafen.frameworks.ui.view.AsDialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Window;

import javax.swing.JOptionPane;

/**
 * <code>Dialog</code> to add a new key pair.
 */
public class AddKeyPairDialog extends AsDialog {

    private static final String DEFAULT_TITLE = Messages
            .getString("AddKeyPairDialog.dialog.title");

    private static final long serialVersionUID = -1849130903683519386L;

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
     * @param keyPair
     *            the key pair the dialog's model is built from
     * @return a new instance of the class corresponding to the type of the
     *         <code>owner</code> window
     */
    public static AddKeyPairDialog construct(Window owner, boolean modal, KeyPair keyPair) {
        // A Dialog owner is tested before Frame. A null owner or any other Window type reaches the
        // exception below.
        if (owner instanceof java.awt.Dialog)
            return new AddKeyPairDialog((java.awt.Dialog) owner, modal, keyPair);

        if (owner instanceof java.awt.Frame)
            return new AddKeyPairDialog((java.awt.Frame) owner, modal, keyPair);

        throw new IllegalArgumentException("Dialog or Frame expected for owner");
    }

    private final KeyPair keyPair;

    private KeyPairPM pm;

    private AddKeyPairView view;

    public AddKeyPairDialog() {
        // Creates a dialog with no owner around a fresh, empty KeyPair.
        this((java.awt.Frame) null, new KeyPair());
    }

    public AddKeyPairDialog(java.awt.Dialog owner, boolean modal, KeyPair keyPair) {
        this(owner, DEFAULT_TITLE, modal, keyPair);
    }

    public AddKeyPairDialog(java.awt.Dialog owner, KeyPair keyPair) {
        this(owner, DEFAULT_TITLE, keyPair);
    }

    public AddKeyPairDialog(java.awt.Dialog owner, String title, boolean modal,
            GraphicsConfiguration gc, KeyPair keyPair) {
        super(owner, title, modal, gc);
        this.keyPair = keyPair;
        initGUI();
    }

    public AddKeyPairDialog(java.awt.Dialog owner, String title, boolean modal,
            KeyPair keyPair) {
        super(owner, title, modal);
        this.keyPair = keyPair;
        initGUI();
    }

    public AddKeyPairDialog(java.awt.Dialog owner, String title, KeyPair keyPair) {
        super(owner, title);
        this.keyPair = keyPair;
        initGUI();
    }

    public AddKeyPairDialog(java.awt.Frame owner, boolean modal, KeyPair keyPair) {
        this(owner, DEFAULT_TITLE, modal, keyPair);
    }

    public AddKeyPairDialog(java.awt.Frame owner, KeyPair keyPair) {
        this(owner, DEFAULT_TITLE, keyPair);
    }

    public AddKeyPairDialog(java.awt.Frame owner, String title, boolean modal,
            GraphicsConfiguration gc, KeyPair keyPair) {
        super(owner, title, modal, gc);
        this.keyPair = keyPair;
        initGUI();
    }

    public AddKeyPairDialog(java.awt.Frame owner, String title, boolean modal,
            KeyPair keyPair) {
        super(owner, title, modal);
        this.keyPair = keyPair;
        initGUI();
    }

    public AddKeyPairDialog(java.awt.Frame owner, String title, KeyPair keyPair) {
        super(owner, title);
        this.keyPair = keyPair;
        initGUI();
    }

    @Override
    protected void handleCancel() {
        // Flushing drops the buffered edits, so the key pair keeps its old values. The PM is then
        // disposed and must not be used again.
        pm.triggerFlush();
        pm.dispose();
    }

    /**
     * Commits the model and closes the window.
     * 
     * @return <code>true</code> if the window was closed
     */
    protected boolean handleOk() {
        // The commit must come before dispose. This always returns true, so once validation has
        // passed the dialog closes.
        pm.triggerCommit();
        pm.dispose();
        return true;
    }

    private void initGUI() {
        // The PM is built before the view, which binds its fields to it.
        pm = new KeyPairPM(keyPair);

        getContentPane().setLayout(new BorderLayout());
        view = new AddKeyPairView(pm);
        getContentPane().add(view, BorderLayout.CENTER);
        setShowButtonPanelBorder(true);
        // Packing after the view is added sizes the dialog to its content.
        pack();
        QaInstrumentation.ensureNamedFields(this, true);
    }

    @Override
    protected boolean validateInput() {
        // A null result means the PM found no error. Otherwise it is the message shown below.
        String result = pm.validate();

        if (result == null) {

            // The passphrase is read from the buffered model, so the uncommitted entry is what
            // gets compared.
            String passphrase = pm.getBufferedModel("passphrase").getString();

            // This runs only when the PM check passed, so at most one error is shown. A null
            // passphrase skips the confirmation check.
            if (passphrase != null
                    && !passphrase.equals(view.getNewKeyPairView().getPassphraseConfirmation()))
                result = Messages.getString("AddKeyPairDialog.passphrase-nomatch.error"); //$NON-NLS-1$
        }

        // Returning false keeps the dialog open after the message is dismissed.
        if (result != null) {
            JOptionPane.showMessageDialog(this, result,
                    Messages.getString("error.dialog.title"), //$NON-NLS-1$
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }

        return true;
    }

}
