/*
 * Describes a Google Cloud Storage location: a path, an optional storage endpoint, Google
 * credentials and a per-compose segment limit. It can be created with its public constructor and
 * setters or through the Builder. copy() wraps a clone whose credentials are rebuilt through
 * GoogleCredentials.copy(), so the copy is independent of the original. The full path is the plain
 * path, with no bucket split. All four fields plus the parent's state take part in equals and
 * hashCode.
 */
package com.valrinex.ats.api.model.v1.ak;

import com.valrinex.common.utils.Validator;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class GoogleGcsStorageSpec extends StorageSpec implements Cloneable {

    private String mPath;
    private String mStorageEndpoint;
    private GoogleCredentials mCredentials;
    /**
     * Defaults to 1024 unless withMaxSegmentsPerCompose or the setter changes it; no range is
     * enforced, so zero or negative values are stored as given.
     */
    private int mMaxSegmentsPerCompose = 1024;

    /**
     * Public, unlike the other specs' constructors, so an instance can also be made directly and
     * filled through the setters.
     */
    public GoogleGcsStorageSpec() {
        setType(StorageType.GOOGLE_GCS);
    }

    /**
     * Credentials are rebuilt through their own copy builder, so the clone does not share the
     * original's credentials object. Unset credentials stay null in the clone.
     */
    @Override
    protected GoogleGcsStorageSpec clone() {
        GoogleGcsStorageSpec result = (GoogleGcsStorageSpec)super.clone();
        result.mCredentials = mCredentials == null ? null : mCredentials.copy().build();

        return result;
    }

    /**
     * Returns the path as is; unlike the Azure spec, no container is put in front of it.
     */
    @Override
    @JsonIgnore
    public String getFullPath() {
        return getPath();
    }

    /**
     * Stores the input unchanged as the path, without parsing it through StorageSpecHelper.
     */
    @JsonIgnore
    public void setFullPath(String pFullPath) {
        setPath(pFullPath);
    }

    /**
     * Only the credentials are required; the path and the endpoint may be null.
     */
    @Override
    public void validate() throws RuntimeException {
        Validator.notNull("credentials", mCredentials);
    }

    /**
     * Declared with the wider Credentials type, although the field always holds a
     * GoogleCredentials.
     */
    @Override
    public Credentials getCredentials() {
        return mCredentials;
    }

    @Override
    public String getPath() {
        return mPath;
    }

    public void setPath(String pPath) {
        mPath = pPath;
    }

    public String getStorageEndpoint() {
        return mStorageEndpoint;
    }

    public void setStorageEndpoint(String pStorageEndpoint) {
        mStorageEndpoint = pStorageEndpoint;
    }

    public int getMaxSegmentsPerCompose() {
        return mMaxSegmentsPerCompose;
    }

    public void setMaxSegmentsPerCompose(int pMaxSegmentsPerCompose) {
        mMaxSegmentsPerCompose = pMaxSegmentsPerCompose;
    }

    public void setCredentials(GoogleCredentials pCredentials) {
        mCredentials = pCredentials;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((mCredentials == null) ? 0 : mCredentials.hashCode());
        // The int limit is added without hashing, so the default adds 1024 at this step.
        result = prime * result + mMaxSegmentsPerCompose;
        result = prime * result + ((mPath == null) ? 0 : mPath.hashCode());
        result = prime * result + ((mStorageEndpoint == null) ? 0 : mStorageEndpoint.hashCode());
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
        // Requires the exact class, so subclass instances are never equal to this spec.
        if (getClass() != pObj.getClass()) {
            return false;
        }

        GoogleGcsStorageSpec other = (GoogleGcsStorageSpec)pObj;
        if (mCredentials == null) {
            if (other.mCredentials != null) {
                return false;
            }
        } else if (!mCredentials.equals(other.mCredentials)) {
            return false;
        }
        if (mMaxSegmentsPerCompose != other.mMaxSegmentsPerCompose) {
            return false;
        }
        if (mPath == null) {
            if (other.mPath != null) {
                return false;
            }
        } else if (!mPath.equals(other.mPath)) {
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

    /**
     * The builder edits a clone with its own credentials, leaving this spec untouched.
     */
    public Builder copy() {
        return new Builder(clone());
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private GoogleGcsStorageSpec mDelegate;

        private Builder() {
            this(new GoogleGcsStorageSpec());
        }

        private Builder(GoogleGcsStorageSpec pDelegate) {
            mDelegate = pDelegate;
        }

        /**
         * Gives up the delegate, so a second build() returns null, and a with* call afterwards
         * throws NullPointerException.
         */
        public GoogleGcsStorageSpec build() {
            GoogleGcsStorageSpec tmp = mDelegate;
            mDelegate = null;
            return tmp;
        }

        /**
         * Builder methods write the fields directly, the same way the public setters do.
         */
        public Builder withPath(String pPath) {
            mDelegate.mPath = pPath;
            return this;
        }

        public Builder withStorageEndpoint(String pStorageEndpoint) {
            mDelegate.mStorageEndpoint = pStorageEndpoint;
            return this;
        }

        public Builder withCredentials(GoogleCredentials pCredentials) {
            mDelegate.mCredentials = pCredentials;
            return this;
        }

        public Builder withMaxSegmentsPerCompose(int pMaxSegmentsPerCompose) {
            mDelegate.mMaxSegmentsPerCompose = pMaxSegmentsPerCompose;
            return this;
        }
    }
}
