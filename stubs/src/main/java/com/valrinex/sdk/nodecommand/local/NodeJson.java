/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.local;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import com.castify.common.datatype.BandwidthSpec;
import com.castify.common.datatype.ByteSizeSpec;
import com.castify.common.datatype.DurationSpec;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

/**
 * The JSON form of the node's objects: the state file, deep copies and value equality of the
 * model classes. Dates are written as milliseconds since the epoch; durations, byte sizes and
 * bandwidths as their text ("2s", "64KB", "45Mbps").
 */
public final class NodeJson {

    /** Dates as epoch milliseconds, so the state file does not depend on the locale. */
    private static final TypeAdapter<Date> DATES = new TypeAdapter<Date>() {
        @Override
        public void write(JsonWriter pOut, Date pValue) throws IOException {
            if (pValue == null) {
                pOut.nullValue();
            } else {
                pOut.value(pValue.getTime());
            }
        }

        @Override
        public Date read(JsonReader pIn) throws IOException {
            if (pIn.peek() == JsonToken.NULL) {
                pIn.nextNull();
                return null;
            }
            return new Date(pIn.nextLong());
        }
    };

    /** Reads a quantity from its text form. */
    private interface SpecReader<T> {
        T read(String pText) throws ParseException;
    }

    /** @return an adapter that writes a quantity as its text and reads it back with pReader */
    private static <T> TypeAdapter<T> specs(SpecReader<T> pReader) {
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter pOut, T pValue) throws IOException {
                if (pValue == null) {
                    pOut.nullValue();
                } else {
                    pOut.value(pValue.toString());
                }
            }

            @Override
            public T read(JsonReader pIn) throws IOException {
                if (pIn.peek() == JsonToken.NULL) {
                    pIn.nextNull();
                    return null;
                }
                String text = pIn.nextString();
                try {
                    return pReader.read(text);
                } catch (ParseException | IllegalArgumentException e) {
                    throw new JsonParseException("Cannot read [" + text + "]: " + e.getMessage(), e);
                }
            }
        };
    }

    public static final Gson GSON = new GsonBuilder().registerTypeAdapter(Date.class, DATES)
            .registerTypeHierarchyAdapter(DurationSpec.class, specs(DurationSpec::new))
            .registerTypeHierarchyAdapter(ByteSizeSpec.class, specs(ByteSizeSpec::new))
            .registerTypeHierarchyAdapter(BandwidthSpec.class, specs(BandwidthSpec::new))
            .serializeNulls().disableHtmlEscaping().setPrettyPrinting().create();

    private NodeJson() {
    }

    /** @return a deep copy of the object, made through its JSON form; null for null */
    public static <T> T copy(T pObject, Class<T> pClass) {
        return pObject == null ? null : GSON.fromJson(GSON.toJsonTree(pObject), pClass);
    }

    /** @return true when both objects have the same class and the same JSON form */
    public static boolean same(Object pOne, Object pOther) {
        if (pOne == pOther) {
            return true;
        }
        if (pOne == null || pOther == null || pOne.getClass() != pOther.getClass()) {
            return false;
        }
        return GSON.toJsonTree(pOne).equals(GSON.toJsonTree(pOther));
    }

    /** @return a hash code that agrees with {@link #same(Object, Object)} */
    public static int hash(Object pObject) {
        return pObject == null ? 0 : GSON.toJsonTree(pObject).hashCode();
    }

    /** @return the compact JSON text of the object, for toString */
    public static String text(Object pObject) {
        return pObject == null ? "null" : pObject.getClass().getSimpleName() + GSON.toJsonTree(pObject).toString();
    }
}
