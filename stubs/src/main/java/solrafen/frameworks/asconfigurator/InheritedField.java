/*
 * Stand-in for the maker's server configuration library (solrafen.frameworks.asconfigurator), which
 * no registry serves: only the members this program calls. It works in-process on the product's
 * configuration file (etc/solrafen.conf) instead of driving the configuration program.
 */
package solrafen.frameworks.asconfigurator;

/**
 * One setting of a user, group, server, vlink or singleton section. m_value is the value set on
 * this level (null when the setting is inherited); the fallback members describe what applies
 * when it is not set here.
 */
public class InheritedField {
    /** The value set on this level, null when not overridden. */
    public String m_value;
    /** The value this level inherits. */
    public String m_fallback_value;
    /** The inherited value as shown to the user. */
    public String m_fallback_shown;
    /** Where the inherited value comes from ("default", "server", "group staff"). */
    public String m_fallback_source;
    /** The value read from the configuration; screens keep the last overridden value here. */
    public String m_original_value;

    /** The value the configuration holds, as of the last read or save. */
    String mStored;

    InheritedField(final String pValue) {
        m_value = pValue;
        m_original_value = pValue;
        mStored = pValue;
    }

    /** True while m_value equals what the configuration holds. */
    public boolean unchanged() {
        return mStored == null ? m_value == null : mStored.equals(m_value);
    }

    void setFallback(final String pValue, final String pSource) {
        m_fallback_value = pValue;
        m_fallback_shown = pValue == null ? "" : pValue;
        m_fallback_source = pSource;
    }

    void saved() {
        mStored = m_value;
    }

    @Override
    public String toString() {
        return m_value == null ? "(" + m_fallback_value + ")" : m_value;
    }
}
