// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInResult
// (play-services-auth, not served): the outcome GoogleSignInApi.getSignInResultFromIntent reads
// from the sign-in screen's answer; the account is null unless the status is a success.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class GoogleSignInResult implements Result {
    private final GoogleSignInAccount account;
    private final Status status;

    public GoogleSignInResult(GoogleSignInAccount account, Status status) {
        this.account = account;
        this.status = status;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public boolean isSuccess() {
        return status.isSuccess();
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
