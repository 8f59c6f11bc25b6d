/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.valdelin.model.wf;

/** Descriptive data of a watch folder. */
public class Meta {
    private String name = "";

    public String getName() {
        return name;
    }

    public void setName(String pName) {
        name = pName;
    }
}
