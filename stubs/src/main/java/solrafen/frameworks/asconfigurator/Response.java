/*
 * Stand-in for the maker's server configuration library (solrafen.frameworks.asconfigurator), which
 * no registry serves: only the members this program calls. It works in-process on the product's
 * configuration file (etc/solrafen.conf) instead of driving the configuration program.
 */
package solrafen.frameworks.asconfigurator;

/** The outcome of a {@link Command}. */
public class Response {
    public final boolean m_success;
    public final ErrorFieldList m_errors;

    Response(final boolean pSuccess, final ErrorFieldList pErrors) {
        m_success = pSuccess;
        m_errors = pErrors;
    }

    @Override
    public String toString() {
        return (m_success ? "ok" : "failed") + (m_errors.isEmpty() ? "" : ": " + m_errors);
    }
}
