/*
 * Stand-in for the maker's transfer-engine manager (solrafen.faspmanager), which no registry serves:
 * only the members this program calls.
 */
package solrafen.faspmanager;

/**
 * Whether a text manifest of the transferred files is written.
 */
public enum Manifest {
    NONE, TEXT
}
