// Stand-in for Firebase Authentication's FirebaseUser: an account's id and e-mail address
// (none for an account made from a Facebook or Google credential).
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;
    private final String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }
}
