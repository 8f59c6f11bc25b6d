/*
 * Stand-in for the maker's remote command client (com.valrinex.cmdclient), which no registry serves:
 * only the members this program calls, done over SSH and SFTP with JSch.
 */
package com.valrinex.cmdclient.proxy;

import com.valrinex.cmdclient.CmdClientException;

/**
 * Errors of the tunnel proxy.
 */
public class TProxyException extends CmdClientException {

    private static final long serialVersionUID = 1L;

    public TProxyException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }

    /** The proxy could not be reached, or refused to open the tunnel. */
    public static class TProxyConnectException extends TProxyException {

        private static final long serialVersionUID = 1L;

        public TProxyConnectException(String pMessage, Throwable pCause) {
            super(pMessage, pCause);
        }
    }
}
