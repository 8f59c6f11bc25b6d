/*
 * Holds an Azure storage location given by a path and SAS credentials. The private constructor
 * fixes the storage type, so instances come only from the nested Builder. The Builder's setters
 * write into one delegate spec, and build() hands that spec over. copy() starts a Builder from a
 * clone whose credentials are rebuilt, so the copy can be edited without touching the original.
 * equals and hashCode combine the parent's state with the credentials and the path.
 */
package com.valrinex.ats.api.model.v1.ak;

import com.valrinex.common.utils.Validator;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class AzureSASStorageSpec extends StorageSpec implements Cloneable {
    private String mPath;
    private AzureSASCredentials mCredentials;

    /**
     * Private, so the builder is the only way to get an instance; this class never changes the
     * type set here.
     */
    private AzureSASStorageSpec() {
        setType(StorageType.AZURE_SAS);
    }

    /**
     * Credentials are rebuilt through their own copy builder, so the clone and the original do not
     * share one credentials object. Unset credentials stay null in the clone.
     */
    @Override
    protected AzureSASStorageSpec clone() {
        AzureSASStorageSpec result = (AzureSASStorageSpec)super.clone();
        result.mCredentials = mCredentials == null ? null : mCredentials.copy().build();

        return result;
    }

    @Override
    @JsonIgnore
    public String getFullPath() {
        return mPath;
    }

    /**
     * Parses the input through StorageSpecHelper and keeps only its key part as the path; the
     * bucket part is dropped because this spec has no container field.
     */
    @JsonIgnore
    public void setFullPath(String pFullPath) {
        StorageSpecHelper.FullPath p = StorageSpecHelper.getFullPath(pFullPath);
        setPath(p.getKeyAsPath());
    }

    @Override
    public String getPath() {
        return mPath;
    }

    @Override
    public AzureSASCredentials getCredentials() {
        return mCredentials;
    }

    private void setPath(String pPath) {
        mPath = pPath;
    }

    private void setCredentials(AzureSASCredentials pCredentials) {
        mCredentials = pCredentials;
    }

    /**
     * Only the credentials are checked; a null path passes validation.
     */
    @Override
    public void validate() throws RuntimeException {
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
    public boolean equals(Object pObj) {
        if (this == pObj) {
            return true;
        }

        if (!super.equals(pObj)) {
            return false;
        }

        // Requires the exact same class, so a subclass instance with equal fields still compares
        // unequal.
        if (getClass() != pObj.getClass()) {
            return false;
        }

        AzureSASStorageSpec other = (AzureSASStorageSpec)pObj;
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
     * The builder wraps a clone, so its with* calls change only the copy.
     */
    public Builder copy() {
        return new Builder(clone());
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private AzureSASStorageSpec mDelegate;

        private Builder() {
            this(new AzureSASStorageSpec());
        }

        private Builder(AzureSASStorageSpec pDelegate) {
            mDelegate = pDelegate;
        }

        /**
         * Clears the delegate after handing it out, so the builder works once: a second build()
         * returns null, and a with* call after build() throws NullPointerException.
         */
        public AzureSASStorageSpec build() {
            AzureSASStorageSpec tmp = mDelegate;
            mDelegate = null;
            return tmp;
        }

        public Builder withPath(String pPath) {
            mDelegate.setPath(pPath);
            return this;
        }

        public Builder withCredentials(AzureSASCredentials pCredentials) {
            mDelegate.setCredentials(pCredentials);
            return this;
        }
    }
}
