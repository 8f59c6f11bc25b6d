/*
 * Describes a Swift storage target as a container, a path inside it, and credentials. The full
 * path joins the first two as "/container/path", and setFullPath splits such a string back through
 * StorageSpecHelper. The constructor and setters are private, so other classes create and change
 * specs only through builder() or copy(). copy() gives the clone its own credentials, so the new
 * builder never edits the original's.
 */
package com.valrinex.ats.api.model.v1.ak;

import com.valrinex.common.utils.Validator;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class SoftLayerSwiftStorageSpec extends StorageSpec implements Cloneable {

  private SoftLayerSwiftCredentials mCredentials;
  private String mContainer;
  private String mPath;

  /**
   * Remember to update the {@link #hashCode()} and {@link #equals(Object)} methods when adding any
   * members.
   */

  private SoftLayerSwiftStorageSpec() {
    // Fixes the storage type for every instance; this constructor is reached only through the
    // builder.
    setType(StorageType.SOFTLAYER_SWIFT);
  }

  @Override
  protected SoftLayerSwiftStorageSpec clone() {
    final SoftLayerSwiftStorageSpec result = (SoftLayerSwiftStorageSpec) super.clone();
    // Copying the credentials through their builder gives the clone its own credentials object.
    // Unset credentials stay null in the clone.
    result.mCredentials = mCredentials == null ? null : mCredentials.copy().build();
    return result;
  }

  @Override
  @JsonIgnore
  public String getFullPath() {
    // A null container gives "" even when a path is set. Otherwise the path is appended as stored,
    // so it must begin with "/". Container "c" with path "/a/b" gives "/c/a/b"; a null path gives
    // "/c".
    if (mContainer == null) {
      return "";
    }
    return "/" + mContainer + (mPath == null ? "" : mPath);
  }

  @JsonIgnore
  public void setFullPath(final String pFullPath) {
    // Round-trips with getFullPath: "/c/a/b" gives container "c" and path "/a/b". Null or empty
    // input gives container "" and path "/".
    final StorageSpecHelper.FullPath p = StorageSpecHelper.getFullPath(pFullPath);
    setContainer(p.getBucket());
    setPath(p.getKeyAsPath());
  }

  @Override
  public SoftLayerSwiftCredentials getCredentials() {
    return mCredentials;
  }

  private void setCredentials(final SoftLayerSwiftCredentials pCredentials) {
    this.mCredentials = pCredentials;
  }

  public String getContainer() {
    return mContainer;
  }

  private void setContainer(final String pBucket) {
    this.mContainer = pBucket;
  }

  @Override
  public String getPath() {
    return mPath;
  }

  private void setPath(final String pPath) {
    this.mPath = pPath;
  }

  @Override
  public void validate() throws RuntimeException {
    // Only the credentials are required; container and path may be null.
    Validator.notNull("credentials", mCredentials);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    // Folds container, credentials and path after the superclass hash, in the same order equals
    // checks them.
    int result = super.hashCode();
    result = prime * result + ((mContainer == null) ? 0 : mContainer.hashCode());
    result = prime * result + ((mCredentials == null) ? 0 : mCredentials.hashCode());
    result = prime * result + ((mPath == null) ? 0 : mPath.hashCode());
    return result;
  }

  @Override
  public boolean equals(final Object pObj) {
    if (this == pObj) {
      return true;
    }
    if (!super.equals(pObj)) {
      return false;
    }
    if (getClass() != pObj.getClass()) {
      return false;
    }
    final SoftLayerSwiftStorageSpec other = (SoftLayerSwiftStorageSpec) pObj;
    if (mContainer == null) {
      if (other.mContainer != null) {
        return false;
      }
    } else if (!mContainer.equals(other.mContainer)) {
      return false;
    }
    if (mCredentials == null) {
      if (other.mCredentials != null) {
        return false;
      }
    } else if (!mCredentials.equals(other.mCredentials)) {
      return false;
    }
    if (mPath == null) {
      if (other.mPath != null) {
        return false;
      }
    } else if (!mPath.equals(other.mPath)) {
      return false;
    }
    return true;
  }

  public Builder copy() {
    return new Builder(clone());
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Single use: build() hands over the delegate and clears it.
   */
  public static class Builder {
    private SoftLayerSwiftStorageSpec mDelegate;

    private Builder(final SoftLayerSwiftStorageSpec pDelegate) {
      this.mDelegate = pDelegate;
    }

    private Builder() {
      this(new SoftLayerSwiftStorageSpec());
    }

    public SoftLayerSwiftStorageSpec build() {
      final SoftLayerSwiftStorageSpec tmp = mDelegate;
      this.mDelegate = null;
      return tmp;
    }

    public Builder withCredentials(final SoftLayerSwiftCredentials pCredentials) {
      mDelegate.setCredentials(pCredentials);
      return this;
    }

    public Builder withContainer(final String pContainer) {
      mDelegate.setContainer(pContainer);
      return this;
    }

    public Builder withPath(final String pPath) {
      mDelegate.setPath(pPath);
      return this;
    }
  }
}
