/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.view), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.ui.view;

import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/** A split pane whose divider draws no border. */
public class BorderlessDividerSplitPane extends JSplitPane {
    private static final long serialVersionUID = 1L;

    /**
     * The current UI as the basic split pane UI, so that subclasses reach its divider; null under
     * a look and feel whose UI is not a basic one.
     */
    protected BasicSplitPaneUI ui;

    public BorderlessDividerSplitPane() {
        super();
    }

    @Override
    public void updateUI() {
        super.updateUI();
        ui = getUI() instanceof BasicSplitPaneUI ? (BasicSplitPaneUI) getUI() : null;
        if (ui != null) {
            ui.getDivider().setBorder(null);
        }
    }
}
