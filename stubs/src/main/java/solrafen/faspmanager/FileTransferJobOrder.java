/*
 * Stand-in for the maker's transfer-engine manager (solrafen.faspmanager), which no registry serves:
 * only the members this program calls.
 */
package solrafen.faspmanager;

import java.util.ArrayList;
import java.util.List;

/**
 * A transfer between this machine and a server: the source and destination locations (one of
 * them remote), the options, and the locations as the user picked them (shown to the user; they
 * default to the ones transferred).
 */
public class FileTransferJobOrder extends JobOrder {

    private static final long serialVersionUID = 1L;

    private final TransferLocation mSource;
    private final TransferLocation mDestination;
    private final XferParams mXferParams;
    private final boolean mUpload;
    private TransferLocation mUserSource;
    private TransferLocation mUserDestination;

    /** An upload. */
    public FileTransferJobOrder(LocalFileTransferLocation pSource, RemoteFileTransferLocation pDestination, XferParams pXferParams) {
        this(pSource, pDestination, pXferParams, true);
    }

    /** A download. */
    public FileTransferJobOrder(RemoteFileTransferLocation pSource, LocalFileTransferLocation pDestination, XferParams pXferParams) {
        this(pSource, pDestination, pXferParams, false);
    }

    private FileTransferJobOrder(TransferLocation pSource, TransferLocation pDestination, XferParams pXferParams, boolean pUpload) {
        mSource = pSource;
        mDestination = pDestination;
        mXferParams = pXferParams;
        mUpload = pUpload;
    }

    public XferParams getXferParams() {
        return mXferParams;
    }

    public boolean isUpload() {
        return mUpload;
    }

    public TransferLocation getSource() {
        return mSource;
    }

    public TransferLocation getDestination() {
        return mDestination;
    }

    /** The remote end: the destination of an upload, the source of a download. */
    public RemoteFileTransferLocation getServerLocation() {
        return (RemoteFileTransferLocation) (mUpload ? mDestination : mSource);
    }

    public TransferLocation getUserSource() {
        return mUserSource != null ? mUserSource : mSource;
    }

    public void setUserSource(TransferLocation pUserSource) {
        mUserSource = pUserSource;
    }

    public TransferLocation getUserDestination() {
        return mUserDestination != null ? mUserDestination : mDestination;
    }

    public void setUserDestination(TransferLocation pUserDestination) {
        mUserDestination = pUserDestination;
    }

    /**
     * Options added to the command line after the ones built from the parameters; subclasses
     * extend them. The stand-in engine honours "--exclude-newer-than=S" (S seconds since the epoch,
     * or before now when negative) among them.
     */
    protected String[] buildOptionString() {
        return new String[0];
    }

    /**
     * The command line of the transfer program for this order (the password and passphrases are
     * never part of it).
     *
     * @throws FaspManagerException when it would be longer than pMaxLen characters
     */
    public String[] buildCommand(int pMaxLen, String pJobId) throws FaspManagerException {
        RemoteFileTransferLocation server = getServerLocation();
        XferParams p = mXferParams;
        List<String> cmd = new ArrayList<String>();
        cmd.add(Environment.getFasp2ScpPath());
        cmd.add("--mode=" + (mUpload ? "send" : "recv"));
        cmd.add("--user=" + server.getUser());
        cmd.add("--host=" + server.getHost());
        cmd.add("-P");
        cmd.add(String.valueOf(p.tcpPort));
        cmd.add("-O");
        cmd.add(String.valueOf(p.udpPort));
        if (p.targetRateKbps > 0) {
            cmd.add("-l");
            cmd.add(p.targetRateKbps + "K");
        }
        if (p.minimumRateKbps > 0) {
            cmd.add("-m");
            cmd.add(p.minimumRateKbps + "K");
        }
        if (server.isSshKeyAuth() && server.getIdentity() != null) {
            cmd.add("-i");
            cmd.add(server.getIdentity());
        }
        if (p.cookie != null && p.cookie.length() > 0) {
            cmd.add("--cookie=" + p.cookie);
        }
        if (pJobId != null) {
            cmd.add("--xfer-id=" + pJobId);
        }
        for (String pattern : p.excludePatterns) {
            cmd.add("-E");
            cmd.add(pattern);
        }
        String[] options = buildOptionString();
        if (options != null) {
            for (String option : options) {
                cmd.add(option);
            }
        }
        cmd.addAll(mSource.buildPaths());
        cmd.add(mDestination.buildRootPath().length() > 0 ? mDestination.buildRootPath() : ".");
        int length = -1;
        for (String arg : cmd) {
            length += arg.length() + 1;
        }
        if (length > pMaxLen) {
            throw new FaspManagerException("The command line of this transfer is too long (" + length + " > " + pMaxLen
                    + " characters): transfer fewer files at a time.");
        }
        return cmd.toArray(new String[cmd.size()]);
    }
}
