package com.tallevik.sports.firebase;

/**
 * Results of AuthProvider: a user and a null message on success, a null user and the error text
 * on failure.
 */
public interface AuthResultEvent {
    void onSignInWithEmailResult(User user, String message);
    void onSignUpWithEmailResult(User user, String message);
    void onFacebookAuthResult(User user, String message);
    void onGoogleAuthResult(User user, String message);
}
