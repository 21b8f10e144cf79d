/*
 * Runs the sign-in screen, offering email and password, Facebook and Google sign-in through
 * AuthProvider, plus a password-reset email through FirebaseAuth. initView wires every widget, and
 * text watchers keep isEnabled and the login button's background in step with whether both fields
 * hold text. Each sign-in path calls showLoading before handing credentials to AuthProvider, and
 * the AuthResultEvent callbacks act on a returned user only while isLoading is still true: they
 * save the profile, start FireBaseSyncService and open the next activity as the root of a fresh
 * task. Google and Facebook results both come back through onActivityResult, which handles the
 * Google request code itself and forwards everything else to the Facebook CallbackManager.
 */
package com.tallevik.sports;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tallevik.sports.firebase.AuthProvider;
import com.tallevik.sports.firebase.AuthResultEvent;
import com.tallevik.sports.firebase.User;
import com.tallevik.sports.share.AppSharedPreferences;
import com.tallevik.sports.sync.FireBaseSyncService;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

import java.util.Calendar;
import java.util.Date;

public class ActivityLogin extends AppCompatActivity implements AuthResultEvent, GoogleApiClient.OnConnectionFailedListener{
    private String TAG = "LOGIN_TAG";
    Button btn_login;
    Button btn_forget;

    /** facebook */
    LoginButton mBtn_facebook;
    /**
     * Collects Facebook SDK activity results; the registered FacebookCallback fires only after
     * onActivityResult forwards a result to it.
     */
    CallbackManager callbackManager;
    LinearLayout lyt_facebook;

    /** Google Signin */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Used both to sign out and to build the Google sign-in intent; its lifecycle is auto-managed
     * by this activity, as set up in onCreate.
     */
    private GoogleApiClient mGoogleApiClient;
    LinearLayout lyt_google;

    AuthProvider mAuthProvider;

    EditText et_email;
    EditText et_pass;

    /**
     * True only when both fields held text at the last ensureLogin run; the login click does
     * nothing while it is false.
     */
    boolean isEnabled = false;
    /**
     * Set by showLoading before each auth request and cleared by hideLoading; the result callbacks
     * save a user and move on only while it is true, so clearing it with the back key stops a late
     * success from opening the next screen.
     */
    boolean isLoading = false;

    ProgressBar mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // initView runs after setContentView because every findViewById it makes targets the
        // activity_login layout.
        initView();

        /** firebase authentication */
        mAuthProvider = new AuthProvider(this);

        /** google signin initialize */
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(AuthProvider.GOOGLE_CLIENT_ID)
                .requestEmail()
                .build();
        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle
        // and routes unresolved connection failures to onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    public void initView() {
        mProgress = (ProgressBar) findViewById(R.id.loading_progressBar);

        /** email login */
        btn_login = (Button) findViewById(R.id.btn_next);
        btn_forget = (Button) findViewById(R.id.btn_forget);

        /** facebook login */
        mBtn_facebook = (LoginButton) findViewById(R.id.btn_sign_in_fb);
        // Requests read access to the Facebook account's email address.
        mBtn_facebook.setReadPermissions("email");
        callbackManager = CallbackManager.Factory.create();

        mBtn_facebook.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Logger.d("facebook login success", "" + loginResult.getAccessToken());

                Date birthday = new Date();
                Calendar c = Calendar.getInstance();
                c.set(Calendar.YEAR, 1977);
                // Builds a fixed birthday in local time; Calendar months are zero-based, so MONTH
                // 1 is February and the date is 1 February 1977, with the hour and minute kept
                // from the current time.
                c.set(Calendar.MONTH, 1);
                c.set(Calendar.DATE, 1);
                birthday.setTime(c.getTimeInMillis());
                // Loading must be on before the provider call, since onFacebookAuthResult acts on
                // a user only while isLoading is true.
                showLoading();
                mAuthProvider.firebaseAuthWithFacebook(loginResult.getAccessToken(), "Display Name", User.GENDER_MAIL, birthday, 60, 170, false);
            }

            @Override
            public void onCancel() {
                Logger.d("facebook login", "cancel");
            }

            @Override
            public void onError(FacebookException error) {
                Logger.d("facebook login error", error.getMessage());
            }
        });

        lyt_facebook = (LinearLayout) findViewById(R.id.lyt_facebook_login);
        lyt_facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The custom layout forwards taps to the SDK LoginButton, which starts the
                // Facebook flow.
                mBtn_facebook.performClick();
            }
        });

        /** google login */
        lyt_google = (LinearLayout) findViewById(R.id.btn_sign_in_google);
        lyt_google.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Logger.d(TAG, "googlelogin");
                    // Signs out of any cached Google account first and launches the sign-in intent
                    // only inside the result callback, so the chooser opens after sign-out
                    // finishes; its result returns to onActivityResult under RC_SIGN_IN.
                    Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(@NonNull Status status) {
                            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                            startActivityForResult(signInIntent, RC_SIGN_IN);
                        }
                    });
                } catch (Exception e) {
                    // Only exceptions thrown while starting the sign-out land here; the result
                    // callback runs later, outside this try.
                    Logger.e(TAG, e.toString());
                    Toast.makeText(ActivityLogin.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        et_email = (EditText) findViewById(R.id.edt_email);
        et_pass = (EditText) findViewById(R.id.edt_password);
        // The password field starts in the default typeface; the watcher below switches it to
        // monospace once it holds text.
        et_pass.setTypeface(Typeface.DEFAULT);

        /** scroll when focus */
        et_pass.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Scrolls 20 pixels down when the password gains focus and 20 back up when it
                // loses it, so the two moves cancel out.
                ScrollView scrollView = (ScrollView)findViewById(R.id.login_scroll);
                if (b)
                    scrollView.smoothScrollBy(0, 20);
                else
                    scrollView.smoothScrollBy(0, -20);
            }
        });

        et_pass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // beforeTextChanged still sees the old text, so the call in onTextChanged is the
                // one that reflects the edit.
                ensureLogin();
                String passwd = et_pass.getText().toString();

                if (passwd.length() == 0)
                    et_pass.setTypeface(Typeface.DEFAULT);
                else
                    et_pass.setTypeface(Typeface.MONOSPACE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ensureLogin();
                String passwd = et_pass.getText().toString();

                if (passwd.length() == 0)
                    et_pass.setTypeface(Typeface.DEFAULT);
                else
                    et_pass.setTypeface(Typeface.MONOSPACE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Email edits refresh the enabled state the same way, without touching any typeface.
        et_email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                ensureLogin();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ensureLogin();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = et_email.getText().toString();
                String passwd = et_pass.getText().toString();

                // Returns early until ensureLogin has seen text in both fields.
                if (!isEnabled) return;

                // An empty email falls through without a message or an auth attempt.
                if (email.length() > 0) {
                    // Only the presence of '@' is checked here, so text such as "a@" passes on to
                    // the password check.
                    if (!email.contains("@")) {
                        Toast.makeText(ActivityLogin.this, "Wrong Email Type.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    /** password must exceed five */
                    if (passwd.length() <= 5) {
                        // For example "abc12" (5 characters) shows this toast, while "abc123" (6)
                        // goes on to auth.
                        Toast.makeText(ActivityLogin.this, "Wrong Password.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    auth(email, passwd);
                }
            }
        });

        btn_forget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = et_email.getText().toString();
                // Reset needs the whole text to match isValidEmail, so null or text such as
                // "name@" shows the prompt instead.
                if (!isValidEmail(email)) {
                    Toast.makeText(ActivityLogin.this, R.string.login_message_enter_email, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Both listeners below clear the loading state; a failed task reaches both, so
                // only onComplete shows the failure dialog.
                showLoading();
                FirebaseAuth auth = FirebaseAuth.getInstance();
                auth.sendPasswordResetEmail(email)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                hideLoading();
                                // Success shows the confirmation dialog; on failure the dialog
                                // shows the task exception's message and appears only when an
                                // exception is present.
                                if (task.isSuccessful()) {
                                    hideLoading();
                                    showForgetSuccessDialog();
                                }
                                else {
                                    if (task.getException() != null)
                                        showForgetFailDialog(task.getException().getMessage());
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                hideLoading();
                            }
                        });
            }
        });
    }

    /**
     * Builds a centered dialog that shows the given message, and only its button can dismiss it.
     */
    public void showForgetFailDialog(String message) {
        final Dialog delDlg = new Dialog(this);
        delDlg.setContentView(R.layout.dialog_forget_error);
        Window window = delDlg.getWindow();
        if (window != null) {
            WindowManager.LayoutParams wlp = window.getAttributes();

            wlp.gravity = Gravity.CENTER;
            // A transparent window background lets the layout's own background show, and the
            // window wraps its content in both directions.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);	// set layout dimensions
            window.setGravity(Gravity.CENTER);	// set dialog gravity
            window.setAttributes(wlp);	// set window params to layout
        }
        // Back presses and outside taps cannot close the dialog, so btn_go_back is the only way
        // out.
        delDlg.setCancelable(false);
        Button but_ok = (Button) delDlg.findViewById(R.id.btn_go_back);
        TextView tv_error = (TextView) delDlg.findViewById(R.id.tv_error_message);
        tv_error.setText(message);
        but_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delDlg.dismiss();
            }
        });
        delDlg.show();
    }

    /**
     * Uses the same window setup as showForgetFailDialog, but with the success layout and no
     * message text.
     */
    public void showForgetSuccessDialog() {
        final Dialog delDlg = new Dialog(this);
        delDlg.setContentView(R.layout.dialog_forget_success);
        Window window = delDlg.getWindow();
        if (window != null) {
            WindowManager.LayoutParams wlp = window.getAttributes();

            wlp.gravity = Gravity.CENTER;
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);	// set layout dimensions
            window.setGravity(Gravity.CENTER);	// set dialog gravity
            window.setAttributes(wlp);	// set window params to layout
        }
        delDlg.setCancelable(false);
        Button but_ok = (Button) delDlg.findViewById(R.id.btn_go_back);
        but_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delDlg.dismiss();
            }
        });
        delDlg.show();
    }


    /**
     * Returns false for null; otherwise the entire text, not just part of it, must match Android's
     * EMAIL_ADDRESS pattern.
     */
    public static boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    private void ensureLogin() {
        String userEmail = et_email.getText().toString();
        String passwd = et_pass.getText().toString();
        // Any character counts, including spaces, so a single space in each field enables login.
        if (userEmail.length() > 0 && passwd.length() > 0) {
            btn_login.setBackground(getDrawable(R.drawable.radiusbuttondark_enable));
            isEnabled = true;
        }
        else {
            btn_login.setBackground(getDrawable(R.drawable.radiusbuttondark_disable));
            isEnabled = false;
        }
    }


    /**
     * Shows loading first so that onSignInWithEmailResult will accept the returned user, then
     * passes the credentials to AuthProvider.
     */
    public void auth(String userId, String passwd) {
        Logger.d("email", userId);
        showLoading();

        mAuthProvider.signinWithEmail(userId, passwd);
    }

    /**
     * A null user counts as failure: loading ends and the error text is toasted.
     */
    @Override
    public void onSignInWithEmailResult(User user, String error) {
        if (user != null) {
            Logger.d(TAG, error + ", " + isLoading + ", " + user.toString());
            // A user that arrives after loading was cleared is only logged; nothing is saved and
            // the screen stays.
            if (isLoading) {
                AppSharedPreferences.saveUserProfile(this, user);

                // The profile is saved before the sync service starts and before the next screen
                // opens.
                startService(new Intent(this, FireBaseSyncService.class));
                Intent intent = new Intent(ActivityLogin.this, ActivityScan.class);
                // CLEAR_TASK together with NEW_TASK makes ActivityScan the root of a fresh task,
                // so back from it cannot return here; finish() also removes this activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        } else {
            Logger.e(TAG, error);
            hideLoading();
            Toast.makeText(ActivityLogin.this, error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSignUpWithEmailResult(User user, String error) {
        // Only logs the error text for this result.
        Logger.d("email signup result", error);
    }

    @Override
    public void onFacebookAuthResult(User user, String error) {
        // Unlike the email path, a user that arrives after loading was cleared falls into the else
        // branch, which hides loading and toasts error; on success this path opens ActivityMonitor
        // rather than ActivityScan.
        if (user != null && isLoading) {
            Logger.d("facebook result", user.email);
            AppSharedPreferences.saveUserProfile(this, user);

            startService(new Intent(this, FireBaseSyncService.class));

            Intent intent = new Intent(ActivityLogin.this, ActivityMonitor.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
        else {
            hideLoading();
            Toast.makeText(ActivityLogin.this, error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onGoogleAuthResult(User user, String error) {
        // The error text is logged before the user is checked, whatever the outcome.
        Logger.d(TAG, "google result:" + error);
        // As with Facebook: proceeds only with a user and an active loading state, else toasts.
        if (user != null && isLoading) {
            AppSharedPreferences.saveUserProfile(this, user);
            startService(new Intent(this, FireBaseSyncService.class));

            Intent intent = new Intent(ActivityLogin.this, ActivityMonitor.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
        else {
            hideLoading();
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Called by the auto-managed Google client when a connection cannot be resolved; it only
        // logs.
        Logger.e(TAG, "onConnectionRailed: " + connectionResult.toString());
    }

    /**
     * Both external sign-in flows return here: RC_SIGN_IN marks the Google chooser, and any other
     * request code goes to the Facebook CallbackManager.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d(TAG, requestCode + ", " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // Reads the outcome from the returned intent; when sign-in fails or is cancelled, only
            // a log line is written and loading is never shown.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            Logger.d("google result code", "" + result.getStatus().getStatusCode());
            if (result.isSuccess()) {
                // Google Sign In was successful, authenticate with Firebase
                GoogleSignInAccount account = result.getSignInAccount();
                if (account != null) {
                    // Loading is shown only once an account is present, followed by the same fixed
                    // profile values that the Facebook path sends.
                    showLoading();
                    Date birthday = new Date();
                    Calendar c = Calendar.getInstance();
                    c.set(Calendar.YEAR, 1977);
                    c.set(Calendar.MONTH, 1);
                    c.set(Calendar.DATE, 1);
                    birthday.setTime(c.getTimeInMillis());
                    mAuthProvider.firebaseAuthWithGoogle(account, "Display Name", User.GENDER_MAIL, birthday, 60, 170, false);
                }
                else
                    Logger.e(TAG, "account is null");
            } else {
                // Google Sign In failed
                Logger.d("Google Auth", "Failed");
            }
        }
        else {
            // Without this forward, the FacebookCallback registered in initView would never
            // receive its result.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shows the spinner and arms the result callbacks, so it must come before any AuthProvider
     * call whose result should be acted on.
     */
    private void showLoading() {
        isLoading = true;
        mProgress.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE hides the spinner but keeps its layout space, so the surrounding views do not
     * shift.
     */
    private void hideLoading() {
        isLoading = false;
        mProgress.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        Logger.d(TAG, isLoading + "");
        // While loading, back only clears the loading state and nothing here cancels the request;
        // the next press leaves the screen normally.
        if (isLoading) {
            hideLoading();
        }
        else
            super.onBackPressed();
    }
}
