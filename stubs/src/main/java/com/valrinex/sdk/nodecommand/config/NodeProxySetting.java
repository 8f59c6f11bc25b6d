/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.config;

/**
 * An HTTP proxy between the client and the node. The in-process node is reached without a
 * network, so the proxy is only shown in logs.
 */
public class NodeProxySetting {
    private final String mHost;
    private final int mPort;
    private final boolean mSecure;

    public NodeProxySetting(String pHost, int pPort, boolean pSecure, String pUser, String pPass) {
        mHost = pHost;
        mPort = pPort;
        mSecure = pSecure;
    }

    @Override
    public String toString() {
        return (mSecure ? "https" : "http") + "://" + mHost + ":" + mPort;
    }
}
