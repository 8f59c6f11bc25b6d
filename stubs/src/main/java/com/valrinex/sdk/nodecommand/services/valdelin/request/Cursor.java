/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.valdelin.request;

/**
 * A position in a list of drops or files: an opaque value the node returned, or the ends of the
 * list "-inf" and "+inf".
 */
public final class Cursor {
    public static final String START = "-inf";
    public static final String END = "+inf";

    /** Builds a cursor. */
    public static final class Builder {
        private String mValue;

        private Builder() {
        }

        public Builder withValue(String pValue) {
            mValue = pValue;
            return this;
        }

        public Cursor build() {
            return new Cursor(mValue);
        }
    }

    private final String mValue;

    private Cursor(String pValue) {
        mValue = pValue;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** @return the value, null for no cursor */
    public String getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return "Cursor [" + mValue + "]";
    }
}
