/*
 * Stand-in for the maker's transfer-engine manager (solrafen.faspmanager), which no registry serves:
 * only the members this program calls.
 */
package solrafen.faspmanager;

/**
 * Whether a partial file at the destination is completed instead of written again. For every
 * check but OFF and DEFAULT the stand-in completes a shorter file whose bytes are the start of the
 * source, and skips a file of the same size whose modification time (FILE_ATTRIBUTES) or contents
 * (the checksums) are the source's (files encrypted or decrypted on the way are always written whole).
 */
public enum Resume {
    OFF, FILE_ATTRIBUTES, SPARSE_CHECKSUM, FULL_CHECKSUM, DEFAULT
}
