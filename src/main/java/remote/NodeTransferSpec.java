/*
 * Pairs an array of transfer specs with the permissions that apply to them; both references are
 * stored as passed, so the returned array is the caller's own array, not a copy.
 */
package remote;

import com.valrinex.sdk.nodecommand.services.files.model.Transfer;

public class NodeTransferSpec
{
    private final Transfer.TransferSpec[] mTransferSpec;
    private final FileInfo.Permissions mPermissions;

    public NodeTransferSpec(Transfer.TransferSpec[] pTransferSpec, FileInfo.Permissions pPermissions)
    {
        mTransferSpec = pTransferSpec;
        mPermissions = pPermissions;
    }

    public Transfer.TransferSpec[] getTransferSpecs()
    {
        return mTransferSpec;
    }

    public FileInfo.Permissions getPermissions()
    {
        return mPermissions;
    }
}
