/*
 * Persists the three fields specific to LimelightStorage in a Properties store, each under a key
 * built from the caller's prefix and the matching LimelightStorage property name. Load, save and
 * delete each call the parent first for the inherited fields and then handle these three keys.
 */
package connection.limelight;

import solrafen.frameworks.util.Constants;

import connection.storage.Storage;
import connection.storage.StorageDaoProperties;
import connection.storage.StorageE;

import java.util.Properties;

public class LimelightStorageDaoProperties extends StorageDaoProperties
{
    public LimelightStorageDaoProperties()
    {
        // Starts from an empty Properties store.
        this(new Properties());
    }

    public LimelightStorageDaoProperties(Properties pProperties)
    {
        super(pProperties);
    }

    @Override
    public StorageE getType()
    {
        return StorageE.LIMELIGHT;
    }

    @Override
    public void delete(String pKeyPrefix, Storage pStorage)
    {
        // The parent removes the inherited keys; the three extra keys are removed here so a
        // deleted storage leaves none of its keys behind.
        super.delete(pKeyPrefix, pStorage);

        String k = key(pKeyPrefix, LimelightStorage.PROPERTY_ACCOUNT_ID);
        removeProperty(k);

        k = key(pKeyPrefix, LimelightStorage.PROPERTY_API_HOST);
        removeProperty(k);

        k = key(pKeyPrefix, LimelightStorage.PROPERTY_SSL_NOAUTH);
        removeProperty(k);
    }

    @Override
    protected void loadProperties(final String pKeyPrefix, final Storage pStorage, final boolean pIsShared)
    {
        super.loadProperties(pKeyPrefix, pStorage, pIsShared);
        // The storage must be a LimelightStorage or this cast throws ClassCastException.
        final LimelightStorage llnw = (LimelightStorage) pStorage;

        String k = key(pKeyPrefix, LimelightStorage.PROPERTY_ACCOUNT_ID);
        // A missing account key loads as an empty string; each setter fires its property change
        // during the load.
        llnw.setAccountId(getProperty(k, Constants.EMPTY_STR));

        k = key(pKeyPrefix, LimelightStorage.PROPERTY_API_HOST);
        llnw.setApiHost(getProperty(k, LimelightHost.DEFAULT_HTTPS_HOST));

        k = key(pKeyPrefix, LimelightStorage.PROPERTY_SSL_NOAUTH);
        // Boolean.parseBoolean yields true only for "true" in any letter case, so a missing key
        // loads the default and any other stored text loads as false.
        llnw.setSslNoauth(Boolean.parseBoolean(getProperty(k,
                Boolean.toString(LimelightHost.DEFAULT_SSL_NOAUTH))));
    }

    @Override
    protected boolean saveProperties(final String pKeyPrefix, final Storage pStorage, final boolean pIsShared)
    {
        // The |= operator does not short-circuit, so all three keys are written even when the
        // parent already returned true; the result is true if the parent or any one write returned
        // true.
        boolean result = super.saveProperties(pKeyPrefix, pStorage, pIsShared);
        final LimelightStorage llnw = (LimelightStorage) pStorage;

        String k = key(pKeyPrefix, LimelightStorage.PROPERTY_ACCOUNT_ID);
        result |= setProperty2(k, llnw.getAccountId());

        k = key(pKeyPrefix, LimelightStorage.PROPERTY_API_HOST);
        result |= setProperty2(k, llnw.getApiHost());

        k = key(pKeyPrefix, LimelightStorage.PROPERTY_SSL_NOAUTH);
        // Stored as "true" or "false", the form the load step parses back.
        result |= setProperty2(k, Boolean.toString(llnw.isSslNoauth()));

        return result;
    }

}
