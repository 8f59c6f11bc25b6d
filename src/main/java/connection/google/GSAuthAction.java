/*
 * Obtains a Google Storage OAuth2 authorization code through a Swing dialog that shows the
 * authorization URL and is told whether the storage still lacks a project ID. waitForCode runs the
 * dialog on the event dispatch thread, either inline or through invokeAndWait, and then returns
 * the code the dialog runnable stored in the shared field, or null if the dialog did not report
 * OK.
 */
package connection.google;

import connection.google.oauth2.SwingVerificationCodeReceiver;
import connection.google.view.GSAuthDialog;
import connection.storage.Storage;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GS authorization code receiver that prompts with a Swing dialog
 * 
 */
public class GSAuthAction extends SwingVerificationCodeReceiver {

    private static final Logger LOGGER = LoggerFactory.getLogger(GSAuthAction.class);

    // Fields
    private final GSStorage mStorage;
    /**
     * Written by the dialog runnable on the EDT and read by waitForCode after the dialog has run;
     * stays null unless the dialog reports OK.
     */
    private String mAuthorizationCode;

    public GSAuthAction(GSStorage pStorage) {
        mStorage = pStorage;
    }

    @Override
    public String waitForCode() {
        ShowAuthDialog4Code dlg = new ShowAuthDialog4Code();
        // On the EDT the dialog runs inline, because invokeAndWait throws an Error when called
        // from the event dispatch thread itself.
        if (SwingUtilities.isEventDispatchThread()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("waitForcode starting on EDT");
            }
            dlg.run();
        } else {
            try {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("waitForcode starting NO EDT");
                }
                SwingUtilities.invokeAndWait(dlg);
            } catch (Throwable e) {
                // invokeAndWait wraps anything thrown by run in an InvocationTargetException, so
                // the cause is unwrapped before logging and rethrowing.
                if (e instanceof InvocationTargetException) {
                    e = e.getCause();
                }
                LOGGER.error("Failed to receive authorization code: " + e, e);
                throw new IllegalStateException(e);
            }
        }
        
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("waitForcode returning, authorization code received: " + (mAuthorizationCode != null));
        }
        
        return mAuthorizationCode;
    }

    class ShowAuthDialog4Code implements Runnable {

        private final GSAuthDialog mAuthDlg;

        ShowAuthDialog4Code() {
            // The dialog is created in the constructor, on the thread that builds this runnable,
            // before it is handed to the EDT.
            mAuthDlg = GSAuthDialog.createInstance(getAuthorizationUrl(), Storage.nullOrEmpty(mStorage.getProjectId()));
        }

        @Override
        public void run() {
            mAuthDlg.pack();
            mAuthDlg.setVisible(true);

            if (mAuthDlg.isOK()) {
                // A project ID already set on the storage is kept; only an empty one is filled
                // from the dialog.
                if (Storage.nullOrEmpty(mStorage.getProjectId())) {
                    mStorage.setProjectId(mAuthDlg.getProjectId());
                }
                mAuthorizationCode = mAuthDlg.getAuthorizationCode();
            }
        }

    }

}
