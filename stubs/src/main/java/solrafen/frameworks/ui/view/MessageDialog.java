/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.view), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.ui.view;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/** A dialog showing a text message above an OK button. */
public class MessageDialog extends AsDialog {
    private static final long serialVersionUID = 1L;

    private JTextArea mMessage;

    public MessageDialog() {
        super();
        init();
    }

    public MessageDialog(Dialog pOwner, String pTitle, boolean pModal) {
        super(pOwner, pTitle, pModal);
        init();
    }

    public MessageDialog(Frame pOwner, String pTitle, boolean pModal) {
        super(pOwner, pTitle, pModal);
        init();
    }

    private void init() {
        buttonPanel.setType(DefaultButtonPanel.Type.OK);
        mMessage = new JTextArea();
        mMessage.setName("message");
        mMessage.setEditable(false);
        mMessage.setFocusable(false);
        mMessage.setOpaque(false);
        mMessage.setFont(UIManager.getFont("Label.font"));
        mMessage.setBorder(Borders.createEmptyBorder(LookAndFeel.MARGIN));
        getContentPane().add(mMessage, BorderLayout.CENTER);
    }

    /** Shows the text (one line per line of the text); the dialog grows when it no longer fits. */
    public void setMessage(String pMessage) {
        mMessage.setText(pMessage);
        final Dimension pref = getPreferredSize();
        if (pref.width > getWidth() || pref.height > getHeight()) {
            setSize(Math.max(pref.width, getWidth()), Math.max(pref.height, getHeight()));
        }
    }
}
