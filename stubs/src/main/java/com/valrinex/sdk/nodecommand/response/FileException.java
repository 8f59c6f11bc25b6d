/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.response;

/** An error code with its reason, as the node reports it for a file or a drop. */
public class FileException {
    private int code;
    private String reason;

    public FileException(int pCode, String pReason) {
        code = pCode;
        reason = pReason;
    }

    public int getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "[" + code + "] " + reason;
    }
}
