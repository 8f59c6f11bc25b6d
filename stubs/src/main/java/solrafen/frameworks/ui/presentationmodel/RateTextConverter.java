/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.presentationmodel), which no
 * registry serves: only the members this program calls.
 */
package solrafen.frameworks.ui.presentationmodel;

import com.jgoodies.binding.value.AbstractConverter;
import com.jgoodies.binding.value.ValueModel;

import solrafen.frameworks.ui.res.ResourceManager;
import solrafen.frameworks.ui.unit.RateUnitE;

/**
 * Shows a rate in kilobits per second as text, in Mbps from 1000 Kbps up ("45 Mbps", "1.5 Mbps",
 * "800 Kbps"). The text cannot be written back.
 */
public class RateTextConverter extends AbstractConverter {
    private static final long serialVersionUID = 1L;

    /** @param pSubject a model holding a rate in kilobits per second (a Number) */
    public RateTextConverter(ValueModel pSubject) {
        super(pSubject);
    }

    @Override
    public Object convertFromSubject(Object pSubjectValue) {
        if (!(pSubjectValue instanceof Number)) {
            return "";
        }
        final long kbps = ((Number) pSubjectValue).longValue();
        final RateUnitE unit = kbps >= 1000 ? RateUnitE.MBPS : RateUnitE.KBPS;
        return ResourceManager.getDefaultResourceManager(ResourceManager.class).getMessage(unit == RateUnitE.MBPS ? "rate.mbps" : "rate.kbps",
                RateUnitE.toUnitAsString(kbps, RateUnitE.KBPS, unit));
    }

    /** Not supported: the text is for display only. */
    @Override
    public void setValue(Object pNewValue) {
        throw new UnsupportedOperationException("A rate text cannot be written back");
    }
}
