/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.swing), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.ui.swing;

import java.awt.Cursor;

import javax.swing.Action;
import javax.swing.JButton;

/** A button drawn as plain text, without frame or background; the pointer turns to a hand over it. */
public class TextButton extends JButton {
    private static final long serialVersionUID = 1L;

    /** @param pAction the action of the button */
    public TextButton(Action pAction) {
        super(pAction);
        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusPainted(false);
        setOpaque(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }
}
