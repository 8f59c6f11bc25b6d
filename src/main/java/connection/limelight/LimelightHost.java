/*
 * Opens LimelightSession browse sessions from a LimelightStorage and the host's key authorizer,
 * with fixed HTTP and job limits and the host's proxy applied. Login and permission errors from
 * the client become a session authentication failure before the parent builds the connect error.
 * Transfers are refused when any URI has an empty or missing path.
 */
package connection.limelight;

import solrafen.clouds.limelight.LimelightServiceConfig;
import solrafen.clouds.limelight.LimelightSession;
import solrafen.clouds.limelight.client.LimelightException;
import solrafen.frameworks.browse.BrowseErrCode;
import solrafen.frameworks.browse.BrowseException;

import connection.clouds.CloudBaseHost;
import connection.storage.StorageE;

import java.net.URI;

import proxy.Proxy;

import remote.IRemoteHost;

public class LimelightHost extends CloudBaseHost
{
    /**
     * Used by LimelightStorage as the default API host, and by LimelightTransferLocation to decide
     * whether an api.uri option is needed.
     */
    public static final String DEFAULT_HTTPS_HOST = "solrafen-api.agile.lldns.net";
    /**
     * Fallback for the SSL no-auth flag when a saved storage has no stored value.
     */
    public static final boolean DEFAULT_SSL_NOAUTH = false;

    /**
     * Applied to the HTTP config of each session this host creates.
     */
    private final Proxy mProxy;

    public LimelightHost(final LimelightStorage pStorage, final IRemoteHost.AuthProvider pAuthProvider, final Proxy pProxy)
    {
        super(pStorage, pAuthProvider);
        mProxy = pProxy;
    }

    @Override
    protected LimelightStorage getStorage()
    {
        return (LimelightStorage) super.getStorage();
    }

    @Override
    protected LimelightSession createSession()
    {
        // Storage host is its API host, so changing the API host changes where new sessions
        // connect.
        return createSession(getStorage().getHost(), getStorage().getPort(), getStorage().isHttpsBrowse(),
                getStorage().getAccountId());
    }

    @Override
    protected LimelightSession createSession(String pHost, int pPort, boolean pUseHttps, String pAccountId)
    {
        // Access id and secret key come from the key authorizer, not from the storage or
        // parameters.
        final LimelightSession session = LimelightSession.create(pHost, pAccountId, getKeyAuthorizer().getAccessId(),
                getKeyAuthorizer().getSecretKey());
        final LimelightServiceConfig cfg = session.getSessionConfig();
        // The SSL no-auth setting is read from the storage on each session creation.
        cfg.getHttpConfig().setSslNoauth(getStorage().isSslNoauth());
        cfg.getHttpConfig().setSocketTimeoutMs(0);
        // Caps each session at five connections per host and five browse threads, with job retries
        // set to zero.
        cfg.getHttpConfig().setMaxConnectionsPerHost(5);
        cfg.setMaxBrowseThreadCount(5);
        cfg.setMaxJobsRetryCount(0);
        // Proxy settings go on the same HTTP config tuned above.
        setProxySettings(mProxy, cfg.getHttpConfig());
        return session;
    }

    @Override
    protected IRemoteHost.ConnectError createConnectError(Exception pEx)
    {
        // Only a LimelightException with CANNOT_LOGIN or PERMISSION_DENIED is replaced, keeping
        // its message; every other exception reaches the parent unchanged.
        if (pEx instanceof LimelightException)
        {
            final LimelightException llex = (LimelightException) pEx;
            switch (llex.getError())
            {
            case CANNOT_LOGIN:
            case PERMISSION_DENIED:
                pEx = new BrowseException(BrowseErrCode.SESSION_AUTHENTICATION_FAILURE, pEx.getMessage());
                break;
            default:
                break;
            }
        }
        return super.createConnectError(pEx);
    }

    @Override
    protected String getScheme()
    {
        return StorageE.LIMELIGHT.getScheme();
    }

    @Override
    protected LimelightSession getSession()
    {
        return (LimelightSession) super.getSession();
    }

    @Override
    protected void validateTransfer(URI... pURI) throws Exception
    {
        if (pURI == null) return;
        for (final URI uri : pURI)
        {
            if (uri.getPath() == null || uri.getPath().length() == 0)
            {
                throw new IllegalArgumentException("No path is URI");
            }
        }
    }
}
