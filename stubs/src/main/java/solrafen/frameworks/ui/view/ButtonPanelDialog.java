/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.view), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.ui.view;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * The common frame of the framework's dialogs: the content on top, a button bar below it. The
 * dialog's {@link #getContentPane()} is the content only, so subclasses lay it out freely. Closing
 * the window or pressing Escape counts as pressing the dialog's closing button.
 */
abstract class ButtonPanelDialog extends JDialog {
    private static final long serialVersionUID = 1L;

    /** The real content pane: the content in the centre, the button area in the south. */
    private JPanel mRootPanel;

    /** What {@link #getContentPane()} returns. */
    private Container mContent;

    /** The component in the centre of the root panel: the content or a wrapper around it. */
    private Component mCenter;

    private JPanel mButtonArea;

    private boolean mShowButtonPanelBorder;

    ButtonPanelDialog() {
        super();
    }

    ButtonPanelDialog(Frame pOwner, String pTitle, boolean pModal) {
        super(pOwner, pTitle, pModal);
    }

    ButtonPanelDialog(Frame pOwner, String pTitle, boolean pModal, GraphicsConfiguration pGc) {
        super(pOwner, pTitle, pModal, pGc);
    }

    ButtonPanelDialog(Dialog pOwner, String pTitle, boolean pModal) {
        super(pOwner, pTitle, pModal);
    }

    ButtonPanelDialog(Dialog pOwner, String pTitle, boolean pModal, GraphicsConfiguration pGc) {
        super(pOwner, pTitle, pModal, pGc);
    }

    ButtonPanelDialog(Window pOwner, String pTitle, boolean pModal) {
        super(pOwner, pTitle, pModal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
    }

    /**
     * Lays the dialog out with the given button bar; each concrete dialog calls this once from its
     * constructors.
     */
    void install(JComponent pButtonBar) {
        mContent = new JPanel(new BorderLayout());
        mCenter = mContent;
        mRootPanel = new JPanel(new BorderLayout());
        mRootPanel.add(mContent, BorderLayout.CENTER);
        mButtonArea = new JPanel(new BorderLayout());
        mButtonArea.add(pButtonBar, BorderLayout.CENTER);
        mRootPanel.add(mButtonArea, BorderLayout.SOUTH);
        super.setContentPane(mRootPanel);
        updateButtonAreaBorder();
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent pE) {
                closeByUser();
            }
        });
        getRootPane().registerKeyboardAction(e -> closeByUser(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /** Called when the user closes the window or presses Escape. */
    abstract void closeByUser();

    /** The padding around the button bar. */
    int buttonAreaMargin() {
        return LookAndFeel.MARGIN;
    }

    /** @return the dialog's content, without its button bar */
    @Override
    public Container getContentPane() {
        return mContent != null ? mContent : super.getContentPane();
    }

    /** Replaces the dialog's content; the button bar stays. */
    @Override
    public void setContentPane(Container pContent) {
        if (mRootPanel == null) {
            super.setContentPane(pContent);
            return;
        }
        setContent(pContent, pContent);
    }

    /**
     * Makes the given container the content and shows the given view (the content or a wrapper
     * holding it) above the button bar.
     */
    void setContent(Container pContent, Component pView) {
        mRootPanel.remove(mCenter);
        mContent = pContent;
        mCenter = pView;
        mRootPanel.add(pView, BorderLayout.CENTER);
        mRootPanel.revalidate();
        mRootPanel.repaint();
    }

    /** @param pShow whether an etched line separates the button bar from the content */
    public void setShowButtonPanelBorder(boolean pShow) {
        mShowButtonPanelBorder = pShow;
        updateButtonAreaBorder();
    }

    void updateButtonAreaBorder() {
        if (mButtonArea == null) {
            return;
        }
        final int m = buttonAreaMargin();
        final Border padding = mShowButtonPanelBorder ? Borders.createEmptyBorder(m)
                : new EmptyBorder(0, m, m, m);
        mButtonArea.setBorder(mShowButtonPanelBorder
                ? new CompoundBorder(Borders.LINE_SHADOW_BORDER_NORTH, padding) : padding);
    }

    /**
     * Sizes a dialog that is smaller than its content (e.g. shown for the first time, or filled
     * after it was packed) and centres it on its owner unless placed already.
     */
    void prepareShow() {
        java.awt.Dimension preferred = getPreferredSize();
        if (getWidth() < preferred.width || getHeight() < preferred.height) {
            pack();
        }
        if (getX() == 0 && getY() == 0) {
            setLocationRelativeTo(getOwner());
        }
    }
}
