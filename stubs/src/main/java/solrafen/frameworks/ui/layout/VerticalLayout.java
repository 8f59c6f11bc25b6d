/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.layout), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.ui.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/** Lays out visible components in one column, top to bottom, each at its preferred height and the full width. */
public class VerticalLayout implements LayoutManager {

    /** Pixels between two components. */
    private static final int GAP = 2;

    public VerticalLayout() {
    }

    @Override
    public void addLayoutComponent(String pName, Component pComp) {
    }

    @Override
    public void removeLayoutComponent(Component pComp) {
    }

    @Override
    public Dimension preferredLayoutSize(Container pParent) {
        return size(pParent, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container pParent) {
        return size(pParent, false);
    }

    private Dimension size(Container pParent, boolean pPreferred) {
        int width = 0;
        int height = 0;
        int count = 0;
        for (final Component c : pParent.getComponents()) {
            if (!c.isVisible()) {
                continue;
            }
            final Dimension d = pPreferred ? c.getPreferredSize() : c.getMinimumSize();
            width = Math.max(width, d.width);
            height += d.height;
            count++;
        }
        final Insets in = pParent.getInsets();
        return new Dimension(width + in.left + in.right,
                height + Math.max(0, count - 1) * GAP + in.top + in.bottom);
    }

    @Override
    public void layoutContainer(Container pParent) {
        final Insets in = pParent.getInsets();
        final int width = pParent.getWidth() - in.left - in.right;
        int y = in.top;
        for (final Component c : pParent.getComponents()) {
            if (!c.isVisible()) {
                continue;
            }
            final int h = c.getPreferredSize().height;
            c.setBounds(in.left, y, width, h);
            y += h + GAP;
        }
    }
}
