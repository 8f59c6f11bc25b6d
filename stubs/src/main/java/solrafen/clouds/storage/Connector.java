/*
 * Stand-in for the maker's cloud storage library (solrafen.clouds), which no registry serves: only
 * the members this program calls.
 */
package solrafen.clouds.storage;

import solrafen.frameworks.browse.job.RetryHandler;

/**
 * A connected storage session that runs jobs (asynchronous browse actions and transfers).
 */
public interface Connector {

    /**
     * @return what decides whether a failed job runs again, following the session's configured
     *         retry count.
     */
    RetryHandler getJobRetryHandler();
}
