// Stand-in for the Facebook SDK's com.facebook.FacebookException: the error handed to
// FacebookCallback.onError by the stand-in log-in flow (see login/widget/LoginButton.java).
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
