package com.valrinex.ats.client;

import solrafen.frameworks.httpclient.HttpClientConfig;
import solrafen.frameworks.httpclient.HttpClientFactory;
import solrafen.frameworks.net.UEncoding;

import ch.qos.logback.classic.Level;

import com.valrinex.ats.api.model.rest.PagedResult;
import com.valrinex.ats.api.model.v1.ApiKey;
import com.valrinex.ats.api.model.v1.TransferServerInfo;
import com.valrinex.ats.api.model.v1.ak.AccessKey;
import com.valrinex.ats.api.model.v1.ak.StorageSpec;
import com.valrinex.ats.api.model.v1.ak.StorageType;
import com.valrinex.ats.api.model.v1.ak.TransferStorageSpec;
import com.valrinex.ats.client.model.ApiAuth;
import com.valrinex.ats.client.model.ApiError;
import com.valrinex.ats.client.model.AtsSubscription;
import com.valrinex.ats.client.model.NodeError;
import com.valrinex.ats.client.model.User;
import com.valrinex.common.utils.Json;
import com.valrinex.common.utils.JsonProcessor;
import com.valrinex.common.utils.Validator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A client to ATS API.
 */
public class AtsApiClient {

  private static final Logger LOG = LoggerFactory.getLogger(AtsApiClient.class);

  /**
   * System property containing json representation of AtsApiClientConfig.
   */
  private static final String CLIENT_CONFIG_PROP = "ats.api.client.config";

  /**
   * HTTP header.
   */
  public static final String ACCEPT = "Accept";

  /**
   * HTTP header.
   */
  public static final String CONTENT_TYPE = "Content-type";

  /** */
  public static final String APPLICATION_JSON = "application/json";

  /** */
  public static final String AUTHORIZATION = "Authorization";

  /** */
  public static final String BASIC = "Basic ";

  /** */
  public static final String BEARER = "Bearer ";

  /**
   * This special value for api key redirect_uri indicates that API key should be return in same page.
   */
  public static final String OOB_REDIRECT_URI = "urn:ietf:wg:oauth:2.0:oob";

  /**
   * Json <=> java object mapper.
   */
  private final ObjectMapper mMapper = createObjectMapper();

  /**
   * Configuration.
   */
  private final AtsApiClientConfig mConfig;

  /**
   * Inner http client.
   */
  private final HttpClient mHttpClient;

  /**
   * Pub api.
   */
  private PubApi mPubApi;

  /**
   * Raises the logger level to INFO if it is below.
   */
  private static void preventDebugLogs(ch.qos.logback.classic.Logger pLog) {
    Level level = pLog.getLevel();
    if (level == null) {
      // A logger with no level of its own inherits one, so the inherited effective level is the
      // one to compare.
      level = pLog.getEffectiveLevel();
    }

    // A lower int means more verbose, so DEBUG and TRACE are raised to INFO; INFO and above stay
    // unchanged.
    if (level.toInt() < Level.INFO_INT) {
      pLog.setLevel(Level.INFO);
    }
  }

  /**
   * At DEBUG these loggers print request headers and wire bytes, including the Authorization
   * header; raising them to INFO stops them from logging it.
   */
  static void disableHttpDebugLogs() {
    preventDebugLogs((ch.qos.logback.classic.Logger)LoggerFactory.getLogger("org.apache.http.headers"));
    preventDebugLogs((ch.qos.logback.classic.Logger)LoggerFactory.getLogger("org.apache.http.wire"));
  }

  /**
   * Ctor.
   * 
   * @param pConfig
   *          client config. If null automatically created.
   */
  public AtsApiClient(AtsApiClientConfig pConfig) {
    // Config comes from the argument, then from JSON in the ats.api.client.config system property,
    // then from builder defaults. A property that fails to parse is only logged at INFO, and the
    // defaults are used.
    if (pConfig == null) {
      // try load from system property ats.api.client.config
      String prop = System.getProperties().getProperty(CLIENT_CONFIG_PROP);
      AtsApiClientConfig cfg = null;
      if (prop != null) {
        try {
          // mMapper is a field initializer, so it is already built when the constructor body runs
          // and can parse the system property here.
          cfg = mMapper.readValue(prop, AtsApiClientConfig.class);
        }
        catch (Exception e) {
          LOG.info("Unable to parse client config [" + prop + "], error: " + e);
        }
      }
      if (cfg == null) {
        cfg = AtsApiClientConfig.builder().build();
      }
      pConfig = cfg;
    }
    mConfig = pConfig;
    LOG.info("ATS API client config : " + Json.toStringIndented(mConfig));

    HttpClientConfig cfg = new HttpClientConfig(System.getProperties());
    // Without this, a request with a body would send its headers and wait for a 100 Continue
    // before sending the body.
    cfg.setProtocolExpectContinue(false);
    cfg.setConnectionTimeoutMs(mConfig.getHttpConnectTimeout().getMillisAsInt());
    cfg.setSocketTimeoutMs(mConfig.getHttpReadTimeout().getMillisAsInt());

    // A negative value means no keep-alive came from the system properties; 25000 ms is used then.
    if (cfg.getKeepAliveStrategyDuration() < 0) {
      cfg.setKeepAliveStrategyDuration(25000L);
    }

    HttpClientFactory factory = new HttpClientFactory(cfg);
    mHttpClient = factory.createHttpClient(null, null);
  }

  /**
   * Null fields are left out of request bodies. Unknown fields in responses are ignored, so fields
   * the server adds don't break parsing. Comments are accepted in JSON such as the config
   * property.
   */
  private ObjectMapper createObjectMapper() {
    ObjectMapper result =
        new JsonProcessor(true, false, true).getMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(JsonParser.Feature.ALLOW_COMMENTS, true)
            .configure(SerializationFeature.INDENT_OUTPUT, true);
    return result;
  }

  /**
   * Destructor.
   */
  public void destroy() {
    LOG.info("Destroying ATS api client");
    // This closes the pooled connections; the client can't send requests afterwards.
    mHttpClient.getConnectionManager().shutdown();
  }

  /**
   * @return API endpoint under the public path.
   */
  public PubApi pub() {
    // This is not synchronized, but PubApi holds no state, so a second instance made by concurrent
    // first calls behaves the same.
    if (mPubApi == null) {
      mPubApi = new PubApi();
    }
    return mPubApi;
  }

  /**
   * Json (de)serialization of multiple objects requires it.
   */
  static class PAK extends PagedResult<AccessKey> {
    void setData(AccessKey[] pKeys) {
      super.setData(Arrays.asList(pKeys));
    }
  }

  /* Json (de)serialization of multiple objects requires it. */
  static class PAPIK extends PagedResult<ApiKey> {
    void setData(ApiKey[] pKeys) {
      super.setData(Arrays.asList(pKeys));
    }
  }

  /* Json (de)serialization of multiple objects requires it. */
  static class PAPI_ID extends PagedResult<String> {
    void setData(String[] pKeys) {
      super.setData(Arrays.asList(pKeys));
    }
  }

  /**
   * Rest API implementation under the public path.
   */
  public class PubApi {

    /** */
    private static final String PUB_PATH = "/pub/v1";

    /** */
    private PubApi() {
    }

    /**
     * 
     * @param pAKId
     *          access key id
     * @param pAKSecret
     *          access ket secret
     * @return {@link TransferServerInfo}
     * @throws ApiClientException
     *           on error
     */
    public TransferServerInfo getTransferServerInfo(String pAKId, String pAKSecret)
        throws ApiClientException {
      Validator.notBlank("Access key id", pAKId);
      Validator.notBlank("Access key secret", pAKSecret);
      String akCreds = pAKId + ":" + pAKSecret;
      // Credentials go out as "id:secret" in UTF-8, Base64-encoded with the URL-safe alphabet and
      // padding.
      akCreds = Base64.getUrlEncoder().encodeToString(akCreds.getBytes(StandardCharsets.UTF_8));
      HttpUriRequest get = req("GET", null, PUB_PATH, "servers");

      get.setHeader(new BasicHeader(AUTHORIZATION, BASIC + akCreds));

      return execute(get, HttpStatus.SC_OK, "getTransferServerInfo", TransferServerInfo.class);
    }

    /**
     * getTransferServerInfo.
     * 
     * @param pStorageType
     *          storage type
     * @param pRegion
     *          cloud region
     * @return {@link TransferServerInfo}
     * @throws ApiClientException
     *           on error
     */
    public TransferServerInfo getTransferServerInfo(StorageType pStorageType, String pRegion)
        throws ApiClientException {
      Validator.notNull("Storage type", pStorageType);
      Validator.notBlank("cloud region", pRegion);

      HttpUriRequest get =
          req("GET", null, PUB_PATH, "servers", pStorageType.getCloud().name(), pRegion);

      return execute(get, HttpStatus.SC_OK, "getTransferServerInfo", TransferServerInfo.class);
    }

    /**
     * 
     * @param pCloud
     *          cloud
     * @return list of {@link TransferServerInfo}
     * @throws ApiClientException
     *           on error
     */
    public List<TransferServerInfo> getTransferServerInfo(StorageType.Cloud pCloud) throws ApiClientException {
      Validator.notNull("Storage type", pCloud);

      HttpUriRequest get = req("GET", null, PUB_PATH, "servers", pCloud.name());

      // Arrays.asList returns a fixed-size list; add or remove on it throws
      // UnsupportedOperationException.
      return Arrays.asList(
          execute(get, HttpStatus.SC_OK, "getTransferServerInfo", TransferServerInfo[].class));
    }

    /**
     * @param pAuth
     *          authenticate method
     * @return {@link AccessKey} array of access keys under authenticated user.
     * @throws ApiClientException
     *           on error
     */
    public AccessKey[] getAccessKeys(ApiAuth pAuth) throws ApiClientException {
      Validator.notNull("Authentication", pAuth);

      Map<String, String> params = new HashMap<>();
      // Only the first page, up to 1000 keys, is requested; further pages are not fetched.
      params.put("offset", String.valueOf(0));
      params.put("max_results", String.valueOf(1000));

      HttpUriRequest get = req("GET", params, PUB_PATH, "access_keys");
      authenticateMethod(get, pAuth);
      PagedResult<AccessKey> pak = execute(get, HttpStatus.SC_OK, "getAccessKeys", PAK.class);
      return pak.getData().toArray(new AccessKey[0]);
    }

    /**
     * @param pAuth
     *          authenticate method to use
     * @param pKey
     *          access key to delete
     * @return true if delete operation succeeded, if no such key returns true also.
     * @throws ApiClientException
     *           on http or api error
     */
    public boolean deleteAccessKey(ApiAuth pAuth, AccessKey pKey) throws ApiClientException {
      Validator.notNull("Authentication", pAuth);
      Validator.notNull("Access key", pKey);

      // 404 counts as success too, so deleting an absent key returns true; failures throw, so
      // false is never returned.
      HttpUriRequest get = req("DELETE", null, PUB_PATH, "access_keys", pKey.getId());
      authenticateMethod(get, pAuth);
      execute(get,
          new int[] {
              HttpStatus.SC_NO_CONTENT, HttpStatus.SC_NOT_FOUND
          },
          "deleteAccessKey",
          null);
      return true;
    }

    /**
     * @param pAuth
     *          authenticate method to use
     * @param pKey
     *          access key to update
     * @return access key after update, ApiException if such key does not exists.
     * @throws ApiClientException
     *           on http, or api error
     */
    public AccessKey updateAccessKey(ApiAuth pAuth, AccessKey pKey) throws ApiClientException {
      Validator.notNull("Authentication", pAuth);
      Validator.notNull("Access key", pKey);

      HttpUriRequest req = req("PUT", null, PUB_PATH, "access_keys", pKey.getId());
      authenticateMethod(req, pAuth);
      // The cast holds only because req builds an HttpPut for "PUT"; the verb and the cast must
      // change together.
      HttpPut put = ent((HttpPut)req, pKey);
      return execute(put, HttpStatus.SC_OK, "updateAccessKey", AccessKey.class);
    }

    /**
     * @param pAuth
     *          auth method
     * @param pSpec
     *          storage specification
     * @param pTransferServerId
     *          server id
     * @return {@link AccessKey}
     * @throws ApiClientException
     *           on error
     */
    public AccessKey createAccessKey(ApiAuth pAuth, StorageSpec pSpec, String pTransferServerId)
        throws ApiClientException {
      Validator.notNull("Authentication", pAuth);
      Validator.notBlank("Transfer server id", pTransferServerId);
      Validator.notNull("Storage spec.", pSpec);

      HttpUriRequest req = req("POST", null, PUB_PATH, "access_keys");
      authenticateMethod(req, pAuth);

      TransferStorageSpec spec = new TransferStorageSpec(pSpec, pTransferServerId);

      HttpPost post = ent((HttpPost)req, spec);
      return execute(post, HttpStatus.SC_CREATED, "createAccessKey", AccessKey.class);
    }

    /**
     * Create access key from AccessKey model object.
     * 
     * @param pAuth
     *          auth method
     * @param pKey
     *          access key
     * @return {@link AccessKey}
     * @throws ApiClientException
     *           on error
     */
    public AccessKey createAccessKey(ApiAuth pAuth, AccessKey pKey) throws ApiClientException {
      Validator.notNull("Authentication", pAuth);
      // Validate.notNull throws NullPointerException, unlike the Validator checks, and must run
      // before pKey is dereferenced.
      Validate.notNull(pKey, "%s not specified", "Access key");
      Validator.notBlank("Transfer server id", pKey.getTransferServerId());
      Validator.notNull("Storage spec.", pKey.getStorage());

      HttpUriRequest req = req("POST", null, PUB_PATH, "access_keys");
      authenticateMethod(req, pAuth);

      HttpPost post = ent((HttpPost)req, pKey);
      return execute(post, HttpStatus.SC_CREATED, "createAccessKey", AccessKey.class);
    }

    /**
     * Create api key.
     * 
     * @param pRedirectUrl
     *          return redirect url.
     * @param pDescription
     *          an optional note about the key
     * @return the Location the API redirects to, or null if none
     * @throws ApiClientException
     *           on http error
     */
    public URI createApiKey(String pRedirectUrl, String pDescription) throws ApiClientException {

      HashMap<String, String> params = new HashMap<>();
      // A null redirect asks for the out-of-band flow; an empty description is left out of the
      // query.
      if (pRedirectUrl == null) {
        pRedirectUrl = OOB_REDIRECT_URI;
      }
      params.put("redirect_uri", pRedirectUrl);
      if (pDescription != null && !pDescription.isEmpty()) {
        params.put("description", pDescription);
      }
      // Parameters travel in the query string; the request has no body despite the JSON
      // Content-type.
      HttpUriRequest req = req("POST", params, PUB_PATH, "api_keys");
      req.setHeader(new BasicHeader(CONTENT_TYPE, APPLICATION_JSON));

      HttpResponse response = null;
      try {
        HttpContext httpCtx = new BasicHttpContext();
        HttpParams httpPrms = new BasicHttpParams();

        // disable autoredirect, the redirect location is the result
        httpPrms.setParameter(ClientPNames.HANDLE_REDIRECTS, false);
        req.setParams(httpPrms);

        // enable cookies
        httpCtx.setAttribute(ClientContext.COOKIE_STORE, new BasicCookieStore());

        response = mHttpClient.execute(req, httpCtx);
        // Only 303 is accepted; a 200 or 201 here is treated as an error.
        validate(response, new int[] {
            HttpStatus.SC_SEE_OTHER
        }, "createApiKey");
        Header h = response.getFirstHeader(HttpHeaders.LOCATION);
        if (h == null) {
          return null;
        }
        // A malformed Location makes URI.create throw IllegalArgumentException, which is not
        // wrapped into ApiClientException.
        return URI.create(h.getValue());
      }
      catch (IOException ex) {
        throw new ApiClientException("Error [" + ex + "] with request [" + req.getRequestLine()
            + "]", ex);
      }
      finally {
        if (response != null) {
          try {
            // Consuming the entity releases the connection back to the client; a failure here must
            // not hide the result or the original exception.
            EntityUtils.consume(response.getEntity());
          }
          catch (Exception e) {
            // ignore
          }
        }
      }
    }

    /**
     * @param pAuth
     *          Authentication method to use
     * @return list of api keys.
     * @throws ApiClientException
     *           on http error
     */
    public ApiKey[] getApiKeys(ApiAuth pAuth) throws ApiClientException {
      Validator.notNull("Authentication", pAuth);

      Map<String, String> params = new HashMap<>();
      params.put("offset", String.valueOf(0));
      params.put("max_results", String.valueOf(1000));

      HttpUriRequest get = req("GET", params, PUB_PATH, "api_keys");
      authenticateMethod(get, pAuth);
      PagedResult<String> pak = execute(get, HttpStatus.SC_OK, "getApiKeys", PAPI_ID.class);
      // The listing returns ids only, so each ApiKey gets a null second field.
      String[] ids = pak.getData().toArray(new String[0]);
      ApiKey[] result = new ApiKey[ids.length];
      for (int i = 0; i < ids.length; i++) {
        result[i] = new ApiKey(ids[i], null);
      }
      return result;
    }

    /**
     * @param pAuth
     *          Authentication method to use
     * @param pKey
     *          key to delete
     * @return true if deleted, otherwise exception
     * @throws ApiClientException
     *           on http error
     */
    public boolean deleteApiKey(ApiAuth pAuth, ApiKey pKey) throws ApiClientException {
      Validator.notNull("Authentication", pAuth);
      Validate.notNull(pKey, "%s not specified", "Api key");

      HttpUriRequest get = req("DELETE", null, PUB_PATH, "api_keys", pKey.getId());
      authenticateMethod(get, pAuth);
      execute(get,
          new int[] {
              HttpStatus.SC_NO_CONTENT, HttpStatus.SC_NOT_FOUND
          },
          "deleteApiKey",
          null);
      return true;
    }

    /**
     * Get ATS user subscription.
     * 
     * @param pAuth
     *          auth method, NPE if null.
     * @return {@link AtsSubscription}
     * @throws ApiClientException
     *           on http error
     */
    public AtsSubscription getSubscription(ApiAuth pAuth) throws ApiClientException {
      // There is no null check: a null pAuth fails with NullPointerException inside
      // authenticateMethod, after the request is built.
      HttpUriRequest get = req("GET", null, PUB_PATH, "subscriptions");
      authenticateMethod(get, pAuth);
      User user = execute(get, HttpStatus.SC_OK, "getSubscription", User.class);
      AtsSubscription result = new AtsSubscription();
      result.updateFrom(user);
      return result;
    }
  }

  /**
   * @param pVerb
   *          http verb
   * @param pParams
   *          query string parameters
   * @param pPath
   *          optional request path
   * @return {@link HttpUriRequest}
   */
  private HttpUriRequest req(String pVerb, Map<String, String> pParams, String... pPath) {
    HttpUriRequest result = null;
    StringBuilder sb = new StringBuilder(mConfig.getUrl());

    if (pPath != null) {
      // One slash is added between the base URL and the first segment only when neither supplies
      // one. Each segment, including PUB_PATH, goes through UEncoding.urlEncode.
      if (!mConfig.getUrl().endsWith("/") && pPath.length > 0 && !pPath[0].startsWith("/")) {
        sb.append("/");
      }
      for (int i = 0; i < pPath.length; i++) {
        String path = pPath[i];
        sb.append(UEncoding.urlEncode(path));
        // The separator check looks at the already-encoded text, so a segment that ends in '/'
        // gets no extra slash.
        if (i < pPath.length - 1 && sb.charAt(sb.length() - 1) != '/') {
          sb.append("/");
        }
      }
    }
    // HashMap iteration order is unspecified, so query parameter order can differ between runs; a
    // null value emits the bare key.
    if (pParams != null && pParams.size() > 0) {
      sb.append('?');
      for (Iterator<String> it = pParams.keySet().iterator(); it.hasNext();) {
        String key = it.next();
        sb.append(UEncoding.urlEncode(key));
        String val = pParams.get(key);
        if (val != null) {
          sb.append('=').append(UEncoding.urlEncode(val, true));
        }
        if (it.hasNext()) {
          sb.append('&');
        }
      }
    }
    String url = sb.toString();
    // Only these four verbs are built; anything else throws IllegalArgumentException, and a null
    // verb throws NullPointerException from the switch.
    switch (pVerb) {
      case "GET":
        result = new HttpGet(url);
        break;
      case "POST":
        result = new HttpPost(url);
        break;
      case "PUT":
        result = new HttpPut(url);
        break;
      case "DELETE":
        result = new HttpDelete(url);
        break;
      default:
        throw new IllegalArgumentException("Unexpected HTTP verb [" + pVerb + "]");
    }
    result.setHeader(new BasicHeader(ACCEPT, APPLICATION_JSON));
    return result;
  }

  /**
   * @param pReq
   *          Http request that can contain entity
   * @param pArg
   *          Object to add to http request (entity).
   * @return {@link HttpEntityEnclosingRequest} with added entity.
   * @throws ApiClientException
   *           on serialization error
   */
  private <T extends HttpEntityEnclosingRequest> T ent(T pReq, Object pArg)
      throws ApiClientException {
    pReq.setHeader(new BasicHeader(CONTENT_TYPE, APPLICATION_JSON));
    try {
      // UTF-8 is always supported in Java, so the UnsupportedCharsetException branch can't
      // trigger.
      pReq.setEntity(new StringEntity(mMapper.writeValueAsString(pArg), "UTF-8"));
    }
    catch (java.nio.charset.UnsupportedCharsetException e) {
      // won't happen
    }
    catch (JsonProcessingException e) {
      throw new ApiClientException(e);
    }
    return pReq;
  }

  /**
   * Log debug helper, that takes care hide access keys.
   * 
   * @param pMsg
   *          message preamblue
   * @param pObject
   *          object to dump.
   * @return Object from parameter.
   */
  private static <T> T log(String pMsg, T pObject) {
    LOG.debug(pMsg + " " + Json.toStringSensitive(pObject));
    return pObject;
  }

  /**
   * @param pResponse
   *          http response
   * @param pType
   *          returning type
   * @return parsed object from the response content
   * @throws ApiClientException
   *           on deserialization error
   */
  private <T> T parse(HttpResponse pResponse, Class<T> pType) throws ApiClientException {
    // A missing body is reported before the status is checked.
    if (pResponse.getEntity() == null) {
      throw new ApiClientException("Response has no content! " + getStatusString(pResponse));
    }
    if (pResponse.getStatusLine().getStatusCode() < 200
        || pResponse.getStatusLine().getStatusCode() >= 300) {
      parseAndThrowApiError(pResponse); // this should appropriately handle error
      throw new ApiClientException("Unable to parse response");
    }
    else {
      try {
        return mMapper.readValue(pResponse.getEntity().getContent(), pType);
      }
      catch (Exception ex) {
        throw new ApiException("Could not parse response, error: " + ex + "("
            + pResponse.getStatusLine() + ")", ex);
      }
    }
  }

  /**
   * @param pResponse
   *          Api response
   * @throws ApiClientException
   *           on deserialization error
   * @throws ApiException
   *           on API error
   */
  private void parseAndThrowApiError(HttpResponse pResponse) throws ApiClientException,
      ApiException {

    // With no response entity this returns without throwing; the caller then raises
    // ApiClientException with the status line, so an error response without a body still fails.
    if (pResponse.getEntity() != null) {
      ApiError apiError = null;
      String sapiError = null;
      try {
        // Reading the body consumes the entity; the later consume in execute then has nothing left
        // to release.
        sapiError = new String(EntityUtils.toByteArray(pResponse.getEntity()), StandardCharsets.UTF_8);
      }
      catch (Exception ex) {
        String err = "Cannot read from http response with " + getStatusString(pResponse);
        LOG.warn(err, ex);
        throw new ApiException(err, ex);
      }
      // The ApiError shape is tried first, then NodeError; if neither parses, ApiClientException
      // carries the raw body and the first parse failure.
      try {
        // parse into modern error
        apiError = mMapper.readValue(sapiError, ApiError.class);
      }
      catch (Exception ex) {
        // parse into old error
        NodeError nerr = null;
        try {
          nerr = mMapper.readValue(sapiError, NodeError.class);
          apiError =
              ApiError.builder().withError(com.valrinex.ats.client.model.Error.builder()
                  .withDescription(nerr.getError()).build())
                  .build();
        }
        catch (Exception e) {
        }
        if (nerr == null) {
          LOG.warn("Cannot parse api error [" + sapiError + "]");
          throw new ApiClientException("Cannot parse api error [" + sapiError + "]", ex);
        }
      }
      // The message holds only the protocol version and status code; the details travel in
      // apiError.
      throw new ApiException(getShortStatusString(pResponse), apiError);
    }
  }

  /**
   * Validate that response status code contains one of the parameters.
   * 
   * @param pResponse
   *          http response
   * @param pExpectedStatusCodes
   *          expected status codes from response
   * @param pMsg
   *          message to add to error description
   * @throws ApiClientException
   *           when status code different ApiException
   */
  private void validate(HttpResponse pResponse, int[] pExpectedStatusCodes, String pMsg)
      throws ApiClientException {
    // Any listed code is accepted, including non-2xx ones such as 404 for deletes.
    int statusCode = pResponse.getStatusLine().getStatusCode();
    for (int estatus : pExpectedStatusCodes) {
      if (statusCode == estatus) {
        return;
      }
    }
    parseAndThrowApiError(pResponse); // will throw ApiException with description if got parse http content
    // Reached only when the response has no entity, since parseAndThrowApiError throws on every
    // path once an entity exists.
    throw new ApiClientException(pMsg + " " + getStatusString(pResponse));
  }

  private static String getStatusString(HttpResponse pResponse) {
    return "status [" + pResponse.getStatusLine() + "]";
  }

  private static String getShortStatusString(HttpResponse pResponse) {
    return "[" + pResponse.getStatusLine().getProtocolVersion() + " "
        + pResponse.getStatusLine().getStatusCode() + "]";
  }

  /**
   * @param pRequest
   *          http request
   * @param pExpectedStatusCodes
   *          expected response codes
   * @param pMsg
   *          method name to insert as error any error encountered
   * @param pType
   *          expected object to return, or null.
   * @return T instance of pType
   * @throws ApiClientException
   *           on error
   */
  private <T> T execute(HttpUriRequest pRequest, int[] pExpectedStatusCodes, String pMsg,
      Class<T> pType) throws ApiClientException {
    // Only the request line, not the headers, goes into the wrapped IOException message, so the
    // Authorization value stays out of it.
    HttpResponse response = null;
    try {
      response = mHttpClient.execute(pRequest);
      validate(response, pExpectedStatusCodes, pMsg);
      T result = null;
      // A null type skips parsing and returns null, as the delete calls do.
      if (pType != null) {
        result = log(pMsg, parse(response, pType));
      }
      return result;
    }
    catch (IOException ex) {
      throw new ApiClientException("Error [" + ex + "] with request [" + pRequest.getRequestLine()
          + "]", ex);
    }
    finally {
      if (response != null) {
        try {
          EntityUtils.consume(response.getEntity());
        }
        catch (Exception e) {
          // ignore
        }
      }
    }
  }

  /**
   * @param pRequest
   *          http request
   * @param pExpectedStatusCode
   *          expected response code
   * @param pMsg
   *          method name to insert as error any error encountered
   * @param pType
   *          response content is parsed into object of this type, or null.
   * @return T instance of pType
   * @throws ApiClientException
   *           on error
   */
  private <T> T execute(HttpUriRequest pRequest, int pExpectedStatusCode, String pMsg,
      Class<T> pType) throws ApiClientException {
    return execute(pRequest, new int[] {
        pExpectedStatusCode
    }, pMsg, pType);
  }

  /**
   * Adds authentication headers to http request.
   * 
   * @param pReq
   *          http request
   * @param pAuth
   *          authentication info
   */
  private void authenticateMethod(HttpUriRequest pReq, ApiAuth pAuth) {
    // An OAuth2 grant wins over an API key; with neither, IllegalArgumentException is thrown
    // before anything is sent.
    if (pAuth.isOAuth2Granted()) {
      pReq.setHeader(new BasicHeader(AUTHORIZATION, BEARER + pAuth.getAccessToken()));
    }
    else if (pAuth.getApiKey() != null) {
      pReq.setHeader(new BasicHeader(AUTHORIZATION, BASIC + pAuth.getBasicAuth()));
    }
    else {
      throw new IllegalArgumentException("No authentication method !");
    }
  }
}
