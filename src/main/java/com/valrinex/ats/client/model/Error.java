package com.valrinex.ats.client.model;

import com.valrinex.common.utils.Json;

/**
 * Error information returned by the API.
 *
 */
public class Error
    implements Cloneable {

  /**
   * description
   */
  private String mDescription;
  /**
   * type
   */
  private String mType;
  /**
   * detail
   */
  private String mDetails;

  public String getDescription() {
    return mDescription;
  }

  private void setDescription(final String pDescription) {
    mDescription = pDescription;
  }

  public String getType() {
    return mType;
  }

  public String getDetails() {
    return mDetails;
  }

  private void setType(final String pType) {
    mType = pType;
  }

  private void setDetails(final String pDetails) {
    mDetails = pDetails;
  }

  @Override
  public String toString() {
    // Error does not override equals or hashCode, so instances compare by identity.
    return Json.toString(this);
  }

  public Builder copy() {
    try {
      // The clone is shallow. All fields are immutable Strings, so editing the copy's builder
      // leaves the original untouched.
      return new Builder((Error) this.clone());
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

    private Error m_Delegate;

    private Builder() {
      this(new Error());
    }

    private Builder(final Error p_Delegate) {
      m_Delegate = p_Delegate;
    }

    /**
     * @return delegate without the builder.
     */
    public Error build() {
      final Error tmp = m_Delegate;
      // The builder gives up its object here. Any later with* call throws NullPointerException.
      m_Delegate = null;
      return tmp;
    }

    /**
     * Add {@link Error#getDescription()} information to the builder.
     *
     * @return this builder.
     */
    public Builder withDescription(final String pDescription) {
      m_Delegate.setDescription(pDescription);
      return this;
    }

    /**
     * Add {@link Error#getType()} information to the builder.
     *
     * @return this builder.
     */
    public Builder withType(final String pType) {
      m_Delegate.setType(pType);
      return this;
    }

    /**
     * Add {@link Error#getDetails()} information to the builder.
     *
     * @return this builder.
     */
    public Builder withDetails(final String pDetails) {
      m_Delegate.setDetails(pDetails);
      return this;
    }
  }

}
