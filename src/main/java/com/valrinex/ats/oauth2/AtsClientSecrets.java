package com.valrinex.ats.oauth2;

/**
 * A subset of the JSON in a client secrets JSON file to represent the correct
 * JSON fields and extract to needed information: client ID, client secret,
 * redirect URIs, authorization URI and token URI.
 */
public class AtsClientSecrets
{
  private String mClientId;
  private String mClientSecret;
  private String mAuthUri;
  private String mTokenUri;
  private String[] mRedirectUris;

  public String getClientId()
  {
    return mClientId;
  }

  public String getClientSecret()
  {
    return mClientSecret;
  }

  public String getAuthUri()
  {
    return mAuthUri;
  }

  public String getTokenUri()
  {
    return mTokenUri;
  }

  /**
   * Returns the stored array itself, not a copy, so caller changes show up here; null until set.
   */
  public String[] getRedirectUris()
  {
    return mRedirectUris;
  }

  /**
   * Setters are package-private, so only code in this package can change these values.
   */
  void setClientId(String pClientId)
  {
    mClientId = pClientId;
  }

  void setClientSecret(String pClientSecret)
  {
    mClientSecret = pClientSecret;
  }

  void setAuthUri(String pAuthUri)
  {
    mAuthUri = pAuthUri;
  }

  void setTokenUri(String pTokenUri)
  {
    mTokenUri = pTokenUri;
  }

  void setRedirectUris(String[] pRedirectUris)
  {
    mRedirectUris = pRedirectUris;
  }
}
