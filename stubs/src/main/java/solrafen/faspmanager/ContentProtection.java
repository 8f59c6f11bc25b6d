/*
 * Stand-in for the maker's transfer-engine manager (solrafen.faspmanager), which no registry serves:
 * only the members this program calls.
 */
package solrafen.faspmanager;

/**
 * Encryption at rest: ENCRYPT writes the files at the destination encrypted (with the suffix
 * .solrafen-env), DECRYPT restores such files on the way.
 */
public enum ContentProtection {
    OFF, ENCRYPT, DECRYPT
}
