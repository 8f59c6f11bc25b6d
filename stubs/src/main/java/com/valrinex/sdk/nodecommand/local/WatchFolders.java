/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.local;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.castify.common.datatype.DurationSpec;
import com.valrinex.sdk.nodecommand.response.FileException;
import com.valrinex.sdk.nodecommand.services.accessControl.model.Actions;
import com.valrinex.sdk.nodecommand.services.rund.ServiceType;
import com.valrinex.sdk.nodecommand.services.rund.model.Service;
import com.valrinex.sdk.nodecommand.services.rund.model.ServiceState;
import com.valrinex.sdk.nodecommand.services.valdelin.ValdeLin;
import com.valrinex.sdk.nodecommand.services.valdelin.model.drops.Drop;
import com.valrinex.sdk.nodecommand.services.valdelin.model.drops.DropState;
import com.valrinex.sdk.nodecommand.services.valdelin.model.drops.Drops;
import com.valrinex.sdk.nodecommand.services.valdelin.model.drops.File;
import com.valrinex.sdk.nodecommand.services.valdelin.model.drops.FileState;
import com.valrinex.sdk.nodecommand.services.valdelin.model.state.Component;
import com.valrinex.sdk.nodecommand.services.valdelin.model.state.HealthState;
import com.valrinex.sdk.nodecommand.services.valdelin.model.state.WatchFolderState;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.DetectionStrategy;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.Filter;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.LocationDir;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.Regular;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.SourcePostProcessing;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.TransferOverwrite;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.WatchFolder;
import com.valrinex.sdk.nodecommand.services.valdelin.request.Cursor;
import com.valrinex.sdk.nodecommand.services.valdelin.request.Direction;
import com.valrinex.sdk.nodecommand.services.valdelin.request.DropsQuery;
import com.valrinex.sdk.nodecommand.services.valdelin.request.FilesQuery;

/**
 * The node's watch folders and their daemon. It scans the source folder of each watch folder whose
 * watchfolderd service runs, once per the watch folder's scan period: files unchanged for the
 * watch folder's cool-off have settled; settled files are grouped into drops (per top-level entry
 * of the source, or per file), and a drop whose files have all stayed unchanged for the drop's
 * cool-off is copied to the target folder, which must be on this machine (a loopback host).
 * Settings left unset fall back to a 1 s scan period and 2 s cool-offs. Both folders are node
 * paths, in the node's files area. Each file is sent once per size and modification time; a
 * failed drop is sent again on retry.
 */
public class WatchFolders {
    private static final Logger LOGGER = LoggerFactory.getLogger(WatchFolders.class);

    /** Scan period of a watch folder that sets none. */
    static final long SCAN_PERIOD_MS = 1000;
    /** Cool-off of a file or drop of a watch folder that sets none. */
    static final long COOL_OFF_MS = 2000;
    /** How often the daemon looks for watch folders due for a scan. */
    static final long TICK_MS = 100;
    static final int DROPS_PAGE = 100;
    static final int MAX_FINISHED_DROPS = 1000;

    static final String WF_LIST = "watchfolder:ListWatchFolders";
    static final String WF_READ = "watchfolder:ReadWatchFolder";
    static final String WF_UPDATE = "watchfolder:UpdateWatchFolder";
    static final String WF_DELETE = "watchfolder:DeleteWatchFolder";
    static final String WF_RETRY = "watchfolder:RetryDrop";

    /** What the node keeps of a watch folder besides its settings. */
    static final class WfRecord {
        WatchFolderState state = new WatchFolderState();
        List<DropRecord> drops = new ArrayList<>();
        long nextSeq = 1;
        /** Files done with (sent, skipped, failed or ignored), by path, as "size:mtime". */
        Map<String, String> handled = new LinkedHashMap<>();
        /** Failed drops to send again. */
        List<String> retries = new ArrayList<>();
    }

    /** A drop and its files. */
    static final class DropRecord {
        long seq;
        Drop drop;
        List<File> files = new ArrayList<>();
    }

    /** A file seen in a source folder, and since when it is as seen. */
    private static final class Seen {
        final long mSize;
        final long mMtime;
        final long mSince;

        Seen(long pSize, long pMtime, long pSince) {
            mSize = pSize;
            mMtime = pMtime;
            mSince = pSince;
        }

        String signature() {
            return mSize + ":" + mMtime;
        }
    }

    /** One file to send in a drop. */
    private static final class Item {
        final String mPath;
        final long mSize;
        final long mMtime;

        Item(String pPath, long pSize, long pMtime) {
            mPath = pPath;
            mSize = pSize;
            mMtime = pMtime;
        }
    }

    private final LocalNode mNode;
    private final Map<String, Map<String, Seen>> mSeen = new ConcurrentHashMap<>();
    /** When each watch folder is scanned next, by id. */
    private final Map<String, Long> mNextScan = new ConcurrentHashMap<>();

    WatchFolders(LocalNode pNode) {
        mNode = pNode;
    }

    /** Ends the drops a previous run left unfinished, then starts the daemon. */
    void start() {
        synchronized (mNode) {
            boolean changed = false;
            for (WfRecord r : state().records.values()) {
                for (DropRecord d : r.drops) {
                    if (DropState.isInProgress(d.drop.getState())) {
                        d.drop.setState(DropState.FAILED);
                        d.drop.setError(new FileException(500, "The node stopped while the drop was sent"));
                        d.drop.setEndTime(new Date());
                        changed = true;
                    }
                }
            }
            if (changed) {
                mNode.save();
            }
        }
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(TICK_MS);
                    scanAll();
                } catch (InterruptedException e) {
                    return;
                } catch (RuntimeException e) {
                    LOGGER.error("Watch folder scan failed: " + e, e);
                }
            }
        }, "node-standin-watchfolders");
        t.setDaemon(true);
        t.start();
    }

    // ---------------------------------------------------------------- API

    private LocalNode.NodeState state() {
        return mNode.state();
    }

    static String daemonArn(WatchFolder pWf) {
        return ValdeLin.Arn.createWfServiceArn(ServiceType.WATCHFOLDERD, pWf.getWfdId());
    }

    private WatchFolder existing(String pId) {
        WatchFolder wf = pId == null ? null : state().watchFolders.get(pId);
        if (wf == null) {
            throw new NodeFault(NodeFault.NOT_FOUND, "No watch folder [" + pId + "]");
        }
        return wf;
    }

    private WfRecord record(String pId) {
        return state().records.computeIfAbsent(pId, k -> new WfRecord());
    }

    public String[] getAll(String pUser) {
        synchronized (mNode) {
            if (!mNode.allowedSomewhere(pUser, WF_LIST)) {
                throw new NodeFault(NodeFault.FORBIDDEN, "Forbidden: [" + pUser + "] may not list watch folders");
            }
            return state().watchFolders.values().stream().filter(wf -> mNode.allowed(pUser, WF_LIST, daemonArn(wf)))
                    .map(WatchFolder::getId).toArray(String[]::new);
        }
    }

    public WatchFolder get(String pUser, String pId) {
        synchronized (mNode) {
            WatchFolder wf = existing(pId);
            mNode.require(pUser, WF_READ, daemonArn(wf));
            return wf.clone();
        }
    }

    public WatchFolderState getState(String pUser, String pId) {
        synchronized (mNode) {
            WatchFolder wf = existing(pId);
            mNode.require(pUser, WF_READ, daemonArn(wf));
            return NodeJson.copy(record(pId).state, WatchFolderState.class);
        }
    }

    /** @return a new watch folder with the node's defaults, every part of it present */
    public WatchFolder getDefault() {
        return new WatchFolder();
    }

    private void validate(WatchFolder pWf) {
        if (pWf.getMeta().getName() == null || pWf.getMeta().getName().trim().isEmpty()) {
            throw new NodeFault(NodeFault.BAD_REQUEST, "A watch folder needs a name");
        }
        if (pWf.getSource() == null || isEmpty(pWf.getSource().getPath())) {
            throw new NodeFault(NodeFault.BAD_REQUEST, "A watch folder needs a source folder");
        }
        if (pWf.getTarget() == null || isEmpty(pWf.getTarget().getPath())) {
            throw new NodeFault(NodeFault.BAD_REQUEST, "A watch folder needs a target folder");
        }
        Service wfd = mNode.service(pWf.getWfdId());
        if (wfd == null || wfd.getConfiguration().getType() != ServiceType.WATCHFOLDERD) {
            throw new NodeFault(NodeFault.BAD_REQUEST, "No watchfolderd service [" + pWf.getWfdId() + "]");
        }
    }

    private static boolean isEmpty(String pValue) {
        return pValue == null || pValue.trim().isEmpty();
    }

    public String create(String pUser, WatchFolder pWf) {
        synchronized (mNode) {
            validate(pWf);
            mNode.require(pUser, Actions.WF_CREATE_WATCHFOLDER.getValue(), daemonArn(pWf));
            WatchFolder wf = pWf.clone();
            wf.setId(LocalNode.newId());
            state().watchFolders.put(wf.getId(), wf);
            record(wf.getId());
            mNode.save();
            return wf.getId();
        }
    }

    /**
     * Replaces the settings of a watch folder. A null password of the remote host and the
     * content-protection password "*****" keep the passwords the node has.
     */
    public void update(String pUser, WatchFolder pWf) {
        synchronized (mNode) {
            WatchFolder old = existing(pWf.getId());
            mNode.require(pUser, WF_UPDATE, daemonArn(old));
            validate(pWf);
            WatchFolder wf = pWf.clone();
            LocationDir remote = WatchFolder.getRemoteLocationDir(wf);
            LocationDir oldRemote = WatchFolder.getRemoteLocationDir(old);
            if (remote.getLocation() != null && remote.getLocation().getAuthentication().getPass() == null
                    && oldRemote.getLocation() != null) {
                remote.getLocation().getAuthentication().setPass(oldRemote.getLocation().getAuthentication().getPass());
            }
            Regular r = wf.getTransport().getRegular();
            if ("*****".equals(r.getContentProtectPassword())) {
                r.setContentProtectPassword(old.getTransport().getRegular().getContentProtectPassword());
            }
            state().watchFolders.put(wf.getId(), wf);
            mNextScan.remove(wf.getId());
            mNode.save();
        }
    }

    /** @return false when there is no such watch folder */
    public boolean delete(String pUser, String pId) {
        synchronized (mNode) {
            WatchFolder wf = state().watchFolders.get(pId);
            if (wf == null) {
                return false;
            }
            mNode.require(pUser, WF_DELETE, daemonArn(wf));
            state().watchFolders.remove(pId);
            state().records.remove(pId);
            mSeen.remove(pId);
            mNextScan.remove(pId);
            mNode.save();
            return true;
        }
    }

    private static long position(String pCursor, long pDefault) {
        if (pCursor == null || Cursor.START.equals(pCursor) || Cursor.END.equals(pCursor)) {
            return Cursor.START.equals(pCursor) ? Long.MIN_VALUE : Cursor.END.equals(pCursor) ? Long.MAX_VALUE : pDefault;
        }
        try {
            return Long.parseLong(pCursor);
        } catch (NumberFormatException e) {
            throw new NodeFault(NodeFault.BAD_REQUEST, "Bad cursor [" + pCursor + "]");
        }
    }

    /**
     * @return one page of the pending (not finished) or finished drops, by age: forward from the
     *         oldest, backward from the newest, or from the query's cursor
     */
    public Drops getDrops(String pUser, String pWfId, DropsQuery pQuery, boolean pFinished) {
        synchronized (mNode) {
            WatchFolder wf = existing(pWfId);
            mNode.require(pUser, WF_READ, daemonArn(wf));
            boolean forward = pQuery == null || pQuery.getDirection() != Direction.BACKWARD;
            String c = pQuery == null || pQuery.getCursor() == null ? null : pQuery.getCursor().getValue();
            long pos = position(c, forward ? Long.MIN_VALUE : Long.MAX_VALUE);
            List<DropRecord> range = record(pWfId).drops.stream()
                    .filter(d -> DropState.isFinished(d.drop.getState()) == pFinished)
                    .filter(d -> forward ? d.seq > pos : d.seq < pos)
                    .sorted(forward ? Comparator.comparingLong((DropRecord d) -> d.seq)
                            : Comparator.comparingLong((DropRecord d) -> d.seq).reversed())
                    .collect(Collectors.toList());
            List<DropRecord> page = range.subList(0, Math.min(DROPS_PAGE, range.size()));
            List<Drop> drops = page.stream().map(d -> NodeJson.copy(d.drop, Drop.class)).collect(Collectors.toList());
            String next = page.isEmpty() ? c : String.valueOf(page.get(page.size() - 1).seq);
            return new Drops(drops, range.size() > page.size(), next);
        }
    }

    /**
     * @return one page of the files of a drop in the query's states: forward, the files after the
     *         cursor and before the end cursor; backward, those before the cursor and after the
     *         end cursor, last first. A cursor is a file's position or "-inf" / "+inf".
     */
    public com.valrinex.sdk.nodecommand.services.valdelin.model.drops.Files getDropFiles(String pUser, String pWfId, String pDropId, FilesQuery pQuery) {
        synchronized (mNode) {
            WatchFolder wf = existing(pWfId);
            mNode.require(pUser, WF_READ, daemonArn(wf));
            DropRecord dr = record(pWfId).drops.stream().filter(d -> d.drop.getId().equals(pDropId)).findFirst()
                    .orElseThrow(() -> new NodeFault(NodeFault.NOT_FOUND, "No drop [" + pDropId + "]"));
            boolean forward = pQuery.getDirection() != Direction.BACKWARD;
            String c = pQuery.getCursor() == null ? null : pQuery.getCursor().getValue();
            String e = pQuery.getEndCursor() == null ? null : pQuery.getEndCursor().getValue();
            long from = position(c, forward ? Long.MIN_VALUE : Long.MAX_VALUE);
            long to = position(e, forward ? Long.MAX_VALUE : Long.MIN_VALUE);
            Set<FileState> states = new HashSet<>();
            if (pQuery.getFileStates() != null) {
                states.addAll(Arrays.asList(pQuery.getFileStates()));
            }
            List<Integer> keys = new ArrayList<>();
            for (int i = 0; i < dr.files.size(); i++) {
                boolean inRange = forward ? i > from && i < to : i < from && i > to;
                if (inRange && (states.isEmpty() || states.contains(dr.files.get(i).getState()))) {
                    keys.add(i);
                }
            }
            if (!forward) {
                Collections.reverse(keys);
            }
            long limit = pQuery.getLimit() <= 0 ? Long.MAX_VALUE : pQuery.getLimit();
            List<Integer> page = keys.subList(0, (int) Math.min(limit, keys.size()));
            List<File> files = page.stream().map(i -> NodeJson.copy(dr.files.get(i), File.class)).collect(Collectors.toList());
            String next = page.isEmpty() ? c : String.valueOf(page.get(page.size() - 1));
            String previous = page.isEmpty() ? c : String.valueOf(page.get(0));
            return new com.valrinex.sdk.nodecommand.services.valdelin.model.drops.Files(files, keys.size() > page.size(), next, previous);
        }
    }

    /** Asks the daemon to send the failed files of a failed drop again, in a new drop. */
    public void retryDrop(String pUser, String pWfId, String pDropId) {
        synchronized (mNode) {
            WatchFolder wf = existing(pWfId);
            mNode.require(pUser, WF_RETRY, daemonArn(wf));
            WfRecord r = record(pWfId);
            DropRecord dr = r.drops.stream().filter(d -> d.drop.getId().equals(pDropId)).findFirst()
                    .orElseThrow(() -> new NodeFault(NodeFault.NOT_FOUND, "No drop [" + pDropId + "]"));
            if (dr.drop.getState() != DropState.FAILED) {
                throw new NodeFault(NodeFault.CONFLICT, "Only a failed drop can be retried, [" + pDropId + "] is " + dr.drop.getState());
            }
            if (!r.retries.contains(pDropId)) {
                r.retries.add(pDropId);
                mNode.save();
            }
        }
    }

    // ---------------------------------------------------------------- daemon

    /** What one scan of a watch folder starts from, taken under the node's lock. */
    private static final class Job {
        WatchFolder mWf;
        Component mDaemon = new Component();
        Map<String, String> mHandled;
        Map<String, List<File>> mRetries = new LinkedHashMap<>();
    }

    /** @return the milliseconds of pSpec, or pDefault when it is not set */
    private static long millis(DurationSpec pSpec, long pDefault) {
        return pSpec == null ? pDefault : pSpec.getMillis();
    }

    /** Scans the watch folders whose scan period has passed since their last scan. */
    void scanAll() {
        List<Job> jobs = new ArrayList<>();
        long now = System.currentTimeMillis();
        synchronized (mNode) {
            mNode.refreshServices();
            for (WatchFolder wf : state().watchFolders.values()) {
                if (now < mNextScan.getOrDefault(wf.getId(), Long.MIN_VALUE)) {
                    continue;
                }
                mNextScan.put(wf.getId(), now + millis(wf.getWatchd().getScanPeriod(), SCAN_PERIOD_MS));
                Job job = new Job();
                job.mWf = wf.clone();
                Service wfd = mNode.service(wf.getWfdId());
                if (wfd == null) {
                    impaired(job.mDaemon, "No watchfolderd service [" + wf.getWfdId() + "]");
                } else if (wfd.getState() == ServiceState.RUNNING) {
                    job.mDaemon.setState(HealthState.HEALTHY);
                } else {
                    impaired(job.mDaemon, "The watchfolderd service [" + wf.getWfdId() + "] is " + wfd.getState()
                            + (wfd.getLastError() == null ? "" : ": " + wfd.getLastError().getReason()));
                }
                WfRecord r = record(wf.getId());
                job.mHandled = new HashMap<>(r.handled);
                if (job.mDaemon.getState() == HealthState.HEALTHY) {
                    for (String dropId : r.retries) {
                        r.drops.stream().filter(d -> d.drop.getId().equals(dropId)).findFirst().ifPresent(d -> job.mRetries.put(
                                dropId, d.files.stream().filter(f -> f.getState() == FileState.FAILED).collect(Collectors.toList())));
                    }
                    r.retries.clear();
                }
                jobs.add(job);
            }
        }
        for (Job job : jobs) {
            try {
                scan(job);
            } catch (RuntimeException e) {
                LOGGER.error("Scan of watch folder [" + job.mWf.getId() + "] failed: " + e, e);
            }
        }
    }

    private static void impaired(Component pComponent, String pError) {
        pComponent.setState(HealthState.IMPAIRED);
        pComponent.setLastError(pError);
    }

    /** @return the host of a location: a plain host, host:port, or a URL */
    private static String hostOf(String pHost) {
        if (pHost == null) {
            return null;
        }
        String h = pHost.trim();
        if (h.contains("://")) {
            try {
                return URI.create(h).getHost();
            } catch (IllegalArgumentException e) {
                return h;
            }
        }
        if (h.contains("@")) {
            h = h.substring(h.lastIndexOf('@') + 1);
        }
        return h.matches("[^:]+:\\d+") ? h.substring(0, h.indexOf(':')) : h;
    }

    private void scan(Job pJob) {
        WatchFolder wf = pJob.mWf;
        WatchFolderState.Components c = new WatchFolderState().getComponents();
        c.getWatchfolderd().setState(pJob.mDaemon.getState());
        c.getWatchfolderd().setLastError(pJob.mDaemon.getLastError());
        if (pJob.mDaemon.getState() != HealthState.HEALTHY) {
            applyState(wf.getId(), c);
            return;
        }
        FilesArea area = mNode.getFiles();
        Path source = null;
        Path target = null;
        String remoteHost = hostOf(WatchFolder.getRemoteLocationDir(wf).getLocation() == null ? null
                : WatchFolder.getRemoteLocationDir(wf).getLocation().getHost());
        try {
            source = area.resolve(wf.getSource().getPath());
            if (Files.isDirectory(source)) {
                c.getWatch().setState(HealthState.HEALTHY);
            } else {
                impaired(c.getWatch(), "No source folder [" + wf.getSource().getPath() + "]");
            }
        } catch (Exception e) {
            impaired(c.getWatch(), e.getMessage());
        }
        // Unlike the product's watchfolder daemon, which transfers to remote hosts, this stub
        // sends only when the remote host is a loopback host; any other host leaves the transport
        // impaired, so the scan stops before any drop is made or file copied.
        if (!LocalNode.isLoopback(remoteHost)) {
            impaired(c.getTransport(), "The node stand-in reaches no host but this machine, not [" + remoteHost + "]");
        } else {
            try {
                target = area.resolve(wf.getTarget().getPath());
                Files.createDirectories(target);
                c.getTransport().setState(HealthState.HEALTHY);
            } catch (Exception e) {
                impaired(c.getTransport(), "Cannot use the target folder [" + wf.getTarget().getPath() + "]: " + e.getMessage());
            }
        }
        if (c.getWatch().getState() != HealthState.HEALTHY || c.getTransport().getState() != HealthState.HEALTHY) {
            applyState(wf.getId(), c);
            return;
        }
        long now = System.currentTimeMillis();
        Map<String, Seen> seen = mSeen.computeIfAbsent(wf.getId(), k -> new HashMap<>());
        Map<String, Seen> current = new HashMap<>();
        final Path src = source;
        try (Stream<Path> s = Files.walk(source)) {
            s.filter(Files::isRegularFile).forEach(p -> {
                try {
                    BasicFileAttributes a = Files.readAttributes(p, BasicFileAttributes.class);
                    String rel = src.relativize(p).toString().replace('\\', '/');
                    Seen old = seen.get(rel);
                    long mtime = a.lastModifiedTime().toMillis();
                    current.put(rel, old != null && old.mSize == a.size() && old.mMtime == mtime ? old : new Seen(a.size(), mtime, now));
                } catch (IOException e) {
                    // gone while scanned: seen at the next scan
                }
            });
        } catch (IOException | RuntimeException e) {
            impaired(c.getWatch(), "Cannot scan the source folder: " + e.getMessage());
            applyState(wf.getId(), c);
            return;
        }
        seen.clear();
        seen.putAll(current);

        List<String> ignored = new ArrayList<>();
        Map<String, List<Item>> groups = new LinkedHashMap<>();
        Set<String> busyDrops = new HashSet<>();
        Map<String, Long> lastChanges = new HashMap<>();
        boolean perFile = wf.getDrop().getDetectionStrategy() == DetectionStrategy.SINGLE_FILE;
        long fileCoolOff = millis(wf.getCoolOff(), COOL_OFF_MS);
        long dropCoolOff = millis(wf.getDrop().getCoolOff(), COOL_OFF_MS);
        current.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e -> {
            String rel = e.getKey();
            Seen sn = e.getValue();
            if (sn.signature().equals(pJob.mHandled.get(rel))) {
                return;
            }
            String dropName = perFile || !rel.contains("/") ? rel : rel.substring(0, rel.indexOf('/'));
            lastChanges.merge(dropName, sn.mSince, Math::max);
            if (now - sn.mSince < fileCoolOff) {
                busyDrops.add(dropName);
            } else if (!included(wf.getFilters(), rel)) {
                ignored.add(rel);
            } else {
                groups.computeIfAbsent(dropName, k -> new ArrayList<>()).add(new Item(rel, sn.mSize, sn.mMtime));
            }
        });
        groups.keySet().removeAll(busyDrops);
        groups.keySet().removeIf(d -> now - lastChanges.get(d) < dropCoolOff);
        recordScan(wf.getId(), current, ignored, c);
        for (Map.Entry<String, List<File>> r : pJob.mRetries.entrySet()) {
            List<Item> items = new ArrayList<>();
            for (File f : r.getValue()) {
                Seen sn = current.get(f.getPath());
                if (sn != null) {
                    items.add(new Item(f.getPath(), sn.mSize, sn.mMtime));
                }
            }
            runDrop(wf, source, target, parentName(wf.getId(), r.getKey()), r.getKey(), items);
        }
        for (Map.Entry<String, List<Item>> g : groups.entrySet()) {
            runDrop(wf, source, target, g.getKey(), null, g.getValue());
        }
    }

    private String parentName(String pWfId, String pDropId) {
        synchronized (mNode) {
            return record(pWfId).drops.stream().filter(d -> d.drop.getId().equals(pDropId)).map(d -> d.drop.getName())
                    .findFirst().orElse(pDropId);
        }
    }

    /** @return true when the filters keep the file: no exclude matches, and an include does if any */
    private static boolean included(List<Filter> pFilters, String pPath) {
        boolean hasInclude = false;
        boolean included = false;
        for (Filter f : pFilters) {
            if (f == null || f.getPattern() == null || f.getPattern().isEmpty()) {
                continue;
            }
            boolean match = matches(f, pPath);
            if (f.getRule() == Filter.Rule.EXCLUDE && match) {
                return false;
            }
            if (f.getRule() == Filter.Rule.INCLUDE) {
                hasInclude = true;
                included |= match;
            }
        }
        return !hasInclude || included;
    }

    private static boolean matches(Filter pFilter, String pPath) {
        try {
            if (pFilter.getType() == Filter.Type.REGEX) {
                return Pattern.compile(pFilter.getPattern()).matcher(pPath).matches();
            }
            String name = pPath.contains("/") ? pPath.substring(pPath.lastIndexOf('/') + 1) : pPath;
            PathMatcher m = FileSystems.getDefault().getPathMatcher("glob:" + pFilter.getPattern());
            return m.matches(Paths.get(pPath)) || m.matches(Paths.get(name));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Stores the health of a watch folder. */
    private void applyState(String pWfId, WatchFolderState.Components pComponents) {
        synchronized (mNode) {
            if (!state().watchFolders.containsKey(pWfId)) {
                return;
            }
            WatchFolderState st = record(pWfId).state;
            WatchFolderState.Components c = st.getComponents();
            boolean changed = copy(pComponents.getWatchfolderd(), c.getWatchfolderd())
                    | copy(pComponents.getWatch(), c.getWatch()) | copy(pComponents.getTransport(), c.getTransport());
            HealthState overall = HealthState.HEALTHY;
            for (Component part : new Component[] {c.getWatchfolderd(), c.getWatch(), c.getTransport()}) {
                if (part.getState() == HealthState.IMPAIRED) {
                    overall = HealthState.IMPAIRED;
                } else if (part.getState() == HealthState.UNKNOWN && overall == HealthState.HEALTHY) {
                    overall = HealthState.UNKNOWN;
                }
            }
            changed |= st.getState() != overall;
            st.setState(overall);
            if (changed) {
                mNode.save();
            }
        }
    }

    private static boolean copy(Component pFrom, Component pTo) {
        boolean changed = pFrom.getState() != pTo.getState() || !Objects.equals(pFrom.getLastError(), pTo.getLastError());
        pTo.setState(pFrom.getState());
        pTo.setLastError(pFrom.getLastError());
        return changed;
    }

    /** Forgets the files gone from the source, marks the ignored ones, stores the health. */
    private void recordScan(String pWfId, Map<String, Seen> pCurrent, List<String> pIgnored,
            WatchFolderState.Components pComponents) {
        synchronized (mNode) {
            if (!state().watchFolders.containsKey(pWfId)) {
                return;
            }
            WfRecord r = record(pWfId);
            boolean changed = r.handled.keySet().retainAll(pCurrent.keySet());
            for (String rel : pIgnored) {
                r.handled.put(rel, pCurrent.get(rel).signature());
                r.state.getStatistics().ignore();
                changed = true;
            }
            if (changed) {
                mNode.save();
            }
        }
        applyState(pWfId, pComponents);
    }

    /** Sends one drop: records it, copies its files, then records the outcome. */
    private void runDrop(WatchFolder pWf, Path pSource, Path pTarget, String pName, String pParentId, List<Item> pItems) {
        Drop d = new Drop();
        d.setId(LocalNode.newId());
        d.setName(pName);
        d.setParentId(pParentId);
        d.setState(DropState.PROCESSING);
        d.setStartTime(new Date());
        d.setExpectedFiles(pItems.size());
        d.setExpectedBytes(pItems.stream().mapToLong(i -> i.mSize).sum());
        DropRecord dr = new DropRecord();
        dr.drop = d;
        synchronized (mNode) {
            if (!state().watchFolders.containsKey(pWf.getId())) {
                return;
            }
            WfRecord r = record(pWf.getId());
            dr.seq = r.nextSeq++;
            r.drops.add(dr);
            mNode.save();
        }
        List<File> files = new ArrayList<>();
        for (Item item : pItems) {
            files.add(send(pWf, pSource, pTarget, item));
        }
        synchronized (mNode) {
            if (!state().watchFolders.containsKey(pWf.getId())) {
                return;
            }
            WfRecord r = record(pWf.getId());
            long failed = 0;
            String firstError = null;
            for (File f : files) {
                boolean sent = f.getState() == FileState.SUCCEEDED;
                r.state.getStatistics().count(sent, f.getState() == FileState.SKIPPED, sent ? f.getSize() : 0);
                if (sent) {
                    d.setFilesTransferred(d.getFilesTransferred() + 1);
                    d.setFilesSucceeded(d.getFilesSucceeded() + 1);
                    d.setBytesWritten(d.getBytesWritten() + f.getSize());
                    d.setBytesCompleted(d.getBytesCompleted() + f.getSize());
                } else if (f.getState() == FileState.SKIPPED) {
                    d.setFilesSkipped(d.getFilesSkipped() + 1);
                } else {
                    failed++;
                    if (firstError == null && f.getError() != null) {
                        firstError = f.getError().toString();
                    }
                }
                r.handled.put(f.getPath(), f.getSize() + ":" + f.getModificationTime().getTime());
            }
            d.setFilesFailed(failed);
            dr.files = files;
            if (files.isEmpty()) {
                d.setState(DropState.FAILED);
                d.setError(new FileException(404, "None of the files to send is left in the source folder"));
            } else if (failed > 0) {
                d.setState(DropState.FAILED);
                d.setError(new FileException(500, failed + " of " + files.size() + " files failed"
                        + (firstError == null ? "" : ": " + firstError)));
            } else {
                d.setState(DropState.SUCCEEDED);
            }
            d.setEndTime(new Date());
            List<DropRecord> finished = r.drops.stream().filter(x -> DropState.isFinished(x.drop.getState()))
                    .collect(Collectors.toList());
            for (int i = 0; i < finished.size() - MAX_FINISHED_DROPS; i++) {
                r.drops.remove(finished.get(i));
            }
            mNode.save();
        }
    }

    /** Copies one file to the target, as the overwrite setting says, then handles the source. */
    private File send(WatchFolder pWf, Path pSource, Path pTarget, Item pItem) {
        File f = new File();
        f.setPath(pItem.mPath);
        f.setSize(pItem.mSize);
        f.setModificationTime(new Date(pItem.mMtime));
        Regular reg = pWf.getTransport().getRegular();
        Path from = pSource.resolve(pItem.mPath);
        Path to = pTarget.resolve(pItem.mPath);
        try {
            boolean copy = true;
            if (Files.exists(to)) {
                long toMtime = Files.getLastModifiedTime(to).toMillis();
                boolean differs = Files.size(to) != pItem.mSize || toMtime != pItem.mMtime;
                boolean older = toMtime < pItem.mMtime;
                switch (reg.getOverwrite() == null ? TransferOverwrite.DIFF
                        : reg.getOverwrite()) {
                    case NEVER:
                        copy = false;
                        break;
                    case DIFF:
                        copy = differs;
                        break;
                    case DIFF_AND_OLDER:
                        copy = differs && older;
                        break;
                    case OLDER:
                        copy = older;
                        break;
                    default:
                        break;
                }
            }
            if (copy) {
                Files.createDirectories(to.getParent());
                Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
                if (reg.isPreserveTime() || reg.isPreserveModificationTime()) {
                    Files.setLastModifiedTime(to, FileTime.fromMillis(pItem.mMtime));
                }
                f.setState(FileState.SUCCEEDED);
            } else {
                f.setState(FileState.SKIPPED);
            }
        } catch (IOException e) {
            f.setState(FileState.FAILED);
            File.Error err = new File.Error();
            err.setRemoteTransfer(new FileException(500, "Cannot write [" + pWf.getTarget().getPath() + "/" + pItem.mPath + "]: " + e));
            f.setError(err);
            return f;
        }
        SourcePostProcessing post = pWf.getPostProcessing().getSource();
        try {
            if (post.getType() == SourcePostProcessing.SourceHandlingType.TRANSFER_DELETE) {
                Files.delete(from);
            } else if (post.getType() == SourcePostProcessing.SourceHandlingType.TRANSFER_ARCHIVE) {
                Path archive = mNode.getFiles().resolve(post.getArchiveDir()).resolve(pItem.mPath);
                Files.createDirectories(archive.getParent());
                Files.move(from, archive, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException | FilesArea.Failure e) {
            File.Error err = new File.Error();
            err.setLocalPost(new FileException(500, "Cannot " + (post.getType() == SourcePostProcessing.SourceHandlingType.TRANSFER_DELETE
                    ? "delete" : "archive") + " [" + pItem.mPath + "]: " + e.getMessage()));
            f.setError(err);
        }
        return f;
    }
}
