package mail;

/** All notification event types. */
public enum XferEventType {
    /** Transfer was completed successfully. */
    COMPLETED,
    /** Transfer did not complete successfully. */
    FAILED,
    /** Transfer has STARTED. */
    STARTED,
    /** Unknown transfer type. */
    UNKNOWN;

    /** Returns the localized transfer type description. */
    public String getDescription() {
        // Builds the key from the constant name, e.g. "XferEventType.FAILED", so renaming a
        // constant needs a matching resource entry.
        return Messages.getString("XferEventType." + name());
    }
}
