/*
 * Stand-in for the maker's transfer-engine manager (solrafen.faspmanager), which no registry serves:
 * only the members this program calls.
 */
package solrafen.faspmanager;

/**
 * Why a session failed. A retryable error may go away when the session is run again.
 */
public enum FaspError {
    NONE(false),
    /** The server could not be reached, or the link broke. */
    CONNECTION(true),
    /** The server refused the credentials. */
    AUTHENTICATION(false),
    /** One or more files failed (missing, not readable, not writable). */
    FILE_ERRORS(true),
    /** A transfer the stand-in cannot run, such as one to a cloud storage. */
    UNSUPPORTED(false),
    /** The session was cancelled. */
    CANCELLED(false);

    public final boolean retryable;

    FaspError(boolean pRetryable) {
        retryable = pRetryable;
    }
}
