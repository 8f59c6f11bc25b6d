package model;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.beans.BeanAdapter;
import com.jgoodies.binding.value.ValueModel;

/**
 * A class in order to work around the BeanAdapter
 * limitation, which does not allow you to force a
 * root element refresh.
 *
 * @param <B> bean type
 */
public class PresentModel<B> extends PresentationModel<B>{
    /**
     * Copy of the current bean, needed by refreshBean; setBean keeps it in step.
     */
    private B mBean;

    public PresentModel(B pBean) {
        super(pBean);
        mBean = pBean;
    }

    @Override
    // Creates a bean adapter that does not observe bean changes.
    protected BeanAdapter<B> createBeanAdapter(ValueModel beanChannel) {
        // false turns off observation of bean changes, so bound values are re-read only when the
        // bean is reassigned. This is why refreshBean exists.
        return new BeanAdapter<B>(beanChannel, false);
    }

    // Refreshes the binding by reassigning the binding-bean.
    public void refreshBean() {
        // The bean must be saved first, because setBean(null) overwrites mBean. Going through null
        // makes the reassignment a real change; setting the same bean again on its own would not
        // be seen as one.
        B curr = mBean;
        setBean(null);
        setBean(curr);
    }

    @Override
    public void setBean(B pNewBean) {
        mBean = pNewBean;
        super.setBean(pNewBean);
    }
}
