/*
 * Builds a string-to-string map of log fields. Every typed overload converts its value to text and
 * feeds the String overload, while the exception overload expands an error into several keys.
 * getFields hands out a read-only view of the live map.
 */
package io.belriza;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class LoggerFieldsImpl implements LoggerFieldsBuilder {
    /**
     * A HashMap, so iteration order is unspecified and a repeated key keeps the last value
     * written.
     */
    private final Map<String, String> fields = new HashMap<>();

    @Override
    public Map<String, String> getFields() {
        return Collections.unmodifiableMap(fields);
    }

    @Override
    public LoggerFieldsBuilder with(String key, byte value) {
        return with(key, Byte.toString(value));
    }

    @Override
    public LoggerFieldsBuilder with(String key, char value) {
        // Wrapped in quotes, e.g. 'x'.
        return with(key, "'" + value + "'");
    }

    @Override
    public LoggerFieldsBuilder with(String key, double value) {
        return with(key, Double.toString(value));
    }

    @Override
    public LoggerFieldsBuilder with(String key, float value) {
        return with(key, Float.toString(value));
    }

    @Override
    public LoggerFieldsBuilder with(String key, int value) {
        return with(key, Integer.toString(value));
    }

    @Override
    public LoggerFieldsBuilder with(String key, long value) {
        return with(key, Long.toString(value));
    }

    @Override
    public LoggerFieldsBuilder with(String key, Exception value) {
        // For key "exception" this writes "exception" and "exception_stacktrace", then recurses
        // into Exception causes as "exception_cause", "exception_cause_cause" and so on. A null or
        // Error cause ends the chain.
        fields.put(key, value.getMessage());
        fields.put(key + "_stacktrace", Arrays.toString(value.getStackTrace()));
        Throwable cause = value.getCause();
        if (cause instanceof Exception) {
            with(key + "_cause", (Exception) cause);
        }
        return this;
    }

    @Override
    public LoggerFieldsBuilder with(String key, String value) {
        fields.put(key, value);
        return this;
    }

    @Override
    public LoggerFieldsBuilder with(String key, short value) {
        return with(key, Short.toString(value));
    }

    @Override
    public LoggerFieldsBuilder with(String key, boolean value) {
        return with(key, Boolean.toString(value));
    }
}
