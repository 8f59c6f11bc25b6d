/*
 * Stand-in for the maker's server configuration library (solrafen.frameworks.asconfigurator), which
 * no registry serves: only the members this program calls. It works in-process on the product's
 * configuration file (etc/solrafen.conf) instead of driving the configuration program.
 */
package solrafen.frameworks.asconfigurator;

/** The settings of one vlink; empty when the vlink cannot be read. */
public class UITableTrunk extends UITable {
    private final TrunkFields mFields = new TrunkFields();

    public UITableTrunk(final Asconfigurator pConfigurator, final int pId, final ErrorFieldList pErrors) {
        super(pConfigurator, String.valueOf(pId));
        if (pConfigurator.get_trunk(pId, mFields, pErrors)) {
            addTabs(Catalogue.TRUNK, mFields, null);
        }
    }

    @Override
    public boolean save_changes(final boolean p_enforce_domain, final ErrorFieldList p_error_fields) {
        return isEmpty() || mFields.unchanged() || mConfigurator.save_trunk(mFields, p_error_fields);
    }
}
