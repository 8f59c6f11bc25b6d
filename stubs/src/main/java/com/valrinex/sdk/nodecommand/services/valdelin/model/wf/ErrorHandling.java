/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.valdelin.model.wf;

/** How failed files and drops of a watch folder are retried. */
public class ErrorHandling {

    /** Retries of one failed file. */
    public static class File {
        private int maxRetries = 3;

        public int getMaxRetries() {
            return maxRetries;
        }

        public void setMaxRetries(int pMaxRetries) {
            maxRetries = pMaxRetries;
        }
    }

    /** Retries of a failed drop. */
    public static class Drop {
    }

    private final File file = new File();
    private final Drop drop = new Drop();

    public File getFile() {
        return file;
    }

    public Drop getDrop() {
        return drop;
    }
}
