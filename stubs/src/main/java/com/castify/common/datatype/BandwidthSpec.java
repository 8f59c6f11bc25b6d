/*
 * Stand-in for the maker's common library (com.castify.common.datatype), which no registry serves:
 * only the members this program calls.
 */
package com.castify.common.datatype;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * A bandwidth, in bits per second, written as a number with a decimal unit: "45Mbps", "100 Kbps",
 * "1.5g" (units bps, kbps/k, mbps/m, gbps/g, tbps/t, any case; a bare number is bits per second).
 * In JSON it is that text.
 */
public class BandwidthSpec implements Comparable<BandwidthSpec> {

    private static final String[] NAMES = {"Tbps", "Gbps", "Mbps", "Kbps", "bps"};
    private static final long[] FACTORS = {1000000000000L, 1000000000L, 1000000L, 1000L, 1L};
    private static final Map<String, Long> UNITS = new HashMap<String, Long>();
    static {
        String[] shortNames = {"t", "g", "m", "k", "b"};
        for (int i = 0; i < NAMES.length; i++) {
            UNITS.put(NAMES[i].toLowerCase(), FACTORS[i]);
            UNITS.put(shortNames[i], FACTORS[i]);
        }
    }

    private final long mBps;

    public BandwidthSpec(long pBitsPerSecond) {
        mBps = pBitsPerSecond;
    }

    /** Reads a bandwidth such as "45Mbps". */
    @JsonCreator
    public BandwidthSpec(String pSpec) throws ParseException {
        mBps = SpecParser.parse(pSpec, UNITS, "bps", false);
    }

    /** @return the bandwidth in the largest unit that gives a whole number, e.g. "45Mbps". */
    public String toMinimalString() {
        return SpecParser.minimal(mBps, NAMES, FACTORS);
    }

    @JsonValue
    @Override
    public String toString() {
        return toMinimalString();
    }

    @Override
    public int compareTo(BandwidthSpec pOther) {
        return Long.compare(mBps, pOther.mBps);
    }

    @Override
    public boolean equals(Object pOther) {
        return pOther instanceof BandwidthSpec && ((BandwidthSpec) pOther).mBps == mBps;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mBps);
    }
}
