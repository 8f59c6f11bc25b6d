/*
 * Stand-in for the maker's remote command client (com.valrinex.cmdclient), which no registry serves:
 * only the members this program calls, done over SSH and SFTP with JSch.
 */
package com.valrinex.cmdclient;

/**
 * Base of the errors of the command client.
 */
public class CmdClientException extends Exception {

    private static final long serialVersionUID = 1L;

    public CmdClientException(String pMessage) {
        super(pMessage);
    }

    public CmdClientException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
