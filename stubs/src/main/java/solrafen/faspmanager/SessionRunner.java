/*
 * Stand-in for the maker's transfer-engine manager (solrafen.faspmanager), which no registry serves:
 * only the members this program calls.
 */
package solrafen.faspmanager;

import com.jcraft.jsch.JSchException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one session on its worker thread. It honours, from the order's parameters: the target rate
 * (paced, changeable while running), exclude patterns (globs on names and relative paths) and
 * "--exclude-newer-than" among the order's options, overwrite and resume rules, keeping the
 * modification time, deleting the source files and the folders left empty, moving uploaded
 * sources to a folder, a text manifest, content protection (see {@link ContentEnvelope}) and the
 * proxy (an HTTP CONNECT proxy for the SSH link). Encryption in transit, retries inside the engine
 * and the other attribute options are left to the SSH link and the callers. A file sent to a
 * destination path of its own gets the folders of that path.
 */
final class SessionRunner implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(SessionRunner.class);

    private static final long PROGRESS_INTERVAL_MS = 500;
    private static final long SAMPLE_INTERVAL_MS = 1000;

    /** A session that ends in an error. */
    private static final class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final FaspError mCode;

        Failure(FaspError pCode, String pMessage) {
            super(pMessage);
            mCode = pCode;
        }
    }

    /** One thing to move: a folder to create or a file to copy. */
    private static final class Item {
        final String mSource;
        final String mTarget;
        final String mRelative;
        final Endpoint.Entry mEntry;

        Item(String pSource, String pTarget, String pRelative, Endpoint.Entry pEntry) {
            mSource = pSource;
            mTarget = pTarget;
            mRelative = pRelative;
            mEntry = pEntry;
        }
    }

    private final FileTransferSession mSession;
    private final FileTransferJobOrder mOrder;
    private final XferParams mParams;
    private final String mKey = UUID.randomUUID().toString();
    private final List<PathMatcher> mExcludes = new ArrayList<PathMatcher>();
    private final List<String> mManifest = new ArrayList<String>();
    private long mExcludeNewerThanMs = Long.MAX_VALUE;

    private volatile boolean mCancelled;
    private volatile boolean mRateChanged;

    private int mFileCount;
    private long mTotalBytes;
    private int mCompleted;
    private int mErrors;
    private long mSkipped;
    private long mWritten;
    private long mTransferred;
    private long mStartBytes;
    private long mDoneBytes;

    private long mStartMs;
    private long mTransferStartMs;
    private long mLastProgressMs;
    private long mSampleStartMs;
    private long mSampleBytes;
    private int mInstantKbps;
    private long mPaceStartMs;
    private long mPaceBytes;

    SessionRunner(FileTransferSession pSession) {
        mSession = pSession;
        mOrder = pSession.getOrder();
        mParams = mOrder.getXferParams();
    }

    void cancel() {
        mCancelled = true;
        if (!mSession.isFinished()) {
            mSession.setState(Session.State.CANCELING);
        }
    }

    void rateChanged() {
        mRateChanged = true;
    }

    @Override
    public void run() {
        mStartMs = System.currentTimeMillis();
        mSession.setStartTimeMs(mStartMs);
        Endpoint remote = null;
        try {
            readOptions();
            fire(FileTransferSession.Event.CONNECTING);
            remote = openRemote();
            Endpoint local = new LocalEndpoint(null);
            checkCancel();
            mSession.setState(Session.State.STARTING);
            fire(FileTransferSession.Event.SESSION_START);
            Endpoint source = mOrder.isUpload() ? local : remote;
            Endpoint target = mOrder.isUpload() ? remote : local;
            List<Item> items = plan(source, target);
            mSession.setTotals(mFileCount, mTotalBytes);
            mSession.setState(Session.State.TRANSFERRING);
            mTransferStartMs = System.currentTimeMillis();
            mSampleStartMs = mTransferStartMs;
            int index = 0;
            for (Item item : items) {
                checkCancel();
                if (item.mEntry == null) {
                    missing(item, index++);
                } else if (item.mEntry.mDirectory) {
                    makeFolder(target, item);
                } else {
                    transfer(source, target, item, index++);
                }
            }
            cleanSourceFolders(source, items);
            writeManifest();
            updateStats(true);
            if (mErrors > 0) {
                throw new Failure(FaspError.FILE_ERRORS, mErrors + " of " + mFileCount + " files failed");
            }
            mSession.setState(Session.State.FINISHED);
            fire(FileTransferSession.Event.SESSION_STOP);
        } catch (Failure f) {
            end(f.mCode, f.getMessage());
        } catch (RuntimeException e) {
            LOGGER.error("Transfer failed: " + mSession, e);
            end(FaspError.FILE_ERRORS, String.valueOf(e));
        } finally {
            if (remote != null) {
                try {
                    remote.close();
                } catch (IOException e) {
                    LOGGER.debug("Closing: " + e);
                }
            }
            mSession.setRunner(null);
        }
    }

    private void end(FaspError pCode, String pDescription) {
        FileInfo current = mSession.getCurrentFileInfo();
        if (current != null && current.getState() == TransferUnitInfo.State.TRANSFERRING) {
            if (pCode == FaspError.CANCELLED) {
                current.setState(TransferUnitInfo.State.STOPPED);
            } else {
                current.setErrDescription(pDescription);
                current.setState(TransferUnitInfo.State.FAILED);
            }
            mSession.fileInfoUpdated(current);
        }
        updateStats(true);
        mSession.setError(pCode, pDescription);
        mSession.setState(pCode == FaspError.CANCELLED ? Session.State.CANCELED : Session.State.FAILED);
        LOGGER.info("Transfer ended in an error: {}", mSession);
        mSession.fire(FileTransferSession.Event.SESSION_ERROR);
    }

    private void fire(FileTransferSession.Event pEvent) {
        mSession.fire(pEvent);
    }

    private void checkCancel() throws Failure {
        if (mCancelled) {
            throw new Failure(FaspError.CANCELLED, "Cancelled");
        }
    }

    private void readOptions() {
        if (mParams.excludePatterns != null) {
            for (String pattern : mParams.excludePatterns) {
                if (pattern != null && pattern.trim().length() > 0) {
                    mExcludes.add(FileSystems.getDefault().getPathMatcher("glob:" + pattern.trim()));
                }
            }
        }
        String[] options = mOrder.buildOptionString();
        if (options != null) {
            for (String option : options) {
                if (option != null && option.startsWith("--exclude-newer-than=")) {
                    try {
                        long value = Long.parseLong(option.substring(option.indexOf('=') + 1).trim());
                        mExcludeNewerThanMs = value < 0 ? mStartMs + value * 1000 : value * 1000;
                    } catch (NumberFormatException e) {
                        LOGGER.warn("Ignoring the option " + option);
                    }
                }
            }
        }
    }

    /**
     * The server over SFTP, the node's files folder for a session with a token, or the cloud
     * stand-in's folder of a cloud storage.
     */
    private Endpoint openRemote() throws Failure {
        RemoteFileTransferLocation server = mOrder.getServerLocation();
        if (mParams.token != null && mParams.token.length() > 0) {
            String root = System.getProperty(FaspManager.NODE_ROOT_PROPERTY,
                    Paths.get(System.getProperty("user.home"), ".solrafen-standins", "node", "files").toString());
            return new LocalEndpoint(new File(root));
        }
        if (server instanceof ProxyTransferLocation) {
            return new LocalEndpoint(((ProxyTransferLocation) server).getStandInFolder());
        }
        mSession.setState(Session.State.AUTHENTICATING);
        try {
            SftpEndpoint sftp = new SftpEndpoint(server, mParams.tcpPort, mParams.proxy);
            mSession.setRttMs(sftp.getRttMs());
            return sftp;
        } catch (JSchException e) {
            String msg = e.getMessage() == null ? e.toString() : e.getMessage();
            if (msg.contains("Auth fail") || msg.contains("Auth cancel")) {
                throw new Failure(FaspError.AUTHENTICATION, "Authentication failed for " + server.getUser() + "@" + server.getHost());
            }
            throw new Failure(FaspError.CONNECTION, "Cannot connect to " + server.getHost() + ":" + mParams.tcpPort + ": " + msg);
        }
    }

    /**
     * Lists what to move: each source goes into the destination root under its own name, or under
     * the destination path given for it; folders with their contents.
     */
    private List<Item> plan(Endpoint pSource, Endpoint pTarget) throws Failure {
        List<String> sources = mOrder.getSource().getPaths();
        List<String> targets = mOrder.getDestination().getPaths();
        String root = mOrder.getDestination().getRootPath();
        List<Item> items = new ArrayList<Item>();
        try {
            if (root.length() > 0) {
                pTarget.mkdirs(root);
            }
            for (int i = 0; i < sources.size(); i++) {
                String source = sources.get(i);
                String name = Endpoint.baseName(source);
                boolean named = i < targets.size() && targets.get(i) != null && targets.get(i).length() > 0;
                String target = named ? Endpoint.join(root, targets.get(i)) : Endpoint.join(root, name);
                Endpoint.Entry entry = pSource.stat(source);
                if (entry != null && isExcluded(entry, name)) {
                    continue;
                }
                if (named && entry != null && !entry.mDirectory && target.lastIndexOf('/') > 0) {
                    // A file sent to a path of its own gets the folders of that path.
                    pTarget.mkdirs(target.substring(0, target.lastIndexOf('/')));
                }
                if (entry == null || !entry.mDirectory) {
                    items.add(new Item(source, targetName(target, source), name, entry));
                    if (entry != null) {
                        mTotalBytes += entry.mSize;
                    }
                    mFileCount++;
                } else {
                    items.add(new Item(source, target, name, entry));
                    walk(pSource, source, target, name, items);
                }
            }
        } catch (IOException e) {
            if (pSource.isBroken() || pTarget.isBroken()) {
                throw new Failure(FaspError.CONNECTION, "Connection lost: " + e.getMessage());
            }
            throw new Failure(FaspError.FILE_ERRORS, e.getMessage());
        }
        return items;
    }

    private void walk(Endpoint pSource, String pDir, String pTarget, String pRelative, List<Item> pItems) throws IOException, Failure {
        for (Endpoint.Entry entry : pSource.list(pDir)) {
            checkCancel();
            String relative = pRelative + "/" + entry.mName;
            if (isExcluded(entry, relative)) {
                continue;
            }
            String source = Endpoint.join(pDir, entry.mName);
            String target = Endpoint.join(pTarget, entry.mName);
            if (entry.mDirectory) {
                pItems.add(new Item(source, target, relative, entry));
                walk(pSource, source, target, relative, pItems);
            } else {
                pItems.add(new Item(source, targetName(target, source), relative, entry));
                mTotalBytes += entry.mSize;
                mFileCount++;
            }
        }
    }

    private boolean isExcluded(Endpoint.Entry pEntry, String pRelative) {
        if (!pEntry.mDirectory && pEntry.mMtimeMs > mExcludeNewerThanMs) {
            return true;
        }
        for (PathMatcher m : mExcludes) {
            if (m.matches(Paths.get(pEntry.mName)) || m.matches(Paths.get(pRelative))) {
                return true;
            }
        }
        return false;
    }

    /** Encrypted files get the suffix; files decrypted on the way lose it. */
    private String targetName(String pTarget, String pSource) {
        if (mParams.contentProtection == ContentProtection.ENCRYPT) {
            return pTarget + ContentEnvelope.SUFFIX;
        }
        if (mParams.contentProtection == ContentProtection.DECRYPT && pSource.endsWith(ContentEnvelope.SUFFIX)) {
            return pTarget.substring(0, pTarget.length() - ContentEnvelope.SUFFIX.length());
        }
        return pTarget;
    }

    private boolean isDecrypting(Item pItem) {
        return mParams.contentProtection == ContentProtection.DECRYPT && pItem.mSource.endsWith(ContentEnvelope.SUFFIX);
    }

    private void missing(Item pItem, int pIndex) {
        FileInfo fi = new FileInfo(mKey + ":" + pIndex, pItem.mSource, 0);
        mSession.setCurrentFileInfo(fi);
        mSession.addFileInfo(fi);
        fire(FileTransferSession.Event.FILE_START);
        fail(fi, "No such file or folder");
    }

    private void makeFolder(Endpoint pTarget, Item pItem) throws Failure {
        try {
            pTarget.mkdirs(pItem.mTarget);
        } catch (IOException e) {
            brokenLink(pTarget, e);
            LOGGER.warn("Cannot create {}: {}", pItem.mTarget, e.getMessage());
        }
    }

    private void transfer(Endpoint pSource, Endpoint pTarget, Item pItem, int pIndex) throws Failure {
        Endpoint.Entry src = pItem.mEntry;
        FileInfo fi = new FileInfo(mKey + ":" + pIndex, pItem.mSource, src.mSize);
        boolean plain = mParams.contentProtection != ContentProtection.ENCRYPT && !isDecrypting(pItem);
        long offset = 0;
        try {
            Endpoint.Entry existing = pTarget.stat(pItem.mTarget);
            if (existing != null && existing.mDirectory) {
                throw new IOException(pItem.mTarget + ": a folder of that name exists");
            }
            if (existing != null) {
                boolean resume = mParams.resumeCheck != Resume.OFF && mParams.resumeCheck != Resume.DEFAULT && plain;
                if (resume && existing.mSize == src.mSize && (mParams.resumeCheck == Resume.FILE_ATTRIBUTES
                        ? existing.mMtimeMs / 1000 == src.mMtimeMs / 1000 : sameStart(pSource, pTarget, pItem, src.mSize))) {
                    skip(fi, src.mSize);
                    return;
                }
                if (!mayOverwrite(src, existing)) {
                    skip(fi, existing.mSize);
                    return;
                }
                if (resume && existing.mSize < src.mSize && sameStart(pSource, pTarget, pItem, existing.mSize)) {
                    offset = existing.mSize;
                }
            }
        } catch (IOException e) {
            brokenLink(pTarget, e);
            startFile(fi, 0);
            fail(fi, e.getMessage());
            return;
        }
        long doneBefore = mDoneBytes;
        long writtenBefore = mWritten;
        startFile(fi, offset);
        try {
            copy(pSource, pTarget, pItem, fi, offset);
            if (mParams.preserveModificationTime) {
                pTarget.setMtime(pItem.mTarget, src.mMtimeMs);
            }
        } catch (ContentEnvelope.WrongPassphraseException e) {
            fail(fi, "Wrong passphrase");
            return;
        } catch (IOException e) {
            brokenLink(pSource, e);
            brokenLink(pTarget, e);
            fail(fi, e.getMessage());
            return;
        }
        // Files encrypted or decrypted on the way count by their source size.
        mDoneBytes = doneBefore + src.mSize;
        mWritten = writtenBefore + src.mSize;
        fi.setWrittenBytes(src.mSize);
        fi.setProgressPct(100);
        fi.setState(TransferUnitInfo.State.FINISHED);
        mCompleted++;
        mManifest.add(pItem.mSource + " -> " + pItem.mTarget + " (" + src.mSize + " bytes)");
        updateStats(true);
        mSession.fileInfoUpdated(fi);
        fire(FileTransferSession.Event.FILE_STOP);
        afterFile(pSource, pItem);
    }

    /** Whether the first pLength bytes of the target are those of the source. */
    private static boolean sameStart(Endpoint pSource, Endpoint pTarget, Item pItem, long pLength) throws IOException {
        try (InputStream a = pSource.read(pItem.mSource, 0); InputStream b = pTarget.read(pItem.mTarget, 0)) {
            byte[] x = new byte[65536];
            byte[] y = new byte[65536];
            for (long left = pLength; left > 0; left -= x.length) {
                int n = (int) Math.min(x.length, left);
                if (a.readNBytes(x, 0, n) != n || b.readNBytes(y, 0, n) != n || !Arrays.equals(x, 0, n, y, 0, n)) {
                    return false;
                }
            }
            return true;
        }
    }

    private boolean mayOverwrite(Endpoint.Entry pSource, Endpoint.Entry pExisting) {
        boolean different = pSource.mSize != pExisting.mSize || pSource.mMtimeMs / 1000 != pExisting.mMtimeMs / 1000;
        boolean older = pExisting.mMtimeMs / 1000 < pSource.mMtimeMs / 1000;
        switch (mParams.overwrite) {
            case NEVER:
                return false;
            case DIFFERENT:
                return different;
            case OLDER:
                return older;
            case DIFFERENT_AND_OLDER:
                return different && older;
            default:
                return true;
        }
    }

    private void skip(FileInfo pInfo, long pSize) {
        pInfo.setStartByte(pSize);
        pInfo.setWrittenBytes(pSize);
        pInfo.setProgressPct(100);
        pInfo.setState(TransferUnitInfo.State.FINISHED);
        mCompleted++;
        mSkipped++;
        mStartBytes += pSize;
        mWritten += pSize;
        mDoneBytes += pInfo.getSizeBytes();
        mSession.addFileInfo(pInfo);
        updateStats(false);
    }

    private void startFile(FileInfo pInfo, long pOffset) {
        pInfo.setStartByte(pOffset);
        pInfo.setWrittenBytes(pOffset);
        pInfo.setProgressPct(pInfo.getSizeBytes() > 0 ? (int) (pOffset * 100 / pInfo.getSizeBytes()) : 0);
        pInfo.setState(TransferUnitInfo.State.TRANSFERRING);
        mStartBytes += pOffset;
        mWritten += pOffset;
        mDoneBytes += pOffset;
        mSession.setCurrentFileInfo(pInfo);
        mSession.addFileInfo(pInfo);
        fire(FileTransferSession.Event.FILE_START);
    }

    private void fail(FileInfo pInfo, String pMessage) {
        pInfo.setErrDescription(pMessage);
        pInfo.setState(TransferUnitInfo.State.FAILED);
        mErrors++;
        mDoneBytes += pInfo.getSizeBytes() - pInfo.getWrittenBytes();
        updateStats(true);
        mSession.fileInfoUpdated(pInfo);
        fire(FileTransferSession.Event.FILE_ERROR);
    }

    /** A file error on a link that has gone ends the whole session, so that it may be retried. */
    private void brokenLink(Endpoint pEndpoint, IOException pEx) throws Failure {
        if (pEndpoint.isBroken()) {
            throw new Failure(FaspError.CONNECTION, "Connection lost: " + pEx.getMessage());
        }
    }

    private void copy(Endpoint pSource, Endpoint pTarget, Item pItem, FileInfo pInfo, long pOffset) throws IOException, Failure {
        String pass = mParams.contentProtectionPass;
        try (InputStream raw = pSource.read(pItem.mSource, pOffset);
                InputStream in = isDecrypting(pItem) ? ContentEnvelope.decrypt(raw, pass) : raw;
                OutputStream rawOut = pTarget.write(pItem.mTarget, pOffset > 0);
                OutputStream out = mParams.contentProtection == ContentProtection.ENCRYPT
                        ? ContentEnvelope.encrypt(rawOut, pass) : rawOut) {
            byte[] buffer = new byte[65536];
            long fileBytes = pOffset;
            int n;
            while ((n = in.read(buffer, 0, chunkSize())) > 0) {
                checkCancel();
                out.write(buffer, 0, n);
                fileBytes += n;
                mTransferred += n;
                mWritten += n;
                mDoneBytes += n;
                mSampleBytes += n;
                pInfo.setWrittenBytes(Math.min(fileBytes, pInfo.getSizeBytes()));
                pace(n);
                long now = System.currentTimeMillis();
                if (now - mLastProgressMs >= PROGRESS_INTERVAL_MS) {
                    mLastProgressMs = now;
                    pInfo.setProgressPct(pInfo.getSizeBytes() > 0 ? (int) (fileBytes * 100 / pInfo.getSizeBytes()) : 100);
                    updateStats(false);
                    mSession.fileInfoUpdated(pInfo);
                    fire(FileTransferSession.Event.PROGRESS);
                }
            }
        }
    }

    private long bytesPerSecond() {
        return mSession.getTargetRateKbps() * 125L;
    }

    /** A chunk takes about a tenth of a second at the target rate. */
    private int chunkSize() {
        long rate = bytesPerSecond();
        return rate <= 0 ? 65536 : (int) Math.max(1024, Math.min(65536, rate / 10));
    }

    /** Sleeps until the bytes sent since the rate was set fit the target rate. */
    private void pace(int pBytes) throws Failure {
        long now = System.currentTimeMillis();
        if (mRateChanged || mPaceStartMs == 0) {
            mRateChanged = false;
            mPaceStartMs = now;
            mPaceBytes = 0;
        }
        mPaceBytes += pBytes;
        long rate = bytesPerSecond();
        if (rate <= 0) {
            return;
        }
        long due = mPaceStartMs + mPaceBytes * 1000 / rate;
        while (System.currentTimeMillis() < due && !mRateChanged) {
            checkCancel();
            sample();
            try {
                Thread.sleep(Math.min(100, Math.max(1, due - System.currentTimeMillis())));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new Failure(FaspError.CANCELLED, "Interrupted");
            }
        }
    }

    /** Once a second: the instant rate and a point of the rate history. */
    private void sample() {
        long now = System.currentTimeMillis();
        if (mSampleStartMs > 0 && now - mSampleStartMs >= SAMPLE_INTERVAL_MS) {
            mInstantKbps = (int) (mSampleBytes * 8 / (now - mSampleStartMs));
            mSession.addRatePoint((now - mStartMs) * 1000, mInstantKbps);
            mSampleStartMs = now;
            mSampleBytes = 0;
        }
    }

    private void updateStats(boolean pFinal) {
        sample();
        long now = System.currentTimeMillis();
        long elapsed = now - mStartMs;
        long moving = mTransferStartMs > 0 ? Math.max(1, now - mTransferStartMs) : 0;
        long avgBps = moving > 0 ? mTransferred * 8 * 1000 / moving : 0;
        long remaining = Math.max(0, mTotalBytes - mDoneBytes);
        long eta = remaining == 0 ? 0 : (avgBps > 0 ? remaining * 8 / avgBps : -1);
        int pct = mTotalBytes > 0 ? (int) Math.min(100, mDoneBytes * 100 / mTotalBytes) : (pFinal && mTransferStartMs > 0 ? 100 : 0);
        mSession.setCounts(mCompleted, mErrors, mSkipped);
        mSession.setBytes(mWritten, mTransferred, mStartBytes);
        mSession.setRates(elapsed, avgBps, mInstantKbps, eta, pct);
    }

    /** Deletes or moves a source file that arrived. */
    private void afterFile(Endpoint pSource, Item pItem) {
        DeleteSource delete = mParams.deleteSource;
        try {
            if (delete == DeleteSource.FILES || delete == DeleteSource.FILES_AND_DIRECTORIES) {
                pSource.delete(pItem.mSource);
            } else if (mOrder.isUpload() && mParams.moveAfterTransferPath != null && mParams.moveAfterTransferPath.length() > 0) {
                File to = new File(mParams.moveAfterTransferPath, pItem.mRelative);
                Files.createDirectories(to.getParentFile().toPath());
                Files.move(Paths.get(pItem.mSource), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            LOGGER.warn("Cannot remove the source {}: {}", pItem.mSource, e.getMessage());
        }
    }

    /**
     * Deletes the source folders left empty, deepest first, when asked to; the folders named as
     * sources stay.
     */
    private void cleanSourceFolders(Endpoint pSource, List<Item> pItems) {
        DeleteSource delete = mParams.deleteSource;
        if (delete != DeleteSource.EMPTY_DIRECTORIES && delete != DeleteSource.FILES_AND_DIRECTORIES) {
            return;
        }
        for (int i = pItems.size() - 1; i >= 0; i--) {
            Item item = pItems.get(i);
            if (item.mEntry != null && item.mEntry.mDirectory && item.mRelative.indexOf('/') >= 0) {
                try {
                    if (pSource.list(item.mSource).isEmpty()) {
                        pSource.delete(item.mSource);
                    }
                } catch (IOException e) {
                    LOGGER.warn("Cannot remove the source folder {}: {}", item.mSource, e.getMessage());
                }
            }
        }
    }

    /** A text manifest of the files that arrived, in the manifest folder of this machine. */
    private void writeManifest() {
        if (mParams.generateManifest != Manifest.TEXT || mParams.manifestDirectory == null || mParams.manifestDirectory.length() == 0) {
            return;
        }
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date(mStartMs));
        File file = new File(mParams.manifestDirectory, "transfer-manifest-" + stamp + "-" + mKey.substring(0, 8) + ".txt");
        try (PrintWriter w = new PrintWriter(new java.io.OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
            String cookie = mSession.getCookie().length() > 0 ? " " + mSession.getCookie() : "";
            w.println("Transfer" + cookie + (mOrder.isUpload() ? " to " : " from ") + mSession.getUser() + "@" + mSession.getHost()
                    + ", started " + new Date(mStartMs));
            for (String line : mManifest) {
                w.println(line);
            }
        } catch (IOException e) {
            LOGGER.warn("Cannot write the manifest {}: {}", file, e.getMessage());
        }
    }
}
