/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.view), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.ui.view;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;

/**
 * A dialog with a {@link DefaultButtonPanel} (OK and Cancel unless the subclass picks another
 * type). Subclasses fill {@link #getContentPane()} and override the hooks: {@link #handleShow()}
 * before it shows, {@link #validateInput()} and {@link #handleOk()} on OK (both must pass for the
 * dialog to close), {@link #handleCancel()} on Cancel, Close, Escape or the window's close box.
 */
public class AsDialog extends ButtonPanelDialog {
    private static final long serialVersionUID = 1L;

    /** The button bar. */
    protected DefaultButtonPanel buttonPanel;

    /** The padding around the button bar, applied by {@link #setShowButtonPanelBorder(boolean)}. */
    protected int margin = LookAndFeel.MARGIN;

    private boolean mOk;
    private boolean mCancel;

    public AsDialog() {
        super();
        init();
    }

    public AsDialog(Frame pOwner) {
        this(pOwner, null, false);
    }

    public AsDialog(Frame pOwner, boolean pModal) {
        this(pOwner, null, pModal);
    }

    public AsDialog(Frame pOwner, String pTitle) {
        this(pOwner, pTitle, false);
    }

    public AsDialog(Frame pOwner, String pTitle, boolean pModal) {
        super(pOwner, pTitle, pModal);
        init();
    }

    public AsDialog(Frame pOwner, String pTitle, boolean pModal, GraphicsConfiguration pGc) {
        super(pOwner, pTitle, pModal, pGc);
        init();
    }

    public AsDialog(Dialog pOwner) {
        this(pOwner, null, false);
    }

    public AsDialog(Dialog pOwner, boolean pModal) {
        this(pOwner, null, pModal);
    }

    public AsDialog(Dialog pOwner, String pTitle) {
        this(pOwner, pTitle, false);
    }

    public AsDialog(Dialog pOwner, String pTitle, boolean pModal) {
        super(pOwner, pTitle, pModal);
        init();
    }

    public AsDialog(Dialog pOwner, String pTitle, boolean pModal, GraphicsConfiguration pGc) {
        super(pOwner, pTitle, pModal, pGc);
        init();
    }

    private void init() {
        buttonPanel = new DefaultButtonPanel();
        buttonPanel.getOkButton().addActionListener(e -> ok());
        buttonPanel.getCancelButton().addActionListener(e -> cancel());
        buttonPanel.getCloseButton().addActionListener(e -> cancel());
        install(buttonPanel);
    }

    @Override
    int buttonAreaMargin() {
        return margin;
    }

    @Override
    void closeByUser() {
        cancel();
    }

    private void ok() {
        if (!validateInput() || !handleOk()) {
            return;
        }
        mOk = true;
        dispose();
    }

    private void cancel() {
        handleCancel();
        mCancel = true;
        dispose();
    }

    /** Runs {@link #handleShow()} before showing; when it answers false the dialog is disposed unshown. */
    @Override
    public void setVisible(boolean pVisible) {
        if (pVisible && !isVisible()) {
            mOk = false;
            mCancel = false;
            if (!handleShow()) {
                mCancel = true;
                dispose();
                return;
            }
            getRootPane().setDefaultButton(buttonPanel.getDefaultButton());
            prepareShow();
        }
        super.setVisible(pVisible);
    }

    /** @return true when the dialog was last closed with OK */
    public boolean isOk() {
        return mOk;
    }

    /** @return true when the dialog was last closed without OK */
    public boolean isCancel() {
        return mCancel;
    }

    /** Called before the dialog shows; false disposes it unshown. */
    protected boolean handleShow() {
        return true;
    }

    /** Called on OK after {@link #validateInput()} passed; false keeps the dialog open. */
    protected boolean handleOk() {
        return true;
    }

    /** Called when the dialog is closed without OK. */
    protected void handleCancel() {
    }

    /** Checks the input on OK; false keeps the dialog open. */
    protected boolean validateInput() {
        return true;
    }
}
