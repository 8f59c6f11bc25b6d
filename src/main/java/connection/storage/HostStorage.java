/*
 * Supplies the host storage type's defaults, which the Storage constructor reads: an empty host
 * and port 33001.
 */
package connection.storage;

/**
 * Host storage.
 */
public class HostStorage extends Storage {

    @Override
    public String getDefaultHost() {
        return "";
    }

    @Override
    public int getDefaultPort() {
        return 33001;
    }

    @Override
    public StorageE getType() {
        return StorageE.HOST;
    }
}
