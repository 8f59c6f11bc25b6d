/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.presentationmodel), which no
 * registry serves: only the members this program calls.
 */
package solrafen.frameworks.ui.presentationmodel;

import com.jgoodies.binding.value.AbstractConverter;
import com.jgoodies.binding.value.ValueModel;

/**
 * Shows a two-valued subject as a boolean, e.g. for a check box: true while the subject holds the
 * true value; setting true or false stores the true or false value in the subject.
 */
public class ObjectToBooleanConverter extends AbstractConverter {
    private static final long serialVersionUID = 1L;

    private final Object mTrueValue;
    private final Object mFalseValue;

    /**
     * @param pSubject the model converted
     * @param pTrueValue the subject's value that reads as true
     * @param pFalseValue the value stored for false
     */
    public ObjectToBooleanConverter(ValueModel pSubject, Object pTrueValue, Object pFalseValue) {
        super(pSubject);
        mTrueValue = pTrueValue;
        mFalseValue = pFalseValue;
    }

    @Override
    public Object convertFromSubject(Object pSubjectValue) {
        return Boolean.valueOf(mTrueValue.equals(pSubjectValue));
    }

    @Override
    public void setValue(Object pNewValue) {
        subject.setValue(Boolean.TRUE.equals(pNewValue) ? mTrueValue : mFalseValue);
    }
}
