/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.view), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.ui.view;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.JButton;

/** A flat tool bar button: its frame shows only while the pointer is over it or it is pressed. */
public class AsToolbarButton extends JButton {
    private static final long serialVersionUID = 1L;

    public AsToolbarButton() {
        flatten(this);
    }

    /** @param pAction the action of the button */
    public AsToolbarButton(Action pAction) {
        super(pAction);
        flatten(this);
    }

    /** Makes a button flat until the pointer is over it, or it is pressed or selected. */
    static void flatten(final AbstractButton pButton) {
        pButton.setFocusable(false);
        pButton.setRolloverEnabled(true);
        pButton.addChangeListener(e -> {
            final ButtonModel m = pButton.getModel();
            final boolean raised = m.isRollover() || m.isPressed() || m.isSelected();
            if (raised != pButton.isBorderPainted()) {
                pButton.setBorderPainted(raised);
                pButton.setContentAreaFilled(raised);
            }
        });
        pButton.setBorderPainted(false);
        pButton.setContentAreaFilled(false);
    }
}
