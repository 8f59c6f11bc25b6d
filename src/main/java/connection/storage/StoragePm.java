/*
 * Base presentation model for one storage kind. Each constructor passes a bean or bean channel,
 * with an optional trigger channel, straight to the JGoodies PresentationModel. Subclasses report
 * their kind through getType.
 */
package connection.storage;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.value.ValueModel;

/**
 * Generic presentation model of a type-specific storage
 */
public abstract class StoragePm<T extends Storage> extends PresentationModel<Storage> {

    public StoragePm(T bean, ValueModel triggerChannel) {
        super(bean, triggerChannel);
    }

    public StoragePm(T bean) {
        super(bean);
    }

    public StoragePm(ValueModel beanChannel, ValueModel triggerChannel) {
        super(beanChannel, triggerChannel);
    }

    public StoragePm(ValueModel beanChannel) {
        super(beanChannel);
    }

    public abstract StorageE getType();

}
