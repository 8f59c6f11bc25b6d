/*
 * The value is recomputed from a rate model and an enabled model whenever either one fires a value
 * change. The result is published as a "value" property change, so bound components refresh.
 */
package pref.xfer;

import com.jgoodies.binding.value.AbstractValueModel;
import com.jgoodies.binding.value.ValueModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Holds the rate while the limit is enabled, otherwise the "unlimited" text.
 */
public class BwLimitViewValueModel extends AbstractValueModel {
    /**
     * Toggling the limit switches between the rate and the unlimited text.
     */
    private class EnabledChangeListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent p_Evt) {
            updateValue();
        }
    }

    /**
     * A new rate is shown only while the limit is enabled; otherwise the recomputed value is still
     * the unlimited text.
     */
    private class RateChangeListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent p_Evt) {
            updateValue();
        }
    }

    private final ValueModel mEnabledModel;
    private final ValueModel mRateModel;
    private Object mValue;

    public BwLimitViewValueModel(ValueModel p_RateModel,
            ValueModel p_EnabledModel) {
        mRateModel = p_RateModel;
        mEnabledModel = p_EnabledModel;
        p_RateModel.addValueChangeListener(new RateChangeListener());
        p_EnabledModel.addValueChangeListener(new EnabledChangeListener());
        // The value is computed once up front, so getValue holds a value before either model
        // changes.
        updateValue();
    }

    @Override
    public Object getValue() {
        return mValue;
    }

    @Override
    public void setValue(Object p_NewValue) {
        // A value set from outside is not written back to the rate model, and the next source
        // change replaces it.
        Object oldValue = mValue;
        mValue = p_NewValue;
        firePropertyChange("value", oldValue, p_NewValue);
    }

    private void updateValue() {
        // The enabled model must hold a non-null value, since equals is called on it. Anything
        // other than Boolean.TRUE, including FALSE, yields the unlimited text.
        if (mEnabledModel.getValue().equals(Boolean.TRUE)) {
            setValue(mRateModel.getValue());
        } else {
            setValue(Messages.getString("BwLimitViewValueModel.unlimited.text"));
        }
    }
}
