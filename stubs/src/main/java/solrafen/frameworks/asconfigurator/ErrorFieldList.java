/*
 * Stand-in for the maker's server configuration library (solrafen.frameworks.asconfigurator), which
 * no registry serves: only the members this program calls. It works in-process on the product's
 * configuration file (etc/solrafen.conf) instead of driving the configuration program.
 */
package solrafen.frameworks.asconfigurator;

import java.util.Vector;

/** The errors a configurator call adds to; callers clear it between operations. */
public class ErrorFieldList extends Vector<ErrorField> {
    private static final long serialVersionUID = 1L;

    void add(final String pId, final String pIdClass, final String pText) {
        add(new ErrorField(pId, pIdClass, pText));
    }

    /** One line per error, an empty string when there is none. */
    @Override
    public synchronized String toString() {
        final StringBuilder sb = new StringBuilder();
        for (final ErrorField field : this) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(field.m_text);
        }
        return sb.toString();
    }
}
