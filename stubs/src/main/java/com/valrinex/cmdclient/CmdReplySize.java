/*
 * Stand-in for the maker's remote command client (com.valrinex.cmdclient), which no registry serves:
 * only the members this program calls, done over SSH and SFTP with JSch.
 */
package com.valrinex.cmdclient;

/**
 * Reply of {@code du}: bytes, folders and files under a path (the path itself not counted as a
 * folder).
 */
public class CmdReplySize {

    private final long mSize;
    private final int mDirCount;
    private final int mFileCount;

    public CmdReplySize(long pSize, int pDirCount, int pFileCount) {
        mSize = pSize;
        mDirCount = pDirCount;
        mFileCount = pFileCount;
    }

    public long getSize() {
        return mSize;
    }

    public int getDirCount() {
        return mDirCount;
    }

    public int getFileCount() {
        return mFileCount;
    }
}
