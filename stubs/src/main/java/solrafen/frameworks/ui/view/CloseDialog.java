/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.view), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.ui.view;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;

import com.jgoodies.forms.factories.ButtonBarFactory;

import solrafen.frameworks.ui.res.ResourceManager;

/** A dialog with a single Close button; Close, Escape and the close box dispose of it. */
public class CloseDialog extends ButtonPanelDialog {
    private static final long serialVersionUID = 1L;

    /** The Close button, made by {@link #buildButtonPanel()}. */
    protected JButton mCloseButton;

    // No initialiser: buildButtonPanel of a subclass may create the action first.
    private Action mCloseAction;

    public CloseDialog(Frame pOwner, boolean pModal) {
        this(pOwner, null, pModal);
    }

    public CloseDialog(Dialog pOwner, boolean pModal) {
        this(pOwner, null, pModal);
    }

    public CloseDialog(Frame pOwner, String pTitle, boolean pModal) {
        super(pOwner, pTitle, pModal);
        init();
    }

    public CloseDialog(Dialog pOwner, String pTitle, boolean pModal) {
        super(pOwner, pTitle, pModal);
        init();
    }

    public CloseDialog(Frame pOwner, String pTitle, boolean pModal, GraphicsConfiguration pGc) {
        super(pOwner, pTitle, pModal, pGc);
        init();
    }

    public CloseDialog(Dialog pOwner, String pTitle, boolean pModal, GraphicsConfiguration pGc) {
        super(pOwner, pTitle, pModal, pGc);
        init();
    }

    private void init() {
        install(buildButtonPanel());
        if (mCloseButton != null) {
            getRootPane().setDefaultButton(mCloseButton);
        }
    }

    /** Builds the button bar; called once while the dialog is constructed. */
    protected JComponent buildButtonPanel() {
        mCloseButton = new JButton(getCloseAction());
        mCloseButton.setName("close");
        return ButtonBarFactory.buildCloseBar(mCloseButton);
    }

    /** @return the action of the Close button */
    public Action getCloseAction() {
        if (mCloseAction == null) {
            mCloseAction = new AbstractAction(
                    ResourceManager.getDefaultResourceManager(ResourceManager.class).getString("close")) {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(ActionEvent pE) {
                    dispose();
                }
            };
        }
        return mCloseAction;
    }

    @Override
    void closeByUser() {
        dispose();
    }

    @Override
    public void setVisible(boolean pVisible) {
        if (pVisible && !isVisible()) {
            prepareShow();
        }
        super.setVisible(pVisible);
    }
}
