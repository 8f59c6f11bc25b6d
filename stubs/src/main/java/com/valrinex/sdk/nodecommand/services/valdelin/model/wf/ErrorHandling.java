/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.valdelin.model.wf;

import com.castify.common.datatype.DurationSpec;

/** How failed files and drops of a watch folder are retried. */
public class ErrorHandling {

    /** Retries of one failed file. */
    public static class File {
        private int maxRetries = 3;
        private DurationSpec retryTimeout;

        public int getMaxRetries() {
            return maxRetries;
        }

        public void setMaxRetries(int pMaxRetries) {
            maxRetries = pMaxRetries;
        }

        /** @return how long a failed file is retried, or null */
        public DurationSpec getRetryTimeout() {
            return retryTimeout;
        }

        public void setRetryTimeout(DurationSpec pRetryTimeout) {
            retryTimeout = pRetryTimeout;
        }
    }

    /** Retries of a failed drop. */
    public static class Drop {
        private DurationSpec retryPeriod;

        /** @return the time between retries of a failed drop, or null */
        public DurationSpec getRetryPeriod() {
            return retryPeriod;
        }

        public void setRetryPeriod(DurationSpec pRetryPeriod) {
            retryPeriod = pRetryPeriod;
        }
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
