/*
 * Runs the API-key authorization. It gets a redirect URI from a receiver, asks the ATS public API
 * to create a key for that URI and description, passes the returned authorization URL to the
 * receiver, and waits for the key. The receiver is always stopped afterwards, even on failure.
 * main is a command-line entry point: -d <text> sets the key description and -b asks for the local
 * HTTP receiver; the result is printed as indented JSON.
 */
package com.valrinex.ats.client.apikeys;

import com.valrinex.ats.api.model.v1.ApiKey;
import com.valrinex.ats.client.ApiClientException;
import com.valrinex.ats.client.ApiKeyReceiver;
import com.valrinex.ats.client.AtsApiClient;
import com.valrinex.common.utils.JsonProcessor;

import connection.google.oauth2.OAuth2Authorizer;

import java.io.IOException;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthorizationFlow {
  static final Logger LOGGER = LoggerFactory.getLogger(AuthorizationFlow.class);

  private final AtsApiClient mClient;
  private final ApiKeyReceiver mReceiver;
  private final String mKeyDescription;

  public static boolean canUseBrowser() {
    return OAuth2Authorizer.canUseBrowser();
  }

  public AuthorizationFlow(AtsApiClient pClient, ApiKeyReceiver pReceiver, String pKeyDescription) {
    // Falls back to the dialog-based receiver when no receiver is given or no browser can be used,
    // so -b has no effect without a browser.
    if (pReceiver == null || !canUseBrowser())
      pReceiver = new SwingApiKeyReceiver();
    this.mClient = pClient;
    this.mReceiver = pReceiver;
    this.mKeyDescription = pKeyDescription;
  }

  public ApiKey authorize() throws ApiClientException, IOException {
    try {
      // The redirect URI must come first, because for the HTTP receiver this call starts the
      // listener that the authorization will call back.
      String redirectUri = mReceiver.getRedirectUri();

      URI authUri = mClient.pub().createApiKey(redirectUri, mKeyDescription);
      // A null authorization URI is reported as an IOException; the finally block still stops the
      // receiver.
      if (authUri == null) {
        throw new IOException("NO Authorization url received.");
      } else {
        mReceiver.setAuthorizationUrl(authUri.toASCIIString());
        return mReceiver.waitForKey();
      }
    } finally {
      mReceiver.stop();
    }
  }

  public static void main(String[] pArgs) throws Exception {
    String description = null;
    boolean useBrowser = false;
    for (int i = 0; i < pArgs.length; i++) {
      // The last -d wins, and a trailing -d with no value is ignored.
      if (pArgs[i].equals("-d") && i + 1 < pArgs.length) {
        description = pArgs[i + 1];
      }
      if (pArgs[i].equals("-b")) {
        useBrowser = true;
      }
    }
    try {
      AtsApiClient client = new AtsApiClient(null);
      AuthorizationFlow flow = new AuthorizationFlow(client,
          useBrowser ? new ApiKeyServerReceiver() : null, description);
      ApiKey key = flow.authorize();
      if (key != null) {
        System.out.println(JsonProcessor.INDENTED.toString(key));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
