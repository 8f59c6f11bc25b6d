/*
 * Stand-in for the maker's browse framework (solrafen.frameworks.browse), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.browse.job;

/**
 * Told when an asynchronous browse action starts and how it ends. Called on the worker thread.
 * 
 * @param <T> the type of the action's result.
 */
public interface BrowseActionListener<T> {

    void actionStarts(BrowseAction<T> pAction);

    void actionCompleted(BrowseAction<T> pAction);

    /**
     * @param pMsg a short description of the failure.
     * @param pT the error that ended the action.
     */
    void actionFailed(BrowseAction<T> pAction, String pMsg, Throwable pT);
}
