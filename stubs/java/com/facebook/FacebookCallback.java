// Stand-in for the Facebook SDK's com.facebook.FacebookCallback: the outcome of the stand-in
// log-in flow, called by CallbackManager.onActivityResult (see login/widget/LoginButton.java).
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
