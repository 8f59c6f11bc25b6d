/*
 * Collects an OAuth2 authorization code through a Swing dialog built for the receiver's
 * authorization URL. waitForCode builds the dialog task, runs it directly when already on the
 * event dispatch thread, and otherwise hands it to invokeAndWait so the caller blocks until it
 * finishes. The task stores the entered code in a shared field, which is then returned and may be
 * null.
 */
package com.valrinex.ats.oauth2;

import com.valrinex.ats.oauth2.view.OauthDialog;

import connection.google.oauth2.SwingVerificationCodeReceiver;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the java Swing dialog for OAuth2 authorization code input.
 * Supports use on and off EDT.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class OAuth2Action
    extends SwingVerificationCodeReceiver
{
  private static final Logger LOGGER = LoggerFactory.getLogger(OAuth2Action.class);
  // Set only by the dialog task, and only when the dialog reports OK.
  private String mAuthorizationCode;

  /**
   * {@inheritDoc}
   */
  @Override
  public String waitForCode()
  {
    // The dialog runs directly on the EDT, otherwise it is dispatched to the EDT and awaited.
    ShowAuthDialog4Code dlg = new ShowAuthDialog4Code();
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
      } catch (Throwable e1) {
        // invokeAndWait wraps a failure inside the task in InvocationTargetException, so the cause
        // is unwrapped before it is logged and rethrown.
        Throwable e = e1;
        if (e instanceof InvocationTargetException) {
          e = e.getCause();
        }
        LOGGER.error("Failed to receive authorization code: " + e, e);
        throw new IllegalStateException(e);
      }
    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("waitForcode returning with authorization code: "
          + (mAuthorizationCode != null ? "present" : "none"));
    }
    return mAuthorizationCode;
  }

  class ShowAuthDialog4Code
      implements Runnable
  {
    private final OauthDialog mAuthDlg;

    ShowAuthDialog4Code()
    {
      // The dialog is created on the calling thread, before any hand-off to the EDT.
      mAuthDlg = OauthDialog.createInstance(getAuthorizationUrl());
    }

    @Override
    public void run()
    {
      mAuthDlg.pack();
      mAuthDlg.setVisible(true);
      // Without OK, the field is left unchanged.
      if (mAuthDlg.isOK()) {
        mAuthorizationCode = mAuthDlg.getAuthorizationCode();
      }
    }
  }
}
