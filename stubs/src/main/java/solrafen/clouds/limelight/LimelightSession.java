/*
 * Stand-in for the maker's cloud storage library (solrafen.clouds), which no registry serves: only
 * the members this program calls.
 */
package solrafen.clouds.limelight;

import solrafen.clouds.limelight.client.LimelightException;
import solrafen.clouds.storage.LocalFolderSession;

/**
 * Limelight session over the stand-in's local folder (see {@link LocalFolderSession}), scheme
 * "limelight". Limelight has no buckets: all paths lie in the account's folder
 * <code>&lt;base&gt;/limelight/&lt;API host&gt;/&lt;account&gt;</code>. Connecting fails with
 * CANNOT_LOGIN when user or key is missing, PERMISSION_DENIED when the account is.
 */
public class LimelightSession extends LocalFolderSession {

    private final String mAccount;
    private final String mUser;
    private final String mKey;
    private final LimelightServiceConfig mSessionConfig;

    private LimelightSession(String pApiHost, String pAccount, String pUser, String pKey) {
        super("limelight");
        mAccount = pAccount;
        mUser = pUser;
        mKey = pKey;
        mSessionConfig = new LimelightServiceConfig(pApiHost);
    }

    /**
     * @param pApiHost the API host.
     * @param pAccount the account whose storage is browsed.
     * @param pUser the user.
     * @param pKey the user's key.
     * @return a session, not yet connected.
     */
    public static LimelightSession create(String pApiHost, String pAccount, String pUser, String pKey) {
        return new LimelightSession(pApiHost, pAccount, pUser, pKey);
    }

    public LimelightServiceConfig getSessionConfig() {
        return mSessionConfig;
    }

    @Override
    protected LimelightServiceConfig getConfig() {
        return mSessionConfig;
    }

    @Override
    protected String getContainerFolder() {
        return mAccount == null || mAccount.trim().isEmpty() ? "_" : mAccount.trim();
    }

    @Override
    protected void checkCredentials() throws LimelightException {
        if (mUser == null || mUser.trim().isEmpty() || mKey == null || mKey.isEmpty()) {
            throw new LimelightException(LimelightException.Error.CANNOT_LOGIN, "Missing user or key");
        }
        if (mAccount == null || mAccount.trim().isEmpty()) {
            throw new LimelightException(LimelightException.Error.PERMISSION_DENIED, "No account given");
        }
    }
}
