/*
 * Stand-in for the maker's transfer-engine manager (solrafen.faspmanager), which no registry serves:
 * only the members this program calls.
 */
package solrafen.faspmanager;

/**
 * Encryption in transit. The stand-in's SFTP link is always encrypted by SSH.
 */
public enum Encryption {
    NONE, AES128, AES192, AES256, DEFAULT
}
