/*
 * Stand-in for the maker's cloud storage library (solrafen.clouds), which no registry serves: only
 * the members this program calls.
 */
package solrafen.clouds.aws.s3;

/**
 * Whether sessions may take settings (such as the region) from the cloud instance this program
 * runs on. The stand-in never looks them up; the switch is kept for those who read it.
 */
public final class LocalInstance {

    private static volatile boolean sLocalInstanceEnabled = true;

    private LocalInstance() {
    }

    public static void setLocalInstanceEnabled(boolean pEnabled) {
        sLocalInstanceEnabled = pEnabled;
    }
}
