/*
 * Reuses the AWS S3 spec with the IBM_S3 storage type; clone, copy and builder wrap IBM-typed
 * instances in the parent's Builder.
 */
package com.valrinex.ats.api.model.v1.ak;

    public class IbmS3StorageSpec extends AwsS3StorageSpec implements Cloneable {

        private IbmS3StorageSpec() {
            setType(StorageType.IBM_S3);
        }

        @Override
        protected IbmS3StorageSpec clone() {
            return (IbmS3StorageSpec)super.clone();
        }

    @Override
    public Builder copy() {
        return new Builder(clone());
    }

    public static Builder builder() {
        return new Builder(new IbmS3StorageSpec());
    }
    }
