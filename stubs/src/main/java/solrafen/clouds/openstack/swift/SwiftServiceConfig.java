/*
 * Stand-in for the maker's cloud storage library (solrafen.clouds), which no registry serves: only
 * the members this program calls.
 */
package solrafen.clouds.openstack.swift;

import solrafen.clouds.openstack.swift.cloudfiles.identity.IdentityMethod;
import solrafen.clouds.storage.StorageServiceConfig;

/**
 * Configuration of a {@link SwiftSession}. The stand-in picks its folder from the Swift endpoint,
 * or from the identity URL's host when only that is set; the other settings are kept as given.
 */
public class SwiftServiceConfig extends StorageServiceConfig {

    private String mSwiftEndpoint;
    private String mSwiftAuthPath = "v1.0";
    private boolean mSwiftHttpsOnly = true;
    private int mSwiftEndPointHttpPort = 80;
    private int mSwiftEndPointHttpsPort = 443;
    private boolean mUseServiceNet;
    private String mSwiftIdentityUrl;
    private String mSwiftEndpointRegion;
    private String mSwiftProjectId;
    private IdentityMethod mSwiftIdentityMethod;

    public void setSwiftEndpoint(String pEndpoint) {
        mSwiftEndpoint = pEndpoint;
    }

    public void setSwiftAuthPath(String pAuthPath) {
        mSwiftAuthPath = pAuthPath;
    }

    public void setSwiftHttpsOnly(boolean pHttpsOnly) {
        mSwiftHttpsOnly = pHttpsOnly;
    }

    public void setSwiftEndPointHttpPort(int pPort) {
        mSwiftEndPointHttpPort = pPort;
    }

    public void setSwiftEndPointHttpsPort(int pPort) {
        mSwiftEndPointHttpsPort = pPort;
    }

    public void setUseServiceNet(boolean pUseServiceNet) {
        mUseServiceNet = pUseServiceNet;
    }

    public void setSwiftIdentityUrl(String pUrl) {
        mSwiftIdentityUrl = pUrl;
    }

    public void setSwiftEndpointRegion(String pRegion) {
        mSwiftEndpointRegion = pRegion;
    }

    public void setSwiftProjectId(String pProjectId) {
        mSwiftProjectId = pProjectId;
    }

    public void setSwiftIdentityMethod(IdentityMethod pMethod) {
        mSwiftIdentityMethod = pMethod;
    }

    @Override
    public String getEndpoint() {
        return mSwiftEndpoint != null && !mSwiftEndpoint.isEmpty() ? mSwiftEndpoint : mSwiftIdentityUrl;
    }
}
