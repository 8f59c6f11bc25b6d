/*
 * Stand-in for the maker's cloud storage library (solrafen.clouds), which no registry serves: only
 * the members this program calls.
 */
package solrafen.clouds.limelight.client;

/**
 * A failure reported by the Limelight storage, with its kind.
 */
public class LimelightException extends Exception {

    private static final long serialVersionUID = 1L;

    /** Kinds of failures. */
    public enum Error {
        /** The login (user and key) was refused or is missing. */
        CANNOT_LOGIN,
        /** The user may not use the account. */
        PERMISSION_DENIED
    }

    private final Error mError;

    public LimelightException(Error pError, String pMessage) {
        super(pMessage);
        mError = pError;
    }

    public Error getError() {
        return mError;
    }
}
