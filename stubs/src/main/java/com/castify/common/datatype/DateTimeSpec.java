/*
 * Stand-in for the maker's common library (com.castify.common.datatype), which no registry serves:
 * only the members this program calls.
 */
package com.castify.common.datatype;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * A moment, written in ISO 8601 ("2024-05-01T12:00:00Z" or with an offset); in JSON it is that
 * text.
 */
public class DateTimeSpec implements Comparable<DateTimeSpec> {

    private final long mMillis;

    public DateTimeSpec(long pMillis) {
        mMillis = pMillis;
    }

    /**
     * Reads an ISO 8601 date and time.
     *
     * @throws IllegalArgumentException if pSpec is not one
     */
    @JsonCreator
    public DateTimeSpec(String pSpec) {
        try {
            mMillis = OffsetDateTime.parse(pSpec.trim()).toInstant().toEpochMilli();
        } catch (DateTimeParseException | NullPointerException e) {
            throw new IllegalArgumentException("Not an ISO 8601 date and time: " + pSpec, e);
        }
    }

    /** @return the moment as milliseconds since 1970-01-01T00:00Z. */
    public long getMillis() {
        return mMillis;
    }

    @JsonValue
    @Override
    public String toString() {
        return Instant.ofEpochMilli(mMillis).toString();
    }

    @Override
    public int compareTo(DateTimeSpec pOther) {
        return Long.compare(mMillis, pOther.mMillis);
    }

    @Override
    public boolean equals(Object pOther) {
        return pOther instanceof DateTimeSpec && ((DateTimeSpec) pOther).mMillis == mMillis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mMillis);
    }
}
