/*
 * Stand-in for the maker's server configuration library (solrafen.frameworks.asconfigurator), which
 * no registry serves: only the members this program calls. It works in-process on the product's
 * configuration file (etc/solrafen.conf) instead of driving the configuration program.
 */
package solrafen.frameworks.asconfigurator;

/** Settings of one server-wide section (database, central server, HTTP fallback server). */
public class SingletonFields extends Fields {
    private static final long serialVersionUID = 1L;

    /** The section the settings belong to. */
    final String mSection;

    SingletonFields(final String pSection) {
        mSection = pSection;
    }
}
