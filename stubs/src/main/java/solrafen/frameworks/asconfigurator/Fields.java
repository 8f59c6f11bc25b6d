/*
 * Stand-in for the maker's server configuration library (solrafen.frameworks.asconfigurator), which
 * no registry serves: only the members this program calls. It works in-process on the product's
 * configuration file (etc/solrafen.conf) instead of driving the configuration program.
 */
package solrafen.frameworks.asconfigurator;

import java.util.LinkedHashMap;
import java.util.Map;

/** The settings of one configuration entry by setting id. */
abstract class Fields extends LinkedHashMap<String, InheritedField> {
    private static final long serialVersionUID = 1L;

    /** True while no setting differs from what the configuration holds. */
    public boolean unchanged() {
        for (final InheritedField field : values()) {
            if (!field.unchanged()) {
                return false;
            }
        }
        return true;
    }

    /** Marks the current values as saved. */
    public void saveNotification() {
        for (final InheritedField field : values()) {
            field.saved();
        }
    }

    /** The value set on this level for the id, or null. */
    String value(final String pId) {
        final InheritedField field = get(pId);
        return field == null ? null : field.m_value;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("{");
        for (final Map.Entry<String, InheritedField> entry : entrySet()) {
            if (entry.getValue().m_value != null) {
                sb.append(sb.length() > 1 ? ", " : "").append(entry.getKey()).append('=').append(entry.getValue().m_value);
            }
        }
        return sb.append('}').toString();
    }
}
