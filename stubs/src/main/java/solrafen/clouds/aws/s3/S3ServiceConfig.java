/*
 * Stand-in for the maker's cloud storage library (solrafen.clouds), which no registry serves: only
 * the members this program calls.
 */
package solrafen.clouds.aws.s3;

import solrafen.clouds.storage.StorageServiceConfig;

/**
 * Configuration of an {@link S3Session}. The stand-in session uses the endpoint to pick its folder
 * and the thread and retry counts; the other settings are kept as given.
 */
public class S3ServiceConfig extends StorageServiceConfig {

    /**
     * Settings of the S3 protocol layer: endpoint, ports, addressing and object options.
     */
    public static class Jets3tConfig {
        private String mS3EndPoint = "s3.amazonaws.com";
        private boolean mS3HttpsOnly = true;
        private int mS3EndPointHttpPort = 80;
        private int mS3EndPointHttpsPort = 443;
        private String mS3EndpointVirtualPath;
        private boolean mDnsBucketDisabled;
        private S3Options.ServerSideEncryption mServerSideEncryption = S3Options.ServerSideEncryption.DEFAULT;
        private S3Options.StorageClass mStorageClass = S3Options.StorageClass.DEFAULT;

        public String getS3EndPoint() {
            return mS3EndPoint;
        }

        public void setS3EndPoint(String pS3EndPoint) {
            mS3EndPoint = pS3EndPoint;
        }

        public void setS3HttpsOnly(boolean pS3HttpsOnly) {
            mS3HttpsOnly = pS3HttpsOnly;
        }

        public void setS3EndPointHttpPort(int pPort) {
            mS3EndPointHttpPort = pPort;
        }

        public void setS3EndPointHttpsPort(int pPort) {
            mS3EndPointHttpsPort = pPort;
        }

        public void setS3EndpointVirtualPath(String pVirtualPath) {
            mS3EndpointVirtualPath = pVirtualPath;
        }

        public void setDnsBucketDisabled(boolean pDisabled) {
            mDnsBucketDisabled = pDisabled;
        }

        public void setServerSideEncryption(S3Options.ServerSideEncryption pServerSideEncryption) {
            mServerSideEncryption = pServerSideEncryption;
        }

        public void setStorageClass(S3Options.StorageClass pStorageClass) {
            mStorageClass = pStorageClass;
        }
    }

    private final Jets3tConfig mJets3tConfig = new Jets3tConfig();
    private boolean mCheckBucketTransfer = true;
    private boolean mTxRecorderEnabled = true;
    private int mIoMonitoringExpectedRateKbps;

    public Jets3tConfig getJets3tConfig() {
        return mJets3tConfig;
    }

    public void setCheckBucketTransfer(boolean pCheck) {
        mCheckBucketTransfer = pCheck;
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
        return mJets3tConfig.getS3EndPoint();
    }
}
