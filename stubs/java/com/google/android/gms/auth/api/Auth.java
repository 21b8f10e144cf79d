// Stand-in for Google Play services' com.google.android.gms.auth.api.Auth (play-services-auth, not
// served): the sign-in API to build a GoogleApiClient with, and the calls on it
// (signin/GoogleSignInApi.java tells the sign-in intent and its result).
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;

public final class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();

    private Auth() {
    }
}
