/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.files.model;

import java.util.ArrayList;
import java.util.List;

import com.valrinex.sdk.nodecommand.response.NodeError;
import com.valrinex.sdk.nodecommand.services.files.NodeResponse;

/** Error list shared by the answers of the files API. */
abstract class ResponseBase implements NodeResponse {
    private final List<NodeError> errors = new ArrayList<>();

    @Override
    public List<NodeError> getPossibleNodeErrors() {
        return errors;
    }

    /** Adds an error of the node to the answer. */
    public void addError(NodeError pError) {
        errors.add(pError);
    }
}
