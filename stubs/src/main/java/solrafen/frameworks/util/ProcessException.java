/*
 * Stand-in for the maker's utility framework (solrafen.frameworks.util), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.util;

/** A process could not be started or waited for. */
public class ProcessException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProcessException(String pMessage) {
        super(pMessage);
    }

    public ProcessException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
