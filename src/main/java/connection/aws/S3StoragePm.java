/*
 * Presentation model over an S3Storage bean, creating a fresh bean by default and reporting its
 * type as S3.
 */
package connection.aws;

import connection.storage.StorageE;
import connection.storage.StoragePm;

public class S3StoragePm extends StoragePm<S3Storage> {

    public S3StoragePm() {
        this(new S3Storage());
    }

    public S3StoragePm(S3Storage pBean) {
        super(pBean);
    }

    @Override
    public StorageE getType() {
        return StorageE.S3;
    }

}
