/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.rund.model;

/** The system user a service runs as, with its password where the system needs one. */
public class RunAs {
    private String user;
    private String pass;

    public RunAs(String pUser, String pPass) {
        user = pUser;
        pass = pPass;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String pUser) {
        user = pUser;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pPass) {
        pass = pPass;
    }

    @Override
    public String toString() {
        return "RunAs [" + user + "]";
    }
}
