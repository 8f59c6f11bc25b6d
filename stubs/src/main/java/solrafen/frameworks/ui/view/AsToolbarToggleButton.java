/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.view), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.ui.view;

import javax.swing.JToggleButton;

/** A flat tool bar toggle button; it shows raised while selected. */
public class AsToolbarToggleButton extends JToggleButton {
    private static final long serialVersionUID = 1L;

    public AsToolbarToggleButton() {
        AsToolbarButton.flatten(this);
    }
}
