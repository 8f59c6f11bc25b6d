package mail;

import solrafen.faspmanager.FileTransferSession;

import java.util.Date;

/**
 * Bean describing one transfer session event. Numeric fields default to -1, meaning not available.
 * String and array fields default to empty values, so getters return non-null until a setter
 * stores null.
 */
public class XferEvent {
    private int averageLossPercentage = -1;

    private long averageRateBps = -1;

    private int completedFileCount = -1;

    private String destinationHost = "";

    private String destinationHostAddress = "";

    private String destinationPath = "";

    /**
     * Defaults to the construction time rather than to a missing value; startTime does the same.
     */
    private Date endTime = new Date();

    private String error = "";

    private int failedFileCount = -1;

    private String[] files = new String[0];

    private String id = "";

    private String initiatingHost = "";

    private String initiatingHostAddress = "";

    private String message = "";

    private String name = "";

    /**
     * Unlike the other file counts, the skipped count is a long.
     */
    private long skippedFileCount = -1;

    private int sourceFileCount = -1;

    private String sourceHost = "";

    private String sourceHostAddress = "";

    private String[] sourcePaths = new String[0];

    private long sourceSizeB = -1;

    private Date startTime = new Date();

    private long transferredB = -1;

    private XferEventType type = XferEventType.UNKNOWN;

    private String user = "";

    private long writtenB = -1;

    /**
     * Returns the average loss, in percent, during the session, or -1 if not
     * available.
     */
    public int getAverageLossPercentage() {
        return averageLossPercentage;
    }

    /**
     * Returns the average rate, in bytes per second, during the session, or -1
     * if not available.
     */
    public long getAverageRateBps() {
        return averageRateBps;
    }

    /** Returns the number of files successfully transferred, or -1. */
    public int getCompletedFileCount() {
        return completedFileCount;
    }

    /** Returns the name of the destination server host. */
    public String getDestinationHost() {
        return destinationHost;
    }

    /**
     * Returns the IP address of the target of the transfer session, or empty
     * string.
     */
    public String getDestinationHostAddress() {
        return destinationHostAddress;
    }

    /** Returns the destination path on the remote server. */
    public String getDestinationPath() {
        return destinationPath;
    }

    /** Returns the end time of the event. */
    public Date getEndTime() {
        return endTime;
    }

    /**
     * Returns the error text, empty unless set.
     */
    public String getError() {
        return error;
    }

    /** Returns the number of failed transfers. */
    public int getFailedFileCount() {
        return failedFileCount;
    }

    /** Returns the full path of the transferred files. */
    public String[] getFiles() {
        // Returns the stored array itself, so changes made by the caller show through;
        // getSourcePaths does the same.
        return files;
    }

    /** Returns the unique transfer id. */
    public String getId() {
        return id;
    }

    /** Returns the hostname where the transfer was initiated. */
    public String getInitiatingHost() {
        return initiatingHost;
    }

    /**
     * Returns the IP address of the host where the transfer was initiated, or
     * empty string.
     */
    public String getInitiatingHostAddress() {
        return initiatingHostAddress;
    }

    /** Returns event specific informational message. */
    public String getMessage() {
        return message;
    }

    /** Returns the human readable name associated with this transfer session. */
    public String getName() {
        return name;
    }

    /**
     * Returns the files or folders for which the destination had a copy with
     * matching size and last modification date for the transfer.
     */
    public long getSkippedFileCount() {
        return skippedFileCount;
    }

    /** Returns the number of files in this session. */
    public int getSourceFileCount() {
        return sourceFileCount;
    }

    /** Returns the hostname of the transfer source. */
    public String getSourceHost() {
        return sourceHost;
    }

    /**
     * Returns the IP address of the transfer source, or empty string.
     */
    public String getSourceHostAddress() {
        return sourceHostAddress;
    }

    /** Returns the source paths for the transfer. */
    public String[] getSourcePaths() {
        return sourcePaths;
    }

    /** Returns the size, if known, of the source paths. */
    public long getSourceSizeB() {
        return sourceSizeB;
    }

    /** Returns the start time of the event. */
    public Date getStartTime() {
        return startTime;
    }

    /** Returns the number of bytes transferred successfully. */
    public long getTransferredB() {
        return transferredB;
    }

    /** Returns the type of transfer event. */
    public XferEventType getType() {
        return type;
    }

    /** Returns the active local user that initiated/requested the transfer. */
    public String getUser() {
        return user;
    }

    /** Returns the actual number of bytes written to disk. */
    public long getWrittenB() {
        return writtenB;
    }

    /** True if the session has completed successfully. */
    public boolean isCompleted() {
        return getType() == XferEventType.COMPLETED;
    }

    /** True if the session has completed, either successfully, or not. */
    public boolean isEnded() {
        // STARTED and UNKNOWN count as not ended.
        return getType() == XferEventType.COMPLETED || getType() == XferEventType.FAILED;
    }

    /** True if the session has FAILED for any reason. */
    public boolean isFailed() {
        return getType() == XferEventType.FAILED;
    }

    /** True if the session has just started. */
    public boolean isStarted() {
        return getType() == XferEventType.STARTED;
    }

    public void setAverageLossPercentage(int averageLossPercentage) {
        this.averageLossPercentage = averageLossPercentage;
    }

    public void setAverageRateBps(long averageRateBps) {
        this.averageRateBps = averageRateBps;
    }

    public void setCompletedFileCount(int completedFileCount) {
        this.completedFileCount = completedFileCount;
    }

    public void setDestinationHost(String destinationHost) {
        this.destinationHost = destinationHost;
    }

    public void setDestinationHostAddress(String destinationHostAddress) {
        this.destinationHostAddress = destinationHostAddress;
    }

    public void setDestinationPath(String destinationPath) {
        this.destinationPath = destinationPath;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setFailedFileCount(int failedFileCount) {
        this.failedFileCount = failedFileCount;
    }

    /**
     * Stores the array as given; a null replaces the empty default.
     */
    public void setFiles(String[] files) {
        this.files = files;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setInitiatingHost(String initiatingHost) {
        this.initiatingHost = initiatingHost;
    }

    public void setInitiatingHostAddress(String initiatingHostAddress) {
        this.initiatingHostAddress = initiatingHostAddress;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSkippedFileCount(long pSkippedFileCount) {
        this.skippedFileCount = pSkippedFileCount;
    }

    public void setSourceFileCount(int sourceFileCount) {
        this.sourceFileCount = sourceFileCount;
    }

    public void setSourceHost(String sourceHost) {
        this.sourceHost = sourceHost;
    }

    public void setSourceHostAddress(String sourceHostAddress) {
        this.sourceHostAddress = sourceHostAddress;
    }

    public void setSourcePaths(String[] sourcePaths) {
        this.sourcePaths = sourcePaths;
    }

    public void setSourceSizeB(long sourceSizeB) {
        this.sourceSizeB = sourceSizeB;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setTransferredB(long transferredB) {
        this.transferredB = transferredB;
    }

    /** Sets the type of transfer event. Provided by the faspmanager. */
    public void setType(FileTransferSession.Event type) {
        // Only the error, start and stop session events are accepted. Any other value throws
        // IllegalArgumentException and leaves the type unchanged. A null argument throws
        // NullPointerException from the switch.
        switch (type) {
        case SESSION_ERROR:
            this.type = XferEventType.FAILED;
            break;
        case SESSION_START:
            this.type = XferEventType.STARTED;
            break;
        case SESSION_STOP:
            this.type = XferEventType.COMPLETED;
            break;
        default:
            throw new IllegalArgumentException("Invalid event argument: " + type.name()); //$NON-NLS-1$
        }
    }

    /** Sets the type of transfer event. */
    public void setType(XferEventType type) {
        // Accepts any value, including null; with null, every is* check returns false.
        this.type = type;
    }

    /** Sets the active local user that initiated/requested the transfer. */
    public void setUser(String user) {
        this.user = user;
    }

    /** Sets the actual number of bytes written to disk. */
    public void setWrittenB(long writtenB) {
        this.writtenB = writtenB;
    }
}
