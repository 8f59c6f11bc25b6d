/*
 * Holds the settings of a SoftLayer object storage: an auth endpoint URI string and a flag
 * choosing the internal or public network. The host, auth path and transfer endpoint are all
 * derived from the endpoint string when asked rather than stored. The host is rebuilt onto the
 * public or private domain suffix by keeping its first label, and the static checks classify an
 * endpoint URI as public or private by its suffix. Changing the endpoint fires a property change
 * under the name authEndpoint.
 */
package connection.openstack;

import solrafen.frameworks.util.Constants;

import connection.clouds.CloudStorage;
import connection.storage.StorageE;

import java.net.URI;

public class SoftlayerStorage extends CloudStorage {

    private static final String PUBLIC_HOST_SUFFIX = "objectstorage.softlayer.net";
    private static final String PRIVATE_HOST_SUFFIX = "objectstorage.service.networklayer.com";
    /**
     * Path appended to the rebuilt host in getTransferAuthEndpointUri; the trailing slash is part
     * of the result.
     */
    private static final String AUTH_V1_PATH = "/auth/v1.0/";

    public static final String PROPERTY_AUTH_ENDPOINT = "authEndpoint";
    public static final String PROPERTY_USE_INTERNAL_AUTH_ENDPOINT = "useInternalAuthEndpoint";
    /**
     * Internal, private-network endpoints are used unless the flag is switched off.
     */
    public static final boolean DEFAULT_USE_INTERNAL_AUTH_ENDPOINT = true;

    private String mAuthEndpoint;
    private boolean mUseInternalAuthEndpoint = DEFAULT_USE_INTERNAL_AUTH_ENDPOINT;

    @Override
    public String getHost() {
        // An endpoint string that is missing or fails to parse yields Constants.EMPTY_STR rather
        // than null.
        URI ep = getAuthEndpointUri();
        String result = Constants.EMPTY_STR;
        if (ep != null && ep.getHost() != null) {
            result = ep.getHost();
        }
        return result ;
    }

    // Replaces everything after the first host label with the expected suffix.
    private String getTheHost(String pExpectedSuffix) {
        String result = getHost();

        // A host already ending in the suffix is kept as is; otherwise "abc.def.ghi" with the
        // public suffix becomes "abc." followed by that suffix.
        if (result != null && !result.endsWith(pExpectedSuffix)) {
            String[] parts = result.split("\\.");
            result = parts[0] + "." + pExpectedSuffix;
        }
        return result;
    }

    /**
     * Returns true for a host with the requested suffix, false for one with the opposite suffix,
     * and throws for a null URI, a URI without a host, or any other host.
     */
    private static boolean isTheEndpoint(boolean pPublic, URI pEndpoint) {

        if (pEndpoint == null || pEndpoint.getHost() == null) {
            throw new IllegalArgumentException("Invalid end point URI [" + pEndpoint + "]");
        }

        if (pEndpoint.getHost().endsWith(pPublic ? PUBLIC_HOST_SUFFIX : PRIVATE_HOST_SUFFIX)) {
            return true;
        } else {
            if (pEndpoint.getHost().endsWith(pPublic ? PRIVATE_HOST_SUFFIX : PUBLIC_HOST_SUFFIX)) {
                return false;
            } else {
                throw new IllegalArgumentException("Invalid end point URI [" + pEndpoint + "]. " +
                        "Must be either public or private");
            }
        }
    }

    /**
     * Not the plain negation of isPrivateEndpoint: both throw for a host on neither domain.
     */
    public static boolean isPublicEndpoint(URI pEndpoint) {
        return isTheEndpoint(true, pEndpoint);
    }

    public static boolean isPrivateEndpoint(URI pEndpoint) {
        return isTheEndpoint(false, pEndpoint);
    }

    public String getPublicHost() {
        return getTheHost(PUBLIC_HOST_SUFFIX);
    }

    public String getPrivateHost() {
        return getTheHost(PRIVATE_HOST_SUFFIX);
    }

    @Override
    public boolean isHttpsBrowse() {
        // Browsing is always over HTTPS, whatever the base storage settings say.
        return true;
    }

    public boolean isUseInternalAuthEndpoint() {
        return mUseInternalAuthEndpoint;
    }

    public void setUseInternalAuthEndpoint(boolean pUseInternalAuthEndpoint) {
        mUseInternalAuthEndpoint = pUseInternalAuthEndpoint;
    }

    @Override
    public String getDefaultHost() {
        return "";
    }

    @Override
    public int getDefaultPort() {
        // The default port is SoftlayerHost's HTTPS port, 443.
        return SoftlayerHost.DEFAULT_HTTPS_PORT;
    }

    @Override
    public StorageE getType() {
        return StorageE.SOFTLAYER_SWIFT_V1;
    }

    public String getAuthPath() {
        URI ep = getAuthEndpointUri();

        // Returns the path part of the endpoint, which SoftlayerHost passes on as the Swift auth
        // path; null when the endpoint is missing or unparsable.
        return ep == null ? null : ep.getPath();
    }

    public URI getAuthEndpointUri() {
        if(getAuthEndpoint() != null) {
            try {
                // URI.create throws on bad syntax; any such exception is swallowed and null is
                // returned instead.
                return URI.create(getAuthEndpoint());
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public String getTransferAuthEndpointUri() {
        // Uses the same network choice as SoftlayerTransferLocation's proxy endpoint, so both
        // point at the same host.
        String result = isUseInternalAuthEndpoint() ? getPrivateHost() : getPublicHost();
        if (result == null || result.trim().length() == 0) {
            // A blank derived host is rejected here rather than producing an https URL with no
            // host.
            throw new IllegalStateException("Host must not be null or empty");
        }
        return "https://" + result + AUTH_V1_PATH;
    }

    public String getAuthEndpoint() {
        return mAuthEndpoint;
    }

    public void setAuthEndpoint(String pAuthEndpoint) {
        String oldValue = mAuthEndpoint;
        // The new value is stored before listeners are told, so a listener reading getAuthEndpoint
        // sees the new value.
        mAuthEndpoint = pAuthEndpoint;
        firePropertyChange(PROPERTY_AUTH_ENDPOINT, oldValue, pAuthEndpoint);
    }
}
