/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.valdelin.model.wf;

/** How to log in to a remote host: user with password, or user with a private key. */
public class Authentication {

    /** The kinds of login. */
    public enum Type {
        NONE, PASSWORD, KEY
    }

    private String user = "";
    private String pass = "";
    private String keypath;
    private String fingerprint;

    public String getUser() {
        return user;
    }

    public void setUser(String pUser) {
        user = pUser;
    }

    /** @return the password, or the passphrase of the key */
    public String getPass() {
        return pass;
    }

    public void setPass(String pPass) {
        pass = pPass;
    }

    public String getKeypath() {
        return keypath;
    }

    public void setKeypath(String pKeypath) {
        keypath = pKeypath;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public void setFingerprint(String pFingerprint) {
        fingerprint = pFingerprint;
    }

    /** @return KEY with a key path, PASSWORD with a user, NONE otherwise */
    public Type getType() {
        if (keypath != null && !keypath.isEmpty()) {
            return Type.KEY;
        }
        return user != null && !user.isEmpty() ? Type.PASSWORD : Type.NONE;
    }
}
