/*
 * Stand-in for the maker's remote command client (com.valrinex.cmdclient), which no registry serves:
 * only the members this program calls, done over SSH and SFTP with JSch.
 */
package com.valrinex.cmdclient;

import java.util.Date;
import java.util.List;

/**
 * Reply of {@code ls}: the entries of a folder.
 */
public class CmdReplyFile {

    /**
     * One entry. The mode is the "ls -l" string ("drwxr-xr-x"); a symbolic link's target ends in
     * "/" when it leads to a folder.
     */
    public static class File {

        private final String mName;
        private final String mMode;
        private final boolean mCanRead;
        private final boolean mCanWrite;
        private final boolean mDirectory;
        private final boolean mSymbolicLink;
        private final String mSymlink;
        private final boolean mSpecialFile;
        private final Date mMTime;
        private final long mSize;

        public File(String pName, String pMode, boolean pCanRead, boolean pCanWrite, boolean pDirectory,
                boolean pSymbolicLink, String pSymlink, boolean pSpecialFile, Date pMTime, long pSize) {
            mName = pName;
            mMode = pMode;
            mCanRead = pCanRead;
            mCanWrite = pCanWrite;
            mDirectory = pDirectory;
            mSymbolicLink = pSymbolicLink;
            mSymlink = pSymlink;
            mSpecialFile = pSpecialFile;
            mMTime = pMTime;
            mSize = pSize;
        }

        public String getName() {
            return mName;
        }

        public String getMode() {
            return mMode;
        }

        public boolean isCanRead() {
            return mCanRead;
        }

        public boolean isCanWrite() {
            return mCanWrite;
        }

        public boolean isDirectory() {
            return mDirectory;
        }

        public boolean isSymbolicLink() {
            return mSymbolicLink;
        }

        public String getSymlink() {
            return mSymlink;
        }

        public boolean isSpecialFile() {
            return mSpecialFile;
        }

        public Date getMTime() {
            return mMTime;
        }

        public long getSize() {
            return mSize;
        }
    }

    private final File[] mFiles;

    public CmdReplyFile(List<File> pFiles) {
        mFiles = pFiles.toArray(new File[pFiles.size()]);
    }

    public int getFileCount() {
        return mFiles.length;
    }

    public File[] getFileList() {
        return mFiles.clone();
    }
}
