/*
 * Holds the account id, API host and SSL no-auth flag that sessions and transfer locations read,
 * next to the inherited cloud login settings. Each setter fires a property change named by one of
 * the PROPERTY_ constants, which LimelightStorageDaoProperties also uses as key suffixes when
 * saving and loading.
 */
package connection.limelight;

import solrafen.frameworks.util.Constants;

import connection.clouds.CloudStorage;
import connection.storage.StorageE;

import remote.IRemoteHost;
import remote.ScpPassListener;

public class LimelightStorage extends CloudStorage
{
    /**
     * These names double as property-change names and as persistence key suffixes; the account id
     * name is also the field id in validation errors.
     */
    public static final String PROPERTY_API_HOST = "apiHost";
    public static final String PROPERTY_ACCOUNT_ID = "accountId";
    public static final String PROPERTY_SSL_NOAUTH = "sslNoauth";

    private String mAccountId;
    private String mApiHost;
    private boolean mSslNoauth;

    public LimelightStorage()
    {
        // A new storage has an empty account id, which LimelightStorageValidator reports as a
        // required field.
        mAccountId = Constants.EMPTY_STR;
        mApiHost = LimelightHost.DEFAULT_HTTPS_HOST;
        mSslNoauth = LimelightHost.DEFAULT_SSL_NOAUTH;
    }

    @Override
    public String getDefaultHost()
    {
        return LimelightHost.DEFAULT_HTTPS_HOST;
    }

    @Override
    public int getDefaultPort()
    {
        // Port 443 is the default.
        return 443;
    }

    @Override
    public StorageE getType()
    {
        return StorageE.LIMELIGHT;
    }

    @Override
    public String getHost()
    {
        // Returns the API host, so sessions and transfer endpoints that call getHost() use it.
        return getApiHost();
    }

    public String getApiHost()
    {
        return mApiHost;
    }

    public void setApiHost(String pApiHost)
    {
        // The old value is captured before assignment so the event carries both old and new
        // values.
        final String oldValue = mApiHost;
        mApiHost = pApiHost;
        firePropertyChange(PROPERTY_API_HOST, oldValue, pApiHost);
    }


    public String getAccountId()
    {
        return mAccountId;
    }

    public void setAccountId(String pAccountId)
    {
        final String oldValue = mAccountId;
        mAccountId = pAccountId;
        firePropertyChange(PROPERTY_ACCOUNT_ID, oldValue, pAccountId);
    }

    public boolean isSslNoauth()
    {
        return mSslNoauth;
    }

    public void setSslNoauth(boolean pSslNoauth)
    {
        final boolean oldValue = mSslNoauth;
        mSslNoauth = pSslNoauth;
        firePropertyChange(PROPERTY_SSL_NOAUTH, oldValue, pSslNoauth);
    }

    @Override
    public void setAuthFromLogin(final IRemoteHost.AuthProvider pAuthProvider)
    {
        // A null provider changes nothing; otherwise the inherited login fields are set first,
        // then the account id. The provider must be a ScpPassListener or the cast throws
        // ClassCastException.
        if (pAuthProvider == null) return;
        super.setAuthFromLogin(pAuthProvider);
        setAccountId(((ScpPassListener) pAuthProvider).getAccount());
    }
}
