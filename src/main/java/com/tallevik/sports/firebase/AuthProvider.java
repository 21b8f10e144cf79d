/*
 * Signs users in through FirebaseAuth with e-mail, Facebook or Google and keeps each account's
 * profile in the realtime database. Each entry point starts a Firebase task whose success handler
 * builds a User with newUser. E-mail sign-up stores that User at once; the other paths go through
 * useStoredOrStore, which prefers a profile already at users/<uid>. Failures of either the auth
 * task or the database read end in report, which logs them and uses the kind code to pick the
 * AuthResultEvent method.
 */
package com.tallevik.sports.firebase;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.tallevik.sports.Logger;

import java.util.Date;

/**
 * Signs in through FirebaseAuth and keeps the profile at users/<uid>. Every result goes to the
 * AuthResultEvent given to the constructor, later, on the main thread.
 */
public class AuthProvider {
    private static final String TAG = "auth_provider";
    public static final String GOOGLE_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";

    /**
     * Kind codes tag each request so report can pick its callback; any value other than the first
     * three reaches onGoogleAuthResult.
     */
    private static final int SIGN_IN = 0, SIGN_UP = 1, FACEBOOK = 2, GOOGLE = 3;

    private final AuthResultEvent mEvent;
    private final FirebaseAuth mAuth = FirebaseAuth.getInstance();

    public AuthProvider(AuthResultEvent event) {
        mEvent = event;
    }

    /** Reports the stored profile, or stores and reports one holding just the e-mail address. */
    public void signinWithEmail(String email, String password) {
        mAuth.signInWithEmailAndPassword(email, password)
                .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                    @Override
                    public void onSuccess(AuthResult result) {
                        // The fresh profile gets the uid, the account's e-mail (null is passed)
                        // and defaults: an empty name, GENDER_MAIL, birthday 0, weight and height
                        // 0 and no newsletter. It is written only when users/<uid> is empty.
                        useStoredOrStore(SIGN_IN, newUser(result.getUser(), null, "", User.GENDER_MAIL, null, 0, 0, false));
                    }
                })
                .addOnFailureListener(failure(SIGN_IN));
    }

    /** The sign-up screen passes its name field as username and as name; the profile takes name. */
    public void signupWithEmail(String username, final String email, String password, final String name, final int gender,
                                final Date birthday, final int weight, final int height, final boolean newsletter) {
        mAuth.createUserWithEmailAndPassword(email, password)
                .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                    @Override
                    public void onSuccess(AuthResult result) {
                        // Sign-up never reads users/<uid>, so the form's values replace whatever
                        // is stored there. store does not wait for the write, so the report can
                        // arrive before the write finishes.
                        User user = newUser(result.getUser(), email, name, gender, birthday, weight, height, newsletter);
                        store(user);
                        report(SIGN_UP, user, null);
                    }
                })
                .addOnFailureListener(failure(SIGN_UP));
    }

    public void firebaseAuthWithFacebook(AccessToken token, String name, int gender, Date birthday,
                                         int weight, int height, boolean newsletter) {
        signInWithCredential(FACEBOOK, FacebookAuthProvider.getCredential(token.getToken()),
                null, name, gender, birthday, weight, height, newsletter);
    }

    public void firebaseAuthWithGoogle(GoogleSignInAccount account, String name, int gender, Date birthday,
                                       int weight, int height, boolean newsletter) {
        // A null or empty name falls back to the Google display name. Facebook has no such
        // fallback, and newUser turns a null name into an empty string.
        if (name == null || name.isEmpty()) name = account.getDisplayName();
        signInWithCredential(GOOGLE, GoogleAuthProvider.getCredential(account.getIdToken(), null),
                account.getEmail(), name, gender, birthday, weight, height, newsletter);
    }

    /**
     * Shared by both social paths. The email given here (null for Facebook) wins over the
     * account's in newUser, and a profile already stored at users/<uid> wins over all of these
     * arguments.
     */
    private void signInWithCredential(final int kind, AuthCredential credential, final String email, final String name,
                                      final int gender, final Date birthday, final int weight, final int height,
                                      final boolean newsletter) {
        mAuth.signInWithCredential(credential)
                .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                    @Override
                    public void onSuccess(AuthResult result) {
                        useStoredOrStore(kind, newUser(result.getUser(), email, name, gender, birthday, weight, height, newsletter));
                    }
                })
                .addOnFailureListener(failure(kind));
    }

    /**
     * The exception's message becomes the callback's message and can be null.
     */
    private OnFailureListener failure(final int kind) {
        return new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                report(kind, null, e.getMessage());
            }
        };
    }

    /** Reports the profile stored for fresh.uid; without one, stores fresh and reports it. */
    private void useStoredOrStore(final int kind, final User fresh) {
        // A single read, not a lasting listener. getValue gives null when nothing is stored at
        // users/<uid>, and only then is fresh written; a read error reports a null user with the
        // database error's text.
        FirebaseDatabase.getInstance().getReference("users/" + fresh.uid)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        User user = dataSnapshot.getValue(User.class);
                        if (user == null) {
                            user = fresh;
                            store(user);
                        }
                        report(kind, user, null);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        report(kind, null, databaseError.toException().getMessage());
                    }
                });
    }

    private static User newUser(FirebaseUser account, String email, String name, int gender, Date birthday,
                                int weight, int height, boolean newsletter) {
        User user = new User();
        user.uid = account.getUid();
        user.email = email != null ? email : account.getEmail();
        user.name = name != null ? name : "";
        user.gender = gender;
        // A null birthday becomes 0, the same value an unset User field holds.
        user.birthday = birthday != null ? birthday.getTime() : 0;
        user.weight = weight;
        user.height = height;
        user.newsletter = newsletter;
        return user;
    }

    private static void store(User user) {
        // The returned task is ignored, so a failed write is neither logged nor reported.
        FirebaseDatabase.getInstance().getReference("users/" + user.uid).setValue(user);
    }

    private void report(int kind, User user, String message) {
        // A null user marks a failure and is logged with its kind code, e.g. "auth 1 failed: ..."
        // for sign-up; the message is passed on unchanged.
        if (user == null) Logger.e(TAG, "auth " + kind + " failed: " + message);
        switch (kind) {
            case SIGN_IN: mEvent.onSignInWithEmailResult(user, message); break;
            case SIGN_UP: mEvent.onSignUpWithEmailResult(user, message); break;
            case FACEBOOK: mEvent.onFacebookAuthResult(user, message); break;
            default: mEvent.onGoogleAuthResult(user, message); break;
        }
    }
}
