/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.valdelin.model.wf;

import java.util.ArrayList;
import java.util.List;

/** Settings of the transfers of files that keep growing while they are sent. */
public class GrowingFile {
    private int maxParallel = 1;
    private TransferPolicy policy = TransferPolicy.FAIR;
    private TransferEncryption cipher = TransferEncryption.AES128;
    private int tcpPort = 33001;
    private int udpPort = 33001;
    private final List<Filter> filters = new ArrayList<>();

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
}
