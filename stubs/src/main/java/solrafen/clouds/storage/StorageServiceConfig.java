/*
 * Stand-in for the maker's cloud storage library (solrafen.clouds), which no registry serves: only
 * the members this program calls.
 */
package solrafen.clouds.storage;

import java.util.Properties;

import solrafen.frameworks.httpclient.HttpClientConfig;

/**
 * Settings shared by the configurations of all cloud sessions: how many browse actions run at once
 * and how often a failed job is retried, plus the endpoint that picks the session's folder.
 */
public abstract class StorageServiceConfig {

    private int mBrowseMaxThreads = 5;
    private int mJobMaxRetryCount = 3;
    private final HttpClientConfig mHttpConfig = new HttpClientConfig(new Properties());

    /** @return the HTTP settings of the session's connections. */
    public HttpClientConfig getHttpConfig() {
        return mHttpConfig;
    }

    public int getBrowseMaxThreads() {
        return mBrowseMaxThreads;
    }

    public void setBrowseMaxThreads(int pBrowseMaxThreads) {
        mBrowseMaxThreads = pBrowseMaxThreads;
    }

    public int getJobMaxRetryCount() {
        return mJobMaxRetryCount;
    }

    public void setJobMaxRetryCount(int pJobMaxRetryCount) {
        mJobMaxRetryCount = pJobMaxRetryCount;
    }

    /**
     * @return the storage's endpoint: a host name, or a URL whose host counts.
     */
    public abstract String getEndpoint();
}
