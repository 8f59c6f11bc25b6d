/*
 * Holds Azure storage access data: the endpoint host, the account name and the account key.
 * Builders created by builder() preset the endpoint to the default host. Builders from copy() wrap
 * a shallow clone and keep the source's endpoint. equals and hashCode use all three fields.
 * toString shows only the account and a masked key.
 */
package com.valrinex.ats.api.model.v1.ak;

import com.valrinex.common.utils.Sensitive;
import com.valrinex.common.utils.ToString;

public class AzureCredentials implements Credentials, Cloneable {
  /**
   * Applied only by the no-argument Builder constructor. An instance created with new and no
   * builder starts with a null endpoint.
   */
  private static final String DEFAULT_STORAGE_ENDPOINT = "blob.core.windows.net";

  private String mStorageEndpoint;
  private String mAccount;
  private String mKey;

  // region getters
  public String getStorageEndpoint() {
    return mStorageEndpoint;
  }

  public String getAccount() {
    return mAccount;
  }

  @Sensitive
  public String getKey() {
    return mKey;
  }

  // endregion

  // region setters
  public void setStorageEndpoint(String pStorageEndpoint) {
    mStorageEndpoint = pStorageEndpoint;
  }

  public void setAccount(String pAccount) {
    mAccount = pAccount;
  }

  public void setKey(String pKey) {
    mKey = pKey;
  }

  // endregion

  // region object operations
  @Override
  public int hashCode() {
    // With all three fields null the result is 31^3 = 29,791.
    final int prime = 31;
    int result = 1;
    result = prime * result + (mAccount == null ? 0 : mAccount.hashCode());
    result = prime * result + (mKey == null ? 0 : mKey.hashCode());
    result = prime * result + (mStorageEndpoint == null ? 0 : mStorageEndpoint.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object pObj) {
    if (this == pObj) {
      return true;
    }
    if (pObj == null) {
      return false;
    }
    if (getClass() != pObj.getClass()) {
      return false;
    }
    AzureCredentials other = (AzureCredentials) pObj;
    if (mAccount == null) {
      if (other.mAccount != null) {
        return false;
      }
    } else if (!mAccount.equals(other.mAccount)) {
      return false;
    }
    if (mKey == null) {
      if (other.mKey != null) {
        return false;
      }
    } else if (!mKey.equals(other.mKey)) {
      return false;
    }
    if (mStorageEndpoint == null) {
      if (other.mStorageEndpoint != null) {
        return false;
      }
    } else if (!mStorageEndpoint.equals(other.mStorageEndpoint)) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    // The endpoint is not printed. The key always shows as the placeholder, even when it is null.
    return ToString.builder()
        .suppressNullValues(true)
        .append("Azure Credentials")
        .append("account", mAccount)
        .append("secret key", "xxxxx")
        .build();
  }

  // endregion

  // region copy support
  public Builder copy() {
    // A shallow clone is enough because all fields are Strings. The exception cannot occur since
    // the class implements Cloneable.
    try {
      return new Builder((AzureCredentials) this.clone());
    } catch (CloneNotSupportedException ex) {
      throw new RuntimeException(ex);
    }
  }

  // endregion

  // region builder
  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    private AzureCredentials mDelegate;

    private Builder() {
      this(new AzureCredentials());
      // new credentials start with the default endpoint; copies keep their own
      this.mDelegate.setStorageEndpoint(DEFAULT_STORAGE_ENDPOINT);
    }

    private Builder(AzureCredentials pDelegate) {
      this.mDelegate = pDelegate;
    }

    /**
     * Single-use: later with-calls on this builder throw NullPointerException.
     */
    public AzureCredentials build() {
      AzureCredentials tmp = this.mDelegate;
      this.mDelegate = null;
      return tmp;
    }

    /**
     * Overrides the preset default, and passing null clears it.
     */
    public Builder withStorageEndpoint(String pStorageEndpoint) {
      mDelegate.setStorageEndpoint(pStorageEndpoint);
      return this;
    }

    public Builder withAccount(String pAccount) {
      mDelegate.setAccount(pAccount);
      return this;
    }

    public Builder withKey(String pKey) {
      mDelegate.setKey(pKey);
      return this;
    }
  }

  // endregion
}
