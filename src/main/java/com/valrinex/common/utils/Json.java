/*
 * Formats objects as JSON text for toString and logging in three ways: compact, indented, and
 * compact with the values of Sensitive getters masked. The first two reuse JsonProcessor's shared
 * processors; the masking one is built once at class load with its own mapper. All three go
 * through write, which turns any failure into a short text instead of an exception.
 */
package com.valrinex.common.utils;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;

import java.io.IOException;
import java.util.List;

/**
 * JSON text of the model objects for their toString methods and for logs. These methods never
 * throw: an object that cannot be written gives its class name and the error instead.
 */
public class Json {

    /**
     * Shown in place of the value of a {@link Sensitive} getter.
     */
    private static final String MASK = "xxxxx";

    /**
     * Like {@link JsonProcessor#DEFAULT}, but every {@link Sensitive} value is written as
     * {@link #MASK}.
     */
    private static final JsonProcessor SENSITIVE = createSensitiveProcessor();

    private static JsonProcessor createSensitiveProcessor() {
        final JsonSerializer<Object> mask = new JsonSerializer<Object>() {
            @Override
            public void serialize(Object pValue, JsonGenerator pGen, SerializerProvider pProvider)
                    throws IOException {
                pGen.writeString(MASK);
            }
        };
        SimpleModule module = new SimpleModule("sensitive");
        // Jackson calls the modifier once per bean class when it builds that class's serializer,
        // so masking depends only on the annotation, not on the value.
        module.setSerializerModifier(new BeanSerializerModifier() {
            @Override
            public List<BeanPropertyWriter> changeProperties(SerializationConfig pConfig,
                    BeanDescription pBeanDesc, List<BeanPropertyWriter> pProperties) {
                for (BeanPropertyWriter writer : pProperties) {
                    if (writer.getAnnotation(Sensitive.class) != null) {
                        // Replaces the property's value serializer, so a secret held as a String
                        // or as any other object is written as MASK alike.
                        writer.assignSerializer(mask);
                    }
                }
                return pProperties;
            }
        });
        // Same settings as JsonProcessor.DEFAULT, but with a new mapper, because registering the
        // module on DEFAULT's shared mapper would also mask secrets in toJson output.
        JsonProcessor result = new JsonProcessor(true, false, true);
        result.getMapper().registerModule(module);
        return result;
    }

    private static String write(JsonProcessor pProcessor, Object pValue) {
        try {
            return pProcessor.toString(pValue);
        } catch (IOException | RuntimeException e) {
            // Worked: a failing ApiKey gives "com.valrinex.ats.api.model.v1.ApiKey [JSON error: "
            // plus the message and "]".
            return pValue.getClass().getName() + " [JSON error: " + e.getMessage() + "]";
        }
    }

    /**
     * @return the compact JSON of pValue, secrets included
     */
    public static String toString(Object pValue) {
        return write(JsonProcessor.DEFAULT, pValue);
    }

    /**
     * @return the indented JSON of pValue, secrets included
     */
    public static String toStringIndented(Object pValue) {
        return write(JsonProcessor.INDENTED, pValue);
    }

    /**
     * @return the compact JSON of pValue with the value of every {@link Sensitive} getter masked,
     *         also in nested objects; null values stay left out
     */
    public static String toStringSensitive(Object pValue) {
        return write(SENSITIVE, pValue);
    }

    private Json() {
    }
}
