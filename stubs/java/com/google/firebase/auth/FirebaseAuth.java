// Stand-in for Firebase Authentication (com.google.firebase.auth.FirebaseAuth): accounts kept in
// this process, by e-mail and password or by a Facebook/Google credential. Answers arrive later,
// on the main thread, through the returned Task.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

public class FirebaseAuth {
    private static final String NO_USER = "There is no user record corresponding to this identifier. The user may have been deleted.";
    private static FirebaseAuth sInstance;

    private final Map<String, FirebaseUser> byEmail = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, FirebaseUser> byCredential = new HashMap<>();

    public static synchronized FirebaseAuth getInstance() {
        if (sInstance == null) sInstance = new FirebaseAuth();
        return sInstance;
    }

    /**
     * In this stub any password is accepted and failures are plain Exceptions; Firebase rejects
     * passwords under six characters and fails with FirebaseAuthException subclasses.
     */
    public Task<AuthResult> createUserWithEmailAndPassword(final String email, final String password) {
        return later(() -> {
            String key = email.toLowerCase(Locale.ROOT);
            if (byEmail.containsKey(key)) throw new Exception("The email address is already in use by another account.");
            FirebaseUser user = new FirebaseUser(newUid(), email);
            byEmail.put(key, user);
            passwords.put(key, password);
            return () -> user;
        });
    }

    public Task<AuthResult> signInWithEmailAndPassword(final String email, final String password) {
        return later(() -> {
            String key = email.toLowerCase(Locale.ROOT);
            FirebaseUser user = byEmail.get(key);
            if (user == null) throw new Exception(NO_USER);
            if (!passwords.get(key).equals(password)) throw new Exception("The password is invalid or the user does not have a password.");
            return () -> user;
        });
    }

    /** The first sign-in with a credential creates its account; later ones with the same token find it. */
    public Task<AuthResult> signInWithCredential(final AuthCredential credential) {
        return later(() -> {
            if (credential.token == null) throw new Exception("The supplied auth credential is malformed or has expired.");
            // In this stub a new token makes a new account; Firebase finds the account by the
            // provider's user, whatever the token.
            String key = credential.provider + ":" + credential.token;
            if (!byCredential.containsKey(key)) byCredential.put(key, new FirebaseUser(newUid(), null));
            FirebaseUser user = byCredential.get(key);
            return () -> user;
        });
    }

    public Task<Void> sendPasswordResetEmail(final String email) {
        return later(() -> {
            if (!byEmail.containsKey(email.toLowerCase(Locale.ROOT))) throw new Exception(NO_USER);
            return null;
        });
    }

    private static String newUid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    }

    private <T> Task<T> later(final Callable<T> work) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                source.setResult(work.call());
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }
}
