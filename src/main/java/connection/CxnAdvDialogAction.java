/*
 * Swing action that builds a CxnAdvDialog over the active window for its PeerPm and shows it. Each
 * click constructs a new dialog, and all of them share the one PeerPm passed in, or a fresh one
 * from the no-argument constructor.
 */
package connection;

import solrafen.frameworks.ui.view.ViewUtils;

import connection.view.CxnAdvDialog;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;

public class CxnAdvDialogAction extends AbstractAction {
    private final PeerPm mPeerPm;

    public CxnAdvDialogAction() {
        this(new PeerPm());
    }

    public CxnAdvDialogAction(final PeerPm pPeerPm) {
        super(Messages.getString("CxnAdvDialogAction.advanced.button")); //$NON-NLS-1$

        mPeerPm = pPeerPm;
        putValue(MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_A));
    }

    @Override
    public void actionPerformed(final ActionEvent pE) {
        CxnAdvDialog.construct(ViewUtils.getActiveWindow(), true, mPeerPm).setVisible(true);
    }

}
