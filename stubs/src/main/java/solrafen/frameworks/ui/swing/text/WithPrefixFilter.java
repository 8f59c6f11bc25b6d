/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.swing.text), which no registry
 * serves: only the members this program calls.
 */
package solrafen.frameworks.ui.swing.text;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/** A document filter that keeps a field's text starting with a fixed prefix. */
public final class WithPrefixFilter extends DocumentFilter {

    private final String mPrefix;

    private WithPrefixFilter(String pPrefix) {
        mPrefix = pPrefix;
    }

    /**
     * Makes the field's text always start with the prefix: a text that does not is replaced by
     * the prefix, and edits that would change the prefix are refused.
     *
     * @param pPrefix the prefix, or null to let the field be edited freely again
     */
    public static void setPrefixFilter(JTextField pField, String pPrefix) {
        final AbstractDocument doc = (AbstractDocument) pField.getDocument();
        doc.setDocumentFilter(null);
        if (pPrefix == null) {
            return;
        }
        if (!pField.getText().startsWith(pPrefix)) {
            pField.setText(pPrefix);
        }
        doc.setDocumentFilter(new WithPrefixFilter(pPrefix));
    }

    @Override
    public void insertString(FilterBypass pFb, int pOffset, String pText, AttributeSet pAttr)
            throws BadLocationException {
        replace(pFb, pOffset, 0, pText, pAttr);
    }

    @Override
    public void remove(FilterBypass pFb, int pOffset, int pLength) throws BadLocationException {
        replace(pFb, pOffset, pLength, "", null);
    }

    @Override
    public void replace(FilterBypass pFb, int pOffset, int pLength, String pText, AttributeSet pAttr)
            throws BadLocationException {
        final String old = pFb.getDocument().getText(0, pFb.getDocument().getLength());
        final String text = pText == null ? "" : pText;
        final String result = old.substring(0, pOffset) + text + old.substring(pOffset + pLength);
        if (result.startsWith(mPrefix)) {
            pFb.replace(pOffset, pLength, text, pAttr);
        }
    }
}
