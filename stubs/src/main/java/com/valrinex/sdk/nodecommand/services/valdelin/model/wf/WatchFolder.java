/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.valdelin.model.wf;

import java.util.ArrayList;
import java.util.List;

import com.castify.common.datatype.DurationSpec;
import com.valrinex.sdk.nodecommand.local.NodeJson;

/**
 * A watch folder: files that settle in its source folder are sent, drop by drop, to its target
 * folder. One of the two folders is on the node, the other on a remote host.
 */
public class WatchFolder {

    /** What is done after a transfer. */
    public static class PostProcessing {
        private final SourcePostProcessing source = new SourcePostProcessing();

        /** @return what becomes of the source files */
        public SourcePostProcessing getSource() {
            return source;
        }
    }

    private String id;
    private String wfdId;
    private final Meta meta = new Meta();
    private LocationDir source = new LocationDir();
    private LocationDir target = new LocationDir(new Location());
    private final Transport transport = new Transport();
    private final Watchd watchd = new Watchd();
    private final Drop drop = new Drop();
    private final Packages packages = new Packages();
    private final PostProcessing postProcessing = new PostProcessing();
    private final List<Filter> filters = new ArrayList<>();
    private DurationSpec coolOff = new DurationSpec(2000);
    private DurationSpec snapshotCreationPeriod;

    /** @return the id the node gave the watch folder, null before it is created */
    public String getId() {
        return id;
    }

    /** Sets the id; the node does it when it creates the watch folder. */
    public void setId(String pId) {
        id = pId;
    }

    /** @return the id of the watchfolderd service that runs the watch folder */
    public String getWfdId() {
        return wfdId;
    }

    public void setWfdId(String pWfdId) {
        wfdId = pWfdId;
    }

    public Meta getMeta() {
        return meta;
    }

    public LocationDir getSource() {
        return source;
    }

    public void setSource(LocationDir pSource) {
        source = pSource;
    }

    public LocationDir getTarget() {
        return target;
    }

    public void setTarget(LocationDir pTarget) {
        target = pTarget;
    }

    public Transport getTransport() {
        return transport;
    }

    public Watchd getWatchd() {
        return watchd;
    }

    public Drop getDrop() {
        return drop;
    }

    public Packages getPackages() {
        return packages;
    }

    public PostProcessing getPostProcessing() {
        return postProcessing;
    }

    /** @return the filters on the paths of the source files; the list can be edited */
    public List<Filter> getFilters() {
        return filters;
    }

    /** @return the time a file must stay unchanged before it counts as settled (2 s unless set) */
    public DurationSpec getCoolOff() {
        return coolOff;
    }

    public void setCoolOff(DurationSpec pCoolOff) {
        coolOff = pCoolOff;
    }

    /** @return how often the state of the source is recorded, or null */
    public DurationSpec getSnapshotCreationPeriod() {
        return snapshotCreationPeriod;
    }

    public void setSnapshotCreationPeriod(DurationSpec pSnapshotCreationPeriod) {
        snapshotCreationPeriod = pSnapshotCreationPeriod;
    }

    /** @return the folder on the remote host: the target of a push, the source of a pull */
    public static LocationDir getRemoteLocationDir(WatchFolder pWf) {
        return LocationDir.isLocal(pWf.getSource()) ? pWf.getTarget() : pWf.getSource();
    }

    /** @return the folder on the node: the source of a push, the target of a pull */
    public static LocationDir getLocalLocationDir(WatchFolder pWf) {
        return LocationDir.isLocal(pWf.getSource()) ? pWf.getSource() : pWf.getTarget();
    }

    /** @return a deep copy: changing it leaves this watch folder as it is */
    @Override
    public WatchFolder clone() {
        return NodeJson.copy(this, WatchFolder.class);
    }

    @Override
    public boolean equals(Object pOther) {
        return NodeJson.same(this, pOther);
    }

    @Override
    public int hashCode() {
        return NodeJson.hash(this);
    }

    @Override
    public String toString() {
        return "WatchFolder [" + id + " " + meta.getName() + ": " + source.getPath() + " -> "
                + (target.getLocation() == null ? "" : target.getLocation().getHost() + ":") + target.getPath() + "]";
    }
}
