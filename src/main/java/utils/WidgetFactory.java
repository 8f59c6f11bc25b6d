/*
 * Builds Swing buttons and menu items in one call, attaching listeners and a tooltip only when
 * they are non-null.
 */
package utils;

import java.awt.event.ActionListener;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

public class WidgetFactory
{
    /**
     * Creates a JButton
     *
     * @param icon    The icon for the button
     * @param inactive The disabled icon for the button
     * @param al      The ActionListener for the button
     * @param ml      The MouseListener for the button
     * @param toolTip The tooltip for the button
     * @param borderless Whether the button should render has borderless
     * @return The created button
     */
    public static JButton createButton(Icon icon, Icon inactive, ActionListener al, MouseListener ml,
                                       String toolTip, boolean borderless)
    {
        JButton button = new JButton(icon);
        // Set without a null check, since a null disabled icon is a valid Swing value.
        button.setDisabledIcon(inactive);
        // Each null argument is simply skipped, so a caller can pass null for any listener or
        // tooltip it does not need.
        if (al != null)
            button.addActionListener(al);
        if (ml != null)
            button.addMouseListener(ml);
        if (toolTip != null)
            button.setToolTipText(toolTip);
        // A borderless button paints no background and has a zero-width empty border, so only its
        // icon is visible.
        if (borderless)
        {
            button.setContentAreaFilled(false);
            button.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        }
        return button;
    }

    /**
     * Creates a JMenuItem
     *
     * @param name    The name for the menu item
     * @param al      The ActionListener for the menu item
     * @param ml      The MouseListener for the menu item
     * @param toolTip The tooltip for the menu item
     * @return The created menu item
     */
    public static JMenuItem createMenuItem(String name, ActionListener al, MouseListener ml, String toolTip)
    {
        // Same pattern as createButton, without icons or the borderless option.
        JMenuItem mi = new JMenuItem(name);
        if (al != null)
            mi.addActionListener(al);
        if (ml != null)
            mi.addMouseListener(ml);
        if (toolTip != null)
            mi.setToolTipText(toolTip);
        return mi;
    }

    /**
     * Creates a RadioButtonMenuItem
     *
     * @param name    The name for the menu item
     * @param al      The ActionListener for the menu item
     * @param ml      The MouseListener for the menu item
     * @param toolTip The tooltip for the menu item
     * @return The created menu item
     */
    public static JRadioButtonMenuItem createRadioMenuItem(String name, ActionListener al, MouseListener ml,
                                                           String toolTip)
    {
        // Only creates the radio item; adding it to a ButtonGroup for mutual exclusion is up to
        // the caller.
        JRadioButtonMenuItem mi = new JRadioButtonMenuItem(name);
        if (al != null)
            mi.addActionListener(al);
        if (ml != null)
            mi.addMouseListener(ml);
        if (toolTip != null)
            mi.setToolTipText(toolTip);
        return mi;
    }
}
