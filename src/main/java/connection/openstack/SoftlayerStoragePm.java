/*
 * Presentation model binding a SoftlayerStorage bean to the shared StoragePm behaviour, reporting
 * the SoftLayer Swift v1 storage type.
 */
package connection.openstack;

import connection.storage.StorageE;
import connection.storage.StoragePm;

public class SoftlayerStoragePm extends StoragePm<SoftlayerStorage> {

    public SoftlayerStoragePm() {
        // Starts with a new, empty SoftlayerStorage bean.
        this(new SoftlayerStorage());
    }

    public SoftlayerStoragePm(SoftlayerStorage pBean) {
        super(pBean);
    }

    @Override
    public StorageE getType() {
        return StorageE.SOFTLAYER_SWIFT_V1;
    }
}
