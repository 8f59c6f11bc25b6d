/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.valdelin.model.wf;

/** A remote host and how to log in to it. */
public class Location {
    private String host = "";
    private Authentication authentication = new Authentication();

    public String getHost() {
        return host;
    }

    public void setHost(String pHost) {
        host = pHost;
    }

    public Authentication getAuthentication() {
        return authentication;
    }
}
