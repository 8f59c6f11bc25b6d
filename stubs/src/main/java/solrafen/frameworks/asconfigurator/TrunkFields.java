/*
 * Stand-in for the maker's server configuration library (solrafen.frameworks.asconfigurator), which
 * no registry serves: only the members this program calls. It works in-process on the product's
 * configuration file (etc/solrafen.conf) instead of driving the configuration program.
 */
package solrafen.frameworks.asconfigurator;

/** Settings of one vlink (bandwidth trunk). The field "trunk_id" holds its id. */
public class TrunkFields extends Fields {
    private static final long serialVersionUID = 1L;

    public TrunkFields() {
    }
}
