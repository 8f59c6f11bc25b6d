/*
 * Stand-in for the maker's remote command client (com.valrinex.cmdclient), which no registry serves:
 * only the members this program calls, done over SSH and SFTP with JSch.
 */
package com.valrinex.cmdclient;

import com.jcraft.jsch.UserInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Credentials and prompts for the SSH login. Each prompt method answers whether the value held
 * (password or key passphrase) should be tried now; the defaults offer each value once, so a
 * wrong one ends the login with "Auth cancel" instead of asking again. Subclasses ask the user and
 * hand the new value over with {@link #setPasswd(String)}.
 */
public class CmdUserInfo implements UserInfo {

    private static final Logger LOGGER = LoggerFactory.getLogger(CmdUserInfo.class);

    private final String mPassphrase;
    private volatile String mPassword;
    private boolean mPasswordOffered;
    private boolean mPassphraseOffered;

    public CmdUserInfo(String pPassphrase, String pPassword) {
        mPassphrase = pPassphrase;
        mPassword = pPassword;
    }

    public void setPasswd(String pPassword) {
        mPassword = pPassword;
    }

    @Override
    public String getPassphrase() {
        return mPassphrase;
    }

    @Override
    public String getPassword() {
        return mPassword;
    }

    @Override
    public boolean promptPassword(String pMessage) {
        boolean offer = !mPasswordOffered && mPassword != null;
        mPasswordOffered = true;
        return offer;
    }

    @Override
    public boolean promptPassphrase(String pMessage) {
        boolean offer = !mPassphraseOffered && mPassphrase != null;
        mPassphraseOffered = true;
        return offer;
    }

    /** Questions of the SSH library, such as accepting a new host key, are answered yes. */
    @Override
    public boolean promptYesNo(String pMessage) {
        return true;
    }

    @Override
    public void showMessage(String pMessage) {
        LOGGER.info(pMessage);
    }
}
