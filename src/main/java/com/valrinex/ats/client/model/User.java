/*
 * Holds the user and subscription data the API returns. The constructor and setters are
 * package-private, so outside its package the object is read-only; JsonProcessor finds setters of
 * any visibility when reading it. toString writes its JSON with nulls left out.
 */
package com.valrinex.ats.client.model;

import com.valrinex.common.utils.Json;

/**
 * The user an API key or an OAuth2 token belongs to, with the subscription the user's keys are
 * billed to, as the API returns it for the subscription request. Only Jackson fills it.
 */
public class User {

  private String mId;
  private String mName;
  private String mEmail;
  private String mSubscriptionId;

  User() {
  }

  public String getId() {
    return mId;
  }

  void setId(final String pId) {
    mId = pId;
  }

  public String getName() {
    return mName;
  }

  void setName(final String pName) {
    mName = pName;
  }

  public String getEmail() {
    return mEmail;
  }

  void setEmail(final String pEmail) {
    mEmail = pEmail;
  }

  public String getSubscriptionId() {
    return mSubscriptionId;
  }

  void setSubscriptionId(final String pSubscriptionId) {
    mSubscriptionId = pSubscriptionId;
  }

  @Override
  public String toString() {
    // Email and ids are written as they are; none is marked Sensitive.
    return Json.toString(this);
  }
}
