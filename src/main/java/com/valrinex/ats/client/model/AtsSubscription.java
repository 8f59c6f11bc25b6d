/*
 * Holds a subscription's identity fields together with its OAuth2 token, and offers that token's
 * access token as the OAuth2Granted credential. Setting a token stamps an absolute expiry computed
 * from an injectable Clock, which defaults to the system clock and is also used to report the
 * seconds left. The updateFrom methods copy identity fields from another subscription or from a
 * User, and UNKNOWN_SUBSCRIPTION is a shared placeholder whose setters ignore their input.
 */
package com.valrinex.ats.client.model;

import com.valrinex.common.utils.Json;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.api.client.util.Clock;

/**
 * Represents a subscription of the authenticated {@link User}, holding its OAuth2 token and the token expiration time.
 *
 */
public class AtsSubscription implements ApiAuth.OAuth2Granted {

  /**
   * One instance shared by every caller; its overrides leave id, name, email, application id,
   * creation time and token unchanged, but setSubscriptionId is not overridden, so
   * updateFrom(User) still changes its subscription id.
   */
  public static final AtsSubscription UNKNOWN_SUBSCRIPTION = new UnknownSubscription();

  private final Clock mClock;
  private String mId;
  private String mName;
  private String mEmail;
  private String mApplicationId;
  private long mCreatedAt;
  private String mSubscriptionId;
  private OAuth2Token mOAuth2Token;
  private long mExpirationTime;

  public AtsSubscription() {
    this(null);
  }

  /**
   * A null clock falls back to Clock.SYSTEM, so mClock is never null; code in this package can
   * pass a fixed clock instead.
   */
  AtsSubscription(final Clock pClock) {
    mClock = pClock == null ? Clock.SYSTEM : pClock;
  }

  public String getId() {
    return mId;
  }

  public String getName() {
    return mName;
  }

  public String getEmail() {
    return mEmail;
  }

  @JsonIgnore
  public Clock getClock() {
    return mClock;
  }

  public String getApplicationId() {
    return mApplicationId;
  }

  public long getCreatedAt() {
    return mCreatedAt;
  }

  public String getSubscriptionId() {
    return mSubscriptionId;
  }

  void setSubscriptionId(final String pSubscriptionId) {
    mSubscriptionId = pSubscriptionId;
  }

  /**
   * Identity rests on mId only, so two subscriptions with the same id but different tokens or
   * names are equal.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((mId == null) ? 0 : mId.hashCode());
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
    AtsSubscription other = (AtsSubscription) obj;
    if (mId == null) {
      if (other.mId != null) {
        return false;
      }
    } else if (!mId.equals(other.mId)) {
      return false;
    }
    return true;
  }

  @JsonIgnore
  public OAuth2Token getOAuth2Token() {
    return mOAuth2Token;
  }

  /**
   * The given token is modified in place: its expiresAt is set from this subscription's clock,
   * e.g. expires-in 3600 at clock time 1,000,000 ms gives 4,600,000. A null token clears the token
   * but leaves mExpirationTime as it was.
   */
  public void setOAuth2Token(final OAuth2Token pToken) {
    mOAuth2Token = pToken;
    if (mOAuth2Token != null) {
      updateExpirationTime(pToken.getExpiresInSeconds());
      mOAuth2Token.setExpiresAt(mExpirationTime);
    }
  }

  @Override
  @JsonIgnore
  public String getAccessToken() {
    return mOAuth2Token == null ? null : mOAuth2Token.getAccessToken();
  }

  @JsonIgnore
  public String getRefreshToken() {
    return mOAuth2Token == null ? null : mOAuth2Token.getRefreshToken();
  }

  @JsonIgnore
  public long getExpirationTime() {
    return mExpirationTime;
  }

  public void setId(final String pId) {
    mId = pId;
  }

  public void setName(final String pName) {
    mName = pName;
  }

  public void setEmail(final String pEmail) {
    mEmail = pEmail;
  }

  public void setApplicationId(final String pClientId) {
    mApplicationId = pClientId;
  }

  void setCreatedAt(final long pCreatedAt) {
    mCreatedAt = pCreatedAt;
  }

  public void updateFrom(final AtsSubscription pSub) {
    setId(pSub.getId());
    setName(pSub.getName());
    setEmail(pSub.getEmail());
    setApplicationId(pSub.getApplicationId());
    setCreatedAt(pSub.getCreatedAt());
  }

  public void updateFrom(final User pUser) {
    setId(pUser.getId());
    setName(pUser.getName());
    setEmail(pUser.getEmail());
    setSubscriptionId(pUser.getSubscriptionId());
  }

  @JsonIgnore
  public long getTokenExpirationTimeInSeconds() {
    // Integer division truncates toward zero, e.g. expiration 4,600,000 and now 1,000,500 ms gives
    // 3599 seconds; while mExpirationTime is still 0 the result is negative.
    return (mExpirationTime - mClock.currentTimeMillis()) / 1000;
  }

  private void updateExpirationTime(final Long pExpiresInSeconds) {
    mExpirationTime = pExpiresInSeconds == null ? 0L : mClock.currentTimeMillis() + pExpiresInSeconds * 1000;
  }

  @Override
  public String toString() {
    return Json.toString(this);
  }

  private static final class UnknownSubscription
      extends AtsSubscription {
    UnknownSubscription() {
      super();
      // super.setId reaches the parent setter and bypasses the no-op override below, so the
      // placeholder gets its empty id once.
      super.setId("");
    }

    @Override
    public void setId(String pId) {
    }

    @Override
    public void setName(String pName) {
    }

    @Override
    public void setEmail(String pEmail) {
    }

    @Override
    public void setApplicationId(String pClientId) {
    }

    @Override
    void setCreatedAt(long pCreatedAt) {
    }

    @Override
    public void setOAuth2Token(OAuth2Token pToken) {
    }
  }
}
