// Stand-in for Firebase Authentication's AuthResult: the signed-in account.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
