/*
 * Stand-in for the maker's transfer-engine manager (solrafen.faspmanager), which no registry serves:
 * only the members this program calls.
 */
package solrafen.faspmanager;

/**
 * What is deleted at the source after a successful transfer: the files, the folders left empty, or
 * both.
 */
public enum DeleteSource {
    OFF, FILES, EMPTY_DIRECTORIES, FILES_AND_DIRECTORIES, DEFAULT
}
