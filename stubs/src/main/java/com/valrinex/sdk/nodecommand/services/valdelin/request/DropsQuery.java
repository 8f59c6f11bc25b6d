/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.valdelin.request;

/** One page of drops to read: from a cursor, forward (oldest first) or backward (newest first). */
public final class DropsQuery {

    /** Builds a query. */
    public static final class Builder {
        private Cursor mCursor;
        private Direction mDirection = Direction.FORWARD;

        private Builder() {
        }

        public Builder withCursor(Cursor pCursor) {
            mCursor = pCursor;
            return this;
        }

        public Builder withDirection(Direction pDirection) {
            mDirection = pDirection;
            return this;
        }

        public DropsQuery build() {
            return new DropsQuery(mCursor, mDirection);
        }
    }

    private final Cursor mCursor;
    private final Direction mDirection;

    private DropsQuery(Cursor pCursor, Direction pDirection) {
        mCursor = pCursor;
        mDirection = pDirection == null ? Direction.FORWARD : pDirection;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** @return the cursor to read after, or null to read from the start (or the end backward) */
    public Cursor getCursor() {
        return mCursor;
    }

    public Direction getDirection() {
        return mDirection;
    }
}
