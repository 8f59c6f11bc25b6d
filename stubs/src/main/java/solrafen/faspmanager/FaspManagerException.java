/*
 * Stand-in for the maker's transfer-engine manager (solrafen.faspmanager), which no registry serves:
 * only the members this program calls.
 */
package solrafen.faspmanager;

/**
 * A request the transfer manager cannot carry out.
 */
public class FaspManagerException extends Exception {

    private static final long serialVersionUID = 1L;

    public FaspManagerException(String pMessage) {
        super(pMessage);
    }

    public FaspManagerException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
