/*
 * Models Google credentials as a Jackson polymorphic type. When JSON is read, the "type" property
 * selects ServiceAccountCredentials for "service_account" or OAuthCredentials for "oauth". Each
 * subclass constructor stores its matching name in mType, so the same type id is written back out.
 * Each subclass has a builder that fills one delegate object and gives it up on build(). copy()
 * starts that builder from a shallow clone. equals and hashCode start from the type and then add
 * each subclass's own fields.
 */
package com.valrinex.ats.api.model.v1.ak;

import com.valrinex.common.utils.Sensitive;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * visible = true passes the "type" property on to the chosen subclass as well as using it to pick
 * the subclass.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", visible = true)
@JsonSubTypes({ @JsonSubTypes.Type(value = GoogleCredentials.ServiceAccountCredentials.class, name = GoogleCredentials.TYPE_SERVICE_ACCOUNT),
                @JsonSubTypes.Type(value = GoogleCredentials.OAuthCredentials.class, name = GoogleCredentials.TYPE_OAUTH) })
public abstract class GoogleCredentials implements Credentials, Cloneable {

    // These ids must match both the JsonSubTypes names and the values the constructors pass to
    // setType; otherwise written JSON would not read back into the same subclass.
    static final String TYPE_SERVICE_ACCOUNT = "service_account";
    static final String TYPE_OAUTH = "oauth";

    private String mType;

    public String getType() {
        return mType;
    }

    // Package-private, so the type can be set only from this package, here by the subclass
    // constructors.
    void setType(String pType) {
        mType = pType;
    }

    // With mType null the result is 31*1+0 = 31; subclasses start their own sums from this value.
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mType == null) ? 0 : mType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact class, so a service account and an OAuth credential never compare
        // equal, even with the same type string.
        if (getClass() != obj.getClass()) {
            return false;
        }
        GoogleCredentials other = (GoogleCredentials)obj;
        if (mType == null) {
            if (other.mType != null) {
                return false;
            }
        } else if (!mType.equals(other.mType)) {
            return false;
        }
        return true;
    }

    // GoogleGcsStorageSpec.clone calls copy().build() to get its own credentials object; each
    // subclass returns its own builder type.
    public abstract Builder copy();

    // Common base so that code holding only a GoogleCredentials can still copy and build without
    // knowing the subclass.
    public static abstract class Builder {
        public abstract GoogleCredentials build();
    }

    public static class ServiceAccountCredentials extends GoogleCredentials {

        private String mProjectId;
        private String mPrivateKey;
        private String mClientEmail;

        public ServiceAccountCredentials() {
            setType(TYPE_SERVICE_ACCOUNT);
        }

        void validate() {
            if (!StorageSpec.isEmpty(mClientEmail) && StorageSpec.isEmpty(mPrivateKey)
                || !StorageSpec.isEmpty(mClientEmail)
                || !StorageSpec.isEmpty(mPrivateKey)) {

            }
        }

        @Sensitive
        public String getPrivateKey() {
            return mPrivateKey;
        }

        public void setPrivateKey(String pPrivateKey) {
            mPrivateKey = pPrivateKey;
        }

        public String getClientEmail() {
            return mClientEmail;
        }

        public void setClientEmail(String pClientEmail) {
            mClientEmail = pClientEmail;
        }

        public String getProjectId() {
            return mProjectId;
        }

        public void setProjectId(String pProjectId) {
            mProjectId = pProjectId;
        }

        /**
         * Mixes the client email, then the private key, then the project id into the type hash;
         * the order matches the field order in equals.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = super.hashCode();
            result = prime * result + ((mClientEmail == null) ? 0 : mClientEmail.hashCode());
            result = prime * result + ((mPrivateKey == null) ? 0 : mPrivateKey.hashCode());
            result = prime * result + ((mProjectId == null) ? 0 : mProjectId.hashCode());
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
            ServiceAccountCredentials other = (ServiceAccountCredentials)obj;
            if (mClientEmail == null) {
                if (other.mClientEmail != null) {
                    return false;
                }
            } else if (!mClientEmail.equals(other.mClientEmail)) {
                return false;
            }
            if (mPrivateKey == null) {
                if (other.mPrivateKey != null) {
                    return false;
                }
            } else if (!mPrivateKey.equals(other.mPrivateKey)) {
                return false;
            }
            if (mProjectId == null) {
                if (other.mProjectId != null) {
                    return false;
                }
            } else if (!mProjectId.equals(other.mProjectId)) {
                return false;
            }
            return true;
        }

        /**
         * Object.clone makes a field-by-field copy, so the String values are shared, which cannot
         * alter the original because strings are immutable. The checked exception has to be caught
         * because Object.clone declares it; it is rethrown unchecked.
         */
        @Override
        public Builder copy() {
            try {
                return new SacBuilder((ServiceAccountCredentials)clone());
            } catch (CloneNotSupportedException ex) {
                throw new RuntimeException(ex);
            }
        }

        public static SacBuilder builder() {
            return new SacBuilder();
        }

        /**
         * Being nested, the builder assigns the delegate's private fields directly instead of
         * going through the public setters.
         */
        public static class SacBuilder extends Builder {
            private ServiceAccountCredentials mDelegate;

            private SacBuilder() {
                this(new ServiceAccountCredentials());
            }

            private SacBuilder(ServiceAccountCredentials pDelegate) {
                mDelegate = pDelegate;
            }

            /**
             * Hands the delegate over once; a second build() returns null, and a with* call after
             * it throws NullPointerException.
             */
            @Override
            public ServiceAccountCredentials build() {
                ServiceAccountCredentials tmp = mDelegate;
                mDelegate = null;
                return tmp;
            }

            public SacBuilder withPrivateKey(String pPrivateKey) {
                mDelegate.mPrivateKey = pPrivateKey;
                return this;
            }

            public SacBuilder withClientEmail(String pClientEmail) {
                mDelegate.mClientEmail = pClientEmail;
                return this;
            }

            public SacBuilder withProjectId(String pProjectId) {
                mDelegate.mProjectId = pProjectId;
                return this;
            }
        }
    }

    // Package-private class: outside code cannot name it, but JSON with type "oauth" still
    // deserializes into it.
    static class OAuthCredentials extends GoogleCredentials {
        private String mClientId;
        private String mClientSecret;
        private String mProjectId;
        private String mAccessToken;
        private String mRefreshToken;
        /**
         * Zero is treated as "no expiration set" by validate.
         */
        private long mTokenExpiration;

        OAuthCredentials() {
            setType(TYPE_OAUTH);
        }

        /**
         * Checks in a fixed order and throws on the first failure. For example, with the client id
         * and secret set but the project id empty, the result is "No project id.", even if the
         * tokens are missing too. Emptiness is judged by StorageSpec.isEmpty.
         */
        void validate() {
            if (StorageSpec.isEmpty(mClientId) || StorageSpec.isEmpty(mClientSecret)) {
                throw new IllegalStateException("Invalid client definition.");
            }

            if (StorageSpec.isEmpty(mProjectId)) {
                throw new IllegalStateException("No project id.");
            }

            // Both tokens and a non-zero expiration are required, so a missing refresh token alone
            // fails, even with a valid access token.
            if ((StorageSpec.isEmpty(mAccessToken) || StorageSpec.isEmpty(mRefreshToken)) || mTokenExpiration == 0) {
                throw new IllegalStateException("Invalid token definition");
            }
        }

        public String getClientId() {
            return mClientId;
        }

        void setClientId(String pClientId) {
            mClientId = pClientId;
        }

        /**
         * The secret and the token getters are package-private, unlike getClientId, getProjectId
         * and getTokenExpiration.
         */
        String getClientSecret() {
            return mClientSecret;
        }

        void setClientSecret(String pClientSecret) {
            mClientSecret = pClientSecret;
        }

        public String getProjectId() {
            return mProjectId;
        }

        void setProjectId(String pProjectId) {
            mProjectId = pProjectId;
        }

        String getAccessToken() {
            return mAccessToken;
        }

        void setAccessToken(String pAccessToken) {
            mAccessToken = pAccessToken;
        }

        String getRefreshToken() {
            return mRefreshToken;
        }

        void setRefreshToken(String pRefreshToken) {
            mRefreshToken = pRefreshToken;
        }

        public long getTokenExpiration() {
            return mTokenExpiration;
        }

        void setTokenExpiration(long pTokenExpiration) {
            mTokenExpiration = pTokenExpiration;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = super.hashCode();
            result = prime * result + ((mAccessToken == null) ? 0 : mAccessToken.hashCode());
            result = prime * result + ((mClientId == null) ? 0 : mClientId.hashCode());
            result = prime * result + ((mClientSecret == null) ? 0 : mClientSecret.hashCode());
            result = prime * result + ((mProjectId == null) ? 0 : mProjectId.hashCode());
            result = prime * result + ((mRefreshToken == null) ? 0 : mRefreshToken.hashCode());
            // Folds the 64-bit expiration into an int by XOR-ing its high and low halves. For
            // example, 1 gives 1, and 4294967296 (1 shifted left by 32) also gives 0 ^ 1 = 1.
            result = prime * result + (int)(mTokenExpiration ^ (mTokenExpiration >>> 32));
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
            OAuthCredentials other = (OAuthCredentials)obj;
            if (mAccessToken == null) {
                if (other.mAccessToken != null) {
                    return false;
                }
            } else if (!mAccessToken.equals(other.mAccessToken)) {
                return false;
            }
            if (mClientId == null) {
                if (other.mClientId != null) {
                    return false;
                }
            } else if (!mClientId.equals(other.mClientId)) {
                return false;
            }
            if (mClientSecret == null) {
                if (other.mClientSecret != null) {
                    return false;
                }
            } else if (!mClientSecret.equals(other.mClientSecret)) {
                return false;
            }
            if (mProjectId == null) {
                if (other.mProjectId != null) {
                    return false;
                }
            } else if (!mProjectId.equals(other.mProjectId)) {
                return false;
            }
            if (mRefreshToken == null) {
                if (other.mRefreshToken != null) {
                    return false;
                }
            } else if (!mRefreshToken.equals(other.mRefreshToken)) {
                return false;
            }
            if (mTokenExpiration != other.mTokenExpiration) {
                return false;
            }
            return true;
        }

        /**
         * The return type narrows to OacBuilder, so callers can chain OAuth-specific with* methods
         * on the copy.
         */
        @Override
        public OacBuilder copy() {
            try {
                return new OacBuilder((OAuthCredentials)clone());
            } catch (CloneNotSupportedException ex) {
                throw new RuntimeException(ex);
            }
        }

        public static OacBuilder builder() {
            return new OacBuilder();
        }

        public static class OacBuilder extends Builder {
            private OAuthCredentials mDelegate;

            private OacBuilder() {
                this(new OAuthCredentials());
            }

            private OacBuilder(OAuthCredentials pDelegate) {
                mDelegate = pDelegate;
            }

            /**
             * Hands the delegate over once; a second build() returns null, and a later with* call
             * throws NullPointerException.
             */
            @Override
            public OAuthCredentials build() {
                OAuthCredentials tmp = mDelegate;
                mDelegate = null;
                return tmp;
            }

            public OacBuilder withClientId(String pClientId) {
                mDelegate.mClientId = pClientId;
                return this;
            }

            public OacBuilder withClientSecret(String pClientSecret) {
                mDelegate.mClientSecret = pClientSecret;
                return this;
            }

            public OacBuilder withProjectId(String pProjectId) {
                mDelegate.mProjectId = pProjectId;
                return this;
            }

            public OacBuilder withAccessToken(String pAccessToken) {
                mDelegate.mAccessToken = pAccessToken;
                return this;
            }

            public OacBuilder withRefreshToken(String pRefreshToken) {
                mDelegate.mRefreshToken = pRefreshToken;
                return this;
            }

            public OacBuilder withTokenExpiration(long pTokenExpiration) {
                mDelegate.mTokenExpiration = pTokenExpiration;
                return this;
            }
        }
    }
}
