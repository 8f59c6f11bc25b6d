/*
 * Stand-in for the maker's server configuration library (solrafen.frameworks.asconfigurator), which
 * no registry serves: only the members this program calls. It works in-process on the product's
 * configuration file (etc/solrafen.conf) instead of driving the configuration program.
 */
package solrafen.frameworks.asconfigurator;

/**
 * Settings of a user, a group or the server's defaults (the node). The field "name" holds the
 * user or group name.
 */
public class UserFields extends Fields {
    private static final long serialVersionUID = 1L;

    /** False leaves the fallback members empty. */
    final boolean mWithFallbacks;

    public UserFields(final boolean pWithFallbacks) {
        mWithFallbacks = pWithFallbacks;
    }
}
