/*
 * A remote command host for NetStorage that ties browsing to a target directory set through
 * setTargetDir. doUpdateInfo replaces the reported drive list with the target's first path segment
 * before the parent processes the reply. The class also blocks cut and copy on directories and
 * prefers preparing a new folder. It rejects browsing when the target is missing, empty or "/",
 * and ignores the server-version flag.
 */
package connection.netstorage;

import com.valrinex.cmdclient.CmdReplyInfo;

import proxy.Proxy;

import remote.AsCmdHost;
import remote.IRemoteHost;
import remote.RemoteFile;
import remote.RemoteHost;

public class NetStorageHost extends AsCmdHost
{
    /**
     * Null until setTargetDir is called; both doUpdateInfo and validateBrowsePath read it.
     */
    private String  mTargetDir;


    public NetStorageHost(final String pHost, final int pPort, final IRemoteHost.AuthProvider pAuthProvider,
            final Proxy proxy)
    {
        super(pHost, pPort, pAuthProvider, proxy);
    }


    public void setTargetDir(final String pTargetDir)
    {
        mTargetDir = pTargetDir;
    }


    @Override
    protected boolean doUpdateInfo(final CmdReplyInfo pInfo)
    {
        if (mTargetDir != null)
        {
            String root = mTargetDir;

            // The search starts at index 1 to skip a leading slash. For example, "/data/in" gives
            // pos 5 and root "/data", while "/data" gives -1 and keeps the whole string.
            int pos = mTargetDir.indexOf('/', 1);

            if (pos > 0)
            {
                root = mTargetDir.substring(0, pos);
            }

            // The drive list is replaced only when a target is set; otherwise the server's drives
            // pass through unchanged.
            pInfo.getDrives().clear();
            pInfo.getDrives().add(root);
        }

        return super.doUpdateInfo(pInfo);
    }


    @Override
    public boolean isActionAvailable(final RemoteHost.RemoteAction pAction, final RemoteFile pSelected)
    {
        switch (pAction)
        {
            case CUT:
            case COPY:
                // Only directory selections are refused; files and a null selection fall through
                // to the parent's decision.
                if (pSelected != null && pSelected.isDirectory())
                {
                    return false;
                }
                break;
            default:
                break;
        }

        return super.isActionAvailable(pAction, pSelected);
    }


    @Override
    protected boolean isPrepareNewFolderPreferred()
    {
        return true;
    }


    @Override
    public void validateBrowsePath(final String pPath) throws Exception
    {
        // pPath itself is not examined; only the configured target directory decides whether this
        // throws.
        if ((mTargetDir == null) || (mTargetDir.length() == 0) || "/".equals(mTargetDir))
        {
            throw new Exception(Messages.getString("netstorage.no-target-directory-error"));
        }
    }


    @Override
    protected void setIsNewerServer(final boolean pIsNewerServer)
    {
        // intentionally ignored
    }
}
