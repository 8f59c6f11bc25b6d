/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.validation), which no registry
 * serves: only the members this program calls.
 */
package solrafen.frameworks.ui.validation;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.ValidationResultModel;
import com.jgoodies.validation.view.ValidationComponentUtils;
import com.jgoodies.validation.view.ValidationResultViewFactory;

/**
 * Shows a content component with a small error or warning icon at the lower left corner of each
 * component whose message keys (see {@link ValidationComponentUtils#setMessageKey}) have messages
 * in the validation model.
 */
public class IconFeedbackPanel extends JLayeredPane {
    private static final long serialVersionUID = 1L;

    private final ValidationResultModel mModel;
    private final JComponent mContent;
    private final FeedbackLayer mFeedback = new FeedbackLayer();

    /**
     * @param pModel the validation model whose messages are shown
     * @param pContent the content
     */
    public IconFeedbackPanel(ValidationResultModel pModel, JComponent pContent) {
        mModel = pModel;
        mContent = pContent;
        add(pContent, DEFAULT_LAYER);
        add(mFeedback, PALETTE_LAYER);
        pModel.addPropertyChangeListener(ValidationResultModel.PROPERTY_RESULT, e -> mFeedback.repaint());
    }

    @Override
    public Dimension getPreferredSize() {
        return isPreferredSizeSet() ? super.getPreferredSize() : mContent.getPreferredSize();
    }

    @Override
    public Dimension getMinimumSize() {
        return isMinimumSizeSet() ? super.getMinimumSize() : mContent.getMinimumSize();
    }

    @Override
    public void doLayout() {
        mContent.setBounds(0, 0, getWidth(), getHeight());
        mFeedback.setBounds(0, 0, getWidth(), getHeight());
    }

    /** A clear layer over the content that paints the icons; it takes no mouse events. */
    private final class FeedbackLayer extends JComponent {
        private static final long serialVersionUID = 1L;

        @Override
        protected void paintComponent(Graphics pG) {
            final ValidationResult result = mModel.getResult();
            if (result == null || result.isEmpty()) {
                return;
            }
            paintIcons(pG, mContent, result.keyMap());
        }

        private void paintIcons(Graphics pG, Container pContainer, Map<Object, ValidationResult> pKeyMap) {
            for (final Component c : pContainer.getComponents()) {
                if (!c.isShowing()) {
                    continue;
                }
                if (c instanceof JComponent) {
                    final ValidationResult r = ValidationComponentUtils.getAssociatedResult((JComponent) c, pKeyMap);
                    if (r != null && !r.isEmpty()) {
                        final Icon icon = ValidationResultViewFactory.getSmallIcon(r.getSeverity());
                        if (icon != null) {
                            final Point p = SwingUtilities.convertPoint(c.getParent(), c.getX(), c.getY()
                                    + c.getHeight(), this);
                            icon.paintIcon(this, pG, p.x - icon.getIconWidth() / 2, p.y - icon.getIconHeight() / 2 - 1);
                        }
                    }
                }
                if (c instanceof Container) {
                    paintIcons(pG, (Container) c, pKeyMap);
                }
            }
        }
    }
}
