/*
 * Holds the server URL and two HTTP timeouts for the ATS client in an object that only its Builder
 * can change, since every setter is private. builder() starts from the defaults. copy() clones an
 * existing config into a new builder, so the original stays unchanged. Builder.build() hands over
 * the object and clears the builder, so each builder yields at most one config. equals and
 * hashCode compare all three fields and treat null as an ordinary value.
 */
package com.valrinex.ats.client;

import com.castify.common.datatype.DurationSpec;

/**
 * ATS API Client configuration.
 */
public class AtsApiClientConfig implements Cloneable {
  private String mUrl = "https://ats.example";
  private DurationSpec mHttpConnectTimeout = DurationSpec.from("10s");
  private DurationSpec mHttpReadTimeout = DurationSpec.from("30s");

  /**
   * @return ATS URL, by default https://ats.example
   */
  public String getUrl() {
    return mUrl;
  }

  /**
   * The private setters mean a config returned by build() can no longer be changed through this
   * class.
   */
  private void setUrl(String p_Url) {
    mUrl = p_Url;
  }

  /**
   * @return connection timeout, 10s by default.
   */
  public DurationSpec getHttpConnectTimeout() {
    return mHttpConnectTimeout;
  }

  private void setHttpConnectTimeout(DurationSpec pHttpConnectTimeout) {
    mHttpConnectTimeout = pHttpConnectTimeout;
  }

  /**
   * @return read timeout, 30s by default.
   */
  public DurationSpec getHttpReadTimeout() {
    return mHttpReadTimeout;
  }

  private void setHttpReadTimeout(DurationSpec pHttpReadTimeout) {
    mHttpReadTimeout = pHttpReadTimeout;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // This hashes the same three fields that equals compares, so equal configs get equal hashes; a
    // null field contributes 0.
    result = prime * result + (mHttpConnectTimeout == null ? 0 : mHttpConnectTimeout.hashCode());
    result = prime * result + (mHttpReadTimeout == null ? 0 : mHttpReadTimeout.hashCode());
    result = prime * result + (mUrl == null ? 0 : mUrl.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object p_Obj) {
    // The null checks on each field let two configs that both lack a field still compare equal.
    if (this == p_Obj) {
      return true;
    }
    if (p_Obj == null) {
      return false;
    }
    if (getClass() != p_Obj.getClass()) {
      return false;
    }
    AtsApiClientConfig other = (AtsApiClientConfig) p_Obj;
    if (mHttpConnectTimeout == null) {
      if (other.mHttpConnectTimeout != null) {
        return false;
      }
    } else if (!mHttpConnectTimeout.equals(other.mHttpConnectTimeout)) {
      return false;
    }
    if (mHttpReadTimeout == null) {
      if (other.mHttpReadTimeout != null) {
        return false;
      }
    } else if (!mHttpReadTimeout.equals(other.mHttpReadTimeout)) {
      return false;
    }
    if (mUrl == null) {
      if (other.mUrl != null) {
        return false;
      }
    } else if (!mUrl.equals(other.mUrl)) {
      return false;
    }
    return true;
  }

  /**
   * @return builder based on this configuration.
   */
  public Builder copy() {
    // Object.clone makes a field-by-field copy, so the new builder shares the DurationSpec
    // instances. Because the class implements Cloneable, clone does not throw here; the catch only
    // exists to satisfy the checked signature.
    try {
      return new Builder((AtsApiClientConfig) this.clone());
    } catch (CloneNotSupportedException ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * @return builder with default configuration.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Configuration builder.
   */
  public static class Builder {
    private AtsApiClientConfig m_Delegate;

    private Builder() {
      // The fresh instance starts from the field initialisers, that is, the default URL and the
      // 10s and 30s timeouts.
      this(new AtsApiClientConfig());
    }

    private Builder(AtsApiClientConfig p_Delegate) {
      m_Delegate = p_Delegate;
    }

    /**
     * @return configured configuration, leaving empty.
     */
    public AtsApiClientConfig build() {
      // After this, m_Delegate is null. A second build() returns null, and any with... call throws
      // NullPointerException, so a builder must not be reused.
      AtsApiClientConfig tmp = m_Delegate;
      m_Delegate = null;
      return tmp;
    }

    /**
     * @param pUrl API server URL.
     * @return configuration builder
     */
    public Builder withUrl(String pUrl) {
      // Each with... call changes the object being built in place and returns the same builder, so
      // calls can be chained.
      m_Delegate.setUrl(pUrl);
      return this;
    }

    /**
     * @param pHttpConnectTimeout connnection timeout
     * @return configuration builder
     */
    public Builder withHttpConnectTimeout(DurationSpec pHttpConnectTimeout) {
      m_Delegate.setHttpConnectTimeout(pHttpConnectTimeout);
      return this;
    }

    /**
     * @param pHttpReadTimeout - read timeout
     * @return configuration builder
     */
    public Builder withHttpReadTimeout(DurationSpec pHttpReadTimeout) {
      m_Delegate.setHttpReadTimeout(pHttpReadTimeout);
      return this;
    }

  }
}
