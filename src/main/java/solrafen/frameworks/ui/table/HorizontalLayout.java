/*
 * Row layout manager: preferredLayoutSize sums the widths of the visible children and takes the
 * largest of their heights, plus the insets. layoutContainer then places those children at the
 * same sizes, one after another.
 */
package solrafen.frameworks.ui.table;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays out the visible components of a container in one row, left to right, each at its
 * preferred size and aligned to the top.
 */
public class HorizontalLayout implements LayoutManager
{

    /**
     * Nothing is recorded per component, as both sizing and layout read the container's children
     * directly.
     */
    @Override
    public void addLayoutComponent(final String pName, final Component pComp)
    {
    }

    @Override
    public void removeLayoutComponent(final Component pComp)
    {
    }

    @Override
    public Dimension preferredLayoutSize(final Container pParent)
    {
        int width = 0;
        int height = 0;
        for (final Component c : pParent.getComponents())
        {
            if (c.isVisible())
            {
                final Dimension fD = c.getPreferredSize();
                width += fD.width;
                height = Math.max(height, fD.height);
            }
        }
        final Insets fIn = pParent.getInsets();
        // For example, visible children of 40x20 and 60x30 in a container with insets of 5 on
        // every side give 110x40.
        return new Dimension(width + fIn.left + fIn.right, height + fIn.top + fIn.bottom);
    }

    @Override
    public Dimension minimumLayoutSize(final Container pParent)
    {
        // The row cannot shrink, so the minimum equals the preferred size.
        return preferredLayoutSize(pParent);
    }

    @Override
    public void layoutContainer(final Container pParent)
    {
        final Insets fIn = pParent.getInsets();
        int x = fIn.left;
        for (final Component c : pParent.getComponents())
        {
            if (c.isVisible())
            {
                final Dimension fD = c.getPreferredSize();
                // Components are neither stretched nor wrapped; the container's own width is not
                // consulted.
                c.setBounds(x, fIn.top, fD.width, fD.height);
                x += fD.width;
            }
        }
    }
}
