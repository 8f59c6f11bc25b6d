/*
 * Describes an Azure Files location as a path plus AzureFilesCredentials, with the type set to
 * AZURE_FILES at construction. The path is treated as already complete, so the full-path accessors
 * pass it through unchanged. copy() clones the spec and replaces the credentials with the result
 * of their own copy builder. The single-use Builder writes fields directly. validate() checks only
 * that credentials are present.
 */
package com.valrinex.ats.api.model.v1.ak;

import com.valrinex.common.utils.Validator;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class AzureFilesStorageSpec extends StorageSpec implements Cloneable {

    //region fields
    private String mPath;
    private AzureFilesCredentials mCredentials;
    //endregion

    //region constructors
    public AzureFilesStorageSpec() {
        // The constructor is public, unlike the S3 spec's, so instances can also be created
        // without the builder.
        setType(StorageType.AZURE_FILES);
    }
    //endregion

    //region copy support
    @Override
    protected AzureFilesStorageSpec clone() {
        AzureFilesStorageSpec result = (AzureFilesStorageSpec) super.clone();
        // Replaces the credentials reference with the result of their copy builder. Unset
        // credentials stay null in the copy.
        result.mCredentials = mCredentials == null ? null : mCredentials.copy().build();
        return result;
    }

    public void setCredentials(AzureFilesCredentials pCredentials) {
        mCredentials = pCredentials;
    }
    //endregion

    //region getters/setters
    @Override
    public AzureFilesCredentials getCredentials() {
        return mCredentials;
    }

    @Override
    public void validate() throws RuntimeException {
        // A spec with a null path still passes validation.
        Validator.notNull("credentials", mCredentials);
    }

    @Override
    public String getPath() {
        return mPath;
    }

    /**
     * Package-private: outside the package the path is set through the builder or setFullPath.
     */
    void setPath(String pPath) {
        mPath = pPath;
    }

    @Override
    @JsonIgnore
    public String getFullPath() {
        // No bucket prefix is added, so setFullPath("x") followed by getFullPath() returns "x".
        return getPath();
    }

    @JsonIgnore
    public void setFullPath(String pFullPath) {
        //path already full
        setPath(pFullPath);
    }
    //endregion

    //region object operations
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Seeds with the base-class hash, then folds in credentials and path, matching the fields
        // equals compares.
        result = prime * result + (mCredentials == null ? 0 : mCredentials.hashCode());
        result = prime * result + (mPath == null ? 0 : mPath.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        AzureFilesStorageSpec other = (AzureFilesStorageSpec) obj;
        if (mCredentials == null) {
            if (other.mCredentials != null)
                return false;
        } else if (!mCredentials.equals(other.mCredentials))
            return false;
        if (mPath == null) {
            if (other.mPath != null)
                return false;
        } else if (!mPath.equals(other.mPath))
            return false;
        return true;
    }
    //endregion

    //region copy support
    public Builder copy() {
        // The clone already has its own credentials, so edits through the returned builder leave
        // this spec's fields unchanged.
        return new Builder(this.clone());
    }
    //endregion

    //region builder
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private AzureFilesStorageSpec mDelegate;

        private Builder() {
            this(new AzureFilesStorageSpec());
        }

        private Builder(AzureFilesStorageSpec pDelegate) {
            mDelegate = pDelegate;
        }

        /**
         * Single-use: hands out the mutated instance and drops it, so later with-calls throw
         * NullPointerException.
         */
        public AzureFilesStorageSpec build() {
            AzureFilesStorageSpec tmp = mDelegate;
            mDelegate = null;
            return tmp;
        }

        public Builder withPath(String pPath) {
            // Writes the field directly. This has the same effect as setPath, which is a plain
            // assignment.
            mDelegate.mPath = pPath;
            return this;
        }

        public Builder withCredentials(AzureFilesCredentials pCredentials) {
            mDelegate.mCredentials = pCredentials;
            return this;
        }
    }
    //endregion
}
