/*
 * Stand-in for the maker's mail library (com.valrinex.mail), which no registry serves: only the
 * members this program calls. Templates are rendered with Apache Velocity, mails are built and
 * sent with JavaMail.
 */
package com.valrinex.mail;

/** Where and how mails are sent: SMTP server, login and connection security. */
public class MailServiceConfig {
    /** Security of the connection to the SMTP server. */
    public enum ConnectionType {
        /** Plain SMTP. */
        NO,
        /** The connection must be switched to TLS (STARTTLS) before anything is sent. */
        TLS__REQUIRED
    }

    private final String mHost;
    private final int mPort;
    private final String mUser;
    private final String mPassword;
    private final ConnectionType mConnectionType;

    /**
     * @param pUser login name, null to send without logging in
     * @param pPassword password of the login
     * @param pConnectionType connection security, null for {@link ConnectionType#NO}
     */
    public MailServiceConfig(final String pHost, final int pPort, final String pUser, final String pPassword,
            final ConnectionType pConnectionType) {
        mHost = pHost;
        mPort = pPort;
        mUser = pUser;
        mPassword = pPassword;
        mConnectionType = pConnectionType == null ? ConnectionType.NO : pConnectionType;
    }

    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }

    public String getUser() {
        return mUser;
    }

    public String getPassword() {
        return mPassword;
    }

    public ConnectionType getConnectionType() {
        return mConnectionType;
    }

    @Override
    public String toString() {
        return mHost + ":" + mPort + " (" + mConnectionType + (mUser == null ? "" : ", user " + mUser) + ")";
    }
}
