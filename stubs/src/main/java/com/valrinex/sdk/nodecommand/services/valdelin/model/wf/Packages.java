/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.valdelin.model.wf;

import java.util.ArrayList;
import java.util.List;

import com.castify.common.datatype.DurationSpec;

/** The package parsers of a watch folder. */
public class Packages {
    private final List<Parser> parsers = new ArrayList<>();
    private DurationSpec timeout;

    public List<Parser> getParsers() {
        return parsers;
    }

    public DurationSpec getTimeout() {
        return timeout;
    }

    public void setTimeout(DurationSpec pTimeout) {
        timeout = pTimeout;
    }
}
