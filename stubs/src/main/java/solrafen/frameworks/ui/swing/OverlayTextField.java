/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.swing), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.ui.swing;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * A text field that, while empty, shows a hint in grey: the overlay between its prefix and
 * suffix. The overlay is the bound property {@code emptyOverlay}.
 */
public class OverlayTextField extends JTextField {
    private static final long serialVersionUID = 1L;

    private String mEmptyOverlay;
    private String mPrefix = "";
    private String mSuffix = "";

    public OverlayTextField() {
        super();
    }

    /** @return the hint shown while the field is empty, or null */
    public String getEmptyOverlay() {
        return mEmptyOverlay;
    }

    /** @param pOverlay the hint shown while the field is empty; null or empty shows none */
    public void setEmptyOverlay(String pOverlay) {
        final String old = mEmptyOverlay;
        mEmptyOverlay = pOverlay;
        firePropertyChange("emptyOverlay", old, pOverlay);
        repaint();
    }

    /** @param pPrefix the text shown before the hint */
    public void setEmptyOverlayPrefix(String pPrefix) {
        mPrefix = pPrefix == null ? "" : pPrefix;
        repaint();
    }

    /** @param pSuffix the text shown after the hint */
    public void setEmptyOverlaySuffix(String pSuffix) {
        mSuffix = pSuffix == null ? "" : pSuffix;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics pG) {
        super.paintComponent(pG);
        if (getDocument().getLength() > 0 || mEmptyOverlay == null || mEmptyOverlay.isEmpty()) {
            return;
        }
        final Graphics2D g = (Graphics2D) pG.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(UIManager.getColor("TextField.inactiveForeground") != null
                    ? UIManager.getColor("TextField.inactiveForeground") : getDisabledTextColor());
            g.setFont(getFont());
            final Insets in = getInsets();
            final int y = in.top + (getHeight() - in.top - in.bottom - g.getFontMetrics().getHeight()) / 2
                    + g.getFontMetrics().getAscent();
            g.drawString(mPrefix + mEmptyOverlay + mSuffix, in.left + 2, y);
        } finally {
            g.dispose();
        }
    }
}
