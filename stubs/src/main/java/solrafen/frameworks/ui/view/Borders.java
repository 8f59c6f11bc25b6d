/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.view), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.ui.view;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.SystemColor;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/** Borders shared by the program's screens. */
public final class Borders {

    /** An etched line (shadow then highlight) along the top edge. */
    public static final Border LINE_SHADOW_BORDER_NORTH = new CompoundBorder(
            new MatteBorder(1, 0, 0, 0, SystemColor.controlShadow),
            new MatteBorder(1, 0, 0, 0, SystemColor.controlLtHighlight));

    /** An etched line (shadow then highlight) along the bottom edge. */
    public static final Border LINE_SHADOW_BORDER_SOUTH = new CompoundBorder(
            new MatteBorder(0, 0, 1, 0, SystemColor.controlLtHighlight),
            new MatteBorder(0, 0, 1, 0, SystemColor.controlShadow));

    /** An etched line (shadow then highlight) along the right edge. */
    public static final Border LINE_SHADOW_BORDER_EAST = new CompoundBorder(
            new MatteBorder(0, 0, 0, 1, SystemColor.controlLtHighlight),
            new MatteBorder(0, 0, 0, 1, SystemColor.controlShadow));

    /** The padding of a tool bar. */
    public static final Border TOOL_BAR_BORDER = new EmptyBorder(2, 2, 2, 2);

    /** The padding of a dialog's content. */
    public static final Border DIALOG_BORDER = createEmptyBorder(LookAndFeel.MARGIN);

    private Borders() {
    }

    /** @return an empty border of the same width on all four sides */
    public static Border createEmptyBorder(int pWidth) {
        return new EmptyBorder(pWidth, pWidth, pWidth, pWidth);
    }

    /**
     * @return a panel holding the component inside an empty border of the given width
     */
    public static JComponent wrapWithEmptyBorder(Component pComponent, int pWidth) {
        final JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(createEmptyBorder(pWidth));
        panel.add(pComponent, BorderLayout.CENTER);
        return panel;
    }
}
