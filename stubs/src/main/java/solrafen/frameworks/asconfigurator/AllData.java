/*
 * Stand-in for the maker's server configuration library (solrafen.frameworks.asconfigurator), which
 * no registry serves: only the members this program calls. It works in-process on the product's
 * configuration file (etc/solrafen.conf) instead of driving the configuration program.
 */
package solrafen.frameworks.asconfigurator;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/** Everything the configuration holds, as read by {@link Asconfigurator#get_all}. */
public class AllData {
    /** Configured groups by name. */
    public Map<String, UserFields> groups = new TreeMap<String, UserFields>();
    /** Configured users by name. */
    public Map<String, UserFields> users = new TreeMap<String, UserFields>();
    /** Configured vlinks by id. */
    public Map<Integer, TrunkFields> trunks = new TreeMap<Integer, TrunkFields>();
    /** The server's defaults for every user. */
    UserFields node;
    /** Server-wide sections by name. */
    final Map<String, SingletonFields> singletons = new LinkedHashMap<String, SingletonFields>();

    public AllData() {
    }

    /**
     * Drops the value of the setting wherever it names the given vlink id (after the vlink is
     * deleted, nothing refers to it any more).
     */
    public void purge_if_match(final String pFieldId, final int pId) {
        purge(node, pFieldId, pId);
        for (final UserFields fields : groups.values()) {
            purge(fields, pFieldId, pId);
        }
        for (final UserFields fields : users.values()) {
            purge(fields, pFieldId, pId);
        }
    }

    private static void purge(final Fields pFields, final String pFieldId, final int pId) {
        final InheritedField field = pFields == null ? null : pFields.get(pFieldId);
        if (field != null && String.valueOf(pId).equals(field.m_value == null ? null : field.m_value.trim())) {
            field.m_value = null;
            field.m_original_value = null;
            field.saved();
        }
    }
}
