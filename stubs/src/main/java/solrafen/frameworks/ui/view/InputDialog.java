/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.view), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.ui.view;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;

/** An OK/Cancel dialog that hands back what the user entered. */
public abstract class InputDialog extends AsDialog {
    private static final long serialVersionUID = 1L;

    public InputDialog() {
        super();
    }

    public InputDialog(Frame pOwner) {
        super(pOwner);
    }

    public InputDialog(Frame pOwner, boolean pModal) {
        super(pOwner, pModal);
    }

    public InputDialog(Frame pOwner, String pTitle) {
        super(pOwner, pTitle);
    }

    public InputDialog(Frame pOwner, String pTitle, boolean pModal) {
        super(pOwner, pTitle, pModal);
    }

    public InputDialog(Frame pOwner, String pTitle, boolean pModal, GraphicsConfiguration pGc) {
        super(pOwner, pTitle, pModal, pGc);
    }

    public InputDialog(Dialog pOwner) {
        super(pOwner);
    }

    public InputDialog(Dialog pOwner, boolean pModal) {
        super(pOwner, pModal);
    }

    public InputDialog(Dialog pOwner, String pTitle) {
        super(pOwner, pTitle);
    }

    public InputDialog(Dialog pOwner, String pTitle, boolean pModal) {
        super(pOwner, pTitle, pModal);
    }

    public InputDialog(Dialog pOwner, String pTitle, boolean pModal, GraphicsConfiguration pGc) {
        super(pOwner, pTitle, pModal, pGc);
    }

    /** @return the values entered, or null when the dialog was not closed with valid input */
    public abstract Object[] getUserInput();
}
