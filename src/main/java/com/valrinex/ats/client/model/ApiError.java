/*
 * Wraps one Error as the API's error response, with value equality over that Error and JSON
 * rendering through Json.toString. builder() starts from an empty instance, while copy() starts
 * from a clone, so build() returns a new object and leaves the original untouched.
 */
package com.valrinex.ats.client.model;

import com.valrinex.common.utils.Json;

/**
 * Error response of the API.
 *
 */
public class ApiError
    implements Cloneable {

  private Error mError;

  private ApiError() {
  }

  public Error getError() {
    return mError;
  }

  private void setError(final Error pError) {
    mError = pError;
  }

  @Override
  public String toString() {
    return Json.toString(this);
  }

  /**
   * Hash and equality depend on mError alone, so two responses with equal Error values, or both
   * with none, match.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((mError == null) ? 0 : mError.hashCode());
    return result;
  }

  @Override
  public boolean equals(final Object p_Obj) {
    if (this == p_Obj) {
      return true;
    }
    if (p_Obj == null) {
      return false;
    }
    if (getClass() != p_Obj.getClass()) {
      return false;
    }
    final ApiError other = (ApiError) p_Obj;
    if (mError == null) {
      if (other.mError != null) {
        return false;
      }
    } else if (!mError.equals(other.mError)) {
      return false;
    }
    return true;
  }

  /**
   * Object.clone is shallow, so the copy shares the same Error instance; withError on the returned
   * builder replaces that reference rather than altering the shared Error.
   */
  public Builder copy() {
    try {
      return new Builder((ApiError) this.clone());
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

    private ApiError mDelegate;

    private Builder() {
      this(new ApiError());
    }

    private Builder(final ApiError pDelegate) {
      mDelegate = pDelegate;
    }

    /**
     * @return delegate without the builder.
     */
    public ApiError build() {
      // Dropping the delegate makes each builder yield one object: afterwards build returns null
      // and withError throws NullPointerException.
      final ApiError tmp = mDelegate;
      mDelegate = null;
      return tmp;
    }

    /**
     * Add {@link ApiError#getError()} information to the builder.
     *
     * @return this builder.
     */
    public Builder withError(final Error pError) {
      mDelegate.setError(pError);
      return this;
    }
  }
}
