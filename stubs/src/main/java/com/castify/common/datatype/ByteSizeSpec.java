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
 * A size in bytes, written as a number with a binary unit: "1440", "64KB", "1.5 MB" (units B,
 * KB/K/KiB, MB/M/MiB, GB/G/GiB, TB/T/TiB, any case; a bare number is bytes). In JSON it is that
 * text.
 */
public class ByteSizeSpec implements Comparable<ByteSizeSpec> {

    private static final String[] NAMES = {"TB", "GB", "MB", "KB", "B"};
    private static final long[] FACTORS = {1L << 40, 1L << 30, 1L << 20, 1L << 10, 1L};
    private static final Map<String, Long> UNITS = new HashMap<String, Long>();
    static {
        for (int i = 0; i < NAMES.length; i++) {
            String n = NAMES[i].toLowerCase();
            UNITS.put(n, FACTORS[i]);
            if (n.length() == 2) {
                UNITS.put(n.substring(0, 1), FACTORS[i]);
                UNITS.put(n.charAt(0) + "ib", FACTORS[i]);
            }
        }
    }

    private final long mSize;

    public ByteSizeSpec(long pBytes) {
        mSize = pBytes;
    }

    /** Reads a size such as "64KB". */
    @JsonCreator
    public ByteSizeSpec(String pSpec) throws ParseException {
        mSize = SpecParser.parse(pSpec, UNITS, "b", false);
    }

    /** @return the size in bytes. */
    public long getSize() {
        return mSize;
    }

    /** @return pBytes short and rounded for display, e.g. 1572864 gives "1.5 MB". */
    public static String formatShort(long pBytes) {
        return SpecParser.approximate(pBytes, NAMES, FACTORS, " ");
    }

    /** @return the size in the largest unit that gives a whole number, e.g. "64KB". */
    public String toMinimalString() {
        return SpecParser.minimal(mSize, NAMES, FACTORS);
    }

    @JsonValue
    @Override
    public String toString() {
        return toMinimalString();
    }

    @Override
    public int compareTo(ByteSizeSpec pOther) {
        return Long.compare(mSize, pOther.mSize);
    }

    @Override
    public boolean equals(Object pOther) {
        return pOther instanceof ByteSizeSpec && ((ByteSizeSpec) pOther).mSize == mSize;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mSize);
    }
}
