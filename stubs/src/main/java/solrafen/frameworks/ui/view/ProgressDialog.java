/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.view), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.ui.view;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.jdesktop.swingworker.SwingWorker;

import com.jgoodies.forms.factories.ButtonBarFactory;

import solrafen.frameworks.ui.res.ResourceManager;

/**
 * Shows the progress view of a background worker while it runs and closes by itself when the
 * worker is done; a worker whose result is an exception (the failure that stopped it) then has
 * that failure shown in an error message. A cancelable dialog has a Cancel button that cancels
 * the worker.
 */
public class ProgressDialog extends ButtonPanelDialog {
    private static final long serialVersionUID = 1L;

    private SwingWorker<?, ?> mWorker;
    private boolean mCancelable;

    /** A dialog whose worker cannot be cancelled. */
    public static ProgressDialog getInstance(Window pOwner, boolean pModal, SwingWorker<?, ?> pWorker,
            JComponent pView) {
        return getInstance(pOwner, pModal, pWorker, pView, false);
    }

    /**
     * @param pOwner the owner window, or null
     * @param pWorker the worker whose progress is shown; the dialog closes when it is done
     * @param pView the view showing the progress
     * @param pCancelable whether a Cancel button cancels the worker
     * @return a new dialog
     */
    public static ProgressDialog getInstance(Window pOwner, boolean pModal, SwingWorker<?, ?> pWorker,
            JComponent pView, boolean pCancelable) {
        final ProgressDialog dialog = new ProgressDialog(pOwner, pModal);
        dialog.init(pWorker, pView, pCancelable);
        return dialog;
    }

    private ProgressDialog(Window pOwner, boolean pModal) {
        super(pOwner instanceof Frame || pOwner instanceof Dialog ? pOwner : null, null, pModal);
    }

    private void init(SwingWorker<?, ?> pWorker, JComponent pView, boolean pCancelable) {
        mWorker = pWorker;
        mCancelable = pCancelable;
        final JComponent buttons;
        if (pCancelable) {
            final JButton cancel = new JButton(
                    ResourceManager.getDefaultResourceManager(ResourceManager.class).getString("cancel"));
            cancel.setName("cancel");
            cancel.addActionListener(e -> mWorker.cancel(true));
            buttons = ButtonBarFactory.buildCenteredBar(cancel);
        } else {
            buttons = new JPanel();
        }
        install(buttons);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(pView, BorderLayout.CENTER);
        ((JComponent) getContentPane()).setBorder(Borders.createEmptyBorder(LookAndFeel.MARGIN));
        pWorker.addPropertyChangeListener(this::handleWorkerChange);
        pack();
    }

    private void handleWorkerChange(PropertyChangeEvent pE) {
        if ("state".equals(pE.getPropertyName()) && pE.getNewValue() == SwingWorker.StateValue.DONE) {
            dispose();
            showFailure();
        }
    }

    private void showFailure() {
        if (mWorker.isCancelled()) {
            return;
        }
        Object result;
        try {
            result = mWorker.get();
        } catch (InterruptedException | ExecutionException e) {
            result = e.getCause() == null ? e : e.getCause();
        }
        if (result instanceof Throwable) {
            JOptionPane.showMessageDialog(getOwner(), ((Throwable) result).getLocalizedMessage(),
                    ResourceManager.getDefaultResourceManager(ResourceManager.class).getString("error.dialog.title"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
    void closeByUser() {
        if (mCancelable) {
            mWorker.cancel(true);
        }
    }

    /** A worker that is done already is not shown. */
    @Override
    public void setVisible(boolean pVisible) {
        if (pVisible && mWorker.getState() == SwingWorker.StateValue.DONE) {
            dispose();
            return;
        }
        if (pVisible && !isVisible()) {
            prepareShow();
        }
        super.setVisible(pVisible);
    }
}
