package com.valrinex.ats.client.model;

import com.valrinex.ats.api.model.v1.ApiKey;
import com.valrinex.common.utils.Validateable;
import com.valrinex.common.utils.Validator;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Represent an ApiKey or an OAuth2Granted.
 *
 */
public class ApiAuth implements Validateable {

  /**
   * Interface marker. Any implementor of this interface can be seen as a granted OAuth.
   */
  public interface OAuth2Granted {
    /**
     * The only contract of a grant. Both AtsSubscription and OAuth2Token implement it.
     */
    public String getAccessToken();
  }

  /**
   * Granted OAuth2 authorization.
   */
  private final OAuth2Granted mOAuth2Granted;
  /**
   * ApiKey.
   */
  private final ApiKey mApiKey;

  /**
   * Construct an ApiAuth. Private to force usage fo the factory functions.
   */
  private ApiAuth(final OAuth2Granted pOAuth2Granted) {
    // Each constructor sets exactly one of the two fields and leaves the other null.
    mOAuth2Granted = pOAuth2Granted;
    mApiKey = null;
  }

  /**
   * Construct an ApiAuth. Private to force usage fo the factory functions.
   */
  private ApiAuth(final ApiKey pApiKey) {
    mOAuth2Granted = null;
    mApiKey = pApiKey;
  }

  /**
   * Create an ApiAuth from an ApiKey.
   *
   * @return an ApiAuth using the ApiKey.
   */
  public static ApiAuth from(final ApiKey pKey) {
    // Calling from(null) will not compile because it is ambiguous between the two overloads, so
    // callers must cast.
    return new ApiAuth(pKey);
  }

  /**
   * Create an ApiAuth from a OAuth2Granted.
   *
   * @return an ApiAuth using the OAuth2Granted.
   */
  public static ApiAuth from(final OAuth2Granted pAuth) {
    return new ApiAuth(pAuth);
  }

  public OAuth2Granted getOAuth2Granted() {
    return mOAuth2Granted;
  }

  public ApiKey getApiKey() {
    return mApiKey;
  }

  /**
   * Can only be either OAuth2 or ApiKey.
   *
   * @return true if mOAuth2Granted is not null, false if it is not.
   */
  @JsonIgnore
  public boolean isOAuth2Granted() {
    return mOAuth2Granted != null;
  }

  /**
   * @return the mApiKey encoded in Base64 -- "id:secret" => Base64.
   */
  @JsonIgnore
  public String getBasicAuth() {
    if (mApiKey != null) {
      // Checks the key before encoding, so an invalid key throws instead of producing a header.
      mApiKey.validate();
      // Base 64
      return new String(Base64.getEncoder()
          .encode((mApiKey.getId() + ":" + mApiKey.getSecret()).getBytes(StandardCharsets.UTF_8)),
          StandardCharsets.UTF_8);
    }
    // Thrown whenever this instance was built from a grant, even if that grant holds a token.
    throw new IllegalStateException("No api key available");
  }

  /**
   * Retrieve the access token (or a token to call the API) from the OAuth2Granted.
   *
   * @return if present the access token or an error.
   */
  @JsonIgnore
  public String getAccessToken() {
    if (mOAuth2Granted != null) {
      // getAccessToken is called twice, so the grant must return the same value on each call.
      Validator.notBlank("oauth access token", mOAuth2Granted.getAccessToken());
      return mOAuth2Granted.getAccessToken();
    }
    throw new IllegalStateException("No oauth token available");
  }

  /**
   * Validate the structure or throws.
   */
  @Override
  public void validate()
      throws RuntimeException {
    // Can fail only when neither a key nor a grant was supplied.
    if (mApiKey == null) {
      Validator.notNull("oauth", mOAuth2Granted);
    } else {
      Validator.notNull("api_key", mApiKey);
    }
  }

  /**
   * @return true if the API Auth is valid.
   */
  public boolean isValid() {
    // Any exception from validate, unchecked ones included, maps to false.
    try {
      validate();
      return true;
    } catch (final Exception e) {
      return false;
    }
  }

}
