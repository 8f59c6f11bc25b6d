package connection.openstack;

import solrafen.frameworks.util.Constants;
import solrafen.frameworks.util.ConversionUtils;

import connection.storage.Storage;
import connection.storage.StorageDaoProperties;
import connection.storage.StorageE;

import java.util.Properties;

/**
 * Persistence object for SWIFT-type storage.
 */
public class SwiftStorageDaoProperties
		extends StorageDaoProperties
{
	public SwiftStorageDaoProperties()
	{
		this(new Properties());
	}

	public SwiftStorageDaoProperties(Properties pProperties)
	{
		super(pProperties);
	}

	/**
	 * Delete a SWIFT storage object using the given key prefix.
	 * 
	 * @param pKeyPrefix
	 * @param pStorage
	 *           {@link Storage} to delete.
	 */
	@Override
	public void delete(String pKeyPrefix, Storage pStorage)
	{
		// The base keys are removed first. The two Swift-only keys would otherwise stay behind
		// under this prefix.
		super.delete(pKeyPrefix, pStorage);
		String k = key(pKeyPrefix, SwiftStorage.PROPERTY_AUTH_PATH);
		removeProperty(k);
		k = key(pKeyPrefix, SwiftStorage.PROPERTY_TRANSFER_USE_SNET);
		removeProperty(k);
	}

	/**
	 * Returns the storage type handled by this object. {@inheritDoc}
	 */
	@Override
	public StorageE getType()
	{
		return StorageE.SWIFT;
	}

	/**
	 * Loads a SWIFT storage object from persistent storage with the given prefix.
	 * 
	 * @param pKeyPrefix
	 * @param pStorage
	 *           {@link Storage} to load into.
	 * @param pIsShared
	 *           If the properties should be shared with other Sessions (Login IDs)
	 */
	@Override
	protected void loadProperties(String pKeyPrefix, Storage pStorage, boolean pIsShared)
	{
		super.loadProperties(pKeyPrefix, pStorage, pIsShared);
		SwiftStorage swt = (SwiftStorage) pStorage;
		String k = key(pKeyPrefix, SwiftStorage.PROPERTY_AUTH_PATH);
		// A missing key loads as an empty string, and getAuthPath then reports "v1.0".
		swt.setAuthPath(getProperty(k, Constants.EMPTY_STR));
		k = key(pKeyPrefix, SwiftStorage.PROPERTY_TRANSFER_USE_SNET);
		// A missing key falls back to "false", so service-net use stays off.
		swt.setTransferUseSNet(ConversionUtils.toBooleanLogErrors(getProperty(k, String.valueOf(false))));
	}

	@Override
	protected boolean saveProperties(String pKeyPrefix, Storage pStorage, boolean pIsShared)
	{
		// Each write's result is ORed in, so a true from the base save or from either Swift key
		// makes the method return true.
		boolean result = super.saveProperties(pKeyPrefix, pStorage, pIsShared);
		SwiftStorage swft = (SwiftStorage) pStorage;
		String k = key(pKeyPrefix, SwiftStorage.PROPERTY_AUTH_PATH);
		// getAuthPath is saved instead of the raw field, so a null or empty path is written as
		// "v1.0".
		result |= setProperty2(k, swft.getAuthPath());
		k = key(pKeyPrefix, SwiftStorage.PROPERTY_TRANSFER_USE_SNET);
		result |= setProperty2(k, String.valueOf(swft.isTransferUseSNet()));
		return result;
	}
}
