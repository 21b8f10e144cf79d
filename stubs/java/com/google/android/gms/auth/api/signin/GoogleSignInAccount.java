// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInAccount
// (play-services-auth, not served): the account the sign-in screen returned (see
// GoogleSignInApi.java for the result extras it is read from).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String id, idToken, email, displayName;

    public GoogleSignInAccount(String id, String idToken, String email, String displayName) {
        this.id = id;
        this.idToken = idToken;
        this.email = email;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }
}
