/*
 * Stand-in for the maker's common library (com.castify.common.net.http), which no registry
 * serves: only the members this program calls.
 */
package com.castify.common.net.http;

import java.net.InetAddress;

/** The settings of an {@link HttpDaemon}: its port, its address and how many requests it serves at once. */
public class HttpDaemonConfig {

    /** Makes configurations. */
    public static class Factory {

        private Factory() {
        }

        /**
         * @return a configuration for a daemon on this machine's loopback address
         * @param pThreads how many requests are served at once
         * @param pPort the port to listen on
         */
        public static HttpDaemonConfig make(int pThreads, int pPort) {
            return new HttpDaemonConfig(pThreads, pPort, InetAddress.getLoopbackAddress());
        }
    }

    private final int mThreads;
    private final int mPort;
    private final InetAddress mAddress;

    public HttpDaemonConfig(int pThreads, int pPort, InetAddress pAddress) {
        mThreads = Math.max(1, pThreads);
        mPort = pPort;
        mAddress = pAddress;
    }

    public int getThreads() {
        return mThreads;
    }

    public int getPort() {
        return mPort;
    }

    public InetAddress getAddress() {
        return mAddress;
    }
}
