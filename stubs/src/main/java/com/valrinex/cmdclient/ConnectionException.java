/*
 * Stand-in for the maker's remote command client (com.valrinex.cmdclient), which no registry serves:
 * only the members this program calls, done over SSH and SFTP with JSch.
 */
package com.valrinex.cmdclient;

/**
 * The link to the server could not be made or was lost. The message keeps the text of the SSH
 * library ("Connection refused", "timed out", ...) and the cause its exception.
 */
public class ConnectionException extends CmdClientException {

    private static final long serialVersionUID = 1L;

    public ConnectionException(String pMessage) {
        super(pMessage);
    }

    public ConnectionException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
