/*
 * Stand-in for the maker's browse framework (solrafen.frameworks.browse), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.browse.job;

import solrafen.frameworks.browse.BrowseErrCode;
import solrafen.frameworks.browse.BrowseException;

/**
 * Decides whether a failed browse action runs again.
 */
public interface RetryHandler {

    /**
     * @param pAction the action that failed.
     * @param pAttempt how many times it has run so far (1 after the first failure).
     * @param pError the failure.
     * @return <code>true</code> to run the action again.
     */
    boolean retry(BrowseAction<?> pAction, int pAttempt, Throwable pError);

    /**
     * @param pMaxRetries how many times a failed action may run again (0: never).
     * @return a handler that retries up to <code>pMaxRetries</code> times, but never after an
     *         authentication failure or a missing path.
     */
    static RetryHandler maxRetries(final int pMaxRetries) {
        return new RetryHandler() {
            @Override
            public boolean retry(BrowseAction<?> pAction, int pAttempt, Throwable pError) {
                if (pError instanceof BrowseException) {
                    BrowseErrCode code = ((BrowseException) pError).getBrowseErrCode();
                    if (code == BrowseErrCode.SESSION_AUTHENTICATION_FAILURE
                            || code == BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY
                            || code == BrowseErrCode.NO_PARENT_DIRECTORY) {
                        return false;
                    }
                }
                return pAttempt <= pMaxRetries;
            }
        };
    }
}
