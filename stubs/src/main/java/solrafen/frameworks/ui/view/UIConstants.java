/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.view), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.ui.view;

import javax.swing.border.Border;

/** Shared look constants. */
public final class UIConstants {

    private UIConstants() {
    }

    /** @return the padding put around a standalone label or message */
    public static Border createEmptyBorder() {
        return Borders.createEmptyBorder(LookAndFeel.RELATED_MARGIN);
    }
}
