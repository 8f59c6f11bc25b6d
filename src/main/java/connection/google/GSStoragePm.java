/*
 * Wraps a GSStorage bean in the generic StoragePm and reports the GOOGLE storage type; the
 * no-argument constructor supplies a new GSStorage with default values.
 */
package connection.google;

import connection.storage.StorageE;
import connection.storage.StoragePm;

public class GSStoragePm extends StoragePm<GSStorage> {

    public GSStoragePm() {
        this(new GSStorage());
    }

    public GSStoragePm(GSStorage pBean) {
        super(pBean);
    }

    @Override
    public StorageE getType() {
        return StorageE.GOOGLE;
    }
}
