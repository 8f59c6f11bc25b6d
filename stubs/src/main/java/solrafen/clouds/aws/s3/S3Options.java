/*
 * Stand-in for the maker's cloud storage library (solrafen.clouds), which no registry serves: only
 * the members this program calls.
 */
package solrafen.clouds.aws.s3;

import solrafen.frameworks.remote.QueryOptions;

import java.util.Locale;

/**
 * Options of S3 storages and their query keys.
 */
public final class S3Options {

    private S3Options() {
    }

    /** Storage class of uploaded objects; DEFAULT leaves it to the storage. */
    public enum StorageClass {
        STANDARD, REDUCED_REDUNDANCY, DEFAULT;

        /**
         * @return the class named (case ignored), DEFAULT for null, empty or unknown names.
         */
        public static StorageClass fromString(String pValue) {
            if (pValue != null) {
                for (StorageClass sc : values()) {
                    if (sc.name().equals(pValue.trim().toUpperCase(Locale.US))) {
                        return sc;
                    }
                }
            }
            return DEFAULT;
        }
    }

    /** Server-side encryption of uploaded objects; DEFAULT leaves it to the storage. */
    public enum ServerSideEncryption {
        NONE, AES256, DEFAULT
    }

    /** Query key of the storage class. */
    public static class StorageClassOption extends QueryOptions.StringQueryOption {
        public StorageClassOption() {
            super("solrafen.s3.storage-class");
        }
    }

    /** Query key of the server-side encryption. */
    public static class ServerSideEncryptionOption extends QueryOptions.StringQueryOption {
        public ServerSideEncryptionOption() {
            super("solrafen.s3.server-side-encryption");
        }
    }
}
