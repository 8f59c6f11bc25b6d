/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.valdelin.model.wf;

import com.castify.common.datatype.BandwidthSpec;
import com.castify.common.datatype.ByteSizeSpec;
import com.castify.common.datatype.DurationSpec;

/** Settings of the regular (whole file) transfers of a watch folder. */
public class Regular {
    private int tcpPort = 33001;
    private int udpPort = 33001;
    private int maxParallel = 1;
    private TransferPolicy policy = TransferPolicy.FAIR;
    private TransferEncryption cipher = TransferEncryption.AES128;
    private String[] rawOptions;
    private boolean useContentProtectPassword;
    private String contentProtectPassword;
    private TransferResume resume = TransferResume.SPARSE_CHECKSUM;
    private TransferOverwrite overwrite = TransferOverwrite.DIFF;
    private boolean preserveUid;
    private boolean preserveGid;
    private boolean preserveTime;
    private boolean preserveCreationTime;
    private boolean preserveAccessTime;
    private boolean preserveModificationTime;
    private BandwidthSpec targetRate;
    private BandwidthSpec minRate;
    private ByteSizeSpec readBlkSize;
    private ByteSizeSpec writeBlkSize;
    private ByteSizeSpec datagramSize;
    private ByteSizeSpec rexmsgSize;
    private DurationSpec connectTimeout;
    private DurationSpec samplePeriod;
    private DurationSpec queueThreshold;

    public int getTcpPort() {
        return tcpPort;
    }

    public void setTcpPort(int pTcpPort) {
        tcpPort = pTcpPort;
    }

    public int getUdpPort() {
        return udpPort;
    }

    public void setUdpPort(int pUdpPort) {
        udpPort = pUdpPort;
    }

    public int getMaxParallel() {
        return maxParallel;
    }

    public void setMaxParallel(int pMaxParallel) {
        maxParallel = pMaxParallel;
    }

    public TransferPolicy getPolicy() {
        return policy;
    }

    public void setPolicy(TransferPolicy pPolicy) {
        policy = pPolicy;
    }

    public TransferEncryption getCipher() {
        return cipher;
    }

    public void setCipher(TransferEncryption pCipher) {
        cipher = pCipher;
    }

    /** @return extra command-line options of the transfers, or null */
    public String[] getRawOptions() {
        return rawOptions;
    }

    public void setRawOptions(String[] pRawOptions) {
        rawOptions = pRawOptions;
    }

    public boolean isUseContentProtectPassword() {
        return useContentProtectPassword;
    }

    public void setUseContentProtectPassword(boolean pUse) {
        useContentProtectPassword = pUse;
    }

    public String getContentProtectPassword() {
        return contentProtectPassword;
    }

    public void setContentProtectPassword(String pPassword) {
        contentProtectPassword = pPassword;
    }

    public TransferResume getResume() {
        return resume;
    }

    public void setResume(TransferResume pResume) {
        resume = pResume;
    }

    public TransferOverwrite getOverwrite() {
        return overwrite;
    }

    public void setOverwrite(TransferOverwrite pOverwrite) {
        overwrite = pOverwrite;
    }

    public boolean isPreserveUid() {
        return preserveUid;
    }

    public void setPreserveUid(boolean pValue) {
        preserveUid = pValue;
    }

    public boolean isPreserveGid() {
        return preserveGid;
    }

    public void setPreserveGid(boolean pValue) {
        preserveGid = pValue;
    }

    public boolean isPreserveTime() {
        return preserveTime;
    }

    public void setPreserveTime(boolean pValue) {
        preserveTime = pValue;
    }

    public boolean isPreserveCreationTime() {
        return preserveCreationTime;
    }

    public void setPreserveCreationTime(boolean pValue) {
        preserveCreationTime = pValue;
    }

    public boolean isPreserveAccessTime() {
        return preserveAccessTime;
    }

    public void setPreserveAccessTime(boolean pValue) {
        preserveAccessTime = pValue;
    }

    public boolean isPreserveModificationTime() {
        return preserveModificationTime;
    }

    public void setPreserveModificationTime(boolean pValue) {
        preserveModificationTime = pValue;
    }

    public BandwidthSpec getTargetRate() {
        return targetRate;
    }

    public void setTargetRate(BandwidthSpec pTargetRate) {
        targetRate = pTargetRate;
    }

    public BandwidthSpec getMinRate() {
        return minRate;
    }

    public void setMinRate(BandwidthSpec pMinRate) {
        minRate = pMinRate;
    }

    public ByteSizeSpec getReadBlkSize() {
        return readBlkSize;
    }

    public void setReadBlkSize(ByteSizeSpec pReadBlkSize) {
        readBlkSize = pReadBlkSize;
    }

    public ByteSizeSpec getWriteBlkSize() {
        return writeBlkSize;
    }

    public void setWriteBlkSize(ByteSizeSpec pWriteBlkSize) {
        writeBlkSize = pWriteBlkSize;
    }

    public ByteSizeSpec getDatagramSize() {
        return datagramSize;
    }

    public void setDatagramSize(ByteSizeSpec pDatagramSize) {
        datagramSize = pDatagramSize;
    }

    public ByteSizeSpec getRexmsgSize() {
        return rexmsgSize;
    }

    public void setRexmsgSize(ByteSizeSpec pRexmsgSize) {
        rexmsgSize = pRexmsgSize;
    }

    public DurationSpec getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(DurationSpec pConnectTimeout) {
        connectTimeout = pConnectTimeout;
    }

    public DurationSpec getSamplePeriod() {
        return samplePeriod;
    }

    public void setSamplePeriod(DurationSpec pSamplePeriod) {
        samplePeriod = pSamplePeriod;
    }

    public DurationSpec getQueueThreshold() {
        return queueThreshold;
    }

    public void setQueueThreshold(DurationSpec pQueueThreshold) {
        queueThreshold = pQueueThreshold;
    }
}
