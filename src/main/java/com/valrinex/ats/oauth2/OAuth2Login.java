package com.valrinex.ats.oauth2;

import solrafen.frameworks.httpclient.HttpClientConfig;
import solrafen.frameworks.httpclient.HttpClientFactory;
import solrafen.frameworks.util.ProductInfo;

import com.valrinex.ats.client.model.AtsSubscription;
import com.valrinex.ats.client.model.OAuth2Token;
import com.valrinex.common.utils.JsonProcessor;
import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.RefreshTokenRequest;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.apache.ApacheHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;

import connection.google.oauth2.AuthorizationCode4InstalledApp;
import connection.google.oauth2.AuthorizationWithBrowser;
import connection.google.oauth2.AuthorizationWithoutBrowser;
import connection.google.oauth2.LocalServerReceiver;
import connection.google.oauth2.OAuth2Authorizer;
import connection.google.oauth2.SwingVerificationCodeReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import resources.Environment;

/**
 * Contains Google library based logic to login to AtS based on OAuth2 information.
 */
@SuppressWarnings({"WeakerAccess"})
public class OAuth2Login
{
  private static final Logger LOGGER = LoggerFactory.getLogger(OAuth2Login.class);
  static final String APPLICATION_NAME;

  private static final String ATS_CLIENT_SECRET_FILE_NAME = "ats_client_secrets.json";
  private static final JsonFactory JSON_FACTORY;

  private AtsClientSecrets mClientSecrets;
  private final AtsSubscription mSubscription;
  private final HttpTransport mHttpTransport;
  private final HttpClient mHttpClient;

  static {
    ProductInfo nfo = Environment.getProductInfo();
    // Falls back to "SolrafenScp" when no product info is available.
    APPLICATION_NAME = nfo == null ? "SolrafenScp" : nfo.getName();
    JSON_FACTORY = new JacksonFactory();
  }

  /**
   * Tries to find a suitable location from which the client secrets file can be imported.
   * System property "ats_client_secrets.json" should point to the file.  Else, if not
   * found, tries to use it as a resource.
   *
   * @return The client secrets json data as a stream or null.
   */
  private static InputStream getClientSecretInputStream()
  {
    // The property key is the file name itself and its value is a path. If the file is missing or
    // cannot be opened, the classpath lookup below is used.
    String prop = System.getProperty(ATS_CLIENT_SECRET_FILE_NAME);
    if (prop != null) {
      File f = new File(prop);
      if (f.exists()) {
        try {
          return new FileInputStream(f);
        } catch (IOException io) {
          LOGGER.warn("Unable to open <" + f.getAbsolutePath() + "> for reading.");
        }
      }
    }

    // The classpath root is tried first. After that the plain name resolves relative to this
    // class's package.
    InputStream result = OAuth2Login.class.getResourceAsStream("/" + ATS_CLIENT_SECRET_FILE_NAME);
    if (result != null) {
      return result;
    }

    return OAuth2Login.class.getResourceAsStream(ATS_CLIENT_SECRET_FILE_NAME);
  }


  /**
   * Checks for a null or empty string.
   *
   * @param pVal A string.
   * @return true if pVal is null or zero length.
   */
  private static boolean nullOrEmpty(String pVal)
  {
    // A whitespace-only string counts as non-empty.
    return pVal == null || pVal.length() == 0;
  }

  /**
   * Main application ctor with the {@link AtsSubscription} instance used for the login
   * and corresponding updates.
   *
   * @param pSubscription An {@link AtsSubscription} instance to use for the application login.
   */
  @SuppressWarnings("WeakerAccess")
  public OAuth2Login(AtsSubscription pSubscription)
  {
    if (pSubscription == null)
      throw new IllegalArgumentException("Null subscription not allowed.");
    mSubscription = pSubscription;

    // The HTTP transport is built on Solrafen's HTTP client implementation, with SSL
    // authentication enabled and expect-continue disabled.
    HttpClientConfig httpCfg = new HttpClientConfig(new Properties());
    httpCfg.setSslNoauth(false);
    httpCfg.setProtocolExpectContinue(false);
    HttpClientFactory fac = new HttpClientFactory(httpCfg);

    try {
      // Any failure is wrapped, so the constructor throws no checked exception and leaves no
      // half-built instance.
      mHttpClient = fac.createHttpClient(null, null);
      mHttpTransport = new ApacheHttpTransport(mHttpClient);
    } catch (Exception e) {
      throw new IllegalArgumentException("Could ot build HTTP transport, error: " + e, e);
    }
  }

  /**
   * @return The client secrets instance that imported the client secrets file.
   */
  public AtsClientSecrets getClientSecrets()
  {
    // Null until authorize has loaded the file.
    return mClientSecrets;
  }

  /**
   * Checks whether it makes sense to display a very small web browser on the host
   * and redirect the code to a small server.  If it does not make sense then the
   * code must be entered by hand.  There are no required arguments for the method.
   *
   * @return true if the host is believed able to display a Java Swing application element.
   */
  public static boolean canUseBrowser()
  {
    return OAuth2Authorizer.canUseBrowser();
  }

  /**
   * Authorizes the OAuth2 session based on the {@link AtsClientSecrets} loaded from
   * the client secrets file.
   *
   * @return true if authorization succeeded and a valid {@link OAuth2Token} was obtained.
   * @throws IOException              on communications errors.
   * @throws GeneralSecurityException On security errors.
   */
  public boolean authorize(SwingVerificationCodeReceiver pReceiver)
      throws IOException, GeneralSecurityException
  {
    // Load client secrets from a json file
    InputStream is = getClientSecretInputStream();
    if (is == null) {
      LOGGER.error("Could not find json client definition (" + ATS_CLIENT_SECRET_FILE_NAME + ").");
      throw new IllegalStateException("Could not find json client definition");
    }
    try {
      // The stream is always closed, even when deserialization fails. Close errors are ignored.
      mClientSecrets = JsonProcessor.DEFAULT.deserialize(is, AtsClientSecrets.class);
    } finally {
      try {
        is.close();
      } catch (Exception e) {
      }
    }

    // Only the client ID and secret are required here. Auth and token URIs are not checked before
    // use.
    if (mClientSecrets == null
        || nullOrEmpty(mClientSecrets.getClientId())
        || nullOrEmpty(mClientSecrets.getClientSecret()))
      throw new IllegalStateException("No Client ID definition found.");

    // See if we need to log in, or can proceed with existing information.
    if (!mClientSecrets.getClientId().equals(mSubscription.getApplicationId())) {
      // A client ID change makes the stored token unusable. For example, a subscription saved for
      // client A read with a file for client B adopts B and drops the token, which forces a new
      // login below.
      mSubscription.setApplicationId(mClientSecrets.getClientId());
      mSubscription.setOAuth2Token(null);
    }

    // Any non-empty refresh token counts as success without contacting the server. The access
    // token may be expired; refreshToken renews it.
    if (nullOrEmpty(mSubscription.getRefreshToken()) == false) {
      // Already have a token.
      return true;
    }

    // Actual login...
    AuthorizationCodeFlow flow = new AuthorizationCodeFlow.Builder(
        BearerToken.authorizationHeaderAccessMethod(),
        mHttpTransport, JSON_FACTORY,
        new GenericUrl(mClientSecrets.getTokenUri()),
        new ClientParametersAuthentication(
            mClientSecrets.getClientId(), mClientSecrets.getClientSecret()),
        mClientSecrets.getClientId(), mClientSecrets.getAuthUri()).build();

    // A receiver passed by the caller always wins. The local browser flow is used only when there
    // is none and the host can show a browser.
    boolean withBrowser = pReceiver == null && canUseBrowser();
    AuthorizationCode4InstalledApp authorizer =
        withBrowser
            ? new AuthorizationWithBrowser(flow, new LocalServerReceiver("127.0.0.1", -1))
            : new AuthorizationWithoutBrowser(flow,
            pReceiver);
    TokenResponse result = authorizer.authorize();
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Received Token [" + (result != null ? "present" : "none") + "]");
    }

    // No token means the user did not finish. The subscription is left without a token.
    if (result == null) {
      return false;
    }

    // Validate the result with the token URI retrieved from the client secrets file.
    if (!validateTokenInfo(result))
      throw new GeneralSecurityException("An invalid token was received.");

    // The token is stored only after validation passed.
    mSubscription.setOAuth2Token(OAuth2Token.builder().withTokenResponse(result).build());
    return true;
  }

  /**
   * Refreshes the token.
   *
   * @throws IOException on communications errors.
   */
  void refreshToken()
      throws IOException
  {
    // Needs a prior authorize call to load the client secrets, and a refresh token in the
    // subscription.
    TokenResponse result = new RefreshTokenRequest(
        mHttpTransport, JSON_FACTORY,
        new GenericUrl(mClientSecrets.getTokenUri()), mSubscription.getRefreshToken()).
        setClientAuthentication(
            new ClientParametersAuthentication(
                mClientSecrets.getClientId(), mClientSecrets.getClientSecret())).
        setRequestInitializer(null).
        execute();
    mSubscription.setOAuth2Token(OAuth2Token.builder().
        withTokenResponse(result).
        build());
  }

  /**
   * Validates the token based on the token URI from the client secrets file.
   * GET token_uri/info?access_token=ACCESS_TOKEN
   * If the returned JSON is valid, we consider the token to be valid.
   *
   * @param pResponse A token response instance.
   * @return true if the token was valid.
   */
  private boolean validateTokenInfo(TokenResponse pResponse)
  {
    LOGGER.debug("Validating access token");
    HttpGet get = new HttpGet(mClientSecrets.getTokenUri() + "/info?access_token=" + pResponse.getAccessToken());
    HttpResponse response = null;
    try {
      AtsSubscription sub = null;
      response = mHttpClient.execute(get);
      // Only status 200 counts. The returned body is merged into the subscription before the user
      // lookup, and that lookup's outcome does not affect the result.
      if (response.getStatusLine().getStatusCode() == 200) {
        sub = JsonProcessor.DEFAULT.deserialize(EntityUtils.toByteArray(response.getEntity()), AtsSubscription.class);
        mSubscription.updateFrom(sub);
      } else {
        LOGGER.warn("Unexpected response [" + response.getStatusLine() + "]");
        return false;
      }

      // Test also getting user ID.
      String baseUri = mClientSecrets.getTokenUri().substring(
          0, mClientSecrets.getTokenUri().indexOf("/oauth/token"));
      try {
        // The first entity is consumed before the client is reused for the second request.
        EntityUtils.consume(response.getEntity());
        get = new HttpGet(baseUri + "/api/v1/users/" + sub.getId());
        get.setHeader("Authorization", "Bearer " + pResponse.getAccessToken());
        response = mHttpClient.execute(get);
        if (response.getStatusLine().getStatusCode() == 200) {
          String resp = EntityUtils.toString(response.getEntity(), "UTF-8");
          LOGGER.info("user: " + resp);
        }
      } catch (Exception e) {
        // An error in accessing user data is not strictly a problem...
        LOGGER.warn("Error accessing user info [" + baseUri + "/api/v1/users/" + sub.getId() + "]: " + e);
      }
    } catch (IOException e) {
      LOGGER.warn("Error validating token: " + e);
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Stack trace for token validation error", e);
      }
      // I/O failures yield false, not an exception.
      return false;
    } finally {
      // Consumes whichever response was obtained last.
      if (response != null) {
        try {
          EntityUtils.consume(response.getEntity());
        } catch (Exception e) {
        }
      }
    }
    return true;
  }


  /**
   * Actual logic to try to login with the OAuth2 client secrets.
   *
   * @param pArgs Command line arguments.
   */
  public static void tryLogin(String[] pArgs)
  {
    boolean isAutoBrowse4Auth = false;
    boolean refreshToken = false;
    // Check command line parameters.
    for (String arg : pArgs) {
      // Look for a browser or refresh request.
      if (arg.equals("--browser"))
        isAutoBrowse4Auth = true;
      else if (arg.equals("--refresh"))
        refreshToken = true;
    }

    try {
      // Auto-browse needs both the flag and a capable host. Otherwise the dialog receiver is
      // passed, and a non-null receiver disables the browser in authorize.
      boolean browseAuto = canUseBrowser() && isAutoBrowse4Auth;    // Auto-browse is used.

      // Authorize
      AtsSubscription subscription = new AtsSubscription();
      OAuth2Login oauth2 = new OAuth2Login(subscription);
      OAuth2Action authAction = null;
      if (!browseAuto)
        authAction = new OAuth2Action();
      try {
        oauth2.authorize(authAction);

        System.out.println("Subscription - json: " + new String(
            JsonProcessor.INDENTED.serialize(subscription), StandardCharsets.UTF_8));

        // The refresh runs right after authorization, and the renewed values are printed.
        if (refreshToken) {
          oauth2.refreshToken();
          System.out.println("=> Tokens: ");
          System.out.println("   Access     [" + subscription.getAccessToken() + "]");
          System.out.println("   Refresh    [" + subscription.getRefreshToken() + "]");
          System.out.println("   Expires in [" + subscription.getTokenExpirationTimeInSeconds() + "] seconds.");
        }
      } catch (Exception e) {
        // Errors are only printed, so main always returns normally.
        e.printStackTrace();
      }

    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  /**
   * Main: See the following as command line arguments:
   * --browser : Usage of a very lightweight Swing based browser will be attempted.
   * --refresh : The token is refreshed after authorization.
   *
   * @param pArgs Command line arguments.
   */
  public static void main(String[] pArgs)
  {
    tryLogin(pArgs);
  }
}
