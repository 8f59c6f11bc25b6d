/*
 * Describes one transfer server: the cloud, id and region it belongs to, a transfer setup URL, TCP
 * and UDP ports, and authentication endpoints for Swift, S3 and Keystone V3 (held in the SwiftV3
 * field). Instances come from builder(), which starts from the field defaults, or from copy(),
 * which starts from a shallow clone of an existing instance; the Builder writes through the
 * setters and build() hands the instance over. Only the transfer setup URL and the V3 endpoint
 * have public setters, so those two can still change after build. toString renders the object
 * through Json.toString.
 */
package com.valrinex.ats.api.model.v1;

import com.valrinex.common.utils.Json;

public class TransferServerInfo
    implements Cloneable
{
    private String mCloud;
    private String mId;
    private String mRegion;
    private String mTransferSetupUrl;
    /**
     * Both ports start at 33001 and keep that value unless withTcpPort or withUdpPort replaces it;
     * copy() carries over whatever the source instance holds.
     */
    private int mTcpPort = 33001;
    private int mUdpPort = 33001;
    private String mSwiftAuthenticationEndpoint;
    private String mS3AuthenticationEndpoint;
    private String mSwiftV3AuthenticationEndpoint;

    public String getCloud()
    {
        return mCloud;
    }
    
    public String getId()
    {
        return mId;
    }
    
    public String getRegion()
    {
        return mRegion;
    }
    
    public String getTransferSetupUrl()
    {
        return mTransferSetupUrl;
    }
    
    public int getTcpPort()
    {
        return mTcpPort;
    }
    
    public int getUdpPort()
    {
        return mUdpPort;
    }
    
    /**
     * Public, unlike most setters here, so the setup URL can be replaced on a built instance; that
     * changes its hashCode and equals result, which matters if the instance already sits in a
     * hash-based collection.
     */
    public void setTransferSetupUrl(final String pTransferSetupUrl)
    {
        mTransferSetupUrl = pTransferSetupUrl;
    }

    private void setTcpPort(int pTcpPort)
    {
        mTcpPort = pTcpPort;
    }

    private void setUdpPort(int pUdpPort)
    {
        mUdpPort = pUdpPort;
    }

    private void setCloud(String pCloud)
    {
        this.mCloud = pCloud;
    }

    private void setId(String pId)
    {
        this.mId = pId;
    }

    private void setRegion(String pRegion)
    {
        this.mRegion = pRegion;
    }

    public String getSwiftAuthenticationEndpoint()
    {
        return mSwiftAuthenticationEndpoint;
    }

    private void setSwiftAuthenticationEndpoint(String pSwiftAuthenticationEndpoint)
    {
        this.mSwiftAuthenticationEndpoint = pSwiftAuthenticationEndpoint;
    }

    public String getS3AuthenticationEndpoint()
    {
        return mS3AuthenticationEndpoint;
    }

    private void setS3AuthenticationEndpoint(String pS3AuthenticationEndpoint)
    {
        this.mS3AuthenticationEndpoint = pS3AuthenticationEndpoint;
    }
    
    public String getSwiftV3AuthenticationEndpoint()
    {
        return mSwiftV3AuthenticationEndpoint;
    }

    /**
     * Alters the Keystone V3 Authentication Endpoint
     * 
     * @param pKeystoneAuthUrl the new Keystone V3 Authentication Endpoint
     */
    public void setSwiftV3AuthenticationEndpoint(final String pKeystoneAuthUrl)
    {
        // This is the same field the Builder fills through withKeystoneAuthUrl, so the Keystone V3
        // URL and the SwiftV3 endpoint are one value.
        mSwiftV3AuthenticationEndpoint = pKeystoneAuthUrl;
    }

    /**
     * Mixes all nine fields with multiplier 31 in a fixed order, strings adding 0 when null and
     * ports added as raw ints, with int arithmetic wrapping on overflow. equals checks the same
     * nine fields, so keep the two lists in step to keep equal instances hashing alike.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + (mCloud == null ? 0 : mCloud.hashCode());
        result = prime * result + (mId == null ? 0 : mId.hashCode());
        result = prime * result + (mSwiftV3AuthenticationEndpoint == null ? 0 : mSwiftV3AuthenticationEndpoint.hashCode());
        result = prime * result + (mRegion == null ? 0 : mRegion.hashCode());
        result = prime * result + (mS3AuthenticationEndpoint == null ? 0 : mS3AuthenticationEndpoint.hashCode());
        result = prime * result + (mSwiftAuthenticationEndpoint == null ? 0 : mSwiftAuthenticationEndpoint.hashCode());
        result = prime * result + mTcpPort;
        result = prime * result + (mTransferSetupUrl == null ? 0 : mTransferSetupUrl.hashCode());
        result = prime * result + mUdpPort;
        return result;
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        // The getClass check above means an instance of a subclass is never equal to a plain
        // TransferServerInfo, even with identical fields.
        final TransferServerInfo other = (TransferServerInfo)obj;
        if (mCloud == null)
        {
            if (other.mCloud != null)
            {
                return false;
            }
        }
        else if (!mCloud.equals(other.mCloud))
        {
            return false;
        }
        if (mId == null)
        {
            if (other.mId != null)
            {
                return false;
            }
        }
        else if (!mId.equals(other.mId))
        {
            return false;
        }
        if (mSwiftV3AuthenticationEndpoint == null)
        {
            if (other.mSwiftV3AuthenticationEndpoint != null)
            {
                return false;
            }
        }
        else if (!mSwiftV3AuthenticationEndpoint.equals(other.mSwiftV3AuthenticationEndpoint))
        {
            return false;
        }
        if (mRegion == null)
        {
            if (other.mRegion != null)
            {
                return false;
            }
        }
        else if (!mRegion.equals(other.mRegion))
        {
            return false;
        }
        if (mS3AuthenticationEndpoint == null)
        {
            if (other.mS3AuthenticationEndpoint != null)
            {
                return false;
            }
        }
        else if (!mS3AuthenticationEndpoint.equals(other.mS3AuthenticationEndpoint))
        {
            return false;
        }
        if (mSwiftAuthenticationEndpoint == null)
        {
            if (other.mSwiftAuthenticationEndpoint != null)
            {
                return false;
            }
        }
        else if (!mSwiftAuthenticationEndpoint.equals(other.mSwiftAuthenticationEndpoint))
        {
            return false;
        }
        if (mTcpPort != other.mTcpPort)
        {
            return false;
        }
        if (mTransferSetupUrl == null)
        {
            if (other.mTransferSetupUrl != null)
            {
                return false;
            }
        }
        else if (!mTransferSetupUrl.equals(other.mTransferSetupUrl))
        {
            return false;
        }
        if (mUdpPort != other.mUdpPort)
        {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        return Json.toString(this);
    }

    public Builder copy()
    {
        try
        {
            // TransferServerInfo implements Cloneable, so Object.clone succeeds and the catch only
            // covers the checked exception; the clone is shallow, but every field is a String or
            // an int, so the Builder's writes never reach the original.
            return new Builder((TransferServerInfo)clone());
        }
        catch (CloneNotSupportedException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private TransferServerInfo mDelegate;

        private Builder()
        {
            this(new TransferServerInfo());
        }

        private Builder(final TransferServerInfo pDelegate)
        {
            this.mDelegate = pDelegate;
        }

        public TransferServerInfo build()
        {
            // Clearing the delegate makes the Builder single-use: a second build() returns null
            // and any with-call afterwards throws NullPointerException.
            final TransferServerInfo tmp = this.mDelegate;
            this.mDelegate = null;
            return tmp;
        }

        public Builder withCloud(final String pCloud)
        {
            mDelegate.setCloud(pCloud);
            return this;
        }

        public Builder withId(final String pId)
        {
            mDelegate.setId(pId);
            return this;
        }

        public Builder withRegion(final String pRegion)
        {
            mDelegate.setRegion(pRegion);
            return this;
        }

        public Builder withTransferSetupUrl(final String pTransferSetupUrl)
        {
            mDelegate.setTransferSetupUrl(pTransferSetupUrl);
            return this;
        }

        /**
         * Any int is accepted, including 0 or negative values; no range check is made before
         * storing it.
         */
        public Builder withTcpPort(final int pTcpPort)
        {
            mDelegate.setTcpPort(pTcpPort);
            return this;
        }
        
        public Builder withUdpPort(final int pUdpPort)
        {
            mDelegate.setUdpPort(pUdpPort);
            return this;
        }

        public Builder withSwiftAuthenticationEndpoint(final String pAuthEndpoint)
        {
            mDelegate.setSwiftAuthenticationEndpoint(pAuthEndpoint);
            return this;
        }

        public Builder withS3AuthenticationEndpoint(final String pAuthEndpoint)
        {
            mDelegate.setS3AuthenticationEndpoint(pAuthEndpoint);
            return this;
        }
        
        /**
         * Adds a Keystone V3 Authentication Endpoint
         * 
         * @param pKeystoneAuthUrl the new Keystone V3 authentication endpoint
         * @return The caller's {@link Builder}
         */
        public Builder withKeystoneAuthUrl(final String pKeystoneAuthUrl)
        {
            // Writes the SwiftV3 endpoint field; no with-method is named after that field, so this
            // is the Builder's only way to set it.
            mDelegate.setSwiftV3AuthenticationEndpoint(pKeystoneAuthUrl);
            return this;
        }
    }
}
