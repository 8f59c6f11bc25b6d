/*
 * Stand-in for the maker's utility framework (solrafen.frameworks.util), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.util;

/** Told when a process started by {@link ProcessUtils#execProcessNonBlocking} ends. */
public interface ProcessListener {

    /**
     * @param pExitCode the process's exit code
     * @param pOutput all it wrote to its standard output
     * @param pError all it wrote to its standard error
     */
    void processFinished(int pExitCode, String pOutput, String pError);
}
