package com.valrinex.ats.api.model.v1.ak;

import com.valrinex.common.utils.Json;

/**
 * Details of transfer servers and their storage details.
 */
public class TransferStorageSpec {

    private StorageSpec mStorage;

    private String mTransferServerId;

    /**
     * Creates a new {@link TransferStorageSpec}.
     *
     * @param pStorage
     *            storage details
     * @param pTransferServerId
     *            transfer server id
     */
    public TransferStorageSpec(StorageSpec pStorage, String pTransferServerId) {
        mStorage = pStorage;
        mTransferServerId = pTransferServerId;
    }

    /**
     * Uses the same two fields as equals(), both null-tolerant. Change the two methods together,
     * or equal objects may hash differently.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mStorage == null) ? 0 : mStorage.hashCode());
        result = prime * result + ((mTransferServerId == null) ? 0 : mTransferServerId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison, so a subclass instance never equals a base instance and equals
        // stays symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }
        TransferStorageSpec other = (TransferStorageSpec) obj;
        if (mStorage == null) {
            if (other.mStorage != null) {
                return false;
            }
        } else if (!mStorage.equals(other.mStorage)) {
            return false;
        }
        if (mTransferServerId == null) {
            if (other.mTransferServerId != null) {
                return false;
            }
        } else if (!mTransferServerId.equals(other.mTransferServerId)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Renders this object in its JSON form rather than a field list.
        return Json.toString(this);
    }

    /**
     * Returns the storage specification for this storage.
     *
     * @return storage specification for this storage
     */
    public StorageSpec getStorage() {
        return mStorage;
    }

    /**
     * Returns the ID of the transfer server to use for this storage.
     *
     * @return ID of the transfer server to use for this storage
     */
    public String getTransferServerId() {
        return mTransferServerId;
    }

}
