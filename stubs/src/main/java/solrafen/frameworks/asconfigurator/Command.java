/*
 * Stand-in for the maker's server configuration library (solrafen.frameworks.asconfigurator), which
 * no registry serves: only the members this program calls. It works in-process on the product's
 * configuration file (etc/solrafen.conf) instead of driving the configuration program.
 */
package solrafen.frameworks.asconfigurator;

import java.util.Arrays;

/** One configurator operation: its name, its arguments (for logs) and the work it does. */
public class Command {
    /** The work of a command; adds its errors to the list and returns whether it succeeded. */
    interface Operation {
        boolean run(ErrorFieldList pErrors) throws Exception;
    }

    private final String mName;
    private final Object[] mArgs;
    final Operation mOperation;

    Command(final String pName, final Operation pOperation, final Object... pArgs) {
        mName = pName;
        mOperation = pOperation;
        mArgs = pArgs;
    }

    @Override
    public String toString() {
        return mName + (mArgs.length == 0 ? "" : " " + Arrays.deepToString(mArgs));
    }
}
