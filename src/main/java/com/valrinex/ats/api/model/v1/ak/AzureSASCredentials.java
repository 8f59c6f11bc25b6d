/*
 * Holds a single Azure shared access signature string, with equals and hashCode on that value and
 * a toString that masks it. Instances come from builder() or copy(), each giving a single-use
 * Builder around one instance. copy() starts from a shallow clone.
 */
package com.valrinex.ats.api.model.v1.ak;

import com.valrinex.common.utils.Json;
import com.valrinex.common.utils.Sensitive;

public class AzureSASCredentials implements Credentials, Cloneable {

    //region fields
    private String mSharedAccessSignature;
    //endregion

    //region getters/setters
    @Sensitive
    public String getSharedAccessSignature() {
        return mSharedAccessSignature;
    }

    public void setSharedAccessSignature(String pSharedAccessSignature) {
        mSharedAccessSignature = pSharedAccessSignature;
    }
    //endregion

    //region object operations
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null signature hashes to 31. Otherwise the result is 31 plus the string's hash,
        // wrapping on int overflow.
        result = prime * result + (mSharedAccessSignature == null ? 0 : mSharedAccessSignature.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object pObj) {
        if (this == pObj)
            return true;
        if (pObj == null)
            return false;
        if (getClass() != pObj.getClass())
            return false;
        AzureSASCredentials other = (AzureSASCredentials) pObj;
        if (mSharedAccessSignature == null) {
            if (other.mSharedAccessSignature != null)
                return false;
        } else if (!mSharedAccessSignature.equals(other.mSharedAccessSignature))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Rendered by Json.toStringSensitive over this object rather than by the ToString builder
        // used in the other credential classes, so the signature is masked.
        return Json.toStringSensitive(this);
    }
    //endregion

    //region copy support
    public Builder copy() {
        // The only field is an immutable String, so the shallow clone is fully independent of the
        // source. The exception cannot arise because the class implements Cloneable.
        try {
            return new Builder((AzureSASCredentials)this.clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }
    //endregion

    //region builder
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private AzureSASCredentials mDelegate;

        private Builder() {
            this(new AzureSASCredentials());
        }

        private Builder(AzureSASCredentials pDelegate) {
            mDelegate = pDelegate;
        }

        /**
         * Returns the mutated instance and clears the reference, so a builder produces one object
         * only.
         */
        public AzureSASCredentials build() {
            AzureSASCredentials tmp = mDelegate;
            mDelegate = null;
            return tmp;
        }

        /**
         * A null signature is accepted here. Nothing in this class rejects it.
         */
        public Builder withSharedAccessSignature(String pSharedAccessSignature) {
            mDelegate.setSharedAccessSignature(pSharedAccessSignature);
            return this;
        }
    }
    //endregion
}
