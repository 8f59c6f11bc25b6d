package connection.storage;

import com.jgoodies.binding.value.ValueModel;

/**
 * Host Storage PM.
 */
public class HostStoragePm extends StoragePm<HostStorage> {

    /**
     * Default constructor.
     */
    public HostStoragePm() {
        // Backs the PM with a fresh HostStorage that has the default host and port.
        this(new HostStorage());
    }

    /**
     * @param pBean
     *            the bean
     */
    public HostStoragePm(HostStorage pBean) {
        super(pBean);
    }

    /**
     * @param pBeanChannel
     *            a ValueModel
     */
    public HostStoragePm(ValueModel pBeanChannel) {
        super(pBeanChannel);
    }

    @Override
    public StorageE getType() {
        // Must match the bean's type so views and DAOs pick this PM.
        return StorageE.HOST;
    }
}
