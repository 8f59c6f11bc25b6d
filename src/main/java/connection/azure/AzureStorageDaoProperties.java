/*
 * Persists the Azure API choice next to the common storage properties, under the key prefix
 * combined with the azureApi property name.
 */
package connection.azure;

import connection.storage.Storage;
import connection.storage.StorageDaoProperties;
import connection.storage.StorageE;

import java.util.Properties;

public class AzureStorageDaoProperties extends StorageDaoProperties
{

	public AzureStorageDaoProperties()
	{
		this(new Properties());
	}

	public AzureStorageDaoProperties(Properties pProperties)
	{
		super(pProperties);
	}

	@Override
	public StorageE getType()
	{
		return StorageE.AZURE;
	}

	@Override
	public void delete(String pKeyPrefix, Storage pStorage)
	{
		// The Azure key is removed first, then the base class deletes the shared keys.
		String k = key(pKeyPrefix, AzureStorage.PROPERTY_AZURE_API);
		removeProperty(k);
		super.delete(pKeyPrefix, pStorage);
	}

	@Override
	protected void loadProperties(String pKeyPrefix, Storage pStorage, boolean pIsShared)
	{
		super.loadProperties(pKeyPrefix, pStorage, pIsShared);
		String k = key(pKeyPrefix, AzureStorage.PROPERTY_AZURE_API);
		((AzureStorage) pStorage).setAzureApi(AzureStorage.AzureApi.fromString(getProperty(k)));
	}

	@Override
	protected boolean saveProperties(String pKeyPrefix, Storage pStorage, boolean pIsShared)
	{
		String k = key(pKeyPrefix, AzureStorage.PROPERTY_AZURE_API);
		// BLOCK and null are written as an empty string, which fromString reads back as BLOCK. The
		// non-short-circuit | makes the base save run even when this key changed.
		boolean modified = setProperty2(k, AzureStorage.AzureApi.toString(((AzureStorage) pStorage).getAzureApi()));
		return modified | super.saveProperties(pKeyPrefix, pStorage, pIsShared);
	}

}
