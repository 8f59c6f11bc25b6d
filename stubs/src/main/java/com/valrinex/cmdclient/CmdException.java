/*
 * Stand-in for the maker's remote command client (com.valrinex.cmdclient), which no registry serves:
 * only the members this program calls, done over SSH and SFTP with JSch.
 */
package com.valrinex.cmdclient;

/**
 * A command the server refused, with an errno-style code: 2 the path does not exist, 13 access is
 * denied, 17 the path exists already, 22 an invalid argument, 5 any other failure.
 */
public class CmdException extends CmdClientException {

    private static final long serialVersionUID = 1L;

    private final int mErrno;

    public CmdException(int pErrno, String pMessage) {
        super(pMessage);
        mErrno = pErrno;
    }

    public CmdException(int pErrno, String pMessage, Throwable pCause) {
        super(pMessage, pCause);
        mErrno = pErrno;
    }

    public int getErrno() {
        return mErrno;
    }
}
