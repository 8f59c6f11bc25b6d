package connection.openstack;

import connection.storage.StorageE;
import connection.storage.StoragePm;

/**
 * Wrapper class to make {@link SwiftStorage} observable by GUI.
 */
public class SwiftStoragePm
		extends StoragePm<SwiftStorage>
{
	/**
	 * Wraps a new SwiftStorage carrying its default host, port and auth path.
	 */
	public SwiftStoragePm()
	{
		this(new SwiftStorage());
	}

	public SwiftStoragePm(SwiftStorage pBean)
	{
		super(pBean);
	}

	@Override
	public StorageE getType()
	{
		return StorageE.SWIFT;
	}
}
