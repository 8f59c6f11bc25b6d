/*
 * Stand-in for the maker's browse framework (solrafen.frameworks.browse), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.browse;

/**
 * Why a browse operation failed.
 */
public enum BrowseErrCode {
    SESSION_AUTHENTICATION_FAILURE("Authentication failed: the credentials are missing or were refused."),
    SESSION_OPERATION_ERROR("The operation failed."),
    OUT_OF_MEMORY("Not enough memory to complete the operation."),
    IO_ERROR("Input/output error."),
    NO_SUCH_FILE_OR_DIRECTORY("No such file or directory."),
    NO_PARENT_DIRECTORY("The parent directory does not exist."),
    CONNECT_TIMED_OUT("The connection timed out.");

    private final String mMessage;

    private BrowseErrCode(String pMessage) {
        mMessage = pMessage;
    }

    /**
     * @return a short English text for the code.
     */
    public String getMessage() {
        return mMessage;
    }
}
