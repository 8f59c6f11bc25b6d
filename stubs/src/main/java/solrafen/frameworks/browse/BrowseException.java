/*
 * Stand-in for the maker's browse framework (solrafen.frameworks.browse), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.browse;

/**
 * A failed browse operation with its {@link BrowseErrCode}.
 */
public class BrowseException extends Exception {

    private static final long serialVersionUID = 1L;

    private final BrowseErrCode mBrowseErrCode;

    public BrowseException(BrowseErrCode pCode, String pMessage) {
        this(pCode, pMessage, null);
    }

    public BrowseException(BrowseErrCode pCode, String pMessage, Throwable pCause) {
        super(pMessage, pCause);
        if (pCode == null) {
            throw new IllegalArgumentException("Null error code not allowed");
        }
        mBrowseErrCode = pCode;
    }

    public BrowseErrCode getBrowseErrCode() {
        return mBrowseErrCode;
    }
}
