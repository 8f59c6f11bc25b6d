/*
 * Holds the endpoint and password for Azure Files and compares, hashes and copies them as values.
 * toString never shows the password. The Builder hands out its one instance in build(); builder()
 * starts it from an empty instance and copy() from a clone. No field is checked, so both may stay
 * null.
 */
package com.valrinex.ats.api.model.v1.ak;

import com.valrinex.common.utils.Sensitive;
import com.valrinex.common.utils.ToString;

/**
 * Azure Files access: the file service endpoint of the storage account and its password (the
 * account key).
 */
public class AzureFilesCredentials implements Credentials, Cloneable {

    //region fields
    private String mFileServiceEndpoint;
    private String mPassword;
    //endregion

    //region getters/setters
    public String getFileServiceEndpoint() {
        return mFileServiceEndpoint;
    }

    public void setFileServiceEndpoint(String pFileServiceEndpoint) {
        mFileServiceEndpoint = pFileServiceEndpoint;
    }

    /**
     * Json.toStringSensitive masks this value; toString below masks it without relying on the
     * annotation.
     */
    @Sensitive
    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String pPassword) {
        mPassword = pPassword;
    }
    //endregion

    //region object operations
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (mFileServiceEndpoint == null ? 0 : mFileServiceEndpoint.hashCode());
        // The password takes part, so credentials differing only in password are unequal and
        // usually hash apart.
        result = prime * result + (mPassword == null ? 0 : mPassword.hashCode());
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
        if (getClass() != pObj.getClass()) {
            return false;
        }
        AzureFilesCredentials other = (AzureFilesCredentials) pObj;
        if (mFileServiceEndpoint == null) {
            if (other.mFileServiceEndpoint != null) {
                return false;
            }
        } else if (!mFileServiceEndpoint.equals(other.mFileServiceEndpoint)) {
            return false;
        }
        if (mPassword == null) {
            if (other.mPassword != null) {
                return false;
            }
        } else if (!mPassword.equals(other.mPassword)) {
            return false;
        }
        return true;
    }

    /**
     * The endpoint is shown as it is; the constant is written in place of the password whatever it
     * holds, even null.
     */
    @Override
    public String toString() {
        // The password always shows as a fixed mask.
        return ToString.builder()
                .suppressNullValues(true)
                .append("Azure Files credentials")
                .append("file service endpoint", mFileServiceEndpoint)
                .append("password", "xxxxx")
                .build();
    }
    //endregion

    //region copy support
    public Builder copy() {
        // A shallow clone suffices because both fields are Strings.
        try {
            // copy().build() yields a distinct instance that equals this one until either is
            // changed.
            return new Builder((AzureFilesCredentials) this.clone());
        } catch (CloneNotSupportedException ex) {
            // The class implements Cloneable, so Object.clone does not throw here; the wrap only
            // satisfies the checked exception.
            throw new RuntimeException(ex);
        }
    }
    //endregion

    //region builder
    public static Builder builder() {
        // Starts from a new instance with both fields null.
        return new Builder();
    }

    /**
     * build() clears the delegate, so each builder yields one instance.
     */
    public static class Builder {

        private AzureFilesCredentials mDelegate;

        private Builder() {
            this(new AzureFilesCredentials());
        }

        private Builder(AzureFilesCredentials pDelegate) {
            mDelegate = pDelegate;
        }

        public AzureFilesCredentials build() {
            AzureFilesCredentials tmp = mDelegate;
            // After this the builder no longer reaches the instance it handed out; a second
            // build() returns null.
            mDelegate = null;
            return tmp;
        }
    }
    //endregion
}
