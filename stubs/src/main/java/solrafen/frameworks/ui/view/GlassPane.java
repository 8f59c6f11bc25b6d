/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.view), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.ui.view;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

import solrafen.frameworks.ui.res.ResourceManager;

/**
 * A busy overlay: it dims what lies below, takes the mouse from it and shows a message with an
 * optional Cancel button, which sends its listener an event with the command
 * {@value #CANCEL_COMMAND}.
 */
public class GlassPane extends JPanel {
    private static final long serialVersionUID = 1L;

    /** The command of the events the Cancel button sends. */
    static final String CANCEL_COMMAND = "Cancel GlassPane";

    private final JLabel mMessage = new JLabel();
    private final JButton mCancelButton;
    private final float mAlpha;

    /**
     * Makes the overlay the glass pane of the window (when it has a root pane); it starts hidden.
     *
     * @param pWindow the window to cover
     * @param pMessage the message shown
     * @param pAlpha how dark the cover is, from 0 (clear) to 1 (black)
     * @param pCancelListener told when Cancel is pressed; null shows no Cancel button
     */
    public GlassPane(Window pWindow, String pMessage, float pAlpha, ActionListener pCancelListener) {
        this(pMessage, pAlpha, pCancelListener);
        if (pWindow instanceof RootPaneContainer) {
            ((RootPaneContainer) pWindow).setGlassPane(this);
        }
        setVisible(false);
    }

    GlassPane(String pMessage, float pAlpha, final ActionListener pCancelListener) {
        super(new GridBagLayout());
        mAlpha = Math.max(0f, Math.min(1f, pAlpha));
        setOpaque(false);
        // Any mouse listener makes the overlay the target of the mouse events over it.
        addMouseListener(new MouseAdapter() { });
        addMouseMotionListener(new MouseAdapter() { });
        final JPanel box = new JPanel();
        box.setLayout(new BoxLayout(box, BoxLayout.PAGE_AXIS));
        box.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY),
                Borders.createEmptyBorder(LookAndFeel.MARGIN)));
        mMessage.setText(pMessage);
        mMessage.setAlignmentX(CENTER_ALIGNMENT);
        box.add(mMessage);
        if (pCancelListener != null) {
            mCancelButton = new JButton(
                    ResourceManager.getDefaultResourceManager(ResourceManager.class).getString("cancel"));
            mCancelButton.setName("cancelGlassPane");
            mCancelButton.setAlignmentX(CENTER_ALIGNMENT);
            mCancelButton.addActionListener(e -> pCancelListener.actionPerformed(
                    new ActionEvent(GlassPane.this, ActionEvent.ACTION_PERFORMED, CANCEL_COMMAND)));
            box.add(Box.createVerticalStrut(LookAndFeel.RELATED_MARGIN));
            box.add(mCancelButton);
        } else {
            mCancelButton = null;
        }
        add(box);
    }

    /** @param pMessage the message shown */
    public void setMessage(String pMessage) {
        mMessage.setText(pMessage);
    }

    /** @param pText the text of the Cancel button */
    void setCancelText(String pText) {
        if (mCancelButton != null) {
            mCancelButton.setText(pText);
        }
    }

    @Override
    protected void paintComponent(Graphics pG) {
        pG.setColor(new Color(0f, 0f, 0f, mAlpha));
        pG.fillRect(0, 0, getWidth(), getHeight());
        super.paintComponent(pG);
    }
}
