/*
 * Stand-in for the maker's cloud storage library (solrafen.clouds), which no registry serves: only
 * the members this program calls.
 */
package solrafen.clouds.azurefiles;

import solrafen.clouds.storage.StorageServiceConfig;

/**
 * Configuration of an {@link AzureFilesConnector}; the endpoint comes from its access.
 */
public class AzureFilesServiceConfig extends StorageServiceConfig {

    private String mFileServiceEndpoint;

    public void setMaxBrowseThreadCount(int pCount) {
        setBrowseMaxThreads(pCount);
    }

    public void setJobsMaxRetryCount(int pCount) {
        setJobMaxRetryCount(pCount);
    }

    void setFileServiceEndpoint(String pEndpoint) {
        mFileServiceEndpoint = pEndpoint;
    }

    @Override
    public String getEndpoint() {
        return mFileServiceEndpoint;
    }
}
