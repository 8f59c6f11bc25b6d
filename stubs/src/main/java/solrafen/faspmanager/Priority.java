/*
 * Stand-in for the maker's transfer-engine manager (solrafen.faspmanager), which no registry serves:
 * only the members this program calls.
 */
package solrafen.faspmanager;

/**
 * Priority of a transfer among others.
 */
public enum Priority {
    HIGH, NORMAL, DEFAULT
}
