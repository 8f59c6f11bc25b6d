/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.util;

import java.net.URL;
import java.util.Locale;

/** Helpers on node URLs. */
public final class NetworkUtils {

    /** The protocols a node is reached with. */
    public enum Protocol {
        HTTP(80), HTTPS(443);

        private final int mDefaultPort;

        Protocol(int pDefaultPort) {
            mDefaultPort = pDefaultPort;
        }

        /** @return the port used when a URL names none */
        public int getProtocolDefaultPort() {
            return mDefaultPort;
        }
    }

    private NetworkUtils() {
    }

    /**
     * @return the protocol of the URL, or null when it is neither http nor https
     */
    public static Protocol protocolOf(URL pUrl) {
        if (pUrl == null || pUrl.getProtocol() == null) {
            return null;
        }
        switch (pUrl.getProtocol().toLowerCase(Locale.US)) {
            case "http":
                return Protocol.HTTP;
            case "https":
                return Protocol.HTTPS;
            default:
                return null;
        }
    }

    /**
     * @return true when the URL can address a node: an http or https URL with a host
     */
    public static boolean isNodeSupported(URL pUrl) {
        return protocolOf(pUrl) != null && pUrl.getHost() != null && !pUrl.getHost().isEmpty();
    }
}
