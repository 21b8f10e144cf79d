// Stand-in for Firebase Realtime Database's DatabaseError. The in-process tree has no access
// rules, so no listener is ever cancelled; the type is here for the listeners' onCancelled.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public DatabaseException toException() {
        return new DatabaseException(message);
    }
}
