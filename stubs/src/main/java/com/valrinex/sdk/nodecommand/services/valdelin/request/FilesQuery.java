/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.valdelin.request;

import com.valrinex.sdk.nodecommand.services.valdelin.model.drops.FileState;

/**
 * One page of the files of a drop: read from a cursor towards an end cursor, keeping only the
 * files in the given states (all when none given), at most limit of them.
 */
public final class FilesQuery {

    /** Builds a query. */
    public static final class Builder {
        private Direction mDirection = Direction.FORWARD;
        private Cursor mCursor;
        private Cursor mEndCursor;
        private FileState[] mFileStates;
        private long mLimit;

        private Builder() {
        }

        public Builder withDirection(Direction pDirection) {
            mDirection = pDirection;
            return this;
        }

        public Builder withCursor(Cursor pCursor) {
            mCursor = pCursor;
            return this;
        }

        public Builder withEndCursor(Cursor pEndCursor) {
            mEndCursor = pEndCursor;
            return this;
        }

        public Builder withFileStates(FileState[] pFileStates) {
            mFileStates = pFileStates == null ? null : pFileStates.clone();
            return this;
        }

        public Builder withLimit(long pLimit) {
            mLimit = pLimit;
            return this;
        }

        public FilesQuery build() {
            return new FilesQuery(this);
        }
    }

    private final Direction mDirection;
    private final Cursor mCursor;
    private final Cursor mEndCursor;
    private final FileState[] mFileStates;
    private final long mLimit;

    private FilesQuery(Builder pBuilder) {
        mDirection = pBuilder.mDirection == null ? Direction.FORWARD : pBuilder.mDirection;
        mCursor = pBuilder.mCursor;
        mEndCursor = pBuilder.mEndCursor;
        mFileStates = pBuilder.mFileStates;
        mLimit = pBuilder.mLimit;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Direction getDirection() {
        return mDirection;
    }

    public Cursor getCursor() {
        return mCursor;
    }

    public Cursor getEndCursor() {
        return mEndCursor;
    }

    /** @return the states to keep; null or empty keeps all */
    public FileState[] getFileStates() {
        return mFileStates == null ? null : mFileStates.clone();
    }

    /** @return the largest number of files to return; 0 or less for no limit */
    public long getLimit() {
        return mLimit;
    }
}
