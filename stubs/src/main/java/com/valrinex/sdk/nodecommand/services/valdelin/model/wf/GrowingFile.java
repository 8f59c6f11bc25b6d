/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.valdelin.model.wf;

import java.util.ArrayList;
import java.util.List;

import com.castify.common.datatype.BandwidthSpec;
import com.castify.common.datatype.ByteSizeSpec;
import com.castify.common.datatype.DurationSpec;

/** Settings of the transfers of files that keep growing while they are sent. */
public class GrowingFile {
    private int maxParallel = 1;
    private TransferPolicy policy = TransferPolicy.FAIR;
    private TransferEncryption cipher = TransferEncryption.AES128;
    private int tcpPort = 33001;
    private int udpPort = 33001;
    private final List<Filter> filters = new ArrayList<>();
    private BandwidthSpec targetRate;
    private BandwidthSpec minRate;
    private ByteSizeSpec datagramSize;
    private ByteSizeSpec memory;
    private ByteSizeSpec chunkSize;
    private DurationSpec completionTimeout;
    private DurationSpec forceSendAfter;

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

    /** @return the filters telling which files are sent as growing files */
    public List<Filter> getFilters() {
        return filters;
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

    public ByteSizeSpec getDatagramSize() {
        return datagramSize;
    }

    public void setDatagramSize(ByteSizeSpec pDatagramSize) {
        datagramSize = pDatagramSize;
    }

    public ByteSizeSpec getMemory() {
        return memory;
    }

    public void setMemory(ByteSizeSpec pMemory) {
        memory = pMemory;
    }

    public ByteSizeSpec getChunkSize() {
        return chunkSize;
    }

    public void setChunkSize(ByteSizeSpec pChunkSize) {
        chunkSize = pChunkSize;
    }

    public DurationSpec getCompletionTimeout() {
        return completionTimeout;
    }

    public void setCompletionTimeout(DurationSpec pCompletionTimeout) {
        completionTimeout = pCompletionTimeout;
    }

    public DurationSpec getForceSendAfter() {
        return forceSendAfter;
    }

    public void setForceSendAfter(DurationSpec pForceSendAfter) {
        forceSendAfter = pForceSendAfter;
    }
}
