/*
 * Holds the settings for an IBM Swift storage target: a path and a credentials object that is
 * either simple API-key auth or Keystone v3 auth. When reading JSON, Jackson picks the credentials
 * subclass from their "type" property. Each subclass constructor writes the matching type, so
 * hand-built credentials carry it too. Specs and credentials are made or changed through
 * single-use builders. copy() clones first, so its builder edits a separate object whose
 * credentials are cloned as well. equals and hashCode cover the path and every credential field,
 * including the type, on top of what the superclass compares.
 */
package com.valrinex.ats.api.model.v1.ak;

import com.valrinex.common.utils.Sensitive;
import com.valrinex.common.utils.Validator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

public class IbmSwiftStorageSpec extends StorageSpec implements Cloneable {
  /**
   * Discriminator values for the credentials' "type" property. Both the JsonSubTypes mapping and
   * the credential constructors use them, so changing one value changes what JSON is accepted and
   * written.
   */
  public static final String TYPE_V1 = "v1";
  public static final String TYPE_KEYSTONE_V3 = "keystone_v3";

  private String mPath;
  private IbmCloudCredentials mCredentials;

  public IbmSwiftStorageSpec() {
    // Fixes the storage type for every spec made through this constructor, including those made by
    // builder().
    setType(StorageType.IBM_SWIFT);
  }

  @Override
  protected IbmSwiftStorageSpec clone() {
    // The superclass copy still shares the credentials reference. Swapping in a credentials clone
    // keeps edits made through copy() from reaching the original. Credential fields are all
    // Strings, so their shallow clone shares nothing that can change.
    final IbmSwiftStorageSpec result = (IbmSwiftStorageSpec) super.clone();
    result.mCredentials = mCredentials == null ? null : mCredentials.clone();
    return result;
  }

  @Override
  public IbmCloudCredentials getCredentials() {
    return mCredentials;
  }

  /**
   * Package-private, so code outside this package sets credentials only through the builder.
   */
  void setCredentials(IbmCloudCredentials pCredentials) {
    this.mCredentials = pCredentials;
  }

  @Override
  public String getPath() {
    return mPath;
  }

  public void setPath(String pPath) {
    this.mPath = pPath;
  }

  @Override
  @JsonIgnore
  public String getFullPath() {
    return mPath;
  }

  /**
   * Stores the argument as-is; unlike the SoftLayer spec, it is not split into container and path.
   */
  public void setFullPath(final String pPath) {
    this.mPath = pPath;
  }

  @Override
  public void validate() throws IllegalStateException {
    Validator.notNull("credentials", mCredentials);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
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
    final IbmSwiftStorageSpec other = (IbmSwiftStorageSpec) pObj;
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

  /**
   * Clones before wrapping, so the returned builder edits a separate spec and leaves this one
   * unchanged.
   */
  public Builder copy() {
    return new Builder(clone());
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Writes straight into one delegate spec. build() hands the delegate over and clears it, so any
   * with call after build() throws NullPointerException, and a second build() returns null.
   */
  public static class Builder {
    private IbmSwiftStorageSpec mDelegate;

    private Builder(final IbmSwiftStorageSpec p_Delegate) {
      this.mDelegate = p_Delegate;
    }

    private Builder() {
      this(new IbmSwiftStorageSpec());
    }

    public IbmSwiftStorageSpec build() {
      final IbmSwiftStorageSpec tmp = mDelegate;
      this.mDelegate = null;
      return tmp;
    }

    public Builder withPath(final String pPath) {
      mDelegate.mPath = pPath;
      return this;
    }

    public Builder withCredentials(final IbmCloudCredentials pCredentials) {
      // Stores the reference as given, so the caller and the spec share that credentials object.
      mDelegate.mCredentials = pCredentials;
      return this;
    }
  }

  /**
   * Jackson reads the "type" property to choose SimpleAuth for "v1" or KeystoneV3 for
   * "keystone_v3". With visible = true, the value is also passed on to the object rather than
   * dropped after dispatch.
   */
  @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", visible = true)
  @JsonSubTypes({@JsonSubTypes.Type(value = SimpleAuth.class, name = TYPE_V1),
      @JsonSubTypes.Type(value = KeystoneV3.class, name = TYPE_KEYSTONE_V3)})
  public abstract static class IbmCloudCredentials implements Credentials, Cloneable {
    private String mType;

    // Each subclass decides which of its fields are required. Being package-private, it can only
    // be called from this package.
    abstract void validate();

    public String getType() {
      return mType;
    }

    void setType(String pType) {
      this.mType = pType;
    }

    @Override
    protected IbmCloudCredentials clone() {
      try {
        // Object.clone succeeds here because the class implements Cloneable. The checked exception
        // is rethrown unchecked only to fit the signature.
        return (IbmCloudCredentials) super.clone();
      } catch (CloneNotSupportedException e) {
        throw new IllegalStateException(e);
      }
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((mType == null) ? 0 : mType.hashCode());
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
      IbmCloudCredentials other = (IbmCloudCredentials) obj;
      if (mType == null) {
        if (other.mType != null) {
          return false;
        }
      } else if (!mType.equals(other.mType)) {
        return false;
      }
      return true;
    }

    // Each subclass returns its own builder type, preloaded with a clone of itself.
    public abstract IbmCloudCredentialsBuilder copy();

    public abstract static class IbmCloudCredentialsBuilder {
      public abstract IbmCloudCredentials build();
    }
  }

  /**
   * API-key login made of endpoint, user name and key; validate() requires all three.
   */
  public static class SimpleAuth extends IbmCloudCredentials {

    private String mAuthenticationEndpoint;
    private String mUsername;
    private String mApiKey;

    public SimpleAuth() {
      // Every instance carries its type, including those made by builder().
      setType(TYPE_V1);
    }

    @Override
    protected SimpleAuth clone() {
      return (SimpleAuth) super.clone();
    }

    public String getAuthenticationEndpoint() {
      return mAuthenticationEndpoint;
    }

    void setAuthenticationEndpoint(String pAuthenticationEndpoint) {
      this.mAuthenticationEndpoint = pAuthenticationEndpoint;
    }

    public String getUsername() {
      return mUsername;
    }

    void setUsername(String pUsername) {
      this.mUsername = pUsername;
    }

    @Sensitive
    public String getApiKey() {
      return mApiKey;
    }

    void setApiKey(String pApiKey) {
      this.mApiKey = pApiKey;
    }

    @Override
    void validate() {
      // Fields are checked in a fixed order and the first missing one throws. A SimpleAuth missing
      // both user name and key reports only the user name.
      if (StorageSpec.isEmpty(mUsername)) {
        throw new IllegalStateException("Missing user name");
      }
      if (StorageSpec.isEmpty(mApiKey)) {
        throw new IllegalStateException("Missing api key");
      }
      if (StorageSpec.isEmpty(mAuthenticationEndpoint)) {
        throw new IllegalStateException("Missing authentication end point");
      }
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      // Starts from the type hash in the base class. The field order here (key, endpoint, user
      // name) matches equals.
      int result = super.hashCode();
      result = prime * result + ((mApiKey == null) ? 0 : mApiKey.hashCode());
      result =
          prime * result + ((mAuthenticationEndpoint == null) ? 0 : mAuthenticationEndpoint.hashCode());
      result = prime * result + ((mUsername == null) ? 0 : mUsername.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (!super.equals(obj)) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      SimpleAuth other = (SimpleAuth) obj;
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

    public static SaBuilder builder() {
      return new SaBuilder();
    }

    @Override
    public SaBuilder copy() {
      return new SaBuilder(clone());
    }

    /**
     * Constructors are package-private and reached through builder() and copy(). Like the other
     * builders, it cannot be used again after build().
     */
    public static class SaBuilder extends IbmCloudCredentialsBuilder {
      private SimpleAuth mDelegate;

      SaBuilder() {
        this(new SimpleAuth());
      }

      SaBuilder(final SimpleAuth pDelegate) {
        this.mDelegate = pDelegate;
      }

      @Override
      public SimpleAuth build() {
        final SimpleAuth tmp = mDelegate;
        mDelegate = null;
        return tmp;
      }

      public SaBuilder withAuthenticationEndpoint(final String pAuthenticationEndpoint) {
        mDelegate.mAuthenticationEndpoint = pAuthenticationEndpoint;
        return this;
      }

      public SaBuilder withUsername(final String pUsername) {
        mDelegate.mUsername = pUsername;
        return this;
      }

      public SaBuilder withApiKey(final String pApiKey) {
        mDelegate.mApiKey = pApiKey;
        return this;
      }
    }
  }

  /**
   * Keystone v3 login. Its fields have public setters, and validate() accepts any combination of
   * them.
   */
  public static class KeystoneV3 extends IbmCloudCredentials {
    private String mAuthenticationEndpoint;
    private String mProjectId;
    private String mRegion;
    private String mUserId;
    private String mPassword;

    public KeystoneV3() {
      // Every instance carries its type, including those made by builder().
      setType(TYPE_KEYSTONE_V3);
    }

    @Override
    protected KeystoneV3 clone() {
      return (KeystoneV3) super.clone();
    }

    @Override
    void validate() throws IllegalStateException {
      //Nothing to validate
    }

    @JsonIgnore
    public boolean hasUserId() {
      return !StorageSpec.isEmpty(mUserId);
    }

    @JsonIgnore
    public boolean hasPassword() {
      return !StorageSpec.isEmpty(mPassword);
    }

    public String getAuthenticationEndpoint() {
      return mAuthenticationEndpoint;
    }

    public void setAuthenticationEndpoint(String pAuthUrl) {
      mAuthenticationEndpoint = pAuthUrl;
    }

    public String getProjectId() {
      return mProjectId;
    }

    public void setProjectId(String pProjectId) {
      mProjectId = pProjectId;
    }

    public String getRegion() {
      return mRegion;
    }

    public void setRegion(String pRegion) {
      mRegion = pRegion;
    }

    public String getUserId() {
      return mUserId;
    }

    public void setUserId(String pUserId) {
      mUserId = pUserId;
    }

    @Sensitive
    public String getPassword() {
      return mPassword;
    }

    public void setPassword(String pPassword) {
      mPassword = pPassword;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      // Starts from the type hash. The five fields follow the same order as equals.
      int result = super.hashCode();
      result =
          prime * result + ((mAuthenticationEndpoint == null) ? 0 : mAuthenticationEndpoint.hashCode());
      result = prime * result + ((mPassword == null) ? 0 : mPassword.hashCode());
      result = prime * result + ((mProjectId == null) ? 0 : mProjectId.hashCode());
      result = prime * result + ((mRegion == null) ? 0 : mRegion.hashCode());
      result = prime * result + ((mUserId == null) ? 0 : mUserId.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (!super.equals(obj)) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      KeystoneV3 other = (KeystoneV3) obj;
      if (mAuthenticationEndpoint == null) {
        if (other.mAuthenticationEndpoint != null) {
          return false;
        }
      } else if (!mAuthenticationEndpoint.equals(other.mAuthenticationEndpoint)) {
        return false;
      }
      if (mPassword == null) {
        if (other.mPassword != null) {
          return false;
        }
      } else if (!mPassword.equals(other.mPassword)) {
        return false;
      }
      if (mProjectId == null) {
        if (other.mProjectId != null) {
          return false;
        }
      } else if (!mProjectId.equals(other.mProjectId)) {
        return false;
      }
      if (mRegion == null) {
        if (other.mRegion != null) {
          return false;
        }
      } else if (!mRegion.equals(other.mRegion)) {
        return false;
      }
      if (mUserId == null) {
        if (other.mUserId != null) {
          return false;
        }
      } else if (!mUserId.equals(other.mUserId)) {
        return false;
      }
      return true;
    }

    @Override
    public KeystoneV3Builder copy() {
      return new KeystoneV3Builder(clone());
    }

    public static KeystoneV3Builder builder() {
      return new KeystoneV3Builder();
    }

    /**
     * Single use: build() clears the delegate, as in the other builders.
     */
    public static class KeystoneV3Builder extends IbmCloudCredentialsBuilder {
      private KeystoneV3 mDelegate;

      private KeystoneV3Builder() {
        this(new KeystoneV3());
      }

      private KeystoneV3Builder(final KeystoneV3 p_Delegate) {
        this.mDelegate = p_Delegate;
      }

      @Override
      public KeystoneV3 build() {
        final KeystoneV3 tmp = mDelegate;
        this.mDelegate = null;
        return tmp;
      }

      public KeystoneV3Builder withAuthUrl(final String pAuthUrl) {
        // Fills the authentication endpoint field, which is read back through
        // getAuthenticationEndpoint.
        mDelegate.mAuthenticationEndpoint = pAuthUrl;
        return this;
      }

      public KeystoneV3Builder withProjectId(final String pProjectId) {
        mDelegate.mProjectId = pProjectId;
        return this;
      }

      public KeystoneV3Builder withRegion(final String pRegion) {
        mDelegate.mRegion = pRegion;
        return this;
      }

      public KeystoneV3Builder withUserId(final String pUserId) {
        mDelegate.mUserId = pUserId;
        return this;
      }

      public KeystoneV3Builder withPassword(final String pPassword) {
        mDelegate.mPassword = pPassword;
        return this;
      }
    }
  }
}
