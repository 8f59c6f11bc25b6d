/*
 * Receiver used when no browser callback is available. Its redirect URI is the out-of-band URN, so
 * the user enters the key in an ApiKeyDialog built around the authorization URL. waitForKey runs
 * the dialog on the event dispatch thread, directly if already there or otherwise through
 * invokeAndWait. It returns the dialog's key only when the dialog ended with OK. There is no
 * listener, so stop does nothing.
 */
package com.valrinex.ats.client.apikeys;

import com.valrinex.ats.api.model.v1.ApiKey;
import com.valrinex.ats.client.ApiKeyReceiver;
import com.valrinex.ats.client.apikeys.view.ApiKeyDialog;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwingApiKeyReceiver implements ApiKeyReceiver {
  private static final Logger LOGGER = LoggerFactory.getLogger(SwingApiKeyReceiver.class);

  private String mAuthorizationUrl;
  private ApiKey mApiKey;

  @Override
  public String getRedirectUri() {
    return "urn:ietf:wg:oauth:2.0:oob";
  }

  @Override
  public void setAuthorizationUrl(String pUrl) {
    mAuthorizationUrl = pUrl;
  }

  public final String getAuthorizationUrl() {
    return mAuthorizationUrl;
  }

  @Override
  public void stop() throws IOException {
  }

  @Override
  public ApiKey waitForKey() throws IOException {
    // The dialog is built here from the current authorization URL, so setAuthorizationUrl must be
    // called first.
    ShowDialog4ApiKey dlg = new ShowDialog4ApiKey();
    if (SwingUtilities.isEventDispatchThread()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("waitForKey starting on EDT");
      }
      dlg.run();
    } else {
      try {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("waitForKey starting NO EDT");
        }
        SwingUtilities.invokeAndWait(dlg);
      } catch (Throwable e) {
        // The InvocationTargetException from invokeAndWait is unwrapped so the real cause is
        // logged. Every failure is rethrown as IllegalStateException, not IOException.
        Throwable e1 = e;
        if (e1 instanceof InvocationTargetException)
          e1 = e1.getCause();

        LOGGER.error("Failed to receive api key: " + e1, e1);
        throw new IllegalStateException(e1);
      }
    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("waitForApiKey returning with key: [" + (mApiKey == null ? "" : mApiKey.getId())
          + "]");
    }
    // mApiKey is set only on OK and never cleared, so a later call that is cancelled returns the
    // key from an earlier call.
    return mApiKey;
  }

  class ShowDialog4ApiKey implements Runnable {

    private final ApiKeyDialog mApiKeyDlg;

    ShowDialog4ApiKey() {
      mApiKeyDlg = ApiKeyDialog.createInstance(getAuthorizationUrl());
    }

    @Override
    public void run() {
      mApiKeyDlg.pack();
      mApiKeyDlg.setVisible(true);
      if (mApiKeyDlg.isOK()) {
        mApiKey = mApiKeyDlg.getApiKey();
      }
    }

  }
}
