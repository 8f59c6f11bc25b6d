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
 * A length of time, in milliseconds, written as numbers with units: "1h30m", "10s", "250ms",
 * "2d 4h" (units d, h, m, s, ms; a bare number is milliseconds). In JSON it is that text.
 */
public class DurationSpec implements Comparable<DurationSpec> {

    private static final String[] NAMES = {"d", "h", "m", "s", "ms"};
    private static final long[] FACTORS = {86400000L, 3600000L, 60000L, 1000L, 1L};
    private static final Map<String, Long> UNITS = new HashMap<String, Long>();
    static {
        for (int i = 0; i < NAMES.length; i++) {
            UNITS.put(NAMES[i], FACTORS[i]);
        }
        UNITS.put("min", 60000L);
        UNITS.put("sec", 1000L);
    }

    private final long mMillis;

    public DurationSpec(long pMillis) {
        mMillis = pMillis;
    }

    /** Reads a duration such as "1h30m". */
    public DurationSpec(String pSpec) throws ParseException {
        mMillis = SpecParser.parse(pSpec, UNITS, "ms", true);
    }

    /**
     * @return the duration written pSpec
     * @throws IllegalArgumentException if pSpec cannot be read
     */
    @JsonCreator
    public static DurationSpec from(String pSpec) {
        try {
            return new DurationSpec(pSpec);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public long getMillis() {
        return mMillis;
    }

    /** @return the milliseconds, limited to the range of an int. */
    public int getMillisAsInt() {
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, mMillis));
    }

    /**
     * @return pMillis as units with spaces between, e.g. 5430000 gives "1h 30m 30s"; 0 gives
     *         "0s". The text reads back with {@link #DurationSpec(String)}.
     */
    public static String formatAlternate(long pMillis) {
        return format(pMillis, " ");
    }

    private static String format(long pMillis, String pSeparator) {
        if (pMillis == 0) {
            return "0s";
        }
        StringBuilder sb = new StringBuilder(pMillis < 0 ? "-" : "");
        long rest = Math.abs(pMillis);
        for (int i = 0; i < NAMES.length; i++) {
            long n = rest / FACTORS[i];
            if (n > 0) {
                if (sb.length() > 1 || (sb.length() == 1 && sb.charAt(0) != '-')) {
                    sb.append(pSeparator);
                }
                sb.append(n).append(NAMES[i]);
                rest -= n * FACTORS[i];
            }
        }
        return sb.toString();
    }

    /** @return the shortest text, e.g. "1h30m". */
    public String toMinimalString() {
        return format(mMillis, "");
    }

    @JsonValue
    @Override
    public String toString() {
        return toMinimalString();
    }

    @Override
    public int compareTo(DurationSpec pOther) {
        return Long.compare(mMillis, pOther.mMillis);
    }

    @Override
    public boolean equals(Object pOther) {
        return pOther instanceof DurationSpec && ((DurationSpec) pOther).mMillis == mMillis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mMillis);
    }
}
