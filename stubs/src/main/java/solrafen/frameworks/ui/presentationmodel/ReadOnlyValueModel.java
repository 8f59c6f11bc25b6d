/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.presentationmodel), which no
 * registry serves: only the members this program calls.
 */
package solrafen.frameworks.ui.presentationmodel;

import com.jgoodies.binding.value.AbstractValueModel;
import com.jgoodies.binding.value.ValueModel;

/**
 * A view of another value model that can be read and observed but not written: its value and
 * value changes are those of the subject, and setting a value does nothing.
 */
public class ReadOnlyValueModel extends AbstractValueModel {
    private static final long serialVersionUID = 1L;

    private final ValueModel mSubject;

    /** @param pSubject the model read */
    public ReadOnlyValueModel(ValueModel pSubject) {
        mSubject = pSubject;
        pSubject.addValueChangeListener(e -> fireValueChange(e.getOldValue(), e.getNewValue()));
    }

    @Override
    public Object getValue() {
        return mSubject.getValue();
    }

    /** Ignored: the model is read-only. */
    @Override
    public void setValue(Object pNewValue) {
    }
}
