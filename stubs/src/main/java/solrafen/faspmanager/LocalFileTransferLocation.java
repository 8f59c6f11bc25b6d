/*
 * Stand-in for the maker's transfer-engine manager (solrafen.faspmanager), which no registry serves:
 * only the members this program calls.
 */
package solrafen.faspmanager;

/**
 * The end of a transfer on this machine.
 */
public class LocalFileTransferLocation extends TransferLocation {

    private static final long serialVersionUID = 1L;

    public LocalFileTransferLocation() {
    }
}
