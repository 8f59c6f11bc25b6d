package connection.clouds;

import solrafen.faspmanager.Resume;

import connection.Peer;

import keys.KeyPair;

/**
 * Cloud peer base
 * 
 * @deprecated
 */
@Deprecated
public abstract class S3LikePeer extends Peer {

    /**
     * Transfer options not supported by cloud peers.
     */
    public final static TransferOption[] CLOUD_EXCLUDED_TRANSFER_OPTIONS = new TransferOption[] {
            TransferOption.HOT_FOLDER,
            TransferOption.RESUME_CHECKSUM,
            TransferOption.FILE_ATTR_PRESERVE_OWNER,
            TransferOption.FILE_ATTR_PRESERVE_TS,
    };

    protected S3LikePeer() {
    }

    /**
     * @param pUuid Given UUID or null for random UUID
     */
    public S3LikePeer(String pUuid) {
        super(pUuid);
    }

    /**
     * Sets the cloud defaults: no time or owner preservation and no resume check.
     */
    @Override
    protected void initDefaults() {
        // Super defaults are applied first, then cloud peers turn off time and owner preservation
        // and resume checking.
        super.initDefaults();
        setPreserveAccessTime(false);
        setPreserveModificationTime(false);
        setPreserveOwnerAttrs(false);
        setResumeCheck(Resume.OFF);
    }

    /**
     * @return The storage identity (e.g., access ID or AWS ID)
     */
    public abstract String getStorageAccessId();

    /**
     * @return The storage secret (e.g., secret key or AWS key)
     */
    public abstract String getStorageSecretKey();

    /**
     * @param pAccessId The new user name pattern
     */
    public abstract void setStorageAccessId(String pAccessId);

    /**
     * @param pSecretKey The new password pattern
     */
    public abstract void setStorageSecretKey(String pSecretKey);

    /**
     * Converts this object into the given storage peer.
     * 
     * @param pPeer The target Peer
     */
    public abstract void convertToStorage(Peer pPeer);

    /**
     * Cloud peers ignore the connected port; final so subclasses cannot change that.
     */
    @Override
    public final void setConnectedPort(int sshPort) {
    }

    /**
     * Browsing never uses key auth. The storage access ID and secret stand in as the browse user
     * and password.
     */
    @Override
    public final boolean isBrowsePublicKeyAuth() {
        return false;
    }

    @Override
    public final String getBrowseUser() {
        return getStorageAccessId();
    }

    @Override
    public final String getBrowsePassword() {
        return getStorageSecretKey();
    }

    /**
     * No key pair, in line with isBrowsePublicKeyAuth returning false.
     */
    @Override
    public final KeyPair getBrowseKeyPair() {
        return null;
    }

    /**
     * @return true if user and secret key are not null and not empty
     */
    protected abstract boolean hasValidCredentials();

    /**
     * @return True if user name and password are not null and not empty
     */
    @Override
    public boolean canConnectForBrowse() {
        return hasValidCredentials();
    }

    /*
     * (non-Javadoc)
     * @see connection.Peer#getExcludedTransferOptions()
     */
    @Override
    public Peer.TransferOption[] getExcludedTransferOptions() {
        // The same shared array is handed to every caller, so callers must not change its entries.
        return CLOUD_EXCLUDED_TRANSFER_OPTIONS;
    }
}
