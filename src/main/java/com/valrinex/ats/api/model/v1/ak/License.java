/*
 * Holds a customer id and an entitlement id as a plain bean, with value equality over both fields.
 */
package com.valrinex.ats.api.model.v1.ak;

public class License {
  private String mCustomerId;
  private String mEntitlementId;

  public String getCustomerId() {
    return mCustomerId;
  }

  public void setCustomerId(String pCustomerId) {
    mCustomerId = pCustomerId;
  }

  public String getEntitlementId() {
    return mEntitlementId;
  }

  public void setEntitlementId(String pEntitlementId) {
    mEntitlementId = pEntitlementId;
  }

  @Override
  public int hashCode() {
    // Null fields add 0. For example, both null gives 31*(31*1+0)+0 = 961. Field order matches
    // equals.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((mCustomerId == null) ? 0 : mCustomerId.hashCode());
    result = prime * result + ((mEntitlementId == null) ? 0 : mEntitlementId.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    License other = (License) obj;
    if (mCustomerId == null) {
      if (other.mCustomerId != null) {
        return false;
      }
    } else if (!mCustomerId.equals(other.mCustomerId)) {
      return false;
    }
    if (mEntitlementId == null) {
      if (other.mEntitlementId != null) {
        return false;
      }
    } else if (!mEntitlementId.equals(other.mEntitlementId)) {
      return false;
    }
    return true;
  }
}
