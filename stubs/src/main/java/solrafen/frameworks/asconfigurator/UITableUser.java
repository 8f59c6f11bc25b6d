/*
 * Stand-in for the maker's server configuration library (solrafen.frameworks.asconfigurator), which
 * no registry serves: only the members this program calls. It works in-process on the product's
 * configuration file (etc/solrafen.conf) instead of driving the configuration program.
 */
package solrafen.frameworks.asconfigurator;

import java.util.Vector;

/** The settings of one user; empty when the user cannot be read. */
public class UITableUser extends UITable {
    private final UserFields mFields = new UserFields(true);

    public UITableUser(final Asconfigurator pConfigurator, final String pName, final Vector<Integer> pVlinks,
            final ErrorFieldList pErrors) {
        super(pConfigurator, pName);
        if (pConfigurator.get_user(pName, mFields, pErrors)) {
            mName = mFields.value("name");
            addTabs(Catalogue.USER, mFields, pVlinks);
        }
    }

    @Override
    public boolean save_changes(final boolean p_enforce_domain, final ErrorFieldList p_error_fields) {
        return isEmpty() || mFields.unchanged() || mConfigurator.save_user(mFields, p_enforce_domain, p_error_fields);
    }

    /** Reads again what the user inherits (after the server's or a group's settings changed). */
    public void refreshFallbacks(final Vector<Integer> p_vlinks, final ErrorFieldList p_error_fields) {
        final UserFields fresh = new UserFields(true);
        if (!isEmpty() && mConfigurator.get_user(mName, fresh, p_error_fields)) {
            copyFallbacks(mFields, fresh);
        }
        update_trunk_lists(p_vlinks);
    }
}
