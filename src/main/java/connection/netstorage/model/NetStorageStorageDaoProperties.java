/*
 * Properties-backed storage DAO tagged as NET_STORAGE. The no-argument constructor starts from an
 * empty Properties object and passes it to StorageDaoProperties.
 */
package connection.netstorage.model;

import connection.storage.StorageDaoProperties;
import connection.storage.StorageE;

import java.util.Properties;

public class NetStorageStorageDaoProperties extends StorageDaoProperties
{
    public NetStorageStorageDaoProperties()
    {
        this(new Properties());
    }

    public NetStorageStorageDaoProperties(final Properties pProperties)
    {
        super(pProperties);
    }

    @Override
    public StorageE getType()
    {
        return StorageE.NET_STORAGE;
    }
}
