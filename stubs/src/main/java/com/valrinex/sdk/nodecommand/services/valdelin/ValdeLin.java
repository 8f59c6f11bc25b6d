/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.valdelin;

import java.io.IOException;
import java.util.Locale;

import com.valrinex.sdk.nodecommand.local.NodeFault;
import com.valrinex.sdk.nodecommand.local.NodeSession;
import com.valrinex.sdk.nodecommand.local.WatchFolders;
import com.valrinex.sdk.nodecommand.services.rund.ServiceType;
import com.valrinex.sdk.nodecommand.services.valdelin.model.drops.Drops;
import com.valrinex.sdk.nodecommand.services.valdelin.model.drops.Files;
import com.valrinex.sdk.nodecommand.services.valdelin.model.state.WatchFolderState;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.WatchFolder;
import com.valrinex.sdk.nodecommand.services.valdelin.request.DropsQuery;
import com.valrinex.sdk.nodecommand.services.valdelin.request.FilesQuery;

/** The node's watch folder API: watch folders, their state, drops and files. */
public class ValdeLin {

    /** Resource names (ARNs) of the node's services, as access-control policies name them. */
    public static final class Arn {
        private static final String PREFIX = "arn:node:";

        /** Every watchfolderd service of the node. */
        public static final String ALL_WATCH_FOLDER_DAEMONS = PREFIX + "watchfolderd:*";

        private Arn() {
        }

        /** @return the resource name of a service, e.g. arn:node:watchfolderd:1a2b */
        public static String createWfServiceArn(ServiceType pType, String pServiceId) {
            return PREFIX + pType.name().toLowerCase(Locale.US) + ":" + pServiceId;
        }

        /** @return the service id of a watchfolderd resource name */
        public static String getWatchFolderDaemonId(String pArn) {
            return pArn == null ? null : pArn.substring(pArn.lastIndexOf(':') + 1);
        }
    }

    private final NodeSession mSession;

    public ValdeLin(NodeSession pSession) {
        mSession = pSession;
    }

    private WatchFolders node() {
        return mSession.getNode().getWatchFolders();
    }

    private static WatchFolderException fault(NodeFault pFault) {
        return new WatchFolderException(pFault.getStatus(), pFault.getMessage());
    }

    /** @return the ids of the watch folders the user may see */
    public String[] getAll() throws WatchFolderException, IOException {
        return mSession.call("Listing watch folders", () -> node().getAll(mSession.getUser()), ValdeLin::fault);
    }

    public WatchFolder get(String pId) throws WatchFolderException, IOException {
        return mSession.call("Reading watch folder " + pId, () -> node().get(mSession.getUser(), pId), ValdeLin::fault);
    }

    public WatchFolderState getWatchFolderState(String pId) throws WatchFolderException, IOException {
        return mSession.call("Reading the state of watch folder " + pId, () -> node().getState(mSession.getUser(), pId),
                ValdeLin::fault);
    }

    /** @return a new watch folder holding the node's defaults */
    public WatchFolder getDefaultWatchFolder() throws WatchFolderException, IOException {
        return mSession.call("Reading the default watch folder", () -> node().getDefault(), ValdeLin::fault);
    }

    /** @return the id of the new watch folder */
    public String create(WatchFolder pWatchFolder) throws WatchFolderException, IOException {
        return mSession.call("Creating watch folder " + pWatchFolder.getMeta().getName(),
                () -> node().create(mSession.getUser(), pWatchFolder), ValdeLin::fault);
    }

    public void update(WatchFolder pWatchFolder) throws WatchFolderException, IOException {
        mSession.call("Updating watch folder " + pWatchFolder.getId(), () -> {
            node().update(mSession.getUser(), pWatchFolder);
            return null;
        }, ValdeLin::fault);
    }

    /** @return false when the node has no such watch folder */
    public boolean delete(String pId) throws WatchFolderException, IOException {
        return mSession.call("Deleting watch folder " + pId, () -> node().delete(mSession.getUser(), pId), ValdeLin::fault);
    }

    /** @return one page of the drops in progress; a null query reads the first page */
    public Drops getDrops(String pWfId, DropsQuery pQuery) throws WatchFolderException, IOException {
        return mSession.call("Reading drops of watch folder " + pWfId,
                () -> node().getDrops(mSession.getUser(), pWfId, pQuery, false), ValdeLin::fault);
    }

    /** @return one page of the finished drops */
    public Drops getFinishedDrops(String pWfId, DropsQuery pQuery) throws WatchFolderException, IOException {
        return mSession.call("Reading finished drops of watch folder " + pWfId,
                () -> node().getDrops(mSession.getUser(), pWfId, pQuery, true), ValdeLin::fault);
    }

    public Files getDropFiles(String pWfId, String pDropId, FilesQuery pQuery) throws WatchFolderException, IOException {
        return mSession.call("Reading files of drop " + pDropId,
                () -> node().getDropFiles(mSession.getUser(), pWfId, pDropId, pQuery), ValdeLin::fault);
    }

    /** Sends the failed files of a failed drop again, in a new drop. */
    public void retryDrop(String pWfId, String pDropId) throws WatchFolderException, IOException {
        mSession.call("Retrying drop " + pDropId, () -> {
            node().retryDrop(mSession.getUser(), pWfId, pDropId);
            return null;
        }, ValdeLin::fault);
    }
}
