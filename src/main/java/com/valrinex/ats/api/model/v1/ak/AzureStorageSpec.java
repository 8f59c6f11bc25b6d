/*
 * Holds an Azure storage location made of a container, a path inside it and Azure credentials.
 * Instances come only from the nested Builder, either fresh through builder() or from an existing
 * spec through copy(). copy() wraps a clone whose credentials are rebuilt, so edits never reach
 * the original. The full path is built from the container and the path on read, and split back
 * into them on write. The container and credentials take part in validation, and all three fields
 * take part in equality.
 */
package com.valrinex.ats.api.model.v1.ak;

import com.valrinex.common.utils.Validator;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class AzureStorageSpec extends StorageSpec implements Cloneable {
    private String mContainer;
    private String mPath;
    private AzureCredentials mCredentials;

    /**
     * Private, so specs are created only through the Builder, which always starts from this fixed
     * AZURE type.
     */
    private AzureStorageSpec() {
        setType(StorageType.AZURE);
    }

    /**
     * Credentials are rebuilt through their own copy builder, so the clone does not share the
     * original's credentials object. Unset credentials stay null in the clone.
     */
    @Override
    protected AzureStorageSpec clone() {
        AzureStorageSpec result = (AzureStorageSpec)super.clone();
        result.mCredentials = mCredentials == null ? null : mCredentials.copy().build();

        return result;
    }

    /**
     * Joins the fields with no separator. Container "data" with path "/logs" gives "/data/logs",
     * and with a null path gives "/data". A path without a leading slash runs into the container
     * name ("logs" gives "/datalogs"). A null container gives "" whatever the path holds.
     */
    @Override
    @JsonIgnore
    public String getFullPath() {
        if (mContainer == null) {
            return "";
        }

        return '/' + mContainer + (mPath == null ? "" : mPath);
    }

    /**
     * StorageSpecHelper splits the input: its bucket part becomes the container and its key part
     * becomes the path, which getFullPath then joins again.
     */
    @JsonIgnore
    public void setFullPath(String pFullPath) {
        StorageSpecHelper.FullPath p = StorageSpecHelper.getFullPath(pFullPath);
        setContainer(p.getBucket());
        setPath(p.getKeyAsPath());
    }

    public String getContainer() {
        return mContainer;
    }

    @Override
    public String getPath() {
        return mPath;
    }

    @Override
    public AzureCredentials getCredentials() {
        return mCredentials;
    }

    private void setContainer(String pContainer) {
        mContainer = pContainer;
    }

    private void setPath(String pPath) {
        mPath = pPath;
    }

    private void setCredentials(AzureCredentials pCredentials) {
        mCredentials = pCredentials;
    }

    /**
     * The credentials are checked before the container, so when both are null the credentials
     * error is the one reported.
     */
    @Override
    public void validate() throws RuntimeException {
        Validator.notNull("credentials", mCredentials);
        Validator.notNull("container", mContainer);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((mContainer == null) ? 0 : mContainer.hashCode());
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

        // Requires the exact same class, so specs of different subclasses never compare equal.
        if (getClass() != pObj.getClass()) {
            return false;
        }

        AzureStorageSpec other = (AzureStorageSpec)pObj;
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

    /**
     * The builder wraps a clone, so changes go only to the copy.
     */
    public Builder copy() {
        return new Builder(clone());
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private AzureStorageSpec mDelegate;

        private Builder() {
            this(new AzureStorageSpec());
        }

        private Builder(AzureStorageSpec pDelegate) {
            mDelegate = pDelegate;
        }

        /**
         * Gives up the delegate, so a second build() returns null, and a with* call after build()
         * throws NullPointerException.
         */
        public AzureStorageSpec build() {
            AzureStorageSpec tmp = mDelegate;
            mDelegate = null;
            return tmp;
        }

        public Builder withContainer(String pContainer) {
            mDelegate.setContainer(pContainer);
            return this;
        }

        public Builder withPath(String pPath) {
            mDelegate.setPath(pPath);
            return this;
        }

        public Builder withCredentials(AzureCredentials pCredentials) {
            mDelegate.setCredentials(pCredentials);
            return this;
        }
    }
}
