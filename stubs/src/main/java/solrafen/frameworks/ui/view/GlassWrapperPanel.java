/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.view), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.ui.view;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

/**
 * A panel of named cards, one shown at a time, that a {@link GlassPane} overlay can cover while
 * the shown card is busy.
 */
public class GlassWrapperPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    private final JPanel mCards = new JPanel(new CardLayout());
    private GlassPane mGlass;

    public GlassWrapperPanel() {
        setLayout(new FillLayout());
        add(mCards);
    }

    /** Adds a card under the given name. */
    public void addCard(Component pCard, String pName) {
        mCards.add(pCard, pName);
        revalidate();
    }

    /** Removes a card; a null card or one not in the panel is ignored. */
    public void removeCard(Component pCard) {
        if (pCard != null && pCard.getParent() == mCards) {
            mCards.remove(pCard);
            revalidate();
            repaint();
        }
    }

    /** Shows the card of the given name. */
    public void showCard(String pName) {
        ((CardLayout) mCards.getLayout()).show(mCards, pName);
    }

    /**
     * Replaces the overlay; it starts hidden.
     *
     * @param pMessage the message shown
     * @param pAlpha how dark the cover is, from 0 to 1
     * @param pCancelListener told when Cancel is pressed; null shows no Cancel button
     */
    public void setGlassPane(String pMessage, float pAlpha, ActionListener pCancelListener) {
        final boolean visible = isGlassVisible();
        if (mGlass != null) {
            remove(mGlass);
        }
        mGlass = new GlassPane(pMessage, pAlpha, pCancelListener);
        mGlass.setVisible(visible);
        // Index 0 is painted last, so the overlay lies over the cards.
        add(mGlass, 0);
        revalidate();
        repaint();
    }

    /** Shows or hides the overlay, if one was set. */
    public void setGlassVisible(boolean pVisible) {
        if (mGlass != null) {
            mGlass.setVisible(pVisible);
            repaint();
        }
    }

    /** @return whether an overlay is shown */
    public boolean isGlassVisible() {
        return mGlass != null && mGlass.isVisible();
    }

    /** @param pMessage the message of the overlay */
    public void setMessage(String pMessage) {
        if (mGlass != null) {
            mGlass.setMessage(pMessage);
        }
    }

    /** @param pText the text of the overlay's Cancel button */
    public void setCancelMessage(String pText) {
        if (mGlass != null) {
            mGlass.setCancelText(pText);
        }
    }

    @Override
    public boolean isOptimizedDrawingEnabled() {
        // The overlay and the cards overlap.
        return false;
    }

    /** Gives every child the whole panel; sizes come from the cards. */
    private final class FillLayout implements LayoutManager {
        @Override
        public void addLayoutComponent(String pName, Component pComp) {
        }

        @Override
        public void removeLayoutComponent(Component pComp) {
        }

        @Override
        public Dimension preferredLayoutSize(Container pParent) {
            return mCards.getPreferredSize();
        }

        @Override
        public Dimension minimumLayoutSize(Container pParent) {
            return mCards.getMinimumSize();
        }

        @Override
        public void layoutContainer(Container pParent) {
            for (final Component c : pParent.getComponents()) {
                c.setBounds(0, 0, pParent.getWidth(), pParent.getHeight());
            }
        }
    }
}
