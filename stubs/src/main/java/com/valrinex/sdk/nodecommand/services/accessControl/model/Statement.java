/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.accessControl.model;

import java.util.Arrays;

/**
 * One rule of a policy: the actions it allows on the resources it names. A resource ends with
 * "*" to name every resource that starts with what comes before it; an empty resource names all.
 */
public class Statement {

    /** Builds a statement. */
    public static final class Builder {
        private String[] mActions;
        private String[] mResources;

        private Builder() {
        }

        public Builder withActions(String... pActions) {
            mActions = pActions;
            return this;
        }

        public Builder withResources(String... pResources) {
            mResources = pResources;
            return this;
        }

        public Statement build() {
            Statement s = new Statement();
            s.actions = mActions;
            s.resources = mResources;
            return s;
        }
    }

    private String[] actions;
    private String[] resources;

    public static Builder builder() {
        return new Builder();
    }

    public String[] getActions() {
        return actions;
    }

    public String[] getResources() {
        return resources;
    }

    @Override
    public boolean equals(Object pOther) {
        if (!(pOther instanceof Statement)) {
            return false;
        }
        Statement o = (Statement) pOther;
        return Arrays.equals(actions, o.actions) && Arrays.equals(resources, o.resources);
    }

    @Override
    public int hashCode() {
        return 31 * Arrays.hashCode(actions) + Arrays.hashCode(resources);
    }

    @Override
    public String toString() {
        return "Statement [actions=" + Arrays.toString(actions) + ", resources=" + Arrays.toString(resources) + "]";
    }
}
