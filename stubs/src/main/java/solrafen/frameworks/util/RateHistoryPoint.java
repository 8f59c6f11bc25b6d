/*
 * Stand-in for the maker's utility framework (solrafen.frameworks.util), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.util;

/**
 * One sample of a transfer's rate: when (microseconds since the transfer started) and how fast
 * (kilobits per second).
 */
public class RateHistoryPoint {

    public final long timeUs;
    public final long rateKbps;

    public RateHistoryPoint(long pTimeUs, long pRateKbps) {
        timeUs = pTimeUs;
        rateKbps = pRateKbps;
    }
}
