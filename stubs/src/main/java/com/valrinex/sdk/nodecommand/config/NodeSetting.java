/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.config;

/**
 * Where a node is and how to log in to it. The in-process node is reached without a network: the
 * host must be this machine, and the timeouts, user agent and proxy are kept for the logs only.
 */
public class NodeSetting {

    /** The scheme of the node's URL. */
    public enum Scheme {
        HTTP, HTTPS
    }

    private final Scheme mScheme;
    private final String mHost;
    private final int mPort;
    private final String mUser;
    private final String mPass;
    private String mBasePath = "/";
    private int mConnectionTimeoutMs;
    private int mSocketTimeoutMs;
    private String mUserAgentInfo;
    private NodeProxySetting mProxySetting;

    public NodeSetting(Scheme pScheme, String pHost, int pPort, String pUser, String pPass) {
        mScheme = pScheme;
        mHost = pHost;
        mPort = pPort;
        mUser = pUser;
        mPass = pPass;
    }

    public String getHost() {
        return mHost;
    }

    public String getUser() {
        return mUser;
    }

    public String getPass() {
        return mPass;
    }

    public void setBasePath(String pBasePath) {
        mBasePath = pBasePath;
    }

    public void setConnectionTimeoutMs(int pConnectionTimeoutMs) {
        mConnectionTimeoutMs = pConnectionTimeoutMs;
    }

    public void setSocketTimeoutMs(int pSocketTimeoutMs) {
        mSocketTimeoutMs = pSocketTimeoutMs;
    }

    public void setUserAgentInfo(String pUserAgentInfo) {
        mUserAgentInfo = pUserAgentInfo;
    }

    public void setProxySetting(NodeProxySetting pProxySetting) {
        mProxySetting = pProxySetting;
    }

    @Override
    public String toString() {
        return mScheme.name().toLowerCase() + "://" + mUser + "@" + mHost + ":" + mPort + mBasePath + " (connect "
                + mConnectionTimeoutMs + " ms, socket " + mSocketTimeoutMs + " ms, " + mUserAgentInfo
                + (mProxySetting == null ? "" : ", proxy " + mProxySetting) + ")";
    }
}
