/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.view), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.ui.view;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.validation.ValidationResultModel;
import com.jgoodies.validation.view.ValidationResultViewFactory;

import solrafen.frameworks.ui.res.ResourceManager;
import solrafen.frameworks.ui.validation.IconFeedbackPanel;

/**
 * A dialog with OK and Cancel buttons. OK runs {@link #validateInput()}, then
 * {@link #isOkActionPerformed(ActionEvent)} (either may keep the dialog open), then
 * {@link #handleOkActionPerformed(ActionEvent)}, and closes with {@link #isOK()} true. Cancel,
 * Escape and the window's close box run {@link #handleCancelActionPerformed(ActionEvent)} and
 * close. {@link #onSetVisible()} runs each time the dialog is about to show.
 */
public class OKCancelDialog extends ButtonPanelDialog {
    private static final long serialVersionUID = 1L;

    /** The OK button, made by {@link #buildButtonPanel()}. */
    protected JButton mOKButton;

    /** The Cancel button, made by {@link #buildButtonPanel()}. */
    protected JButton mCancelButton;

    // No initialisers: buildButtonPanel of a subclass may create the actions first.
    private Action mOkAction;
    private Action mCancelAction;
    private boolean mOK;
    private ValidationResultModel mValidationResultModel;
    private JButton mValidatedButton;
    private PropertyChangeListener mValidationListener;

    public OKCancelDialog(Frame pOwner, boolean pModal) {
        this(pOwner, null, pModal);
    }

    public OKCancelDialog(Dialog pOwner, boolean pModal) {
        this(pOwner, null, pModal);
    }

    /** A modal dialog. */
    public OKCancelDialog(Frame pOwner, String pTitle) {
        this(pOwner, pTitle, true);
    }

    public OKCancelDialog(Frame pOwner, String pTitle, boolean pModal) {
        super(pOwner, pTitle, pModal);
        init();
    }

    public OKCancelDialog(Dialog pOwner, String pTitle, boolean pModal) {
        super(pOwner, pTitle, pModal);
        init();
    }

    public OKCancelDialog(Window pOwner, String pTitle, boolean pModal) {
        super(pOwner, pTitle, pModal);
        init();
    }

    private void init() {
        install(buildButtonPanel());
        if (mOKButton != null) {
            getRootPane().setDefaultButton(mOKButton);
        }
    }

    /**
     * Builds the button bar; called once while the dialog is constructed. It must set
     * {@link #mOKButton} and {@link #mCancelButton}.
     */
    protected JComponent buildButtonPanel() {
        mOKButton = new JButton(getOkAction());
        mOKButton.setName("ok");
        mCancelButton = new JButton(getCancelAction());
        mCancelButton.setName("cancel");
        return ButtonBarFactory.buildOKCancelBar(mOKButton, mCancelButton);
    }

    /** @return the action of the OK button */
    public Action getOkAction() {
        if (mOkAction == null) {
            mOkAction = new AbstractAction(text("ok")) {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(ActionEvent pE) {
                    ok(pE);
                }
            };
        }
        return mOkAction;
    }

    /** @return the action of the Cancel button */
    public Action getCancelAction() {
        if (mCancelAction == null) {
            mCancelAction = new AbstractAction(text("cancel")) {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(ActionEvent pE) {
                    cancel(pE);
                }
            };
        }
        return mCancelAction;
    }

    private static String text(String pKey) {
        return ResourceManager.getDefaultResourceManager(ResourceManager.class).getString(pKey);
    }

    private void ok(ActionEvent pE) {
        if (!validateInput() || !isOkActionPerformed(pE)) {
            return;
        }
        handleOkActionPerformed(pE);
        mOK = true;
        disposeDialog();
    }

    private void cancel(ActionEvent pE) {
        handleCancelActionPerformed(pE);
        mOK = false;
        disposeDialog();
    }

    @Override
    void closeByUser() {
        cancel(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "cancel"));
    }

    /**
     * Shows the content with the messages of the validation model: icons on the components whose
     * message keys have messages, and the most severe message, if any, under the content.
     *
     * @param pContent the content
     * @param pModel the validation result of the content
     * @param pButton a button enabled only while the model holds no errors, or null
     */
    public void setContentPane(Container pContent, ValidationResultModel pModel, JButton pButton) {
        if (mValidationResultModel != null && mValidationListener != null) {
            mValidationResultModel.removePropertyChangeListener(mValidationListener);
        }
        mValidationResultModel = pModel;
        mValidatedButton = pButton;
        final JComponent content;
        if (pContent instanceof JComponent) {
            content = (JComponent) pContent;
        } else {
            content = new JPanel(new BorderLayout());
            content.add(pContent, BorderLayout.CENTER);
        }
        final JPanel view = new JPanel(new BorderLayout());
        view.add(new IconFeedbackPanel(pModel, content), BorderLayout.CENTER);
        final JComponent report = ValidationResultViewFactory.createReportIconAndTextLabel(pModel);
        report.setBorder(Borders.createEmptyBorder(LookAndFeel.RELATED_MARGIN));
        view.add(report, BorderLayout.SOUTH);
        setContent(pContent, view);
        mValidationListener = e -> {
            report.setVisible(pModel.hasMessages());
            updateValidatedButton();
            if (isShowing()) {
                // grows to keep the whole content in view above the report
                prepareShow();
            }
        };
        pModel.addPropertyChangeListener(ValidationResultModel.PROPERTY_RESULT, mValidationListener);
        report.setVisible(pModel.hasMessages());
        updateValidatedButton();
    }

    private void updateValidatedButton() {
        if (mValidatedButton != null) {
            mValidatedButton.setEnabled(!mValidationResultModel.hasErrors());
        }
    }

    /** @return the validation model given to the content, or null */
    public ValidationResultModel getValidationResultModel() {
        return mValidationResultModel;
    }

    /** Runs {@link #onSetVisible()} before the dialog shows. */
    @Override
    public void setVisible(boolean pVisible) {
        if (pVisible && !isVisible()) {
            onSetVisible();
            prepareShow();
        }
        super.setVisible(pVisible);
    }

    /** Called each time the dialog is about to show; clears the result of the last showing. */
    public void onSetVisible() {
        mOK = false;
        if (mValidationResultModel != null) {
            updateValidatedButton();
        }
    }

    /** @return true when the dialog was last closed with OK */
    public boolean isOK() {
        return mOK;
    }

    /**
     * Checks the input on OK; false keeps the dialog open. By default OK passes unless the
     * validation model of the content holds errors.
     */
    public boolean validateInput() {
        return mValidationResultModel == null || !mValidationResultModel.hasErrors();
    }

    /** Called on OK after the input was validated; false keeps the dialog open. */
    protected boolean isOkActionPerformed(ActionEvent pE) {
        return true;
    }

    /** Called on OK, just before the dialog closes. */
    protected void handleOkActionPerformed(ActionEvent pE) {
    }

    /** Called on Cancel, just before the dialog closes. */
    protected void handleCancelActionPerformed(ActionEvent pE) {
    }

    /** Closes the dialog after OK or Cancel. */
    protected void disposeDialog() {
        dispose();
    }
}
