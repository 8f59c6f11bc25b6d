/*
 * Stand-in for the maker's transfer-engine manager (solrafen.faspmanager), which no registry serves:
 * only the members this program calls.
 */
package solrafen.faspmanager;

import solrafen.frameworks.util.RateHistoryPoint;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A live view of one file transfer: what it moves, its state, counters and rates, its files and
 * rate history. The manager's worker thread updates it and fires the events; the getters may be
 * read from any thread.
 */
public class FileTransferSession extends Session {

    /** What happened in a session. */
    public enum Event {
        CONNECTING, SESSION_START, FILE_START, FILE_STOP, FILE_ERROR, PROGRESS, BANDWIDTH_MEASUREMENT,
        RATE_MODIFICATION, SESSION_ERROR, SESSION_STOP
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(FileTransferSession.class);

    private final List<FileTransferListener> mListeners = new CopyOnWriteArrayList<FileTransferListener>();
    private final List<FileInfoListListener> mFileListeners = new CopyOnWriteArrayList<FileInfoListListener>();
    private final List<FileInfo> mFileInfos = new ArrayList<FileInfo>();
    private final List<RateHistoryPoint> mRateHistory = new ArrayList<RateHistoryPoint>();

    private FileTransferJobOrder mOrder;
    private volatile String mJobId = "";
    private volatile String mCookie = "";
    private volatile String[] mSource = new String[0];
    private volatile String mSourcePrefix = "";
    private volatile String mDestination = "";
    private volatile String mHost = "";
    private volatile String mUser = "";
    private volatile boolean mUpload;
    private volatile boolean mRemotelyInitiated;
    private volatile State mState = State.IDLE;
    private volatile FaspError mErrCode = FaspError.NONE;
    private volatile String mErrDescription = "";
    private volatile Encryption mEncryption = Encryption.DEFAULT;
    private volatile Policy mPolicy = Policy.DEFAULT;
    private volatile Priority mPriority = Priority.DEFAULT;
    private volatile int mTargetRateKbps;
    private volatile int mMinimumRateKbps;

    private volatile long mEtaS = -1;
    private volatile int mProgressPct;
    private volatile int mSourceFileCount;
    private volatile int mCompletedFileCount;
    private volatile int mErrorFileCount;
    private volatile long mFilesSkipped;
    private volatile long mSourceSizeBytes;
    private volatile long mTotalWrittenBytes;
    private volatile long mTotalTransferredBytes;
    private volatile long mTotalStartBytes;
    private volatile long mTotalElapsedMs;
    private volatile long mStartTimeMs;
    private volatile long mAvgRateBps;
    private volatile int mInstantRateKbps;
    private volatile int mRttMs;
    private volatile FileInfo mCurrentFileInfo;

    private volatile FaspManager mManager;
    private volatile SessionRunner mRunner;

    /** A session reported by others (no order). */
    public FileTransferSession() {
    }

    /** A snapshot of another session: its values, files and history, without its listeners. */
    public FileTransferSession(FileTransferSession pCopy) {
        for (Field f : FileTransferSession.class.getDeclaredFields()) {
            int mod = f.getModifiers();
            if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || f.getType() == FaspManager.class
                    || f.getType() == SessionRunner.class) {
                continue;
            }
            try {
                f.set(this, f.get(pCopy));
            } catch (IllegalAccessException e) {
                LOGGER.error("Cannot copy " + f.getName(), e);
            }
        }
        mFileInfos.addAll(pCopy.getFileInfoList());
        mRateHistory.addAll(pCopy.getRateHistory());
    }

    /** A session that will carry out the order. */
    public FileTransferSession(JobOrder pOrder) {
        mOrder = (FileTransferJobOrder) pOrder;
        readOrder();
    }

    /** Takes the description and the options of the order, as they stand now. */
    final void readOrder() {
        FileTransferJobOrder order = mOrder;
        XferParams p = order.getXferParams();
        RemoteFileTransferLocation server = order.getServerLocation();
        mUpload = order.isUpload();
        mRemotelyInitiated = false;
        mHost = server.getHost();
        mUser = server.getUser();
        mSource = order.getSource().getPaths().toArray(new String[0]);
        mSourcePrefix = mUpload ? "" : order.getSource().getRootPath();
        mDestination = order.getDestination().getRootPath();
        mCookie = p.cookie == null ? "" : p.cookie;
        mEncryption = p.encryption;
        mPolicy = p.policy;
        mPriority = p.priority;
        mTargetRateKbps = p.targetRateKbps;
        mMinimumRateKbps = p.minimumRateKbps;
    }

    /** Ends the session in an error with {@link FaspError#CANCELLED}. */
    public void cancel() throws FaspManagerException {
        SessionRunner runner = mRunner;
        if (runner != null) {
            runner.cancel();
        } else if (mState == State.IDLE) {
            mErrCode = FaspError.CANCELLED;
            mErrDescription = "Cancelled before it started";
            mState = State.CANCELED;
            fire(Event.SESSION_ERROR);
        } else if (!isFinished()) {
            throw new FaspManagerException("This session is not run here");
        }
    }

    /**
     * Changes the rates and the policy of a running session and fires RATE_MODIFICATION; false when
     * the session has ended.
     */
    public boolean setRate(int pTargetRateKbps, int pMinimumRateKbps, Policy pPolicy, Priority pPriority)
            throws FaspManagerException {
        if (isFinished()) {
            return false;
        }
        mTargetRateKbps = pTargetRateKbps;
        mMinimumRateKbps = pMinimumRateKbps;
        mPolicy = pPolicy;
        mPriority = pPriority;
        SessionRunner runner = mRunner;
        if (runner != null) {
            runner.rateChanged();
        }
        fire(Event.RATE_MODIFICATION);
        return true;
    }

    public void addListener(FileTransferListener pListener) {
        mListeners.add(pListener);
    }

    public void removeListener(FileTransferListener pListener) {
        mListeners.remove(pListener);
    }

    public void addListener(FileInfoListListener pListener) {
        mFileListeners.add(pListener);
    }

    public void removeListener(FileInfoListListener pListener) {
        mFileListeners.remove(pListener);
    }

    /** Tells the manager's listeners, then the session's own. */
    void fire(Event pEvent) {
        FaspManager manager = mManager;
        if (manager != null) {
            manager.fire(pEvent, this);
        }
        for (FileTransferListener l : mListeners) {
            try {
                l.fileSessionEvent(pEvent, this);
            } catch (RuntimeException e) {
                LOGGER.error("Listener failed on " + pEvent, e);
            }
        }
    }

    void addFileInfo(FileInfo pInfo) {
        FileInfo dropped = null;
        synchronized (mFileInfos) {
            mFileInfos.add(pInfo);
            if (mFileInfos.size() > Environment.getFileInfoLimit()) {
                for (FileInfo fi : mFileInfos) {
                    if (fi != pInfo && fi.getState() != TransferUnitInfo.State.TRANSFERRING) {
                        dropped = fi;
                        break;
                    }
                }
                mFileInfos.remove(dropped);
            }
        }
        for (FileInfoListListener l : mFileListeners) {
            l.fileAdded(this, pInfo);
            if (dropped != null) {
                l.fileRemoved(this, dropped);
            }
        }
    }

    void fileInfoUpdated(FileInfo pInfo) {
        for (FileInfoListListener l : mFileListeners) {
            l.fileUpdated(this, pInfo);
        }
    }

    void addRatePoint(long pTimeUs, long pRateKbps) {
        synchronized (mRateHistory) {
            mRateHistory.add(new RateHistoryPoint(pTimeUs, pRateKbps));
            while (mRateHistory.size() > getMaxRateHistoryPoints()) {
                mRateHistory.remove(0);
            }
        }
    }

    public void setJobId(String pJobId) {
        mJobId = pJobId;
    }

    public String getJobId() {
        return mJobId;
    }

    /** The order this session carries out; null for sessions reported by others. */
    public FileTransferJobOrder getOrder() {
        return mOrder;
    }

    public String getCookie() {
        return mCookie;
    }

    public String[] getSource() {
        return mSource;
    }

    /** The folder the source paths are relative to, or "". */
    public String getSourcePrefix() {
        return mSourcePrefix;
    }

    public String getDestination() {
        return mDestination;
    }

    public String getHost() {
        return mHost;
    }

    public String getUser() {
        return mUser;
    }

    public boolean isUpload() {
        return mUpload;
    }

    public boolean isRemotelyInitiated() {
        return mRemotelyInitiated;
    }

    public boolean isFinished() {
        State state = mState;
        return state == State.FINISHED || state == State.FAILED || state == State.CANCELED;
    }

    public State getState() {
        return mState;
    }

    public FaspError getErrCode() {
        return mErrCode;
    }

    public String getErrDescription() {
        return mErrDescription;
    }

    public Encryption getEncryption() {
        return mEncryption;
    }

    public Policy getPolicy() {
        return mPolicy;
    }

    public Priority getPriority() {
        return mPriority;
    }

    public int getTargetRateKbps() {
        return mTargetRateKbps;
    }

    public int getMinimumRateKbps() {
        return mMinimumRateKbps;
    }

    /** Seconds left, or -1 while unknown. */
    public long getEtaS() {
        return mEtaS;
    }

    public int getProgressPct() {
        return mProgressPct;
    }

    public int getSourceFileCount() {
        return mSourceFileCount;
    }

    /** Files done, counting those passed over because the destination had them (see getFilesSkipped). */
    public int getCompletedFileCount() {
        return mCompletedFileCount;
    }

    public int getErrorFileCount() {
        return mErrorFileCount;
    }

    public long getFilesSkipped() {
        return mFilesSkipped;
    }

    public long getSourceSizeBytes() {
        return mSourceSizeBytes;
    }

    /** Bytes at the destination of the files handled so far, including resumed and skipped ones. */
    public long getTotalWrittenBytes() {
        return mTotalWrittenBytes;
    }

    /** Bytes moved by this session. */
    public long getTotalTransferredBytes() {
        return mTotalTransferredBytes;
    }

    /** The stand-in's link loses nothing. */
    public long getTotalLostBytes() {
        return 0;
    }

    /** Bytes that were at the destination already (resumed or skipped files). */
    public long getTotalStartBytes() {
        return mTotalStartBytes;
    }

    public long getTotalElapsedMs() {
        return mTotalElapsedMs;
    }

    public long getStartTimeMs() {
        return mStartTimeMs;
    }

    /** Average rate in bits per second. */
    public long getAvgRateBps() {
        return mAvgRateBps;
    }

    /** Rate over the last second, in kilobits per second. */
    public int getInstantRateKbps() {
        return mInstantRateKbps;
    }

    /** The stand-in's link loses nothing. */
    public int getAvgLossPct() {
        return 0;
    }

    public int getRttMs() {
        return mRttMs;
    }

    public FileInfo getCurrentFileInfo() {
        return mCurrentFileInfo;
    }

    public List<FileInfo> getFileInfoList() {
        synchronized (mFileInfos) {
            return new ArrayList<FileInfo>(mFileInfos);
        }
    }

    public int getFileInfoListSize() {
        synchronized (mFileInfos) {
            return mFileInfos.size();
        }
    }

    /** Rate samples, oldest first, timed in microseconds since the session started. */
    public List<RateHistoryPoint> getRateHistory() {
        synchronized (mRateHistory) {
            return new ArrayList<RateHistoryPoint>(mRateHistory);
        }
    }

    // Updates from the manager's worker thread.

    void setManager(FaspManager pManager) {
        mManager = pManager;
    }

    void setRunner(SessionRunner pRunner) {
        mRunner = pRunner;
    }

    /** What a session reported by another program moves, and where. */
    void describe(String pCookie, boolean pUpload, boolean pRemote, String pHost, String pUser, String[] pSource,
            String pDestination) {
        mCookie = pCookie == null ? "" : pCookie;
        mUpload = pUpload;
        mRemotelyInitiated = pRemote;
        mHost = pHost == null ? "" : pHost;
        mUser = pUser == null ? "" : pUser;
        mSource = pSource == null ? new String[0] : pSource;
        mDestination = pDestination == null ? "" : pDestination;
    }

    void setRateValues(int pTargetRateKbps, int pMinimumRateKbps) {
        mTargetRateKbps = pTargetRateKbps;
        mMinimumRateKbps = pMinimumRateKbps;
    }

    void setState(State pState) {
        mState = pState;
    }

    void setError(FaspError pCode, String pDescription) {
        mErrCode = pCode;
        mErrDescription = pDescription == null ? "" : pDescription;
    }

    void setCurrentFileInfo(FileInfo pInfo) {
        mCurrentFileInfo = pInfo;
    }

    void setRttMs(int pRttMs) {
        mRttMs = pRttMs;
    }

    void setStartTimeMs(long pStartTimeMs) {
        mStartTimeMs = pStartTimeMs;
    }

    void setTotals(int pSourceFileCount, long pSourceSizeBytes) {
        mSourceFileCount = pSourceFileCount;
        mSourceSizeBytes = pSourceSizeBytes;
    }

    void setCounts(int pCompleted, int pErrors, long pSkipped) {
        mCompletedFileCount = pCompleted;
        mErrorFileCount = pErrors;
        mFilesSkipped = pSkipped;
    }

    void setBytes(long pWritten, long pTransferred, long pStart) {
        mTotalWrittenBytes = pWritten;
        mTotalTransferredBytes = pTransferred;
        mTotalStartBytes = pStart;
    }

    void setRates(long pElapsedMs, long pAvgRateBps, int pInstantRateKbps, long pEtaS, int pProgressPct) {
        mTotalElapsedMs = pElapsedMs;
        mAvgRateBps = pAvgRateBps;
        mInstantRateKbps = pInstantRateKbps;
        mEtaS = pEtaS;
        mProgressPct = pProgressPct;
    }

    @Override
    public String toString() {
        return "FileTransferSession[job=" + mJobId + ", " + (mUpload ? "upload to " : "download from ") + mUser + "@" + mHost
                + ", state=" + mState + (mErrCode == FaspError.NONE ? "" : ", error=" + mErrCode + " " + mErrDescription)
                + "]";
    }
}
