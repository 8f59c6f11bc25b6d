/*
 * Binds a NetStorageStorage bean to the generic StoragePm and reports the NET_STORAGE type. The
 * no-argument constructor wraps a freshly created NetStorageStorage.
 */
package connection.netstorage.view;

import connection.netstorage.model.NetStorageStorage;
import connection.storage.StorageE;
import connection.storage.StoragePm;

/**
 * Presentation model for a NetStorage storage.
 */
public class NetStorageStoragePm extends StoragePm<NetStorageStorage>
{
    public NetStorageStoragePm()
    {
        this(new NetStorageStorage());
    }

    public NetStorageStoragePm(final NetStorageStorage pBean)
    {
        super(pBean);
    }

    @Override
    public StorageE getType()
    {
        return StorageE.NET_STORAGE;
    }
}
