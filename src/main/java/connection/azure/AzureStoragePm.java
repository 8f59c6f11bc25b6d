/*
 * Wraps an AzureStorage bean in the shared storage model; without an argument it creates a fresh
 * one, whose API defaults to BLOCK.
 */
package connection.azure;

import connection.storage.StorageE;
import connection.storage.StoragePm;

public class AzureStoragePm extends StoragePm<AzureStorage>
{

	public AzureStoragePm()
	{
		this(new AzureStorage());
	}

	public AzureStoragePm(AzureStorage pBean)
	{
		super(pBean);
	}

	@Override
	public StorageE getType()
	{
		return StorageE.AZURE;
	}

}
