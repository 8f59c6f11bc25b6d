/*
 * Describes an S3 storage location: endpoint, AWS credentials, bucket, key path, storage class and
 * server-side encryption settings. The constructor sets the type to AWS_S3. Instances are made
 * only through the single-use Builder from builder() or copy(). copy() clones the spec and gives
 * it its own credentials object. The full-path accessors join or split the bucket and path.
 * Storage class and encryption store null for their default values, and the "real" accessors map
 * that null back to STANDARD or NONE.
 */
package com.valrinex.ats.api.model.v1.ak;

import com.valrinex.common.utils.Validator;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class AwsS3StorageSpec extends StorageSpec implements Cloneable {
    //region fields
    private String mEndpoint;
    private AwsCredentials mCredentials;
    private String mBucket;
    private String mPath;
    private StorageClass mStorageClass;
    private ServerSideEncryption mServerSideEncryption;
    private String mServerSideEncryptionKeyId;
    //endregion

    //region types
    public enum StorageClass {
        STANDARD,
        REDUCED_REDUNDANCY,
        INFREQUENT_ACCESS,
    }

    public enum ServerSideEncryption {
        NONE,
        AES256,
        AWS_KMS,
    }
    //endregion

    //region constructors
    AwsS3StorageSpec() {
        // Each instance reports AWS_S3 from construction on. The constructor is package-private,
        // so outside code obtains specs through builder().
        setType(StorageType.AWS_S3);
    }
    //endregion

    @Override
    protected AwsS3StorageSpec clone() {
        AwsS3StorageSpec result = (AwsS3StorageSpec) super.clone();
        // Credentials get their own clone, so editing the copy's credentials leaves this spec
        // untouched. Unset credentials stay null in the copy.
        result.mCredentials = mCredentials == null ? null : mCredentials.copy().build();
        return result;
    }

    //region getters/setters
    @Override
    @JsonIgnore
    public String getFullPath() {
        // With bucket "logs" and path "/daily" this yields "/logs/daily". With a null path it
        // yields "/logs". With a null bucket it yields "" even if a path is set.
        if (mBucket == null) {
            return "";
        }
        return "/" + mBucket + (mPath == null ? "" : mPath);
    }

    @JsonIgnore
    public void setFullPath(String pFullPath) {
        // Parsing is left to StorageSpecHelper, and its bucket and key-as-path results overwrite
        // both fields, including with null.
        StorageSpecHelper.FullPath p = StorageSpecHelper.getFullPath(pFullPath);
        setBucket(p.getBucket());
        setPath(p.getKeyAsPath());
    }

    public String getEndpoint() {
        return mEndpoint;
    }

    public void setEndpoint(String pEndpoint) {
        mEndpoint = pEndpoint;
    }

    @Override
    public AwsCredentials getCredentials() {
        return mCredentials;
    }

    /**
     * The field setters in this class other than setEndpoint and setServerSideEncryptionKeyId are
     * private. Outside the class, these values are set through the nested Builder or the
     * "real"/full-path setters.
     */
    private void setCredentials(AwsCredentials pCredentials) {
        mCredentials = pCredentials;
    }

    public String getBucket() {
        return mBucket;
    }

    private void setBucket(String pBucket) {
        mBucket = pBucket;
    }

    @Override
    public String getPath() {
        return mPath;
    }

    private void setPath(String pPath) {
        mPath = pPath;
    }

    public StorageClass getStorageClass() {
        return mStorageClass;
    }

    private void setStorageClass(StorageClass pStorageClass) {
        mStorageClass = pStorageClass;
    }

    public ServerSideEncryption getServerSideEncryption() {
        return mServerSideEncryption;
    }

    private void setServerSideEncryption(ServerSideEncryption pServerSideEncryption) {
        mServerSideEncryption = pServerSideEncryption;
    }

    @JsonIgnore
    public StorageClass getRealStorageClass() {
        // A stored null is read as STANDARD.
        return mStorageClass == null ? StorageClass.STANDARD : mStorageClass;
    }

    @JsonIgnore
    public void setRealStorageClass(StorageClass pStorageClass) {
        // Both null and STANDARD are stored as null. withStorageClass(STANDARD), by contrast,
        // stores STANDARD itself. equals compares the raw field, so those two specs differ even
        // though getRealStorageClass returns STANDARD for both.
        if (pStorageClass == null || pStorageClass == StorageClass.STANDARD) {
            pStorageClass = null;
        }
        mStorageClass = pStorageClass;
    }

    public ServerSideEncryption getRealServerSideEncryption() {
        // A stored null is read as NONE.
        return mServerSideEncryption == null ? ServerSideEncryption.NONE : mServerSideEncryption;
    }

    @JsonIgnore
    public void setRealServerSideEncryption(ServerSideEncryption pServerSideEncryption) {
        // Only NONE is rewritten, but a null argument also ends up stored as null, so both read
        // back as NONE.
        if (pServerSideEncryption == ServerSideEncryption.NONE) {
            pServerSideEncryption = null;
        }
        mServerSideEncryption = pServerSideEncryption;
    }

    public String getServerSideEncryptionKeyId() {
        return mServerSideEncryptionKeyId;
    }

    public void setServerSideEncryptionKeyId(String pServerSideEncryptionKeyId) {
        mServerSideEncryptionKeyId = pServerSideEncryptionKeyId;
    }
    //endregion

    //region interface Validateable
    @Override
    public void validate() throws RuntimeException {
        // Only the presence of credentials is checked here. The bucket and path are not checked,
        // and the credentials' own validate() is not called.
        Validator.notNull("credentials", mCredentials);
    }
    //endregion

    //region object operations
    @Override
    public int hashCode() {
        final int prime = 31;
        // Starts from the base-class hash so that inherited state, such as the type, is part of
        // the result.
        int result = super.hashCode();
        result = prime * result + (mBucket == null ? 0 : mBucket.hashCode());
        result = prime * result + (mCredentials == null ? 0 : mCredentials.hashCode());
        result = prime * result + (mEndpoint == null ? 0 : mEndpoint.hashCode());
        result = prime * result + (mPath == null ? 0 : mPath.hashCode());
        result = prime * result + (mServerSideEncryption == null ? 0 : mServerSideEncryption.hashCode());
        result = prime * result + (mServerSideEncryptionKeyId == null ? 0 : mServerSideEncryptionKeyId.hashCode());
        result = prime * result + (mStorageClass == null ? 0 : mStorageClass.hashCode());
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
        AwsS3StorageSpec other = (AwsS3StorageSpec) obj;
        if (mBucket == null) {
            if (other.mBucket != null) {
                return false;
            }
        } else if (!mBucket.equals(other.mBucket)) {
            return false;
        }
        if (mCredentials == null) {
            if (other.mCredentials != null) {
                return false;
            }
        } else if (!mCredentials.equals(other.mCredentials)) {
            return false;
        }
        if (mEndpoint == null) {
            if (other.mEndpoint != null) {
                return false;
            }
        } else if (!mEndpoint.equals(other.mEndpoint)) {
            return false;
        }
        if (mPath == null) {
            if (other.mPath != null) {
                return false;
            }
        } else if (!mPath.equals(other.mPath)) {
            return false;
        }
        // Enum constants are compared by identity. A null field equals only another null field.
        if (mServerSideEncryption != other.mServerSideEncryption) {
            return false;
        }
        if (mServerSideEncryptionKeyId == null) {
            if (other.mServerSideEncryptionKeyId != null) {
                return false;
            }
        } else if (!mServerSideEncryptionKeyId.equals(other.mServerSideEncryptionKeyId)) {
            return false;
        }
        if (mStorageClass != other.mStorageClass) {
            return false;
        }
        return true;
    }
    //endregion

    //region copy support
    public Builder copy() {
        // clone() is overridden without a checked exception, so unlike the credential classes no
        // try/catch is needed here.
        return new Builder(this.clone());
    }
    //endregion

    public static Builder builder() {
        return new Builder();
    }

    //region builder
    public static class Builder {
        private AwsS3StorageSpec mDelegate;

        private Builder() {
            this(new AwsS3StorageSpec());
        }

        /**
         * Package-private, so code in this package can wrap an existing spec, as copy() does with
         * a clone.
         */
        Builder(AwsS3StorageSpec pDelegate) {
            this.mDelegate = pDelegate;
        }

        /**
         * Single-use: returns the mutated instance and forgets it, so later with-calls fail with
         * NullPointerException.
         */
        public AwsS3StorageSpec build() {
            AwsS3StorageSpec tmp = this.mDelegate;
            this.mDelegate = null;
            return tmp;
        }

        public Builder withEndpoint(String pEndpoint) {
            mDelegate.setEndpoint(pEndpoint);
            return this;
        }

        public Builder withCredentials(AwsCredentials pCredentials) {
            mDelegate.setCredentials(pCredentials);
            return this;
        }

        public Builder withBucket(String pBucket) {
            mDelegate.setBucket(pBucket);
            return this;
        }

        public Builder withPath(String pPath) {
            mDelegate.setPath(pPath);
            return this;
        }

        public Builder withStorageClass(StorageClass pStorageClass) {
            mDelegate.setStorageClass(pStorageClass);
            return this;
        }

        public Builder withServerSideEncryption(ServerSideEncryption pServerSideEncryption) {
            mDelegate.setServerSideEncryption(pServerSideEncryption);
            return this;
        }

        public Builder withServerSideEncryptionKeyId(String pServerSideEncryptionKeyId) {
            mDelegate.setServerSideEncryptionKeyId(pServerSideEncryptionKeyId);
            return this;
        }
    }
    //endregion
}
