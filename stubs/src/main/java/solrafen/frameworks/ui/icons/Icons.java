/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.icons), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.ui.icons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;

import javax.swing.Icon;

/** The framework's own small status icons, drawn rather than read from images. */
public final class Icons {

    /** Size of the status icons in pixels. */
    private static final int SIZE = 12;

    /** Grey LED: off or unknown. */
    private static final Icon GRAY_LED = new LedIcon(new Color(0xA0A0A0));

    /** Green LED: on, running. */
    private static final Icon GREEN_LED = new LedIcon(new Color(0x2EB82E));

    /** Red LED: failed, stopped. */
    private static final Icon RED_LED = new LedIcon(new Color(0xD93030));

    /** Small warning sign. */
    private static final Icon SMALL_WARNING = new WarningIcon();

    private Icons() {
    }

    /** @return a small grey status light */
    public static Icon _getGrayLedIcon() {
        return GRAY_LED;
    }

    /** @return a small green status light */
    public static Icon _getGreenLedIcon() {
        return GREEN_LED;
    }

    /** @return a small red status light */
    public static Icon _getRedLedIcon() {
        return RED_LED;
    }

    /** @return a small warning sign: a yellow triangle with an exclamation mark */
    public static Icon getSmallWarningIcon() {
        return SMALL_WARNING;
    }

    /** Base of the drawn icons. */
    private abstract static class DrawnIcon implements Icon {
        public int getIconWidth() {
            return SIZE;
        }

        public int getIconHeight() {
            return SIZE;
        }

        public void paintIcon(final Component pComponent, final Graphics pGraphics, final int pX,
                final int pY) {
            Graphics2D g = (Graphics2D) pGraphics.create();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.translate(pX, pY);
                paint(g);
            } finally {
                g.dispose();
            }
        }

        /** Paints the icon at (0, 0). */
        abstract void paint(Graphics2D pGraphics);
    }

    /** A round light of one colour. */
    private static final class LedIcon extends DrawnIcon {
        private final Color mColor;

        LedIcon(final Color pColor) {
            mColor = pColor;
        }

        @Override
        void paint(final Graphics2D pGraphics) {
            pGraphics.setColor(mColor);
            pGraphics.fillOval(1, 1, SIZE - 2, SIZE - 2);
            pGraphics.setColor(mColor.darker());
            pGraphics.drawOval(1, 1, SIZE - 3, SIZE - 3);
        }
    }

    /** A yellow triangle with an exclamation mark. */
    private static final class WarningIcon extends DrawnIcon {
        @Override
        void paint(final Graphics2D pGraphics) {
            Polygon triangle = new Polygon(new int[] {SIZE / 2, SIZE - 1, 0},
                    new int[] {0, SIZE - 1, SIZE - 1}, 3);
            pGraphics.setColor(new Color(0xF5C518));
            pGraphics.fillPolygon(triangle);
            pGraphics.setColor(new Color(0x8A6D00));
            pGraphics.drawPolygon(triangle);
            pGraphics.setStroke(new BasicStroke(1.5f));
            pGraphics.drawLine(SIZE / 2, 4, SIZE / 2, 7);
            pGraphics.fillRect(SIZE / 2 - 1, 9, 2, 2);
        }
    }
}
