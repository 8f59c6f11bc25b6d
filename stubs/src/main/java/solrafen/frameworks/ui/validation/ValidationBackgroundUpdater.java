/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.validation), which no registry
 * serves: only the members this program calls.
 */
package solrafen.frameworks.ui.validation;

import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.view.ValidationComponentUtils;

/**
 * Listens to the result of a validation model and colours the text fields of a container: error
 * or warning backgrounds for those whose message keys have messages, the mandatory background for
 * mandatory ones left blank.
 */
public class ValidationBackgroundUpdater implements PropertyChangeListener {

    private final Container mContainer;

    /** @param pContainer the container whose fields are coloured */
    public ValidationBackgroundUpdater(Container pContainer) {
        mContainer = pContainer;
    }

    /** Takes the new value of a result property. */
    @Override
    public void propertyChange(PropertyChangeEvent pEvt) {
        if (pEvt.getNewValue() instanceof ValidationResult) {
            updateView((ValidationResult) pEvt.getNewValue());
        }
    }

    /** Colours the fields after the given result. */
    public void updateView(ValidationResult pResult) {
        ValidationComponentUtils.updateComponentTreeMandatoryAndBlankBackground(mContainer);
        ValidationComponentUtils.updateComponentTreeSeverityBackground(mContainer, pResult);
    }
}
