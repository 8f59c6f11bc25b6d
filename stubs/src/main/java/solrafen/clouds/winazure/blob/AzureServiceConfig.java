/*
 * Stand-in for the maker's cloud storage library (solrafen.clouds), which no registry serves: only
 * the members this program calls.
 */
package solrafen.clouds.winazure.blob;

import solrafen.clouds.storage.StorageServiceConfig;

/**
 * Configuration of an {@link AzureSession}. The stand-in uses the endpoint (with the account in
 * front) to pick its folder and the thread and retry counts; the ports and the https flag are kept
 * as given.
 */
public class AzureServiceConfig extends StorageServiceConfig {

    private String mAzureEndpoint = "blob.core.windows.net";
    private boolean mHttpsOnly = true;
    private int mHttpPort = 80;
    private int mHttpsPort = 443;

    public void setAzureEndpoint(String pEndpoint) {
        mAzureEndpoint = pEndpoint;
    }

    public void setHttpsOnly(boolean pHttpsOnly) {
        mHttpsOnly = pHttpsOnly;
    }

    public void setHttpPort(int pPort) {
        mHttpPort = pPort;
    }

    public void setHttpsPort(int pPort) {
        mHttpsPort = pPort;
    }

    @Override
    public String getEndpoint() {
        return mAzureEndpoint;
    }
}
