/*
 * Carries the endpoint, user name and API key for a Swift login. It has value equality over all
 * three and a toString that never prints the key. Instances come from builder() or from copy().
 * copy() clones this object and returns a builder over the clone, so changes leave the original
 * untouched. The builder's with methods go through the public setters.
 */
package com.valrinex.ats.api.model.v1.ak;

import com.valrinex.common.utils.Sensitive;
import com.valrinex.common.utils.ToString;

public class SoftLayerSwiftCredentials implements Credentials, Cloneable {

  private String mAuthenticationEndpoint;
  private String mUsername;
  private String mApiKey;

  /**
   * Remember to update the {@link #hashCode()} and {@link #equals(Object)} methods when adding any
   * members.
   */

  public String getAuthenticationEndpoint() {
    return mAuthenticationEndpoint;
  }

  public void setAuthenticationEndpoint(String pAuthenticationEndpoint) {
    this.mAuthenticationEndpoint = pAuthenticationEndpoint;
  }

  public String getUsername() {
    return mUsername;
  }

  public void setUsername(String pUsername) {
    this.mUsername = pUsername;
  }

  @Sensitive
  public String getApiKey() {
    return mApiKey;
  }

  public void setApiKey(String pApiKey) {
    this.mApiKey = pApiKey;
  }

  @Override
  public int hashCode() {
    // Field order (key, endpoint, user name) matches equals. With all three null, the result is
    // 31*31*31 = 29791.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((mApiKey == null) ? 0 : mApiKey.hashCode());
    result =
        prime * result + ((mAuthenticationEndpoint == null) ? 0 : mAuthenticationEndpoint.hashCode());
    result = prime * result + ((mUsername == null) ? 0 : mUsername.hashCode());
    return result;
  }

  @Override
  public boolean equals(final Object pObj) {
    if (this == pObj) {
      return true;
    }
    if (pObj == null) {
      return false;
    }
    if (getClass() != pObj.getClass()) {
      return false;
    }
    final SoftLayerSwiftCredentials other = (SoftLayerSwiftCredentials) pObj;
    if (mApiKey == null) {
      if (other.mApiKey != null) {
        return false;
      }
    } else if (!mApiKey.equals(other.mApiKey)) {
      return false;
    }
    if (mAuthenticationEndpoint == null) {
      if (other.mAuthenticationEndpoint != null) {
        return false;
      }
    } else if (!mAuthenticationEndpoint.equals(other.mAuthenticationEndpoint)) {
      return false;
    }
    if (mUsername == null) {
      if (other.mUsername != null) {
        return false;
      }
    } else if (!mUsername.equals(other.mUsername)) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    // The API key is never included. A fixed placeholder is appended in its place whether or not a
    // key is set.
    return ToString.builder().suppressNullValues(true).append("SoftLayer swift credentials")
        .append("user name", mUsername).append("api key", "xxxxx")
        .append("Api end point", mAuthenticationEndpoint).build();
  }

  public Builder copy() {
    try {
      // clone() is Object's shallow copy, which succeeds because the class implements Cloneable.
      // Every field is a String, so the copy shares nothing that can change.
      return new Builder((SoftLayerSwiftCredentials) clone());
    } catch (CloneNotSupportedException ex) {
      //It should never get here
      throw new RuntimeException(ex);
    }
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Single use: after build() the delegate is null, so further with calls throw
   * NullPointerException.
   */
  public static class Builder {
    private SoftLayerSwiftCredentials mDelegate;

    private Builder(final SoftLayerSwiftCredentials pDelegate) {
      this.mDelegate = pDelegate;
    }

    private Builder() {
      this(new SoftLayerSwiftCredentials());
    }

    public SoftLayerSwiftCredentials build() {
      final SoftLayerSwiftCredentials tmp = mDelegate;
      this.mDelegate = null;
      return tmp;
    }

    public Builder withAuthenticationEndpoint(final String pAuthenticationEndpoint) {
      mDelegate.setAuthenticationEndpoint(pAuthenticationEndpoint);
      return this;
    }

    public Builder withUsername(final String pUsername) {
      mDelegate.setUsername(pUsername);
      return this;
    }

    public Builder withApiKey(final String pApiKey) {
      mDelegate.setApiKey(pApiKey);
      return this;
    }
  }
}
