/*
 * A JGoodies converter that shows a subject value as text through a java.text.Format and parses
 * edited text back into the subject with the same Format. A chosen empty value is shown as an
 * empty string, and text that cannot be parsed leaves the subject unchanged instead of reporting
 * an error.
 */
package utils;

import com.jgoodies.binding.value.AbstractConverter;
import com.jgoodies.binding.value.ValueModel;

import java.text.Format;
import java.text.ParseException;

/**
 * This converter only formats value. You cannot use it to validate any text input fields.
 */
public class StringConverter extends AbstractConverter
{
    private final Format mFormat;
    private final Object mEmptyValue;

    /**
     * Constructor for this converter. To format any numerical values, you must give it an instance of NumberFormat.
     *
     * @param pSubject  The value model to set and get. Must not be <code>null</code>.
     * @param pFormat   The Format to use to format the subject values. Must not be <code>null</code>.
     * @param pEmptyVal The value which, if equal to the subject value, makes the converter return an empty string.
     *                  Can be <code>null</code>.
     * @exception NullPointerException if <code>pFormat</code> is <code>null</code>.
     */
    public StringConverter(ValueModel pSubject, Format pFormat, Object pEmptyVal)
    {
        super(pSubject);
        // Both conversions use mFormat, so it is required here rather than checked on every use.
        if (null == pFormat)
        {
            throw new NullPointerException("The mFormat must not be null."); //$NON-NLS-1$
        }
        mEmptyValue = pEmptyVal;
        mFormat = pFormat;
    }

    // Converting *****************************************************

    /**
     * Converts the subject value to the field value.
     *
     * @param pSubjectValue The subject value to be converted.
     * @return A human readable text that represents the subject property value.
     */
    public Object convertFromSubject(Object pSubjectValue)
    {
        // The empty value is compared with equals, so with 0 as the empty value an Integer 0 shows
        // as "", while a Long 0 is only matched if Integer.equals accepts it, which it does not.
        if ((null != mEmptyValue) && mEmptyValue.equals(pSubjectValue))
        {
            return ""; //$NON-NLS-1$
        }
        // Format.format rejects values it does not support with IllegalArgumentException, so the
        // Format must fit the subject's type.
        return mFormat.format(pSubjectValue);
    }

    @Override
    public void setValue(Object pNewValue)
    {
        try
        {
            // The new value must be a String or the cast fails. parseObject reads from the start
            // and stops at the first character it cannot use, so with a NumberFormat "12abc"
            // stores 12, and a NumberFormat stores a Long or a Double rather than the subject's
            // original type.
            subject.setValue(mFormat.parseObject((String) pNewValue));
        }
        catch (ParseException ex)
        {
            // unparsable input leaves the subject unchanged
        }
    }
}
