/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.view), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.ui.view;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** An OK/Cancel dialog with a label over a multi-line text box, e.g. to paste a document into. */
public class TextInputDialog extends AsDialog {
    private static final long serialVersionUID = 1L;

    private JLabel mLabel;
    private JTextArea mText;

    /**
     * @param pOwner the owner window: a frame, a dialog, or null
     * @return a new dialog
     */
    public static TextInputDialog getInstance(Window pOwner, String pTitle, boolean pModal) {
        if (pOwner instanceof Dialog) {
            return new TextInputDialog((Dialog) pOwner, pTitle, pModal);
        }
        return new TextInputDialog(pOwner instanceof Frame ? (Frame) pOwner : null, pTitle, pModal);
    }

    private TextInputDialog(Frame pOwner, String pTitle, boolean pModal) {
        super(pOwner, pTitle, pModal);
        init();
    }

    private TextInputDialog(Dialog pOwner, String pTitle, boolean pModal) {
        super(pOwner, pTitle, pModal);
        init();
    }

    private void init() {
        buttonPanel.setType(DefaultButtonPanel.Type.OK_CANCEL);
        setShowButtonPanelBorder(true);
        mLabel = new JLabel();
        mText = new JTextArea(15, 60);
        mText.setName("text");
        mLabel.setLabelFor(mText);
        final JPanel content = new JPanel(new BorderLayout(0, LookAndFeel.RELATED_MARGIN));
        content.setBorder(Borders.createEmptyBorder(LookAndFeel.MARGIN));
        content.add(mLabel, BorderLayout.NORTH);
        content.add(new JScrollPane(mText), BorderLayout.CENTER);
        setContentPane(content);
        pack();
    }

    /** @param pText the text of the label above the text box */
    public void setTextLabel(String pText) {
        mLabel.setText(pText);
    }

    /** @return the text in the box */
    public String getText() {
        return mText.getText();
    }
}
