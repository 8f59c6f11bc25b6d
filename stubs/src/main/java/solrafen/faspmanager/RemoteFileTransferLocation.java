/*
 * Stand-in for the maker's transfer-engine manager (solrafen.faspmanager), which no registry serves:
 * only the members this program calls.
 */
package solrafen.faspmanager;

/**
 * The end of a transfer on a server, with the login: a password, or SSH keys (the identity and
 * further identities, with their passphrase).
 */
public class RemoteFileTransferLocation extends TransferLocation {

    private static final long serialVersionUID = 1L;

    private final String mHost;
    private String mUser;
    private String mPassword;
    private boolean mSshKeyAuth;
    private String mIdentity;
    private String[] mIdentities = new String[0];
    private String mPassphrase;

    /** A password login. */
    public RemoteFileTransferLocation(String pHost, String pUser, String pPassword) {
        mHost = pHost == null ? "" : pHost;
        mUser = pUser == null ? "" : pUser;
        mPassword = pPassword == null ? "" : pPassword;
    }

    /** A key login with the identity (private key file) and its passphrase. */
    public RemoteFileTransferLocation(String pHost, String pUser, String pIdentity, String pPassphrase) {
        this(pHost, pUser, "");
        mSshKeyAuth = true;
        mIdentity = pIdentity;
        mPassphrase = pPassphrase;
    }

    public String getHost() {
        return mHost;
    }

    public String getUser() {
        return mUser;
    }

    public void setUser(String pUser) {
        mUser = pUser == null ? "" : pUser;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String pPassword) {
        mPassword = pPassword == null ? "" : pPassword;
    }

    public boolean isSshKeyAuth() {
        return mSshKeyAuth;
    }

    public void setSshKeyAuth(boolean pSshKeyAuth) {
        mSshKeyAuth = pSshKeyAuth;
    }

    public String getIdentity() {
        return mIdentity;
    }

    public void setIdentity(String pIdentity) {
        mIdentity = pIdentity;
    }

    public String[] getIdentities() {
        return mIdentities;
    }

    public void setIdentities(String[] pIdentities) {
        mIdentities = pIdentities == null ? new String[0] : pIdentities;
    }

    public String getPassphrase() {
        return mPassphrase;
    }
}
