package connection.storage;

import java.util.Properties;

/**
 * Host storage DAO using properties.
 */
public class HostStorageDaoProperties extends StorageDaoProperties {

    /**
     * Default instance with empty Properties.
     */
    public HostStorageDaoProperties() {
        this(new Properties());
    }

    /**
     *
     * @param pProperties
     *            the Properties
     */
    public HostStorageDaoProperties(Properties pProperties) {
        super(pProperties);
    }

    @Override
    public StorageE getType() {
        // HOST becomes the type segment of every key, e.g. "srv1.storage.HOST.port".
        return StorageE.HOST;
    }
}
