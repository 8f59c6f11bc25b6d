/*
 * Storage settings for the NET_STORAGE type, with an empty default host and a default port of
 * 33001.
 */
package connection.netstorage.model;

import connection.storage.Storage;
import connection.storage.StorageE;

public class NetStorageStorage extends Storage
{
    @Override
    public String getDefaultHost()
    {
        return "";
    }

    @Override
    public int getDefaultPort()
    {
        return 33001;
    }

    @Override
    public StorageE getType()
    {
        return StorageE.NET_STORAGE;
    }
}
