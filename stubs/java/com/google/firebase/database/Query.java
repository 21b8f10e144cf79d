// Stand-in for Firebase Realtime Database's Query: the value at a path, optionally only the
// children whose child orderByChild(key) equals equalTo(value).
package com.google.firebase.database;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final FirebaseDatabase db;
    final List<String> path;
    private final String childKey;
    private final Object equalTo;

    Query(FirebaseDatabase db, List<String> path, String childKey, Object equalTo) {
        this.db = db;
        this.path = path;
        this.childKey = childKey;
        this.equalTo = equalTo;
    }

    public Query orderByChild(String key) {
        return new Query(db, path, key, null);
    }

    public Query equalTo(String value) {
        return new Query(db, path, childKey, value);
    }

    /** Called now with the current value and again on every change at, above or below the path. */
    public void addValueEventListener(ValueEventListener listener) {
        db.listen(this, listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unlisten(listener);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.deliver(this, listener);
    }

    Object value() {
        Object value = db.read(path);
        if (childKey == null || equalTo == null || !(value instanceof Map)) return value;
        Iterator<?> it = ((Map<?, ?>) value).values().iterator();
        while (it.hasNext()) {
            Object child = it.next();
            if (!(child instanceof Map) || !Objects.equals(((Map<?, ?>) child).get(childKey), equalTo)) it.remove();
        }
        return ((Map<?, ?>) value).isEmpty() ? null : value;
    }
}
