/*
 * Stand-in for the maker's cloud storage library (solrafen.clouds), which no registry serves: only
 * the members this program calls.
 */
package solrafen.clouds.limelight;

/**
 * Constants of the Limelight storage.
 */
public final class LimelightConstants {

    private LimelightConstants() {
    }

    /** Helpers. */
    public static final class Util {

        private Util() {
        }

        /**
         * @return the API URI of a host: "https://host" for a plain host name, a URI as given.
         */
        public static String toApiUri(String pHost) {
            if (pHost == null || pHost.isEmpty() || pHost.contains("://")) {
                return pHost;
            }
            return "https://" + pHost;
        }
    }
}
