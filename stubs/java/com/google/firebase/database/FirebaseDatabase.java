// Stand-in for Firebase Realtime Database (com.google.firebase.database.FirebaseDatabase): one tree
// of values kept in this process. Answers reach listeners later, on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Unlike the service, the tree lives only in this process's memory, so nothing outlasts the
 * process or reaches other devices.
 */
public class FirebaseDatabase {
    private static FirebaseDatabase sInstance;

    /** Nested TreeMaps of String, Boolean, Long and Double leaves; null when empty. */
    private Object root;
    private final List<Map.Entry<Query, ValueEventListener>> lasting = new ArrayList<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (sInstance == null) sInstance = new FirebaseDatabase();
        return sInstance;
    }

    public DatabaseReference getReference(String path) {
        List<String> keys = new ArrayList<>();
        // Empty segments are dropped and no character is rejected, whereas the service throws
        // DatabaseException for . # $ [ ].
        for (String key : path.split("/")) if (!key.isEmpty()) keys.add(key);
        return new DatabaseReference(this, keys);
    }

    synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return copy(node);
    }

    synchronized void write(List<String> path, Object value) {
        Object tree = toTree(value);
        if (Objects.equals(read(path), tree)) return;
        root = put(root, path, tree);
        for (Map.Entry<Query, ValueEventListener> reg : lasting) {
            if (startsWith(path, reg.getKey().path) || startsWith(reg.getKey().path, path)) {
                deliver(reg.getKey(), reg.getValue());
            }
        }
    }

    synchronized void listen(Query query, ValueEventListener listener) {
        lasting.add(new AbstractMap.SimpleEntry<>(query, listener));
        deliver(query, listener);
    }

    synchronized void unlisten(ValueEventListener listener) {
        // Removes the listener from every query, unlike the service, which removes it only from
        // the query it is called on.
        lasting.removeIf(reg -> reg.getValue() == listener);
    }

    /** Answers with the value as it is now, later, on the main thread. */
    void deliver(Query query, final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(query.value());
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(snapshot));
    }

    /** Sets value (null removes) at path below node; returns the node, or null when left empty. */
    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, Object value) {
        if (path.isEmpty()) return value;
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new TreeMap<>();
        Object child = put(map.get(path.get(0)), path.subList(1, path.size()), value);
        if (child == null) map.remove(path.get(0)); else map.put(path.get(0), child);
        return map.isEmpty() ? null : map;
    }

    /** Values as the service keeps them: maps and objects' public fields, nulls left out, whole numbers as Long. */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Number) return ((Number) value).longValue();
        Map<String, Object> map = new TreeMap<>();
        try {
            if (value instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) putTree(map, String.valueOf(e.getKey()), e.getValue());
            } else {
                // Only public fields are read, whereas the service also reads getters.
                for (Field f : value.getClass().getFields()) {
                    if (!Modifier.isStatic(f.getModifiers())) putTree(map, f.getName(), f.get(value));
                }
            }
        } catch (IllegalAccessException e) {
            throw new DatabaseException(e.toString());
        }
        return map.isEmpty() ? null : map;
    }

    private static void putTree(Map<String, Object> map, String key, Object value) {
        Object tree = toTree(value);
        if (tree != null) map.put(key, tree);
    }

    private static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> map = new TreeMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) map.put((String) e.getKey(), copy(e.getValue()));
        return map;
    }

    static boolean startsWith(List<String> path, List<String> prefix) {
        return path.size() >= prefix.size() && path.subList(0, prefix.size()).equals(prefix);
    }
}
