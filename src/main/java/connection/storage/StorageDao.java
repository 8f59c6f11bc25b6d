package connection.storage;

public interface StorageDao {

    /**
     * Middle segment of every property key: prefix.storage.TYPE.property.
     */
    public static final String STORAGE_KEY_PREFIX = "storage";

    /**
     *
     * @param pKeyPrefix
     *            key to identify server
     * @param pStorage
     *            the Storage to delete
     */
    void delete(String pKeyPrefix, Storage pStorage);

    /**
     * Supplies the TYPE key segment, so it must match the storages passed in.
     */
    public StorageE getType();

    /**
     * Loads the given storage with the corresponding values, including any additional information (for example summary,
     * owner, etc).
     *
     * @param pKeyPrefix
     *            prefix used to differentiate each server setting
     * @param pStorage
     *            the storage to load server properties for.
     * @param pIsShared
     *            {@code true} is shared storage is to be read
     */
    void load(String pKeyPrefix, Storage pStorage, boolean pIsShared);

    /**
     * Saves the given storage.
     *
     * @param pKeyPrefix
     *            prefix used to differentiate each server setting
     * @param pStorage
     *            the storage
     * @param pIsShared
     *            {@code true} if shared storage is to be saved
     *
     * @return {@code true} if the storage is saved or it is a no-op; {@code false} other wise
     */
    boolean save(String pKeyPrefix, Storage pStorage, boolean pIsShared);
}
