/*
 * Stand-in for the maker's server configuration library (solrafen.frameworks.asconfigurator), which
 * no registry serves: only the members this program calls. It works in-process on the product's
 * configuration file (etc/solrafen.conf) instead of driving the configuration program.
 */
package solrafen.frameworks.asconfigurator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** One tab of a settings table. */
public class UIDropdown implements Iterable<UIDropdownItem> {
    /** The tab title. */
    public final String m_name;
    private final boolean mLinkedOverride;
    final List<UIDropdownItem> mItems = new ArrayList<UIDropdownItem>();

    UIDropdown(final String pName, final boolean pLinkedOverride) {
        m_name = pName;
        mLinkedOverride = pLinkedOverride;
    }

    /** True when the tab's settings are overridden together (one override box sets all rows). */
    public boolean linkedOverride() {
        return mLinkedOverride;
    }

    @Override
    public Iterator<UIDropdownItem> iterator() {
        return mItems.iterator();
    }
}
