/*
 * Declares an empty public class with no members.
 */
package calsalor;

public class SavedDirDialog {
}
