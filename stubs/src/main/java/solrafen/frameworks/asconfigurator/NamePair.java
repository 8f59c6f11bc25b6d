/*
 * Stand-in for the maker's server configuration library (solrafen.frameworks.asconfigurator), which
 * no registry serves: only the members this program calls. It works in-process on the product's
 * configuration file (etc/solrafen.conf) instead of driving the configuration program.
 */
package solrafen.frameworks.asconfigurator;

/** A configured user: the name it is stored under and the name it logs in with. */
public class NamePair {
    /** The stored name, "DOMAIN\name" where a domain is given. */
    public String m_qualified_name;
    /** The login name: the qualified name in domain name mode, otherwise the bare name. */
    public String m_login_name;

    public NamePair(final String pQualifiedName, final String pLoginName) {
        m_qualified_name = pQualifiedName;
        m_login_name = pLoginName;
    }

    @Override
    public String toString() {
        return m_qualified_name;
    }
}
