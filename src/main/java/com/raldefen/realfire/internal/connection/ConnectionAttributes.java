/*
 * Holds transient, case-insensitive named values; setValue returns this so several calls can be
 * chained.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.utils.Dtils;

import java.util.Map;

/**
 * Transient attribute values, looked up by case-insensitive name.
 */
public class ConnectionAttributes {

    private Map<String, Object> values = Dtils.newMapIgnoreCase();

    public Object getValue(String name) {
        return values.get(name);
    }

    public ConnectionAttributes setValue(String key, Object value) {
        this.values.put(key, value);
        return this;
    }

    public void clearValues() {
        values.clear();
    }

}
