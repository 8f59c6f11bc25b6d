/*
 * Stand-in for the maker's browse framework (solrafen.frameworks.browse), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.browse.clouds;

import solrafen.frameworks.remote.QueryOptions;

/**
 * Options of cloud browse operations, passed in the query of a path's URI.
 */
public final class BrowseOptions {

    private BrowseOptions() {
    }

    /**
     * Region (location constraint) of a bucket made with mkdir.
     */
    public static class BucketLocation extends QueryOptions.StringQueryOption {
        public static final String KEY = "solrafen.browse.bucket-location";

        public BucketLocation() {
            super(KEY);
        }
    }
}
