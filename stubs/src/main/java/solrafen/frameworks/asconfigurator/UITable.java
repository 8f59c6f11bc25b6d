/*
 * Stand-in for the maker's server configuration library (solrafen.frameworks.asconfigurator), which
 * no registry serves: only the members this program calls. It works in-process on the product's
 * configuration file (etc/solrafen.conf) instead of driving the configuration program.
 */
package solrafen.frameworks.asconfigurator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The settings of one configuration entry arranged in tabs for the screens. The rows hold the
 * entry's own fields, so edits made through them are what {@link #save_changes} writes.
 */
public abstract class UITable implements Iterable<UIDropdown> {
    final Asconfigurator mConfigurator;
    String mName;
    final List<UIDropdown> mDropdowns = new ArrayList<UIDropdown>();

    UITable(final Asconfigurator pConfigurator, final String pName) {
        mConfigurator = pConfigurator;
        mName = pName;
    }

    /** The name of the entry shown (user or group name, vlink id, "server"). */
    public String get_name() {
        return mName;
    }

    /** The number of tabs. */
    public int size() {
        return mDropdowns.size();
    }

    /** True when there is nothing to show (also when reading the entry failed). */
    public boolean isEmpty() {
        return mDropdowns.isEmpty();
    }

    @Override
    public Iterator<UIDropdown> iterator() {
        return mDropdowns.iterator();
    }

    /** Writes the changed settings; false with the errors added when that fails. */
    public abstract boolean save_changes(boolean p_enforce_domain, ErrorFieldList p_error_fields);

    /** Gives the vlink id settings the configured vlink ids as choices. */
    public void update_trunk_lists(final Vector<Integer> p_vlinks) {
        final List<String> ids = new ArrayList<String>();
        if (p_vlinks != null) {
            for (final Integer id : p_vlinks) {
                ids.add(String.valueOf(id));
            }
        }
        for (final UIDropdown dropdown : mDropdowns) {
            for (final UIDropdownItem item : dropdown) {
                if (item.m_ui.mTrunkChoices) {
                    item.m_ui.m_choices = new ArrayList<String>(ids);
                }
            }
        }
    }

    /** Adds a tab for each tab of the catalogue level, its rows bound to the fields. */
    void addTabs(final String pLevel, final Fields pFields, final Vector<Integer> pVlinks) {
        final Catalogue.Level level = mConfigurator.catalogue().level(pLevel);
        if (level == null) {
            return;
        }
        for (final Catalogue.Tab tab : level.mTabs) {
            final UIDropdown dropdown = new UIDropdown(tab.mName, tab.mLinked);
            for (final UIField field : tab.mFields) {
                final InheritedField value = pFields.get(field.mId);
                if (value != null) {
                    dropdown.mItems.add(new UIDropdownItem(field.copy(), value));
                }
            }
            mDropdowns.add(dropdown);
        }
        update_trunk_lists(pVlinks);
    }

    /** Takes the inherited values of freshly read fields, keeping the values set here. */
    static void copyFallbacks(final Fields pTarget, final Fields pFresh) {
        for (final Map.Entry<String, InheritedField> entry : pFresh.entrySet()) {
            final InheritedField target = pTarget.get(entry.getKey());
            if (target != null) {
                target.m_fallback_value = entry.getValue().m_fallback_value;
                target.m_fallback_shown = entry.getValue().m_fallback_shown;
                target.m_fallback_source = entry.getValue().m_fallback_source;
            }
        }
    }
}
