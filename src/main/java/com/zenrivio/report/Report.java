package com.zenrivio.report;

import java.util.Map;

/**
 * A report: a category plus named string fields, handed to a {@link ReportSink}. Fields are set
 * through {@link #putField(String, String)}; put, addField and set are the same setter.
 */
public interface Report {

    /**
     * The report category, e.g. "screen", "event" or "app".
     */
    String getCategory();

    /**
     * Sets a field. A null value removes the field.
     */
    void putField(String name, String value);

    /**
     * Same as {@link #putField(String, String)}.
     */
    default void put(String name, String value) {
        putField(name, value);
    }

    /**
     * Same as {@link #putField(String, String)}.
     */
    default void addField(String name, String value) {
        putField(name, value);
    }

    /**
     * Same as {@link #putField(String, String)}.
     */
    default void set(String name, String value) {
        putField(name, value);
    }

    /**
     * Returns the value of a field, or null when it is not set.
     */
    String get(String name);

    /**
     * The fields in the order they were first set.
     */
    Iterable<Map.Entry<String, String>> entries();

    /**
     * Called once by the report manager before the report goes to the channels.
     */
    void prepare();
}
