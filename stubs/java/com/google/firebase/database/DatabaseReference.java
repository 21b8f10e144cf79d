// Stand-in for Firebase Realtime Database's DatabaseReference: one path of the in-process tree.
package com.google.firebase.database;

import java.util.List;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, path, null, null);
    }

    /** Replaces the node: an object by its public fields, a Map by its entries; null values are left out. */
    public void setValue(Object value) {
        db.write(path, value);
    }

    public void removeValue() {
        db.write(path, null);
    }
}
