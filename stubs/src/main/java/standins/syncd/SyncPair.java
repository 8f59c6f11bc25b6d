/*
 * Stand-in for the maker's hot-folder sync daemon (the product's service that carries out the hot
 * folders of sync-conf.xml), which cannot be had here.
 */
package standins.syncd;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import solrafen.faspmanager.DeleteSource;
import solrafen.faspmanager.FaspError;
import solrafen.faspmanager.FileInfo;
import solrafen.faspmanager.FileTransferJobOrder;
import solrafen.faspmanager.FileTransferListener;
import solrafen.faspmanager.FileTransferSession;
import solrafen.faspmanager.LocalFileTransferLocation;
import solrafen.faspmanager.Overwrite;
import solrafen.faspmanager.Policy;
import solrafen.faspmanager.Priority;
import solrafen.faspmanager.RemoteFileTransferLocation;
import solrafen.faspmanager.Resume;
import solrafen.faspmanager.TransferUnitInfo;
import solrafen.faspmanager.XferParams;

/**
 * One pair of sync-conf.xml: a push pair (SYNC_PAIR) sends the files of its local folder LDIR to
 * RDIR on RHOST, a pull pair (GET_PAIR) fetches RDIR into LDIR. It keeps the state of each file of
 * a push pair (PENDING until sent, QUEUED, TRANSFERRING, DONE, FAILED, DELETED once gone from the
 * folder) and the outcome of its last session, for the statistics file.
 */
final class SyncPair implements FileTransferListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(SyncPair.class);

    /** How long a pair waits after a failed session before it tries again. */
    private static final long RETRY_MS = 10000L;

    /** The date format of the daemon's messages. */
    static final String DATE_FORMAT = "EEE MMM dd HH:mm:ss yyyy";

    /** A file of the local folder of a push pair. */
    static final class Tracked {
        final String mRelative;
        String mStatus = "PENDING";
        long mSize;
        long mMtime;
        long mWritten;
        int mPct;
        String mMessage = "";
        /** Size and time at the previous scan: a file is ready once they stay the same. */
        long mSeenSize = -1;
        long mSeenMtime = -1;
        /** Size and time when it was last sent. */
        long mSentSize = -1;
        long mSentMtime = -1;

        Tracked(String pRelative) {
            mRelative = pRelative;
        }
    }

    private final boolean mPush;
    private Map<String, String> mConf = new HashMap<String, String>();
    private List<String> mExcludes = new ArrayList<String>();
    private final Map<String, Tracked> mFiles = new LinkedHashMap<String, Tracked>();
    private FileTransferSession mSession;
    private List<Tracked> mBatch = new ArrayList<Tracked>();
    private long mLastEndMs = -1;
    private FaspError mLastError = FaspError.NONE;
    private String mLastErrorText = "";
    private long mNextRunMs;

    SyncPair(boolean pPush, Map<String, String> pConf, List<String> pExcludes) {
        mPush = pPush;
        update(pConf, pExcludes);
    }

    boolean isPush() {
        return mPush;
    }

    String get(String pTag) {
        String value = mConf.get(pTag);
        return value == null ? "" : value;
    }

    private boolean flag(String pTag) {
        return "1".equals(get(pTag).trim());
    }

    private int number(String pTag, int pDefault) {
        try {
            return Integer.parseInt(get(pTag).trim());
        } catch (NumberFormatException e) {
            return pDefault;
        }
    }

    String getId() {
        return get("ID");
    }

    String getPairName() {
        return get("PAIRNAME");
    }

    boolean isDisabled() {
        return flag("DISABLE");
    }

    private boolean isScheduled() {
        return flag("SCHEDULED");
    }

    /**
     * Takes the settings of a reload. A pair whose folders or host changed starts over: its files
     * count as not sent.
     */
    synchronized void update(Map<String, String> pConf, List<String> pExcludes) {
        boolean moved = !equal(pConf.get("LDIR"), mConf.get("LDIR")) || !equal(pConf.get("RDIR"), mConf.get("RDIR"))
                || !equal(pConf.get("RHOST"), mConf.get("RHOST"));
        mConf = pConf;
        mExcludes = pExcludes;
        if (moved) {
            mFiles.clear();
        }
        mNextRunMs = isScheduled() ? nextDailyRun() : 0;
        if (isDisabled() && mSession != null) {
            cancel();
        } else if (mSession != null) {
            // A running session takes the rates of the new settings.
            XferParams p = params();
            try {
                mSession.setRate(p.targetRateKbps, p.minimumRateKbps, p.policy, p.priority);
            } catch (Exception e) {
                LOGGER.warn("Cannot change the rate of {}: {}", getPairName(), e.getMessage());
            }
        }
    }

    private static boolean equal(String pA, String pB) {
        return pA == null ? pB == null : pA.equals(pB);
    }

    /** The next time of day SCHEDULED_HRS:SCHEDULED_MINS, today or tomorrow. */
    private long nextDailyRun() {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, Math.max(0, number("SCHEDULED_HRS", 0)));
        time.set(Calendar.MINUTE, Math.max(0, number("SCHEDULED_MINS", 0)));
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        if (time.getTimeInMillis() <= System.currentTimeMillis()) {
            time.add(Calendar.DATE, 1);
        }
        return time.getTimeInMillis();
    }

    synchronized void cancel() {
        if (mSession != null) {
            try {
                mSession.cancel();
            } catch (Exception e) {
                LOGGER.warn("Cannot cancel the session of {}: {}", getPairName(), e.getMessage());
            }
        }
    }

    /** Looks at the local folder of a push pair: new and changed files become PENDING. */
    synchronized void scan() {
        File root = new File(get("LDIR"));
        Map<String, File> present = new LinkedHashMap<String, File>();
        list(root, "", present);
        for (Iterator<Tracked> it = mFiles.values().iterator(); it.hasNext();) {
            Tracked t = it.next();
            if (!present.containsKey(t.mRelative) && !"QUEUED".equals(t.mStatus) && !"TRANSFERRING".equals(t.mStatus)) {
                if ("DONE".equals(t.mStatus) || "DELETED".equals(t.mStatus)) {
                    t.mStatus = "DELETED";
                } else {
                    it.remove();
                }
            }
        }
        for (Map.Entry<String, File> e : present.entrySet()) {
            Tracked t = mFiles.get(e.getKey());
            if (t == null) {
                t = new Tracked(e.getKey());
                mFiles.put(e.getKey(), t);
            }
            File f = e.getValue();
            t.mSeenSize = t.mSize;
            t.mSeenMtime = t.mMtime;
            t.mSize = f.length();
            t.mMtime = f.lastModified();
            boolean changed = t.mSize != t.mSentSize || t.mMtime != t.mSentMtime;
            if (changed && ("DONE".equals(t.mStatus) || "DELETED".equals(t.mStatus))) {
                t.mStatus = "PENDING";
                t.mWritten = 0;
                t.mPct = 0;
            }
        }
    }

    private void list(File pDir, String pRelative, Map<String, File> pOut) {
        File[] children = pDir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String relative = pRelative.isEmpty() ? child.getName() : pRelative + "/" + child.getName();
            if (isExcluded(child.getName(), relative)) {
                continue;
            }
            if (child.isDirectory()) {
                list(child, relative, pOut);
            } else if (child.isFile()) {
                pOut.put(relative, child);
            }
        }
    }

    private boolean isExcluded(String pName, String pRelative) {
        for (String pattern : mExcludes) {
            if (pattern.trim().isEmpty()) {
                continue;
            }
            PathMatcher m = FileSystems.getDefault().getPathMatcher("glob:" + pattern.trim());
            if (m.matches(Paths.get(pName)) || m.matches(Paths.get(pRelative))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The order of the session due now, or null: a push pair sends its settled pending files (at
     * once, or at the scheduled time of day), a pull pair fetches its remote folder every polling
     * interval or at the scheduled time.
     */
    synchronized FileTransferJobOrder due(long pNow, SyncDaemonStandIn pDaemon) {
        if (isDisabled() || mSession != null) {
            return null;
        }
        if (mLastError != FaspError.NONE && pNow - mLastEndMs < RETRY_MS) {
            return null;
        }
        if (isScheduled() && pNow < mNextRunMs) {
            return null;
        }
        if (!mPush && !isScheduled() && mLastEndMs >= 0 && pNow - mLastEndMs < Math.max(1, number("POLLING_INTERVAL", 60)) * 1000L) {
            return null;
        }
        XferParams params = params();
        RemoteFileTransferLocation remote = remote(pDaemon);
        LocalFileTransferLocation local = new LocalFileTransferLocation();
        String base = new File(mPush ? get("LDIR") : get("RDIR")).getName();
        boolean useBase = flag("USE_SRC_BASE");
        if (mPush) {
            mBatch = new ArrayList<Tracked>();
            for (Tracked t : mFiles.values()) {
                boolean settled = t.mSize == t.mSeenSize && t.mMtime == t.mSeenMtime;
                if (settled && ("PENDING".equals(t.mStatus) || "FAILED".equals(t.mStatus))) {
                    mBatch.add(t);
                }
            }
            if (mBatch.isEmpty()) {
                if (isScheduled()) {
                    mNextRunMs = nextDailyRun();
                }
                return null;
            }
            remote.setRootPath(useBase ? get("RDIR") + "/" + base : get("RDIR"));
            for (Tracked t : mBatch) {
                local.addPath(new File(get("LDIR"), t.mRelative).getPath());
                remote.addPath(t.mRelative);
            }
            params.cookie = "solrafen.sync:" + getId() + ":" + getPairName() + ":final:";
            return new FileTransferJobOrder(local, remote, params);
        }
        remote.addPath(get("RDIR"));
        local.setRootPath(get("LDIR"));
        local.addPath(useBase ? base : ".");
        params.cookie = "solrafen.sync:" + getId() + ":" + getPairName() + ":pull:";
        return new FileTransferJobOrder(remote, local, params);
    }

    private RemoteFileTransferLocation remote(SyncDaemonStandIn pDaemon) {
        if (flag("USEKEY")) {
            return new RemoteFileTransferLocation(get("RHOST"), get("RLOGIN"), get("IDENTITY"),
                    pDaemon.secret(get("IDENTITY_PASSPHRASE_ENCRYPTED")));
        }
        return new RemoteFileTransferLocation(get("RHOST"), get("RLOGIN"), pDaemon.secret(get("RPASS_ENCRYPTED")));
    }

    /** The settings of the pair that the transfer engine honours. */
    private XferParams params() {
        XferParams p = new XferParams();
        p.tcpPort = number("SSHPORT", 22);
        p.udpPort = number("PORT", 33001);
        p.targetRateKbps = number("RATE", 0);
        p.minimumRateKbps = number("MINRATE", 0);
        String adaptive = get("ADAPTIVE");
        p.policy = "0".equals(adaptive) ? Policy.FIXED : "2".equals(adaptive) ? Policy.TRICKLE : Policy.ADAPTIVE;
        p.priority = "10".equals(adaptive) ? Priority.HIGH : Priority.NORMAL;
        String overwrite = get("OVERWRITE");
        p.overwrite = "always".equals(overwrite) ? Overwrite.ALWAYS : "never".equals(overwrite) ? Overwrite.NEVER
                : "older".equals(overwrite) ? Overwrite.OLDER : "diff+older".equals(overwrite) ? Overwrite.DIFFERENT_AND_OLDER
                : Overwrite.DIFFERENT;
        String resume = get("RESUME");
        p.resumeCheck = "none".equals(resume) ? Resume.OFF : "attributes".equals(resume) ? Resume.FILE_ATTRIBUTES
                : "full".equals(resume) ? Resume.FULL_CHECKSUM : Resume.SPARSE_CHECKSUM;
        boolean files = flag("CLEANUP_ENABLE");
        boolean dirs = flag("CLEANUP_DIR");
        p.deleteSource = files && dirs ? DeleteSource.FILES_AND_DIRECTORIES : files ? DeleteSource.FILES
                : dirs ? DeleteSource.EMPTY_DIRECTORIES : DeleteSource.OFF;
        if (flag("ARCHIVE_DIR_ENABLED")) {
            p.moveAfterTransferPath = get("ARCHIVE_DIR");
        }
        p.preserveModificationTime = flag("PRESERVE_MODIFICATION_TIME");
        p.excludePatterns = new ArrayList<String>(mExcludes);
        return p;
    }

    /** The session of the order is about to be submitted. */
    synchronized void started(FileTransferSession pSession) {
        mSession = pSession;
        for (Tracked t : mBatch) {
            t.mStatus = "QUEUED";
            t.mMessage = "";
        }
    }

    /** The session could not be submitted. */
    synchronized void notStarted(String pError) {
        mSession = null;
        ended(FaspError.CONNECTION, pError);
    }

    @Override
    public synchronized void fileSessionEvent(FileTransferSession.Event pEvent, FileTransferSession pSession) {
        FileInfo fi = pSession.getCurrentFileInfo();
        Tracked t = fi == null ? null : tracked(fi.getName());
        switch (pEvent) {
            case FILE_START:
            case PROGRESS:
                if (t != null) {
                    t.mStatus = "TRANSFERRING";
                    t.mWritten = fi.getWrittenBytes();
                    t.mPct = fi.getProgressPct();
                }
                break;
            case FILE_STOP:
                if (t != null) {
                    sent(t);
                }
                break;
            case FILE_ERROR:
                if (t != null) {
                    t.mStatus = "FAILED";
                    t.mMessage = fi.getErrDescription();
                }
                break;
            case SESSION_STOP:
            case SESSION_ERROR:
                // Files passed over because the destination had them count as sent.
                for (FileInfo done : pSession.getFileInfoList()) {
                    Tracked s = tracked(done.getName());
                    if (s != null && done.getState() == TransferUnitInfo.State.FINISHED && !"DONE".equals(s.mStatus)) {
                        sent(s);
                    }
                }
                for (Tracked s : mBatch) {
                    if ("QUEUED".equals(s.mStatus) || "TRANSFERRING".equals(s.mStatus)) {
                        s.mStatus = "PENDING";
                    }
                }
                mSession = null;
                ended(pEvent == FileTransferSession.Event.SESSION_STOP ? FaspError.NONE : pSession.getErrCode(),
                        pSession.getErrDescription());
                break;
            default:
                break;
        }
    }

    private void ended(FaspError pError, String pText) {
        mLastEndMs = System.currentTimeMillis();
        mLastError = pError;
        mLastErrorText = pText == null ? "" : pText;
        if (isScheduled()) {
            mNextRunMs = nextDailyRun();
        }
        LOGGER.info("Hot folder {}: session ended{}", getPairName(), pError == FaspError.NONE ? "" : " in " + pError + " " + pText);
    }

    private void sent(Tracked pFile) {
        pFile.mStatus = "DONE";
        pFile.mWritten = pFile.mSize;
        pFile.mPct = 100;
        pFile.mSentSize = pFile.mSize;
        pFile.mSentMtime = pFile.mMtime;
    }

    private Tracked tracked(String pPath) {
        String root = new File(get("LDIR")).getPath();
        String path = new File(pPath).getPath();
        if (!path.startsWith(root + File.separator)) {
            return null;
        }
        return mFiles.get(path.substring(root.length() + 1).replace(File.separatorChar, '/'));
    }

    /** The statistics file of the pair: its status message and its files. */
    synchronized String stats() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        String message = "";
        if (isDisabled()) {
            message = "Not running";
        } else if (mSession != null) {
            message = "";
        } else if (mLastError == FaspError.AUTHENTICATION) {
            message = "Init hot folder failed: Logon failure " + format.format(new Date(mLastEndMs));
        } else if (mLastError != FaspError.NONE) {
            message = mLastErrorText;
        } else if (isScheduled()) {
            message = "Scheduled at " + format.format(new Date(mNextRunMs));
        } else if (mLastEndMs >= 0) {
            message = "Idle (finished at " + format.format(new Date(mLastEndMs)) + ")";
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<SYNCPAIR_STATS>\n");
        sb.append("  <PAIRNAME>").append(escape(getPairName())).append("</PAIRNAME>\n");
        sb.append("  <MESSAGE>").append(escape(message)).append("</MESSAGE>\n");
        for (Tracked t : mFiles.values()) {
            sb.append("  <FILE><NAME>").append(escape(t.mRelative)).append("</NAME><STATUS>").append(t.mStatus)
                    .append("</STATUS><SIZE>").append(t.mSize).append("</SIZE><N_SIZE>").append(t.mWritten)
                    .append("</N_SIZE><ST_PROGRESS>").append(t.mPct).append("</ST_PROGRESS><CHECKSUM></CHECKSUM><MESSAGE>")
                    .append(escape(t.mMessage)).append("</MESSAGE></FILE>\n");
        }
        sb.append("</SYNCPAIR_STATS>\n");
        return sb.toString();
    }

    private static String escape(String pText) {
        return pText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
