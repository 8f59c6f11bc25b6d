/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.swing.text), which no registry
 * serves: only the members this program calls.
 */
package solrafen.frameworks.ui.swing.text;

import java.awt.Graphics2D;

import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicTextFieldUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.FieldView;
import javax.swing.text.View;

/**
 * A text field that masks part of its text, e.g. the secret of a link: the characters in the
 * hidden interval are drawn as {@value #MASK}. The text itself, and so copying and the model it is
 * bound to, is unchanged.
 */
public class HidingTextField extends JTextField {
    private static final long serialVersionUID = 1L;

    /** The character drawn in place of a hidden one. */
    private static final char MASK = '*';

    private int mHiddenStart = Integer.MAX_VALUE;
    private int mHiddenEnd = Integer.MAX_VALUE;

    public HidingTextField() {
        super();
    }

    /**
     * @param pStart the offset of the first hidden character
     * @param pEnd the offset after the last hidden character; {@link Integer#MAX_VALUE} hides up
     *            to the end of the text
     */
    public void setHiddenInterval(int pStart, int pEnd) {
        mHiddenStart = pStart;
        mHiddenEnd = pEnd;
        repaint();
    }

    @Override
    public void updateUI() {
        setUI(new HidingUI());
    }

    private final class HidingUI extends BasicTextFieldUI {
        @Override
        public View create(Element pElem) {
            return new HidingView(pElem);
        }
    }

    /** Draws the text with its hidden part masked. */
    private final class HidingView extends FieldView {
        HidingView(Element pElem) {
            super(pElem);
        }

        @Override
        protected float drawUnselectedText(Graphics2D pG, float pX, float pY, int pP0, int pP1)
                throws BadLocationException {
            pG.setColor(getForeground());
            return drawMasked(pG, pX, pY, pP0, pP1);
        }

        @Override
        protected float drawSelectedText(Graphics2D pG, float pX, float pY, int pP0, int pP1)
                throws BadLocationException {
            pG.setColor(getSelectedTextColor());
            return drawMasked(pG, pX, pY, pP0, pP1);
        }

        private float drawMasked(Graphics2D pG, float pX, float pY, int pP0, int pP1) throws BadLocationException {
            final char[] chars = getDocument().getText(pP0, pP1 - pP0).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                final int offset = pP0 + i;
                if (offset >= mHiddenStart && offset < mHiddenEnd) {
                    chars[i] = MASK;
                }
            }
            final String s = new String(chars);
            pG.drawString(s, pX, pY);
            return pX + pG.getFontMetrics().stringWidth(s);
        }
    }
}
