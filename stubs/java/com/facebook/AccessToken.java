// Stand-in for the Facebook SDK's com.facebook.AccessToken: the token the stand-in log-in
// screen returns (extras in login/widget/LoginButton.java), handed on to the app's auth code.
package com.facebook;

public class AccessToken {
    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        // Like the SDK, the token itself is not printed.
        return "{AccessToken userId:" + userId + "}";
    }
}
