/*
 * Stand-in for the maker's server configuration library (solrafen.frameworks.asconfigurator), which
 * no registry serves: only the members this program calls. It works in-process on the product's
 * configuration file (etc/solrafen.conf) instead of driving the configuration program.
 */
package solrafen.frameworks.asconfigurator;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The server table: the server's defaults for every user followed by the server-wide sections
 * of the layout ("JAVA_TOP" with the HTTP fallback server, "JAVA_TOP_P2P" without).
 */
public class UITableSingletons extends UITable {
    private final UserFields mNode;
    private final List<SingletonFields> mSections = new ArrayList<SingletonFields>();

    public UITableSingletons(final Asconfigurator pConfigurator, final AllData pData, final Vector<Integer> pVlinks,
            final ErrorFieldList pErrors, final String pLayout) {
        super(pConfigurator, "server");
        mNode = pData.node;
        if (mNode == null) {
            pErrors.add("server", "system", "The server configuration has not been read");
            return;
        }
        addTabs(Catalogue.USER, mNode, pVlinks);
        for (final Catalogue.Level level : pConfigurator.catalogue().sections()) {
            final SingletonFields fields = pData.singletons.get(level.mName);
            if (fields != null && (level.mLayout == null || level.mLayout.equals(pLayout))) {
                mSections.add(fields);
                addTabs(level.mName, fields, pVlinks);
            }
        }
    }

    @Override
    public boolean save_changes(final boolean p_enforce_domain, final ErrorFieldList p_error_fields) {
        final boolean cc = mConfigurator.isCollisionCheck();
        if (mNode != null && !mNode.unchanged() && !mConfigurator.save_node(mNode, cc, p_error_fields)) {
            return false;
        }
        for (final SingletonFields fields : mSections) {
            if (fields.unchanged()) {
                continue;
            }
            final boolean saved;
            switch (fields.mSection) {
                case "database":
                    saved = mConfigurator.save_database(fields, cc, p_error_fields);
                    break;
                case "central_server":
                    saved = mConfigurator.save_central_server(fields, cc, p_error_fields);
                    break;
                case "http_server":
                    saved = mConfigurator.save_http_server(fields, cc, p_error_fields);
                    break;
                default:
                    p_error_fields.add(fields.mSection, "system", "Unknown server section: " + fields.mSection);
                    saved = false;
                    break;
            }
            if (!saved) {
                return false;
            }
        }
        return true;
    }
}
