/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.files;

import java.util.List;

import com.valrinex.sdk.nodecommand.response.NodeError;

/** An answer of the files API, which reports its errors inside the answer. */
public interface NodeResponse {

    /** @return the errors of the answer, empty when all went well; never null */
    List<NodeError> getPossibleNodeErrors();
}
