/*
 * Stand-in for the maker's transfer-engine manager (solrafen.faspmanager), which no registry serves:
 * only the members this program calls.
 */
package solrafen.faspmanager;

/**
 * When a file that exists at the destination is replaced: ALWAYS; NEVER; DIFFERENT (size or
 * modification time differ); OLDER (the destination is older); DIFFERENT_AND_OLDER (both).
 * DEFAULT replaces always.
 */
public enum Overwrite {
    ALWAYS, NEVER, DIFFERENT, OLDER, DIFFERENT_AND_OLDER, DEFAULT
}
