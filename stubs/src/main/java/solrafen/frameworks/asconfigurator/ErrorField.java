/*
 * Stand-in for the maker's server configuration library (solrafen.frameworks.asconfigurator), which
 * no registry serves: only the members this program calls. It works in-process on the product's
 * configuration file (etc/solrafen.conf) instead of driving the configuration program.
 */
package solrafen.frameworks.asconfigurator;

/** One error reported by a configurator call. */
public class ErrorField {
    /** What the error is about: a setting id, a user, group or vlink name, or a file path. */
    public String m_id;
    /** The kind of thing m_id names: "setting", "user", "group", "vlink", "file" or "system". */
    public String m_id_class;
    /** Human readable description. */
    public String m_text;

    public ErrorField(final String pId, final String pIdClass, final String pText) {
        m_id = pId;
        m_id_class = pIdClass;
        m_text = pText;
    }

    @Override
    public String toString() {
        return m_text;
    }
}
