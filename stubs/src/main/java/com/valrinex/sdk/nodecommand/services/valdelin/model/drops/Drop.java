/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.valdelin.model.drops;

import java.util.Date;

import com.valrinex.sdk.nodecommand.response.FileException;

/** A set of files that settled together in a watch folder's source, and their transfer. */
public class Drop {
    private String id;
    private String name;
    private String parentId;
    private DropState state;
    private FileException error;
    private Date startTime;
    private Date endTime;
    private long expectedFiles;
    private long expectedBytes;
    private long filesTransferred;
    private long filesSucceeded;
    private long filesSkipped;
    private long filesIgnored;
    private long filesDisappearedBeforeCoolOff;
    private long filesUnsatisfiedDependency;
    private long filesFailed;
    private long bytesWritten;
    private long bytesCompleted;

    public String getId() {
        return id;
    }

    public void setId(String pId) {
        id = pId;
    }

    public String getName() {
        return name;
    }

    public void setName(String pName) {
        name = pName;
    }

    /** @return the drop this one retries, or null */
    public String getParentId() {
        return parentId;
    }

    public void setParentId(String pParentId) {
        parentId = pParentId;
    }

    public DropState getState() {
        return state;
    }

    public void setState(DropState pState) {
        state = pState;
    }

    /** @return why the drop failed, or null */
    public FileException getError() {
        return error;
    }

    public void setError(FileException pError) {
        error = pError;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date pStartTime) {
        startTime = pStartTime;
    }

    /** @return when the drop finished; null while in progress */
    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date pEndTime) {
        endTime = pEndTime;
    }

    public long getExpectedFiles() {
        return expectedFiles;
    }

    public void setExpectedFiles(long pValue) {
        expectedFiles = pValue;
    }

    public long getExpectedBytes() {
        return expectedBytes;
    }

    public void setExpectedBytes(long pValue) {
        expectedBytes = pValue;
    }

    public long getFilesTransferred() {
        return filesTransferred;
    }

    public void setFilesTransferred(long pValue) {
        filesTransferred = pValue;
    }

    public long getFilesSucceeded() {
        return filesSucceeded;
    }

    public void setFilesSucceeded(long pValue) {
        filesSucceeded = pValue;
    }

    public long getFilesSkipped() {
        return filesSkipped;
    }

    public void setFilesSkipped(long pValue) {
        filesSkipped = pValue;
    }

    public long getFilesIgnored() {
        return filesIgnored;
    }

    public long getFilesDisappearedBeforeCoolOff() {
        return filesDisappearedBeforeCoolOff;
    }

    public long getFilesUnsatisfiedDependency() {
        return filesUnsatisfiedDependency;
    }

    public long getFilesFailed() {
        return filesFailed;
    }

    public void setFilesFailed(long pValue) {
        filesFailed = pValue;
    }

    public long getBytesWritten() {
        return bytesWritten;
    }

    public void setBytesWritten(long pValue) {
        bytesWritten = pValue;
    }

    public long getBytesCompleted() {
        return bytesCompleted;
    }

    public void setBytesCompleted(long pValue) {
        bytesCompleted = pValue;
    }

    @Override
    public String toString() {
        return "Drop [" + id + " " + name + ", " + state + "]";
    }
}
