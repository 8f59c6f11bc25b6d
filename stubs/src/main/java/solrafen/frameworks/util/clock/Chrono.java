/*
 * Stand-in for the maker's utility framework (solrafen.frameworks.util), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.util.clock;

/** Measures the time since it was made. */
public class Chrono {

    private final long mStartNanos = System.nanoTime();

    /** @return the milliseconds since this chrono was made. */
    public long elapsedMillis() {
        return (System.nanoTime() - mStartNanos) / 1000000L;
    }
}
