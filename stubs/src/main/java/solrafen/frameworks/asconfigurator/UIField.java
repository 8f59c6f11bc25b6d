/*
 * Stand-in for the maker's server configuration library (solrafen.frameworks.asconfigurator), which
 * no registry serves: only the members this program calls. It works in-process on the product's
 * configuration file (etc/solrafen.conf) instead of driving the configuration program.
 */
package solrafen.frameworks.asconfigurator;

import java.util.ArrayList;
import java.util.Collection;

/** How one setting is shown: label, help, editor kind and choices. */
public class UIField {
    /** The editor the screens should use for a setting. */
    public enum recommended_dialog_type {
        rdt_boolean, rdt_browseable_dir, rdt_browseable_file, rdt_combo_only, rdt_dot_ip, rdt_edit_only,
        rdt_edit_uint, rdt_url, rdt_edit_plus_combo, rdt_file_or_dir, rdt_string_list
    }

    /** The setting id. */
    final String mId;
    public String m_label;
    /** Help text, may hold HTML with line breaks. */
    public String m_help_text;
    public Collection<String> m_choices;
    public recommended_dialog_type m_rdt;
    /** Built-in default value. */
    final String mDefault;
    /** True when the choices are the configured vlink ids. */
    final boolean mTrunkChoices;

    UIField(final String pId, final String pLabel, final String pHelp, final recommended_dialog_type pRdt,
            final Collection<String> pChoices, final String pDefault, final boolean pTrunkChoices) {
        mId = pId;
        m_label = pLabel;
        m_help_text = pHelp;
        m_rdt = pRdt;
        m_choices = new ArrayList<String>(pChoices);
        mDefault = pDefault;
        mTrunkChoices = pTrunkChoices;
    }

    UIField copy() {
        return new UIField(mId, m_label, m_help_text, m_rdt, m_choices, mDefault, mTrunkChoices);
    }
}
