/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.response;

/** An error the node reports inside an answer of the files API (404: no such path, 403: denied...). */
public class NodeError {
    private int code;
    private String user_message;

    public NodeError(int pCode, String pUserMessage) {
        code = pCode;
        user_message = pUserMessage;
    }

    public int getCode() {
        return code;
    }

    public String getUserMessage() {
        return user_message;
    }

    @Override
    public String toString() {
        return "NodeError [" + code + "] " + user_message;
    }
}
