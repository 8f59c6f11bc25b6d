/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.valdelin.model.drops;

import java.util.Date;

import com.valrinex.sdk.nodecommand.response.FileException;

/** One file of a drop. */
public class File {

    /** Where sending a file went wrong: on the local or remote side, while sending or after. */
    public static class Error {
        private FileException localTransfer;
        private FileException remoteTransfer;
        private FileException localPost;
        private FileException remotePost;

        public FileException getLocalTransfer() {
            return localTransfer;
        }

        public void setLocalTransfer(FileException pError) {
            localTransfer = pError;
        }

        public FileException getRemoteTransfer() {
            return remoteTransfer;
        }

        public void setRemoteTransfer(FileException pError) {
            remoteTransfer = pError;
        }

        public FileException getLocalPost() {
            return localPost;
        }

        public void setLocalPost(FileException pError) {
            localPost = pError;
        }

        public FileException getRemotePost() {
            return remotePost;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            append(sb, "local transfer", localTransfer);
            append(sb, "remote transfer", remoteTransfer);
            append(sb, "local post-processing", localPost);
            append(sb, "remote post-processing", remotePost);
            return sb.toString();
        }

        private static void append(StringBuilder pSb, String pWhat, FileException pError) {
            if (pError != null) {
                pSb.append(pSb.length() > 0 ? "; " : "").append(pWhat).append(": ").append(pError);
            }
        }
    }

    private String path;
    private FileState state;
    private long size;
    private Date modificationTime;
    private Error error;

    /** @return the path of the file relative to the watch folder's source */
    public String getPath() {
        return path;
    }

    public void setPath(String pPath) {
        path = pPath;
    }

    public FileState getState() {
        return state;
    }

    public void setState(FileState pState) {
        state = pState;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long pSize) {
        size = pSize;
    }

    public Date getModificationTime() {
        return modificationTime;
    }

    public void setModificationTime(Date pModificationTime) {
        modificationTime = pModificationTime;
    }

    /** @return the errors of the file, or null when none */
    public Error getError() {
        return error;
    }

    public void setError(Error pError) {
        error = pError;
    }

    @Override
    public String toString() {
        return path + " [" + state + ", " + size + " bytes" + (error == null ? "" : ", " + error) + "]";
    }
}
