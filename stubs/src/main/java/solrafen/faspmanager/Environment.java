/*
 * Stand-in for the maker's transfer-engine manager (solrafen.faspmanager), which no registry serves:
 * only the members this program calls.
 */
package solrafen.faspmanager;

/**
 * Engine-wide settings.
 */
public final class Environment {

    private static volatile int sFileInfoLimit = 1000;
    private static volatile String sFasp1ScpPath;
    private static volatile String sFasp1SshPath;
    private static volatile String sFasp2ScpPath = "ascp";
    private static volatile String sPortFilePath;
    private static volatile boolean sUnicodeSupportOn;

    private Environment() {
    }

    /** How many file infos a session keeps (the oldest ended ones go first). */
    public static void setFileInfoLimit(int pLimit) {
        sFileInfoLimit = pLimit;
    }

    public static int getFileInfoLimit() {
        return sFileInfoLimit;
    }

    public static void setFasp1ScpPath(String pPath) {
        sFasp1ScpPath = pPath;
    }

    public static void setFasp1SshPath(String pPath) {
        sFasp1SshPath = pPath;
    }

    /** The transfer program named first in the command lines the orders build. */
    public static void setFasp2ScpPath(String pPath) {
        sFasp2ScpPath = pPath;
    }

    public static String getFasp2ScpPath() {
        return sFasp2ScpPath;
    }

    /** Where the public management port would be written. */
    public static void setPortFilePath(String pPath) {
        sPortFilePath = pPath;
    }

    public static String getPortFilePath() {
        return sPortFilePath;
    }

    public static void setUnicodeSupportOn(boolean pOn) {
        sUnicodeSupportOn = pOn;
    }
}
