/*
 * Stand-in for the maker's browse framework (solrafen.frameworks.browse), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.browse.clouds;

import solrafen.frameworks.browse.BrowseErrCode;
import solrafen.frameworks.browse.BrowseException;

import java.net.URI;

/**
 * A storage whose paths are <code>/bucket/key</code>: the first segment names the bucket (or
 * container), the rest is the key inside it.
 */
public interface Browsable {

    /**
     * Splits a URI's path into bucket and key.
     * 
     * @see Helper#getBucketAndKey(URI, boolean, boolean)
     */
    BucketAndKey getBucketAndKey(URI pUri, boolean pAllowEmptyBucket, boolean pAllowEmptyKey) throws BrowseException;

    /**
     * A bucket name and a key inside it; either may be empty.
     */
    public static class BucketAndKey {
        private final String mBucket;
        private final String mKey;

        public BucketAndKey(String pBucket, String pKey) {
            mBucket = pBucket;
            mKey = pKey;
        }

        /**
         * @return the bucket, "" for the storage's root.
         */
        public String getBucket() {
            return mBucket;
        }

        /**
         * @return the key without a leading slash; a folder's key keeps its trailing slash; "" for
         *         the bucket itself.
         */
        public String getKey() {
            return mKey;
        }

        @Override
        public String toString() {
            return "bucket [" + mBucket + "], key [" + mKey + "]";
        }
    }

    /**
     * Splitting of paths shared by all storages.
     */
    public static final class Helper {

        private Helper() {
        }

        /**
         * "/b/dir/f.txt" gives bucket "b" and key "dir/f.txt"; "/b/dir/" gives "b" and "dir/"; "/b"
         * and "/b/" give "b" and ""; "/" gives "" and "".
         * 
         * @param pUri the URI whose (decoded) path is split.
         * @param pAllowEmptyBucket <code>false</code> to refuse the storage's root.
         * @param pAllowEmptyKey <code>false</code> to refuse the bucket itself.
         * @throws BrowseException (NO_SUCH_FILE_OR_DIRECTORY) for a refused or malformed path.
         */
        public static BucketAndKey getBucketAndKey(URI pUri, boolean pAllowEmptyBucket, boolean pAllowEmptyKey)
                throws BrowseException {
            if (pUri == null) {
                throw new BrowseException(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, "No path given");
            }
            String path = pUri.getPath();
            if (path == null) {
                throw new BrowseException(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, "No path in [" + pUri + "]");
            }
            while (path.startsWith("/")) {
                path = path.substring(1);
            }
            int slash = path.indexOf('/');
            String bucket = slash < 0 ? path : path.substring(0, slash);
            String key = slash < 0 ? "" : path.substring(slash + 1);
            if (bucket.isEmpty() && !pAllowEmptyBucket) {
                throw new BrowseException(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, "No bucket in [" + pUri + "]");
            }
            if (key.isEmpty() && !bucket.isEmpty() && !pAllowEmptyKey) {
                throw new BrowseException(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, "No key in [" + pUri + "]");
            }
            for (String segment : key.split("/")) {
                if (segment.equals("..") || segment.equals(".")) {
                    throw new BrowseException(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, "Invalid key in [" + pUri + "]");
                }
            }
            if (bucket.equals("..") || bucket.equals(".")) {
                throw new BrowseException(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, "Invalid bucket in [" + pUri + "]");
            }
            return new BucketAndKey(bucket, key);
        }
    }
}
