/*
 * Base class for UI flows that run node API calls on a worker thread while a WaitOrCancelDialog is
 * shown. runNodeApiAction creates the dialog, starts a thread running the ApiAction and shows the
 * dialog. ApiAction.run publishes that dialog through NodeConnector's thread-local, records any
 * exception and hides the dialog when done. The caller then reads the recorded error and sends it
 * to handleError, which shows a message on the event dispatch thread unless the error is a
 * connection-shutdown cancellation.
 */
package node;

import solrafen.frameworks.ui.view.ViewUtils;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.io.InterruptedIOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.http.impl.conn.ConnectionShutdownException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import view.WaitOrCancelDialog;

/**
 * Base class for Node API flows.
 */
public abstract class NodeServiceController {
    private static final Logger LOGGER = LoggerFactory.getLogger(NodeServiceController.class);
    /**
     * Shared across all controllers, so worker threads are named NodeServiceController-1, -2 and
     * so on.
     */
    private static final AtomicInteger THREAD_NUM = new AtomicInteger(1);

    private final Frame mOwner;

    private NodeConnector mNodeConnector;

    public NodeServiceController(Frame pFrame, NodeConnector pNodeConnector) {
        mOwner = pFrame;
        mNodeConnector = pNodeConnector;
    }

    /**
     * @return the owner frame, or the frame holding the main view
     */
    protected Frame getMainFrame() {
        if (mOwner != null) {
            return mOwner;
        }
        final Window w = SwingUtilities.getWindowAncestor(getMainView());
        return w instanceof Frame ? (Frame) w : null;
    }

    protected abstract JComponent getMainView();

    /**
     * @return the nodeConnector
     */
    protected NodeConnector getNodeConnector() {
        return mNodeConnector;
    }


    public void ensureFirstDisplay() {
        // does nothing
    }

    protected void handleError(final Logger pLogger, final Component pComponent, final String pTitle,
            final String pMessage) {
        handleError(pLogger, pComponent, pTitle, (Object) pMessage);
    }

    protected void handleError(final Logger pLogger, final Component pComponent, final String pTitle,
            final Throwable pT) {
        handleError(pLogger, pComponent, pTitle, (Object) pT);
    }

    /**
     * Strings are shown as the message; for a Throwable its getMessage is shown and the throwable
     * is passed along for logging. A null pT, as for string messages, is never treated as a
     * cancellation, because instanceof is false for null.
     */
    private void handleError(final Logger pLogger, final Component pComponent, final String pTitle,
                             final Object pMessage) {
        final Throwable pT = pMessage instanceof Throwable ? (Throwable) pMessage : null;
        if (ApiAction.isCancelled(pT)) { // no need to popup, since user himself make it happen, right?
            if (LOGGER.isDebugEnabled()) {
                LOGGER.warn("Api error [" + pT + "], with cause [" + pT.getCause() + "]");
            }
            return;
        }

        final Runnable r = new Runnable() {
            @Override
            public void run() {
                ViewUtils.logAndShowError(pLogger,
                        pComponent,
                        pTitle,
                        pT == null ? (String) pMessage : pT.getMessage(),
                        pT);
            }
        };
        // Dialogs must be created on the event dispatch thread, so the error is shown directly
        // there or queued from other threads.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    /**
     * A null parent component is passed, so the error shows without a specific owner.
     */
    private void handleNodeApiError(final Throwable pT) {
        handleError(LOGGER,
                null,
                Messages.getString("node-api.error.title"),
                pT);
    }


    protected boolean runNodeApiAction(final ApiAction pApiAction) {
        if (!SwingUtilities.isEventDispatchThread()) {
            LOGGER.warn("runNodeApiAction called from non EDT");
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Running api action [" + pApiAction.getClass().getName() + "]");
        }
        WaitOrCancelDialog dlg = null;
        try {

            dlg = new WaitOrCancelDialog(
                ViewUtils.getActiveWindow(),
                Messages.getString("node-api.action.info.title"),
                Messages.getString("node-api.action.info.message"),
                null,
                false);

            // setWaitDialog returns the action itself, so the same object is both configured and
            // handed to the thread as its Runnable.
            final Thread t = new Thread(pApiAction.setWaitDialog(dlg),
                    "NodeServiceController-" + THREAD_NUM.getAndIncrement());
            // Runs on the calling thread before the worker starts.
            pApiAction.setInitialMessages();
            t.start();
            dlg.setVisible(true);
            // getError waits on the action's lock while run still holds it, so once run has
            // started this sees the final error. A thrown error is caught below, shown by
            // handleNodeApiError, and makes the method return false.
            final Exception ex = pApiAction.getError();
            if (ex != null) {
                throw ex;
            }
            return true;
        } catch (final Exception pE) {
            handleNodeApiError(pE);
            return false;
        }
    }

    protected abstract static class ApiAction implements Runnable {

        /**
         * A cancellation is an InterruptedIOException whose cause is a
         * ConnectionShutdownException; any other exception, or null, is not.
         */
        protected static boolean isCancelled(Throwable pT) {
            return pT instanceof InterruptedIOException && pT.getCause() instanceof ConnectionShutdownException;
        }

        protected abstract void doApiAction() throws Exception;

        /**
         * Held by run for the whole API call, so getError from another thread waits until the call
         * finishes.
         */
        private final Lock mLock = new ReentrantLock();

        private Exception mError;
        WaitOrCancelDialog mWaitDialog;

        WaitOrCancelDialog getWaitDialog() {
            return mWaitDialog;
        }

        ApiAction setWaitDialog(WaitOrCancelDialog pWaitDialog) {
            mWaitDialog = pWaitDialog;
            return this;
        }

        void setInitialMessages() {
        }

        Exception getError() {
            mLock.lock();
            try {
                return mError;
            } finally {
                mLock.unlock();
            }
        }

        public boolean isCancelled() {
            return isCancelled(getError());
        }

        /**
         * The finally block hides the dialog and clears the thread-local even when doApiAction
         * throws, which lets a waiting caller continue and keeps later calls on this thread from
         * reaching a stale dialog.
         */
        @Override
        public void run() {
            mLock.lock();
            try {
                NodeConnector.setWaitDialog(mWaitDialog);
                // just call the API the way he wants us...
                doApiAction();
            } catch (final Exception pE) {
                mError = pE;
            } finally {
                if (mWaitDialog != null) {
                    mWaitDialog.setVisible(false);
                }
                NodeConnector.setWaitDialog(null);
                mLock.unlock();
            }
        }
        /**
         * Runs the API call directly on the caller's thread, with no lock, dialog or error
         * capture; exceptions propagate to the caller.
         */
        public void callApi() throws Exception {
            doApiAction();
        }
    }

}
