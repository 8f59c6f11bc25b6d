/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.view), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.ui.view;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

import solrafen.frameworks.ui.res.ResourceManager;
import solrafen.frameworks.util.MiscUtils;

/**
 * The button bar of an {@link AsDialog}: extra buttons on the left, the dialog's closing buttons
 * on the right (in the platform's order), all of the same size.
 */
public class DefaultButtonPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    /** Which closing buttons the bar shows. */
    public enum Type {
        OK, OK_CANCEL, OK_CANCEL_APPLY, CLOSE
    }

    private final JButton mOkButton;
    private final JButton mCancelButton;
    private final JButton mApplyButton;
    private final JButton mCloseButton;
    private final List<JButton> mLeftButtons = new ArrayList<>();
    private Type mType = Type.OK_CANCEL;

    public DefaultButtonPanel() {
        final ResourceManager res = ResourceManager.getDefaultResourceManager(ResourceManager.class);
        mOkButton = new JButton(res.getString("ok"));
        mOkButton.setName("ok");
        mCancelButton = new JButton(res.getString("cancel"));
        mCancelButton.setName("cancel");
        mApplyButton = new JButton(res.getString("apply"));
        mApplyButton.setName("apply");
        mCloseButton = new JButton(res.getString("close"));
        mCloseButton.setName("close");
        setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
        rebuild();
    }

    /** @param pType the closing buttons to show */
    public void setType(Type pType) {
        mType = pType;
        rebuild();
    }

    /** @param pButton a button shown at the left end of the bar */
    public void addLeftButton(JButton pButton) {
        mLeftButtons.add(pButton);
        rebuild();
    }

    public JButton getOkButton() {
        return mOkButton;
    }

    public JButton getCancelButton() {
        return mCancelButton;
    }

    public JButton getApplyButton() {
        return mApplyButton;
    }

    JButton getCloseButton() {
        return mCloseButton;
    }

    /** @return the button that accepts the dialog in the current type */
    JButton getDefaultButton() {
        return mType == Type.CLOSE ? mCloseButton : mOkButton;
    }

    private void rebuild() {
        removeAll();
        final List<JButton> right = new ArrayList<>();
        switch (mType) {
        case OK:
            right.add(mOkButton);
            break;
        case OK_CANCEL:
            right.add(mOkButton);
            right.add(mCancelButton);
            break;
        case OK_CANCEL_APPLY:
            right.add(mOkButton);
            right.add(mCancelButton);
            right.add(mApplyButton);
            break;
        default:
            right.add(mCloseButton);
            break;
        }
        if (MiscUtils.isMac() && right.size() > 1) {
            // Mac places the default button rightmost.
            right.add(right.remove(0));
            if (mType == Type.OK_CANCEL_APPLY) {
                right.add(0, right.remove(right.indexOf(mApplyButton)));
            }
        }
        final List<Component> all = new ArrayList<>();
        for (final JButton b : mLeftButtons) {
            add(b);
            add(Box.createHorizontalStrut(LookAndFeel.RELATED_MARGIN));
        }
        add(Box.createHorizontalGlue());
        for (int i = 0; i < right.size(); i++) {
            if (i > 0) {
                add(Box.createHorizontalStrut(LookAndFeel.RELATED_MARGIN));
            }
            add(right.get(i));
            all.add(right.get(i));
        }
        for (final Component c : all) {
            c.setPreferredSize(null);
        }
        ViewUtils.equalizePreferredSize(all.toArray(new Component[0]));
        revalidate();
        repaint();
    }
}
