/*
 * Stand-in for the maker's remote command client (com.valrinex.cmdclient), which no registry serves:
 * only the members this program calls, done over SSH and SFTP with JSch.
 */
package com.valrinex.cmdclient.proxy;

/**
 * The tunnel proxy the SSH link goes through. The stand-in reaches the server through it with an
 * HTTP CONNECT request (with basic credentials when a user is given).
 */
public class TProxySettings {

    private final String mHost;
    private final int mPort;
    private final boolean mSecure;
    private final String mUser;
    private final String mPass;

    public TProxySettings(String pHost, int pPort, boolean pSecure, String pUser, String pPass) {
        mHost = pHost;
        mPort = pPort;
        mSecure = pSecure;
        mUser = pUser;
        mPass = pPass;
    }

    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }

    public boolean isSecure() {
        return mSecure;
    }

    public String getUser() {
        return mUser;
    }

    public String getPass() {
        return mPass;
    }
}
