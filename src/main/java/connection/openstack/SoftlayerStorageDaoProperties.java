/*
 * Persists the two SoftLayer-specific storage settings, the auth endpoint and the
 * internal-endpoint flag, in a Properties store under keys built from a prefix. Each of delete,
 * load and save first delegates to the base class for the common storage fields and then handles
 * these two keys. Load and save cast the storage to SoftlayerStorage, so they expect that type.
 */
package connection.openstack;

import solrafen.frameworks.util.Constants;
import solrafen.frameworks.util.ConversionUtils;

import connection.storage.Storage;
import connection.storage.StorageDaoProperties;
import connection.storage.StorageE;

import java.util.Properties;

public class SoftlayerStorageDaoProperties extends StorageDaoProperties {

    public SoftlayerStorageDaoProperties() {
        // Starts from an empty Properties store.
        this(new Properties());
    }

    public SoftlayerStorageDaoProperties(Properties pProperties) {
        super(pProperties);
    }

    @Override
    public void delete(String pKeyPrefix, Storage pStorage) {
        // The base fields are removed first, then both SoftLayer keys under the same prefix.
        super.delete(pKeyPrefix, pStorage);
        String k;
        k = key(pKeyPrefix, SoftlayerStorage.PROPERTY_AUTH_ENDPOINT);
        removeProperty(k);
        k = key(pKeyPrefix, SoftlayerStorage.PROPERTY_USE_INTERNAL_AUTH_ENDPOINT);
        removeProperty(k);
    }

    @Override
    public StorageE getType() {
        return StorageE.SOFTLAYER_SWIFT_V1;
    }

    @Override
    protected void loadProperties(String pKeyPrefix, Storage pStorage, boolean pIsShared) {
        super.loadProperties(pKeyPrefix, pStorage, pIsShared);
        // Throws ClassCastException for any storage that is not a SoftlayerStorage.
        SoftlayerStorage swt = (SoftlayerStorage)pStorage;
        String k ;
        k = key(pKeyPrefix, SoftlayerStorage.PROPERTY_AUTH_ENDPOINT);
        // A missing endpoint key loads as Constants.EMPTY_STR, which fires the storage's property
        // change like any other value.
        swt.setAuthEndpoint(getProperty(k, Constants.EMPTY_STR));

        k = key(pKeyPrefix, SoftlayerStorage.PROPERTY_USE_INTERNAL_AUTH_ENDPOINT);
        // A missing flag key falls back to the text of the default, true; text that fails to
        // convert is handled by toBooleanLogErrors.
        swt.setUseInternalAuthEndpoint(ConversionUtils.toBooleanLogErrors(
                getProperty(k, String.valueOf(SoftlayerStorage.DEFAULT_USE_INTERNAL_AUTH_ENDPOINT))));
    }

    @Override
    protected boolean saveProperties(String pKeyPrefix, Storage pStorage, boolean pIsShared) {
        boolean result = super.saveProperties(pKeyPrefix, pStorage, pIsShared);
        SoftlayerStorage swft = (SoftlayerStorage)pStorage;
        String k;
        k = key(pKeyPrefix, SoftlayerStorage.PROPERTY_AUTH_ENDPOINT);
        // The non-short-circuit |= makes every setProperty2 call run even after result is already
        // true, so the result is true if the base save or either key write returned true.
        result |= setProperty2(k, swft.getAuthEndpoint());

        k = key(pKeyPrefix, SoftlayerStorage.PROPERTY_USE_INTERNAL_AUTH_ENDPOINT);
        result |= setProperty2(k, String.valueOf(swft.isUseInternalAuthEndpoint()));

        return result;
    }
}
