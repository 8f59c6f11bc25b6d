/*
 * Holds the settings ATS uses to reach a cloud provider for one key: the subscription and transfer
 * server it belongs to, a secret, a name and description, a storage specification, a version,
 * created and modified change records and a license. It inherits getId and setId and starts both
 * equality and hashing from the superclass. New keys come from builder(); copy() starts a Builder
 * from clone(), which also duplicates the StorageSpec so that editing storage on the copy leaves
 * the original's storage alone. validate() checks only the id and secret, and toString goes
 * through Json.toStringSensitive, alongside the @Sensitive mark on getSecret.
 */
package com.valrinex.ats.api.model.v1.ak;

import com.valrinex.ats.api.model.v1.ChangeInfo;
import com.valrinex.ats.api.model.v1.ModelBase;
import com.valrinex.common.utils.Json;
import com.valrinex.common.utils.Sensitive;
import com.valrinex.common.utils.Validateable;
import com.valrinex.common.utils.Validator;

/**
 * {@link AccessKey} stores connection properties between ATS and the cloud provider.
 */
public class AccessKey extends ModelBase implements Validateable
{
    private String mSubscriptionId;
    private String mTransferServerId;
    private String mSecret;
    private String mName;
    private String mDescription;
    private StorageSpec mStorage;
    private long mVersion;
    private ChangeInfo mCreated;
    private ChangeInfo mModified;
    private License mLicense;

    @Override
    protected AccessKey clone()
    {
        try
        {
            // Only mStorage is cloned again here; mCreated, mModified and mLicense keep the
            // references super.clone returns. Wrapping CloneNotSupportedException in
            // RuntimeException lets this override drop the checked exception, which is why copy()
            // needs no try block.
            final AccessKey result = (AccessKey) super.clone();
            result.mStorage = mStorage == null ? null : mStorage.clone();
            return result;
        }
        catch (CloneNotSupportedException e)
        {
            throw new RuntimeException(e);
        }
    }

    public String getSubscriptionId()
    {
        return this.mSubscriptionId;
    }

    public void setSubscriptionId(String pSubscriptionID)
    {
        this.mSubscriptionId = pSubscriptionID;
    }

    public String getTransferServerId()
    {
        return this.mTransferServerId;
    }

    public void setTransferServerId(String pTransferServerId)
    {
        this.mTransferServerId = pTransferServerId;
    }

    @Sensitive
    public String getSecret()
    {
        return this.mSecret;
    }

    public void setSecret(String pSecret)
    {
        this.mSecret = pSecret;
    }

    public String getName()
    {
        return this.mName;
    }

    public void setName(String pName)
    {
        this.mName = pName;
    }

    public String getDescription()
    {
        return this.mDescription;
    }

    public void setDescription(String pDescription)
    {
        this.mDescription = pDescription;
    }

    public StorageSpec getStorage()
    {
        return this.mStorage;
    }

    /**
     * Sets the Storage Specification to use.
     * Don't reuse an existing {@link StorageSpec} instance !
     * @param pStorage The {@link StorageSpec} to use.
     */
    public void setStorage(final StorageSpec pStorage)
    {
        // The reference is stored as given, not copied, so a StorageSpec passed to two keys is
        // shared by both; only clone() and copy() give a key its own copy.
        this.mStorage = pStorage;
    }

    public long getVersion()
    {
        // No setter or Builder method in this class writes mVersion, so a key from builder()
        // reports 0 while one from copy() keeps the source key's version.
        return this.mVersion;
    }

    public ChangeInfo getCreated()
    {
        return mCreated;
    }

    private void setCreated(ChangeInfo pInfo)
    {
        mCreated = pInfo;
    }

    public ChangeInfo getModified()
    {
        return mModified;
    }

    private void setModified(ChangeInfo pInfo)
    {
        mModified = pInfo;
    }

    public License getLicense()
    {
        return mLicense;
    }

    private void setLicense(License pLicense)
    {
        mLicense = pLicense;
    }

    @Override
    public void validate() throws RuntimeException
    {
        // Checks the inherited id and the secret, both through Validator.notBlank; name, storage,
        // subscription and transfer server are not checked here, so a key that passes can still
        // have them null.
        Validator.notBlank("id", getId());
        Validator.notBlank("secret", mSecret);
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        // Starts from super.hashCode() so the inherited state counts, then folds in the ten local
        // fields with multiplier 31, null fields adding 0. The long version is reduced to an int
        // by XORing its high and low halves, so version 1 and version 4294967296 both contribute 1
        // (4294967296 ^ 1 = 4294967297, whose low 32 bits are 1).
        int result = super.hashCode();
        result = prime * result + (mCreated == null ? 0 : mCreated.hashCode());
        result = prime * result + (mDescription == null ? 0 : mDescription.hashCode());
        result = prime * result + (mLicense == null ? 0 : mLicense.hashCode());
        result = prime * result + (mModified == null ? 0 : mModified.hashCode());
        result = prime * result + (mName == null ? 0 : mName.hashCode());
        result = prime * result + (mSecret == null ? 0 : mSecret.hashCode());
        result = prime * result + (mStorage == null ? 0 : mStorage.hashCode());
        result = prime * result + (mSubscriptionId == null ? 0 : mSubscriptionId.hashCode());
        result = prime * result + (mTransferServerId == null ? 0 : mTransferServerId.hashCode());
        result = prime * result + (int) (mVersion ^ (mVersion >>> 32));
        return result;
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj) {
            return true;
        }
        // The superclass check runs first, so keys it considers different are rejected before any
        // local field is compared; the local comparison also covers the secret and the version.
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AccessKey other = (AccessKey) obj;
        if (mCreated == null) {
            if (other.mCreated != null) {
                return false;
            }
        } else if (!mCreated.equals(other.mCreated)) {
            return false;
        }
        if (mDescription == null) {
            if (other.mDescription != null) {
                return false;
            }
        } else if (!mDescription.equals(other.mDescription)) {
            return false;
        }
        if (mLicense == null) {
            if (other.mLicense != null) {
                return false;
            }
        } else if (!mLicense.equals(other.mLicense)) {
            return false;
        }
        if (mModified == null) {
            if (other.mModified != null) {
                return false;
            }
        } else if (!mModified.equals(other.mModified)) {
            return false;
        }
        if (mName == null) {
            if (other.mName != null) {
                return false;
            }
        } else if (!mName.equals(other.mName)) {
            return false;
        }
        if (mSecret == null) {
            if (other.mSecret != null) {
                return false;
            }
        } else if (!mSecret.equals(other.mSecret)) {
            return false;
        }
        if (mStorage == null) {
            if (other.mStorage != null) {
                return false;
            }
        } else if (!mStorage.equals(other.mStorage)) {
            return false;
        }
        if (mSubscriptionId == null) {
            if (other.mSubscriptionId != null) {
                return false;
            }
        } else if (!mSubscriptionId.equals(other.mSubscriptionId)) {
            return false;
        }
        if (mTransferServerId == null) {
            if (other.mTransferServerId != null) {
                return false;
            }
        } else if (!mTransferServerId.equals(other.mTransferServerId)) {
            return false;
        }
        if (mVersion != other.mVersion) {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        return Json.toStringSensitive(this);
    }

    /**
     * Returns an instance of {@link Builder} initialized with the values of
     * this instance. It the object is immutable but not final, this method is a
     * tool to quickly create a Builder that creates a slightly different object
     * while reusing most of the common attributes.
     *
     * @return a new instance of {@link Builder}
     */
    public Builder copy()
    {
        // clone() already gives the copy its own StorageSpec and throws no checked exception, so
        // the Builder edits a separate object; only the ChangeInfo and License references stay
        // shared with this key.
        return new Builder(clone());
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private AccessKey mDelegate;

        private Builder()
        {
            this(new AccessKey());
        }

        private Builder(final AccessKey pDelegate)
        {
            mDelegate = pDelegate;
        }

        public AccessKey build()
        {
            // Clearing the delegate makes the Builder single-use: a second build() returns null
            // and any later with-call throws NullPointerException.
            final AccessKey tmp = mDelegate;
            this.mDelegate = null;
            return tmp;
        }

        public Builder withId(String pId)
        {
            mDelegate.setId(pId);
            return this;
        }

        public Builder withSecret(String pSecret)
        {
            mDelegate.setSecret(pSecret);
            return this;
        }

        /**
         * The Builder has no method for the description or the version; the description can be set
         * with setDescription on the built key.
         */
        public Builder withName(String pName)
        {
            mDelegate.setName(pName);
            return this;
        }

        /**
         * Stores the given StorageSpec itself; as the setStorage note asks, pass a fresh instance
         * rather than one already held by another key.
         */
        public Builder withStorage(final StorageSpec pStorage)
        {
            mDelegate.setStorage(pStorage);
            return this;
        }

        public Builder withSubscriptionId(String pSubcriptionId)
        {
            mDelegate.setSubscriptionId(pSubcriptionId);
            return this;
        }

        public Builder withTransferServerId(String pTransferServerId)
        {
            mDelegate.setTransferServerId(pTransferServerId);
            return this;
        }

        public Builder withCreated(ChangeInfo pInfo)
        {
            mDelegate.setCreated(pInfo);
            return this;
        }

        public Builder withModified(ChangeInfo pInfo)
        {
            mDelegate.setModified(pInfo);
            return this;
        }

        public Builder withLicense(License pLicense)
        {
            mDelegate.setLicense(pLicense);
            return this;
        }
    }
}
