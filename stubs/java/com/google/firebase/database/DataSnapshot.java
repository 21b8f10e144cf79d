// Stand-in for Firebase Realtime Database's DataSnapshot: a copy of the value at a query.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /** A Map of the children, String, Boolean, Long for whole numbers, Double, or null where nothing is. */
    public Object getValue() {
        return value;
    }

    /** Fills a new object's public fields from the children of the same name. */
    public <T> T getValue(Class<T> type) {
        if (value == null || type.isInstance(value)) return type.cast(value);
        if (!(value instanceof Map)) {
            throw new DatabaseException("Failed to convert value of type " + value.getClass().getName() + " to " + type.getName());
        }
        try {
            T object = type.getDeclaredConstructor().newInstance();
            for (Field f : type.getFields()) {
                Object v = ((Map<?, ?>) value).get(f.getName());
                if (v == null || Modifier.isStatic(f.getModifiers())) continue;
                Class<?> t = f.getType();
                if (v instanceof Number && (t == int.class || t == Integer.class)) v = ((Number) v).intValue();
                else if (v instanceof Number && (t == long.class || t == Long.class)) v = ((Number) v).longValue();
                else if (v instanceof Number && (t == double.class || t == Double.class)) v = ((Number) v).doubleValue();
                else if (v instanceof Number && (t == float.class || t == Float.class)) v = ((Number) v).floatValue();
                f.set(object, v);
            }
            return object;
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            throw new DatabaseException("Failed to convert value to " + type.getName() + ": " + e);
        }
    }
}
