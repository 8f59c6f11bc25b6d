/*
 * Shows a key-pair list in a dialog. Every constructor ends in one of four constructors that store
 * the list, wrap it in a KeyPairListPM and then build the content from that model, so the view and
 * getSelectedValue share one selection. The static construct picks the Dialog-owned or Frame-owned
 * constructor from a generic Window owner. The main method opens an ownerless instance for manual
 * viewing.
 */
package keys;

import solrafen.frameworks.qa.QaInstrumentation;
import solrafen.frameworks.ui.dev.ComponentTester2;
import solrafen.frameworks.ui.view.CloseDialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public class KeyPairListDialog extends CloseDialog {

    public static final String DEFAULT_TITLE = Messages.getString("KeyPairListDialog.dialog.title");

    static final Logger LOGGER = LoggerFactory.getLogger(KeyPairListDialog.class);

    /**
     * Casts the owner to whichever AWT owner type it is. A null owner, or a Window that is neither
     * a Dialog nor a Frame, fails both tests and raises IllegalArgumentException, so callers must
     * pass an owner of one of these two types.
     */
    public static KeyPairListDialog construct(Window pOwner, boolean pModal, KeyPairList pKeys) {
        if (pOwner instanceof Dialog) {
            return new KeyPairListDialog((Dialog) pOwner, pModal, pKeys);
        } else if (pOwner instanceof Frame) {
            return new KeyPairListDialog((Frame) pOwner, pModal, pKeys);
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Builds a key list from two fixed directories and opens an ownerless, non-modal dialog on the
     * UI thread for manual viewing.
     */
    public static void main(String[] pArgs) throws Exception {
        final KeyPairList keys = new KeyPairList("/Library/Solrafen/etc/SSHKeys", "/Users/sample/.ssh");
        final KeyPairListDialog dialog = new KeyPairListDialog((Frame) null, keys);
        ComponentTester2.launchOnUiThread(new Object[] { dialog });
    }

    private final KeyPairList mKeys;

    private final KeyPairListPM mPm;

    /**
     * Ownerless, non-modal dialog over a KeyPairList made with its no-argument constructor.
     */
    public KeyPairListDialog() {
        this((Frame) null, new KeyPairList());
    }

    public KeyPairListDialog(Dialog pOwner, boolean pModal, KeyPairList pKeys) {
        this(pOwner, DEFAULT_TITLE, pModal, pKeys);
    }

    public KeyPairListDialog(Dialog pOwner, KeyPairList pKeys) {
        this(pOwner, DEFAULT_TITLE, pKeys);
    }

    public KeyPairListDialog(Dialog pOwner, String pTitle, boolean pModal, GraphicsConfiguration pGc, KeyPairList pKeys) {
        super(pOwner, pTitle, pModal, pGc);
        this.mKeys = pKeys;
        // The presentation model must exist before initGUI runs, because initGUI hands it to the
        // view; with these two lines swapped, KeyPairListView would receive null.
        this.mPm = new KeyPairListPM(this.mKeys);
        initGUI();
    }

    public KeyPairListDialog(Dialog pOwner, String pTitle, boolean pModal, KeyPairList pKeys) {
        super(pOwner, pTitle, pModal);
        this.mKeys = pKeys;
        this.mPm = new KeyPairListPM(this.mKeys);
        initGUI();
    }

    public KeyPairListDialog(Dialog pOwner, String pTitle, KeyPairList pKeys) {
        this(pOwner, pTitle, false, pKeys);
    }

    public KeyPairListDialog(Frame pOwner, boolean pModal, KeyPairList pKeys) {
        this(pOwner, DEFAULT_TITLE, pModal, pKeys);
    }

    public KeyPairListDialog(Frame pOwner, KeyPairList pKeys) {
        this(pOwner, DEFAULT_TITLE, pKeys);
    }

    public KeyPairListDialog(Frame pOwner, String pTitle, boolean pModal, GraphicsConfiguration pGc, KeyPairList pKeys) {
        super(pOwner, pTitle, pModal, pGc);
        this.mKeys = pKeys;
        this.mPm = new KeyPairListPM(this.mKeys);
        initGUI();
    }

    public KeyPairListDialog(Frame pOwner, String pTitle, boolean pModal, KeyPairList pKeys) {
        super(pOwner, pTitle, pModal);
        this.mKeys = pKeys;
        this.mPm = new KeyPairListPM(this.mKeys);
        initGUI();
    }

    public KeyPairListDialog(Frame pOwner, String pTitle, KeyPairList pKeys) {
        this(pOwner, pTitle, false, pKeys);
    }

    /**
     * Delegates to the model, so the result is the first selected row of its filtered list, or
     * null when nothing is selected. Callers read the user's choice here after a modal dialog
     * closes.
     */
    public KeyPair getSelectedValue() {
        return this.mPm.getSelectedValue();
    }

    private void initGUI() {
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new KeyPairListView(this.mPm), BorderLayout.CENTER);
        setShowButtonPanelBorder(true);
        QaInstrumentation.ensureNamedFields(this, true);
    }
}
