/*
 * Stand-in for the maker's cloud storage library (solrafen.clouds), which no registry serves: only
 * the members this program calls.
 */
package solrafen.clouds.limelight;

import solrafen.clouds.storage.StorageServiceConfig;

/**
 * Configuration of a {@link LimelightSession}; the endpoint is its API host.
 */
public class LimelightServiceConfig extends StorageServiceConfig {

    private final String mApiHost;

    LimelightServiceConfig(String pApiHost) {
        mApiHost = pApiHost;
    }

    public void setMaxBrowseThreadCount(int pCount) {
        setBrowseMaxThreads(pCount);
    }

    public void setMaxJobsRetryCount(int pCount) {
        setJobMaxRetryCount(pCount);
    }

    @Override
    public String getEndpoint() {
        return mApiHost;
    }
}
