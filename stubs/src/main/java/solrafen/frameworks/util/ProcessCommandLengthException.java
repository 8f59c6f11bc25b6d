/*
 * Stand-in for the maker's utility framework (solrafen.frameworks.util), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.util;

/** A command line is longer than the system lets a program be started with. */
public class ProcessCommandLengthException extends ProcessException {

    private static final long serialVersionUID = 1L;

    public ProcessCommandLengthException(String pMessage) {
        super(pMessage);
    }
}
