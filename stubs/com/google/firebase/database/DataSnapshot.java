package com.google.firebase.database;

import org.json.JSONObject;

/**
 * Stand-in for a Realtime Database snapshot: one value of the JSON tree.
 */
public class DataSnapshot
{
    private final Object value;

    DataSnapshot(Object value)
    {
        this.value = value;
    }

    public DataSnapshot child(String name)
    {
        return new DataSnapshot(value instanceof JSONObject ? ((JSONObject) value).opt(name) : null);
    }

    /** Null when the value is absent; JSON numbers are read as Integer for Integer.class. */
    public <T> T getValue(Class<T> type)
    {
        if (value == null || value == JSONObject.NULL)
            return null;
        if (type == Integer.class && value instanceof Number)
            return type.cast(((Number) value).intValue());
        return type.cast(value);
    }
}
