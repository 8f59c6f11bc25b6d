package resources;

/**
 * Holder for application-specific constants.
 */
public final class ScpConsts {
    /**
     * The private constructor and final class prevent instantiation and subclassing.
     */
    private ScpConsts() {}
}
