/*
 * Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInApi
 * (play-services-auth, not served), reached as Auth.GoogleSignInApi.
 *
 * getSignInIntent(client) gives an Intent with action ACTION_SIGN_IN
 * ("com.google.android.gms.auth.GOOGLE_SIGN_IN") carrying the client's GoogleSignInOptions:
 *   EXTRA_SERVER_CLIENT_ID "com.google.android.gms.auth.SERVER_CLIENT_ID" String (requestIdToken)
 *   EXTRA_REQUEST_EMAIL    "com.google.android.gms.auth.REQUEST_EMAIL"    boolean (requestEmail)
 * The app starts it for a result with its own request code (9001 in ActivityLogin and
 * ActivitySignUp). No activity needs to exist for it: under Robolectric the started intent is
 * recorded, and the test or start command answers it. getSignInResultFromIntent reads the answer:
 *   EXTRA_STATUS_CODE  "com.google.android.gms.auth.STATUS_CODE"  int, a failure (12501: cancelled)
 *   EXTRA_ID           "com.google.android.gms.auth.ID"           String, the account id
 *   EXTRA_ID_TOKEN     "com.google.android.gms.auth.ID_TOKEN"     String
 *   EXTRA_EMAIL        "com.google.android.gms.auth.EMAIL"        String
 *   EXTRA_DISPLAY_NAME "com.google.android.gms.auth.DISPLAY_NAME" String
 * A status code other than 0 gives a failed result with that code. Otherwise an account id gives
 * a successful result with the account. An answer without either (or no intent at all, e.g. the
 * screen was left with Back) gives a failed result with CommonStatusCodes.CANCELED (16), where
 * Play services would return null.
 * Every call throws IllegalArgumentException when the client was built without
 * Auth.GOOGLE_SIGN_IN_API.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_SERVER_CLIENT_ID = "com.google.android.gms.auth.SERVER_CLIENT_ID";
    public static final String EXTRA_REQUEST_EMAIL = "com.google.android.gms.auth.REQUEST_EMAIL";
    public static final String EXTRA_STATUS_CODE = "com.google.android.gms.auth.STATUS_CODE";
    public static final String EXTRA_ID = "com.google.android.gms.auth.ID";
    public static final String EXTRA_ID_TOKEN = "com.google.android.gms.auth.ID_TOKEN";
    public static final String EXTRA_EMAIL = "com.google.android.gms.auth.EMAIL";
    public static final String EXTRA_DISPLAY_NAME = "com.google.android.gms.auth.DISPLAY_NAME";

    /** The stand-in keeps no signed-in account between sign-ins, so there is nothing to clear. */
    public PendingResult<Status> signOut(GoogleApiClient client) {
        client.getApiOptions(Auth.GOOGLE_SIGN_IN_API);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        GoogleSignInOptions options = client.getApiOptions(Auth.GOOGLE_SIGN_IN_API);
        return new Intent(ACTION_SIGN_IN)
                .putExtra(EXTRA_SERVER_CLIENT_ID, options.serverClientId)
                .putExtra(EXTRA_REQUEST_EMAIL, options.requestEmail);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        boolean hasAccount = data != null && data.getStringExtra(EXTRA_ID) != null;
        int code = data == null ? CommonStatusCodes.SUCCESS : data.getIntExtra(EXTRA_STATUS_CODE, CommonStatusCodes.SUCCESS);
        if (code != CommonStatusCodes.SUCCESS || !hasAccount)
            return new GoogleSignInResult(null, new Status(code != CommonStatusCodes.SUCCESS ? code : CommonStatusCodes.CANCELED));
        return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra(EXTRA_ID),
                data.getStringExtra(EXTRA_ID_TOKEN), data.getStringExtra(EXTRA_EMAIL),
                data.getStringExtra(EXTRA_DISPLAY_NAME)), Status.RESULT_SUCCESS);
    }
}
