/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.view), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.ui.view;

import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.beans.PropertyConnector;
import com.jgoodies.binding.value.ComponentValueModel;
import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.forms.factories.DefaultComponentFactory;

/** Makes labels and bound number fields. */
public class AsComponentFactory extends DefaultComponentFactory {

    private static final AsComponentFactory INSTANCE = new AsComponentFactory();

    /** @return the shared factory */
    public static AsComponentFactory getInstance() {
        return INSTANCE;
    }

    /**
     * @param pText the text; an '&amp;' marks the mnemonic
     * @return a label
     */
    public JLabel createComponentLabel(String pText) {
        return createLabel(pText);
    }

    /**
     * @param pText the text; an '&amp;' marks the mnemonic
     * @param pComponent the component the label names, focused by the mnemonic
     * @return a label
     */
    public JLabel createComponentLabel(String pText, JComponent pComponent) {
        final JLabel label = createLabel(pText);
        label.setLabelFor(pComponent);
        return label;
    }

    /**
     * @param pText the text; an '&amp;' marks the mnemonic
     * @param pComponent the component the label names, focused by the mnemonic
     * @param pModel the model of the component; when it is a {@link ComponentValueModel}, the label
     *            is enabled and visible with the component
     * @return a label
     */
    public JLabel createComponentLabel(String pText, JComponent pComponent, ValueModel pModel) {
        final JLabel label = createComponentLabel(pText, pComponent);
        if (pModel instanceof ComponentValueModel) {
            PropertyConnector.connect(pModel, ComponentValueModel.PROPERTYNAME_ENABLED, label, "enabled")
                    .updateProperty2();
            PropertyConnector.connect(pModel, ComponentValueModel.PROPERTYNAME_VISIBLE, label, "visible")
                    .updateProperty2();
        }
        return label;
    }

    /**
     * @param pModel the model holding the number
     * @param pClass the class of the number in the model (Integer, Long, Double, ...)
     * @param pMin the least value accepted
     * @param pMax the greatest value accepted
     * @return a field bound to the model, accepting only numbers in the range; an emptied field
     *         puts the "no value" mark into the model (-1 for whole numbers, Double.MIN_VALUE for
     *         Double), which the validators report as a required field
     */
    public static JFormattedTextField createNumberField(ValueModel pModel, Class<?> pClass, Comparable<?> pMin,
            Comparable<?> pMax) {
        final boolean integral = pClass == Integer.class || pClass == Long.class || pClass == Short.class
                || pClass == Byte.class;
        final NumberFormat format = integral ? NumberFormat.getIntegerInstance() : NumberFormat.getNumberInstance();
        format.setGroupingUsed(false);
        final Object empty = pClass == Double.class ? (Object) Double.MIN_VALUE
                : pClass == Long.class ? (Object) (-1L) : (Object) (-1);
        final NumberFormatter formatter = new NumberFormatter(format) {
            private static final long serialVersionUID = 1L;

            @Override
            public Object stringToValue(String pText) throws ParseException {
                return (pText == null || pText.trim().isEmpty()) ? empty : super.stringToValue(pText);
            }

            @Override
            public String valueToString(Object pValue) throws ParseException {
                return empty.equals(pValue) ? "" : super.valueToString(pValue);
            }
        };
        formatter.setValueClass(pClass);
        formatter.setMinimum(pMin);
        formatter.setMaximum(pMax);
        return BasicComponentFactory.createFormattedTextField(pModel, new DefaultFormatterFactory(formatter));
    }

    /** @return a field bound to a model holding a Double */
    public static JFormattedTextField createDoubleField(ValueModel pModel) {
        return createNumberField(pModel, Double.class, null, null);
    }

    /** @return a field bound to a model holding an Integer */
    public static JFormattedTextField createIntegerField(ValueModel pModel) {
        return createNumberField(pModel, Integer.class, null, null);
    }
}
