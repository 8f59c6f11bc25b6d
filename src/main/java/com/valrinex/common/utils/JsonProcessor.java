/*
 * Wraps one Jackson ObjectMapper per instance with a fixed configuration chosen by three flags. It
 * writes to String or bytes and reads from String, bytes, stream or file. DEFAULT and INDENTED are
 * two shared instances built at class load; Json adds a third with masking. All methods pass
 * straight to the mapper, so its settings, and any module registered later through getMapper,
 * apply equally to reading and writing.
 */
package com.valrinex.common.utils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads and writes the JSON form of the model classes with Jackson. The models keep their state in
 * mFoo fields behind getters and setters, so properties are found through the getters (public)
 * and the setters (any visibility); fields themselves are never used. Null properties are left out.
 */
public class JsonProcessor {

    /**
     * snake_case names, compact output, unknown properties ignored.
     */
    public static final JsonProcessor DEFAULT = new JsonProcessor(true, false, true);

    /**
     * Same as {@link #DEFAULT}, but the output is indented for people to read.
     */
    public static final JsonProcessor INDENTED = new JsonProcessor(true, true, true);

    /**
     * Created in the constructor and never replaced; callers reach it only through getMapper.
     */
    private final ObjectMapper mMapper;

    /**
     * @param pSnakeCase
     *            true to name properties in snake_case (getTransferServerId gives
     *            "transfer_server_id"), false to keep the bean names ("transferServerId"). Names
     *            given with JsonProperty are kept as written either way.
     * @param pIndent
     *            true to indent the output
     * @param pIgnoreUnknown
     *            true to skip properties the class does not know, false to fail on them
     */
    public JsonProcessor(boolean pSnakeCase, boolean pIndent, boolean pIgnoreUnknown) {
        mMapper = new ObjectMapper();
        if (pSnakeCase) {
            // Without this call Jackson keeps the bean names.
            mMapper.setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE);
        }
        mMapper.configure(SerializationFeature.INDENT_OUTPUT, pIndent);
        // Negated because the flag says ignore while the Jackson feature says fail: true gives
        // FAIL_ON_UNKNOWN_PROPERTIES false.
        mMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, !pIgnoreUnknown);
        // Null properties are left out when writing, so reading such JSON back leaves those
        // properties at whatever the no-arg constructor set.
        mMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    /**
     * The mapper is shared: a change made to it applies to every later call of this processor.
     *
     * @return the Jackson mapper of this processor
     */
    public ObjectMapper getMapper() {
        return mMapper;
    }

    /**
     * @return the JSON text of pValue
     * @throws IOException
     *             if pValue cannot be written as JSON
     */
    public String toString(Object pValue) throws IOException {
        // Jackson's JsonProcessingException is an IOException, which is how write failures reach
        // the throws clause.
        return mMapper.writeValueAsString(pValue);
    }

    /**
     * Same as {@link #toString(Object)} for callers that cannot handle a checked exception.
     *
     * @throws IllegalArgumentException
     *             if pValue cannot be written as JSON
     */
    public String asString(Object pValue) {
        try {
            return toString(pValue);
        } catch (IOException e) {
            // Keeps the cause, so its stack trace survives; a null pValue never reaches this line,
            // since Jackson writes it as "null".
            throw new IllegalArgumentException("Cannot write " + pValue.getClass().getName() + " as JSON: "
                    + e.getMessage(), e);
        }
    }

    /**
     * @return the JSON of pValue as UTF-8 bytes
     * @throws IOException
     *             if pValue cannot be written as JSON
     */
    public byte[] serialize(Object pValue) throws IOException {
        // Jackson writes UTF-8 by default, matching deserialize(byte[], Class) below.
        return mMapper.writeValueAsBytes(pValue);
    }

    /**
     * @return the object read from pJson
     * @throws IOException
     *             if pJson is not JSON or does not match pClass
     */
    public <T> T fromString(String pJson, Class<T> pClass) throws IOException {
        // Unknown properties are skipped or rejected according to the constructor's third flag; a
        // JSON null gives null.
        return mMapper.readValue(pJson, pClass);
    }

    /**
     * @return the object read from the UTF-8 JSON in pJson
     * @throws IOException
     *             if pJson is not JSON or does not match pClass
     */
    public <T> T deserialize(byte[] pJson, Class<T> pClass) throws IOException {
        return mMapper.readValue(pJson, pClass);
    }

    /**
     * Reads the stream to its end and closes it.
     *
     * @return the object read from pJson
     * @throws IOException
     *             if the stream cannot be read, is not JSON or does not match pClass
     */
    public <T> T deserialize(InputStream pJson, Class<T> pClass) throws IOException {
        return mMapper.readValue(pJson, pClass);
    }

    /**
     * @return the object read from the JSON file pJson
     * @throws IOException
     *             if the file cannot be read, is not JSON or does not match pClass
     */
    public <T> T deserialize(File pJson, Class<T> pClass) throws IOException {
        return mMapper.readValue(pJson, pClass);
    }
}
