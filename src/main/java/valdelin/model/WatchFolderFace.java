/*
 * Bundles one watch folder configuration with its latest reported state, the service it runs
 * under, a drop list and an activity tracker for display. The folder, state and daemon can each be
 * replaced through setters, while the drop list and activity are created once in the constructor
 * and kept for the object's life. updateActivity feeds the drop list and a set of active drops
 * into the activity tracker. Equality and hashing look only at the folder and its state.
 */
package valdelin.model;

import com.valrinex.sdk.nodecommand.services.rund.model.Service;
import com.valrinex.sdk.nodecommand.services.valdelin.model.state.WatchFolderState;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.WatchFolder;

import valdelin.WfTransferListener;

/**
 * The WathFolder Interface for UI.
 * 
 */
public class WatchFolderFace {

    private WatchFolder        mWatchFolder;
    /**
     * Null until setWatchFolderState is called, so readers must allow for a missing state;
     * toString prints it as empty in that case.
     */
    private WatchFolderState   mWatchFolderState;
    private Service            mWatchFolderDaemon;
    private final WfActivity   mActivity;
    /**
     * Built from the id of the folder passed to the constructor and never rebuilt, so it stays
     * keyed to that id even if setWatchFolder later replaces the folder.
     */
    private final DropList mDropList;

    /**
     * pWatchFolder must not be null, because its id is read at once; state and daemon start null.
     */
    public WatchFolderFace(WatchFolder pWatchFolder) {
        mWatchFolder   = pWatchFolder;
        mDropList      = new DropList(mWatchFolder.getId());
        mActivity      = new WfActivity();
    }

    public WatchFolder getWatchFolder() {
        return mWatchFolder;
    }

    public void setWatchFolder(WatchFolder pWatchFolder) {
        this.mWatchFolder = pWatchFolder;
    }

    public WatchFolderState getWatchFolderState() {
        return mWatchFolderState;
    }

    public void setWatchFolderState(WatchFolderState pWatchFolderState) {
        this.mWatchFolderState = pWatchFolderState;
    }

    public Service getWatchFolderDaemon() {
        return mWatchFolderDaemon;
    }

    public void setWatchFolderDaemon(Service pWatchFolderDaemon) {
        this.mWatchFolderDaemon = pWatchFolderDaemon;
    }

    public WfActivity getActivity() {
        return mActivity;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same two fields as equals, so the daemon, drop list and activity never affect
        // hashing; replacing the folder or state through a setter changes the hash.
        result = prime * result + ((mWatchFolder == null) ? 0 : mWatchFolder.hashCode());
        result = prime * result + ((mWatchFolderState == null) ? 0 : mWatchFolderState.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        WatchFolderFace other = (WatchFolderFace) obj;
        if (mWatchFolder == null) {
            if (other.mWatchFolder != null) {
                return false;
            }
        } else if (!mWatchFolder.equals(other.mWatchFolder)) {
            return false;
        }
        if (mWatchFolderState == null) {
            if (other.mWatchFolderState != null) {
                return false;
            }
        } else if (!mWatchFolderState.equals(other.mWatchFolderState)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        String state = mWatchFolderState!=null? mWatchFolderState.toString(): "";
        return "WatchFolderFace [" + mWatchFolder.toString() + "], state [" + state + "]";
    }

    public DropList getDropList() {
        return mDropList;
    }

    public void updateActivity(WfTransferListener.ActiveDrops pActiveDrops) {
        // The activity tracker does the work and needs this face's own drop list alongside the
        // active drops.
        mActivity.update(mDropList, pActiveDrops);
    }


}
