/*
 * Stand-in for the maker's transfer-engine manager (solrafen.faspmanager), which no registry serves:
 * only the members this program calls.
 */
package solrafen.faspmanager;

/**
 * Bandwidth policy of a transfer. The stand-in paces every policy to the target rate; DEFAULT
 * leaves the choice to the engine.
 */
public enum Policy {
    FIXED, ADAPTIVE, TRICKLE, DEFAULT
}
