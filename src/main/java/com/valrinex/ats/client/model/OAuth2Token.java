/*
 * Holds an OAuth2 access token with its refresh token, lifetime, type and scope, and serves as an
 * OAuth2Granted credential. Instances are made only through Builder, either field by field or from
 * a Google TokenResponse, and copy() lets a token be altered without changing the original. The
 * relative lifetime mExpiresInSeconds is what AtsSubscription reads to compute the absolute
 * mExpiresAt, which it writes back through the public setter. getExpiresInSeconds carries
 * JsonIgnore while getExpiresAt does not.
 */
package com.valrinex.ats.client.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.api.client.auth.oauth2.TokenResponse;

/**
 * OAuth2 token: access token, refresh token, expiration, token type and scope.
 *
 */
public class OAuth2Token
    implements ApiAuth.OAuth2Granted, Cloneable {

  private String mAccessToken;
  private String mRefreshToken;
  /**
   * Seconds counted from the moment a holder stamps the token; AtsSubscription multiplies it by
   * 1000 and adds its clock time. 0 unless set.
   */
  private long mExpiresInSeconds;
  /**
   * Absolute expiry in clock milliseconds, filled in by a holder such as AtsSubscription rather
   * than computed here.
   */
  private long mExpiresAt;
  private String mTokenType;
  private String mScope;

  private OAuth2Token() {
  }

  @Override
  public String getAccessToken() {
    return mAccessToken;
  }

  private void setAccessToken(final String pAccessToken) {
    mAccessToken = pAccessToken;
  }

  public String getRefreshToken() {
    return mRefreshToken;
  }

  private void setRefreshToken(final String pRefreshToken) {
    mRefreshToken = pRefreshToken;
  }

  @JsonIgnore
  public long getExpiresInSeconds() {
    return mExpiresInSeconds;
  }

  public long getExpiresAt() {
    return mExpiresAt;
  }

  private void setExpiresInSeconds(final long pExpiresInSeconds) {
    mExpiresInSeconds = pExpiresInSeconds;
  }

  /**
   * The only public setter, so a holder can stamp the absolute expiry onto an already built token.
   */
  public void setExpiresAt(final long pExpiresAt) {
    mExpiresAt = pExpiresAt;
  }

  public String getTokenType() {
    return mTokenType;
  }

  private void setTokenType(final String pTokenType) {
    mTokenType = pTokenType;
  }

  public String getScope() {
    return mScope;
  }

  private void setScope(final String pScope) {
    mScope = pScope;
  }

  /**
   * mExpiresAt is left out of both hash and equality, so the same token stamped at different times
   * still compares equal.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((mAccessToken == null) ? 0 : mAccessToken.hashCode());
    // Folds the long into an int by XOR of its high and low 32-bit halves; for 3600 the high half
    // is zero, giving 3600.
    result = prime * result + (int) (mExpiresInSeconds ^ (mExpiresInSeconds >>> 32));
    result = prime * result + ((mRefreshToken == null) ? 0 : mRefreshToken.hashCode());
    result = prime * result + ((mScope == null) ? 0 : mScope.hashCode());
    result = prime * result + ((mTokenType == null) ? 0 : mTokenType.hashCode());
    return result;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final OAuth2Token other = (OAuth2Token) obj;
    if (mAccessToken == null) {
      if (other.mAccessToken != null) {
        return false;
      }
    } else if (!mAccessToken.equals(other.mAccessToken)) {
      return false;
    }
    if (mExpiresInSeconds != other.mExpiresInSeconds) {
      return false;
    }
    if (mRefreshToken == null) {
      if (other.mRefreshToken != null) {
        return false;
      }
    } else if (!mRefreshToken.equals(other.mRefreshToken)) {
      return false;
    }
    if (mScope == null) {
      if (other.mScope != null) {
        return false;
      }
    } else if (!mScope.equals(other.mScope)) {
      return false;
    }
    if (mTokenType == null) {
      if (other.mTokenType != null) {
        return false;
      }
    } else if (!mTokenType.equals(other.mTokenType)) {
      return false;
    }
    return true;
  }

  /**
   * Object.clone copies every field, so the builder edits an independent token; the String fields
   * are immutable, so sharing them between the two tokens has no effect.
   */
  public Builder copy() {
    try {
      return new Builder((OAuth2Token) this.clone());
    } catch (final CloneNotSupportedException ex) {
      // never happen
      throw new RuntimeException(ex);
    }
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Fluent builder.
   *
   */
  public static class Builder {

    private OAuth2Token mDelegate;

    private Builder() {
      this(new OAuth2Token());
    }

    private Builder(final OAuth2Token pDelegate) {
      mDelegate = pDelegate;
    }

    /**
     * @return delegate without the builder.
     */
    public OAuth2Token build() {
      // Handing over the delegate and dropping it makes each builder yield one token; afterwards
      // build returns null and any with method throws NullPointerException.
      final OAuth2Token tmp = mDelegate;
      mDelegate = null;
      return tmp;
    }

    /**
     * Load a Google {@link TokenResponse}.
     *
     * @return this builder loaded with a {@link TokenResponse}.
     */
    public Builder withTokenResponse(final TokenResponse pToken) {
      // Only the access token, refresh token and expires-in are copied; type and scope keep their
      // builder values. A null expires-in in the response keeps the builder value.
      mDelegate.setAccessToken(pToken.getAccessToken());
      mDelegate.setRefreshToken(pToken.getRefreshToken());
      // TokenResponse.getExpiresInSeconds returns a Long, so this check also avoids an unboxing
      // NullPointerException when the response carries no expires-in.
      if (pToken.getExpiresInSeconds() != null) {
        mDelegate.setExpiresInSeconds(pToken.getExpiresInSeconds());
      }
      return this;
    }

    public Builder withAccessToken(final String pAccessToken) {
      mDelegate.setAccessToken(pAccessToken);
      return this;
    }

    public Builder withRefreshToken(final String pRefreshToken) {
      mDelegate.setRefreshToken(pRefreshToken);
      return this;
    }

    public Builder withExpiresInSeconds(final long pExpiresInSeconds) {
      mDelegate.setExpiresInSeconds(pExpiresInSeconds);
      return this;
    }

    public Builder withExpiresAt(final long pExpiresAt) {
      mDelegate.setExpiresAt(pExpiresAt);
      return this;
    }

    public Builder withTokenType(final String pTokenType) {
      mDelegate.setTokenType(pTokenType);
      return this;
    }

    public Builder withScope(final String pScope) {
      mDelegate.setScope(pScope);
      return this;
    }
  }

}
