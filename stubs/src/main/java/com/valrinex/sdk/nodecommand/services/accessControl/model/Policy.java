/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.accessControl.model;

import java.util.Arrays;
import java.util.Objects;

/**
 * A named set of statements; users attached to it get what its statements allow. Its JSON form
 * is {"id": "...", "statements": [{"actions": [...], "resources": [...]}]}.
 */
public class Policy {

    /** Builds a policy. */
    public static final class Builder {
        private String mId;
        private Statement[] mStatements;

        private Builder() {
        }

        public Builder withId(String pId) {
            mId = pId;
            return this;
        }

        public Builder withStatements(Statement... pStatements) {
            mStatements = pStatements;
            return this;
        }

        public Policy build() {
            Policy p = new Policy();
            p.id = mId;
            p.statements = mStatements;
            return p;
        }
    }

    private String id;
    private Statement[] statements;

    public static Builder builder() {
        return new Builder();
    }

    /** @return the name of the policy, which is its id */
    public String getId() {
        return id;
    }

    /** @return the statements; empty, never null */
    public Statement[] getStatements() {
        return statements == null ? new Statement[0] : statements;
    }

    @Override
    public boolean equals(Object pOther) {
        if (!(pOther instanceof Policy)) {
            return false;
        }
        Policy o = (Policy) pOther;
        return Objects.equals(id, o.id) && Arrays.equals(getStatements(), o.getStatements());
    }

    @Override
    public int hashCode() {
        return 31 * Objects.hashCode(id) + Arrays.hashCode(getStatements());
    }

    @Override
    public String toString() {
        return "Policy [" + id + ", " + Arrays.toString(getStatements()) + "]";
    }
}
