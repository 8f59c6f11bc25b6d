/*
 * Stand-in for the maker's cloud storage library (solrafen.clouds), which no registry serves: only
 * the members this program calls.
 */
package solrafen.clouds.google.gs;

import solrafen.clouds.storage.StorageServiceConfig;

/**
 * Configuration of a {@link GsSession}. The stand-in uses the endpoint to pick its folder and the
 * thread and retry counts; the other settings are kept as given.
 */
public class GsServiceConfig extends StorageServiceConfig {

    /**
     * Settings of the storage protocol layer: endpoint and ports.
     */
    public static class Jets3tConfig {
        private String mGSEndPoint = "storage.googleapis.com";
        private boolean mGSHttpsOnly = true;
        private int mGSEndPointHttpPort = 80;
        private int mGSEndPointHttpsPort = 443;

        public String getGSEndPoint() {
            return mGSEndPoint;
        }

        public void setGSEndPoint(String pEndPoint) {
            mGSEndPoint = pEndPoint;
        }

        public void setGSHttpsOnly(boolean pHttpsOnly) {
            mGSHttpsOnly = pHttpsOnly;
        }

        public void setGSEndPointHttpPort(int pPort) {
            mGSEndPointHttpPort = pPort;
        }

        public void setGSEndPointHttpsPort(int pPort) {
            mGSEndPointHttpsPort = pPort;
        }
    }

    private final Jets3tConfig mJets3tConfig = new Jets3tConfig();
    private String mProjectId;
    private boolean mTxRecorderEnabled = true;
    private int mIoMonitoringExpectedRateKbps;

    public Jets3tConfig getJets3tConfig() {
        return mJets3tConfig;
    }

    public void setProjectId(String pProjectId) {
        mProjectId = pProjectId;
    }

    public void setTxRecorderEnabled(boolean pEnabled) {
        mTxRecorderEnabled = pEnabled;
    }

    /**
     * @param pKbps expected rate, 0 for unlimited.
     */
    public void setIoMonitoringExpectedRateKbps(int pKbps) {
        mIoMonitoringExpectedRateKbps = pKbps;
    }

    @Override
    public String getEndpoint() {
        return mJets3tConfig.getGSEndPoint();
    }
}
