/*
 * Holds AWS access settings as nullable strings: a static key pair, an IAM role name, and
 * assume-role settings (ARN, session name, external ID). Instances come from builder() or copy(),
 * and each hands out a Builder that mutates one wrapped instance until build() releases it. copy()
 * starts from a shallow clone, so the copy's fields can be changed without touching the source.
 * validate() requires a group of settings to be complete only when some member of that group is
 * set. equals and hashCode cover all six fields, and toString masks the secret.
 */
package com.valrinex.ats.api.model.v1.ak;

import com.valrinex.common.utils.Sensitive;
import com.valrinex.common.utils.ToString;
import com.valrinex.common.utils.Validateable;
import com.valrinex.common.utils.Validator;
import com.fasterxml.jackson.annotation.JsonSetter;

public class AwsCredentials implements Credentials, Cloneable, Validateable {
    //region fields
    private String mAccessKeyId;
    private String mSecretAccessKey;
    private String mIamRoleName;
    private String mAssumeRoleArn;
    private String mAssumeRoleSessionName;
    private String mAssumeRoleExternalId;
    //endregion

    //region getters
    public String getAccessKeyId() {
        return mAccessKeyId;
    }

    @Sensitive
    public String getSecretAccessKey() {
        return mSecretAccessKey;
    }

    public String getIamRoleName() {
        return mIamRoleName;
    }

    public String getAssumeRoleArn() {
        return mAssumeRoleArn;
    }

    public String getAssumeRoleSessionName() {
        return mAssumeRoleSessionName;
    }

    public String getAssumeRoleExternalId() {
        return mAssumeRoleExternalId;
    }
    //endregion

    //region setters
    public void setAccessKeyId(String pAwsAccessId) {
        mAccessKeyId = pAwsAccessId;
    }

    public void setSecretAccessKey(String pAwsSecretKey) {
        mSecretAccessKey = pAwsSecretKey;
    }

    /**
     * Lets JSON input supply the access key id under a second property name derived from this
     * method's name. It forwards to the public setter, so both names fill the same field and the
     * one read last wins.
     */
    @JsonSetter
    private void setAwsAccessKey(String pAwsAccessId) {
        setAccessKeyId(pAwsAccessId);
    }

    /**
     * Same alias mechanism as setAwsAccessKey, for the secret key.
     */
    @JsonSetter
    private void setAwsSecretKey(String pAwsSecretKey) {
        setSecretAccessKey(pAwsSecretKey);
    }

    public void setIamRoleName(String pIamRoleName) {
        mIamRoleName = pIamRoleName;
    }

    public void setAssumeRoleArn(String pAssumeRoleArn) {
        mAssumeRoleArn = pAssumeRoleArn;
    }

    public void setAssumeRoleSessionName(String pAssumeRoleSessionName) {
        mAssumeRoleSessionName = pAssumeRoleSessionName;
    }

    public void setAssumeRoleExternalId(String pAssumeRoleExternalId) {
        mAssumeRoleExternalId = pAssumeRoleExternalId;
    }
    //endregion

    //region object operations
    @Override
    public int hashCode() {
        // Folds the six fields in a fixed order, and a null field contributes 0. With every field
        // null the result is 31^6 = 887,503,681, which still fits in an int. It uses the same
        // fields as equals, so equal objects hash alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + (mAssumeRoleArn == null ? 0 : mAssumeRoleArn.hashCode());
        result = prime * result + (mAssumeRoleExternalId == null ? 0 : mAssumeRoleExternalId.hashCode());
        result = prime * result + (mAssumeRoleSessionName == null ? 0 : mAssumeRoleSessionName.hashCode());
        result = prime * result + (mAccessKeyId == null ? 0 : mAccessKeyId.hashCode());
        result = prime * result + (mSecretAccessKey == null ? 0 : mSecretAccessKey.hashCode());
        result = prime * result + (mIamRoleName == null ? 0 : mIamRoleName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object pObj) {
        if (this == pObj) {
            return true;
        }
        if (pObj == null) {
            return false;
        }
        // An exact class match is required, so an instance of a subclass is never equal to a plain
        // AwsCredentials, even with identical fields.
        if (getClass() != pObj.getClass()) {
            return false;
        }
        AwsCredentials other = (AwsCredentials) pObj;
        if (mAssumeRoleArn == null) {
            if (other.mAssumeRoleArn != null) {
                return false;
            }
        } else if (!mAssumeRoleArn.equals(other.mAssumeRoleArn)) {
            return false;
        }
        if (mAssumeRoleExternalId == null) {
            if (other.mAssumeRoleExternalId != null) {
                return false;
            }
        } else if (!mAssumeRoleExternalId.equals(other.mAssumeRoleExternalId)) {
            return false;
        }
        if (mAssumeRoleSessionName == null) {
            if (other.mAssumeRoleSessionName != null) {
                return false;
            }
        } else if (!mAssumeRoleSessionName.equals(other.mAssumeRoleSessionName)) {
            return false;
        }
        if (mAccessKeyId == null) {
            if (other.mAccessKeyId != null) {
                return false;
            }
        } else if (!mAccessKeyId.equals(other.mAccessKeyId)) {
            return false;
        }
        if (mSecretAccessKey == null) {
            if (other.mSecretAccessKey != null) {
                return false;
            }
        } else if (!mSecretAccessKey.equals(other.mSecretAccessKey)) {
            return false;
        }
        if (mIamRoleName == null) {
            if (other.mIamRoleName != null) {
                return false;
            }
        } else if (!mIamRoleName.equals(other.mIamRoleName)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Unset fields are left out by suppressNullValues. The secret is always rendered as the
        // fixed placeholder, even when no secret is set, because that literal is never null.
        return ToString.builder()
                .suppressNullValues(true)
                .append("AWS credentials")
                .append("access key id", mAccessKeyId)
                .append("secret access key", "xxxxx")
                .append("IAM role", mIamRoleName)
                .append("assume role arn", mAssumeRoleArn)
                .append("session name", mAssumeRoleSessionName)
                .append("external ID", mAssumeRoleExternalId)
                .build();
    }
    //endregion

    //region interface Validateable
    @Override
    public void validate() throws RuntimeException {
        // The key pair is all-or-nothing. If only the access key id is set, the secret is null and
        // its notBlank check rejects it. With both unset, nothing is checked.
        if (mAccessKeyId != null || mSecretAccessKey != null) {
            Validator.notBlank("aws_access_key", mAccessKeyId);
            Validator.notBlank("aws_secret_key", mSecretAccessKey);
        }
        // A null role name passes, but a present name must not be blank.
        if (mIamRoleName != null) {
            Validator.notBlank("iam_role_name", mIamRoleName);
        }
        // Setting any assume-role field makes the ARN mandatory. The session name and external ID
        // are never checked for blankness themselves.
        if (mAssumeRoleArn != null || mAssumeRoleSessionName != null || mAssumeRoleExternalId != null) {
            Validator.notBlank("assume_role_arn", mAssumeRoleArn);
        }
    }
    //endregion

    //region copy support
    public Builder copy() {
        // Object.clone gives a shallow field copy, which is enough because every field is a
        // String. The class implements Cloneable, so the checked exception cannot arise here and
        // is only wrapped to fit the signature.
        try {
            return new Builder((AwsCredentials) this.clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }
    //endregion

    //region builder
    public static Builder builder() {
        return new Builder();
    }

    /**
     * A single-use builder. Each with-method writes straight into the wrapped instance, and
     * build() hands that instance out and drops the reference. After build(), a further with-call
     * throws NullPointerException and another build() returns null.
     */
    public static class Builder {
        private AwsCredentials mDelegate;

        private Builder() {
            this(new AwsCredentials());
        }

        private Builder(AwsCredentials pDelegate) {
            this.mDelegate = pDelegate;
        }

        /**
         * Returns the very instance the with-methods mutated, not a copy.
         */
        public AwsCredentials build() {
            AwsCredentials tmp = this.mDelegate;
            this.mDelegate = null;
            return tmp;
        }

        public Builder withAccessKeyId(String pAccessKeyId) {
            mDelegate.setAccessKeyId(pAccessKeyId);
            return this;
        }

        public Builder withSecretAccessKey(String pSecretAccessKey) {
            mDelegate.setSecretAccessKey(pSecretAccessKey);
            return this;
        }

        public Builder withIamRoleName(String pIamRoleName) {
            mDelegate.setIamRoleName(pIamRoleName);
            return this;
        }

        public Builder withAssumeRoleArn(String pAssumeRoleArn) {
            mDelegate.setAssumeRoleArn(pAssumeRoleArn);
            return this;
        }

        public Builder withAssumeRoleSessionName(String pAssumeRoleSessionName) {
            mDelegate.setAssumeRoleSessionName(pAssumeRoleSessionName);
            return this;
        }

        public Builder withAssumeRoleExternalId(String pAssumeRoleExternalId) {
            mDelegate.setAssumeRoleExternalId(pAssumeRoleExternalId);
            return this;
        }
    }
    //endregion
}
