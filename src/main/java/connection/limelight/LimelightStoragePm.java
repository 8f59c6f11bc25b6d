/*
 * Presentation model bound to a LimelightStorage; the no-argument form binds a new storage with
 * default settings.
 */
package connection.limelight;

import connection.storage.StorageE;
import connection.storage.StoragePm;

public class LimelightStoragePm extends StoragePm<LimelightStorage>
{
    public LimelightStoragePm()
    {
        this(new LimelightStorage());
    }

    public LimelightStoragePm(final LimelightStorage pBean)
    {
        super(pBean);
    }

    @Override
    public StorageE getType()
    {
        return StorageE.LIMELIGHT;
    }
}
