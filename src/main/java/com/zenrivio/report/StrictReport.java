package com.zenrivio.report;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The default {@link Report}: fields keep their insertion order, a field name must not be null, and
 * once {@link #prepare()} has run the report is read-only, since the same instance then goes to
 * every channel.
 */
public class StrictReport implements Report {

    private final String category;
    private final Map<String, String> fields = new LinkedHashMap<String, String>();
    private volatile boolean prepared = false;

    public StrictReport(String category) {
        this.category = category;
    }

    @Override
    public String getCategory() {
        return category;
    }

    @Override
    public synchronized void putField(String name, String value) {
        if (name == null) {
            throw new IllegalArgumentException("Field name is null");
        }
        if (prepared) {
            throw new IllegalStateException("Report " + category + " is already prepared");
        }
        if (value == null) {
            fields.remove(name);
        } else {
            fields.put(name, value);
        }
    }

    @Override
    public synchronized String get(String name) {
        return fields.get(name);
    }

    @Override
    public synchronized Iterable<Map.Entry<String, String>> entries() {
        return Collections.unmodifiableMap(new LinkedHashMap<String, String>(fields)).entrySet();
    }

    @Override
    public void prepare() {
        prepared = true;
    }

    @Override
    public synchronized String toString() {
        return "Report[" + category + "]" + fields;
    }
}
