/*
 * Collects a new user's profile (name, gender, birthday, height, weight, newsletter consent) and
 * creates the account in one of three ways: email and password, Google sign-in or Facebook login.
 * All three pass the same profile values to AuthProvider after calling showLoading. AuthProvider
 * answers through the AuthResultEvent callbacks. On success these save the returned User to shared
 * preferences and open the scan screen, but only while isLoading is still true, so pressing back
 * during a request makes a later success be dropped. Google results arrive in onActivityResult
 * under GOOGLE_SIGN_IN, and every other request code goes to the Facebook callback manager.
 */
package com.tallevik.sports;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tallevik.sports.firebase.AuthProvider;
import com.tallevik.sports.firebase.AuthResultEvent;
import com.tallevik.sports.firebase.User;
import com.tallevik.sports.share.AppSharedPreferences;
import com.tallevik.sports.sync.FireBaseSyncService;
import com.tallevik.sports.utility.DatePickerFragment;
import com.tallevik.sports.utility.MyURL;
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

import java.util.Calendar;
import java.util.Date;

public class ActivitySignUp extends AppCompatActivity implements AuthResultEvent, GoogleApiClient.OnConnectionFailedListener, DatePickerDialog.OnDateSetListener {

    /**
     * Log tag shared by most Logger calls in this activity.
     */
    private String TAG = "login_signup";

    /**
     * Read-only field whose text is set only from the gender dialog.
     */
    EditText et_Gender;
    LoginButton mBtn_facebook;
    CallbackManager callbackManager;

    ImageView mButtonGoogle;

    Button mButtonNext;
    CheckBox mChkAllow;

    EditText et_username;
    EditText et_birthday;
    EditText et_height;
    EditText et_weight;
    EditText et_email;
    EditText et_pwd;
    ProgressBar mProgress;

    /**
     * Shared by both height and weight focus listeners, so a nudge scroll happens at most once
     * until both flags are cleared again 1500 ms after focus leaves a field.
     */
    boolean preScrolledH = false;
    boolean preScrolledW = false;

    AuthProvider mAuthProvider;
    /**
     * Starts as 1 January 1977 in initGui and is replaced by onDateSet, then sent as-is with every
     * sign-up route.
     */
    Date mBirthday;
    /**
     * Mirrors the Next button's look; the click handler returns early while this is false, so the
     * button is only visually disabled, not setEnabled(false).
     */
    boolean isEnable = false;

    /**
     * Display label of the chosen gender, also used to preselect the matching radio button when
     * the dialog reopens.
     */
    String mStrGender = "";
    int mGender = User.GENDER_MAIL;
    /**
     * True from showLoading until hideLoading; result callbacks use it to tell a live request from
     * one the user backed out of.
     */
    boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        // AuthProvider receives this activity as its AuthResultEvent listener, so it must exist
        // before any sign-up route can run.
        mAuthProvider  = new AuthProvider(this);
        initGui();
    }

    /**
     * <h1>initialize views</h1>
     *
     */
    private void initGui() {
        mProgress = findViewById(R.id.loading_progressBar);
        et_Gender = findViewById(R.id.et_gender);
        // With no key listener the field can't be typed into; a click opens the gender dialog
        // instead.
        et_Gender.setKeyListener(null);
        et_Gender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGender();
            }
        });

        et_email = findViewById(R.id.et_email);
        et_pwd = findViewById(R.id.et_password);
        // The password field starts in the default typeface, and the watcher below switches it to
        // monospace as soon as it holds text.
        et_pwd.setTypeface(Typeface.DEFAULT);
        et_pwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Logger.d(TAG, "" + et_pwd.getText().toString().length());
                //Change Typeface
                // the length after the change: count characters give way to after new ones
                if (s.length() - count + after == 0) {
                    et_pwd.setTypeface(Typeface.DEFAULT);
                } else {
                    et_pwd.setTypeface(Typeface.MONOSPACE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        et_username = findViewById(R.id.et_username);

        et_birthday = findViewById(R.id.et_birthday);

        // Default birthday: the calendar keeps the current time of day and changes only year,
        // month and day.
        mBirthday = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, 1977);
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        mBirthday.setTime(calendar.getTimeInMillis());

        // The birthday field only opens the picker; its text is never typed.
        et_birthday.setKeyListener(null);
        et_birthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment gets this activity as listener plus the field and current birthday.
                // A new fragment is built on each click, so it always sees the latest mBirthday
                // even after onDateSet replaced the object.
                DatePickerFragment date = new DatePickerFragment();
                date.setOnDateSetListener(ActivitySignUp.this);
                date.et_birthday = et_birthday;
                date.mBirthday = mBirthday;
                date.show(getFragmentManager(), "Date Picker");
            }

        });

        //hint views for H&W pass their focus on to their own fields
        View.OnFocusChangeListener onFocusChangeListenerH = new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                et_height.requestFocus();
            }
        };
        View.OnFocusChangeListener onFocusChangeListenerW = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                et_weight.requestFocus();
            }
        };
        findViewById(R.id.et_height_hint).setOnFocusChangeListener(onFocusChangeListenerH);
        findViewById(R.id.et_weight_hint).setOnFocusChangeListener(onFocusChangeListenerW);

        View.OnFocusChangeListener onFocusChangeHeight = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Looked up on every focus change rather than cached.
                ScrollView scrollview = (ScrollView) findViewById(R.id.signup_scroll);
                Logger.d(TAG, "onH: " + hasFocus + ","+preScrolledH);
                if(hasFocus ) {
                    // Focusing clears the field before the scroll check, so the text is emptied
                    // even when the scroll is skipped.
                    et_height.setText("");
                    //scroll only once while either field is pre-scrolled
                    if (preScrolledH || preScrolledW) {
                        return;
                    }
                    preScrolledH = true;
                    scrollview.smoothScrollBy(0, 20);
                }else{
                    if(et_height.getText().toString().length() == 0){
                        // Leaving the field empty puts back the default text. signUp later parses
                        // this text with isNumber and falls back to 0 when it is not a plain
                        // number.
                        et_height.setText(R.string.profile_hint_height_default);
                    }
                    // Clears the flag after 1.5 s, so moving straight from height to weight within
                    // that time does not scroll a second time.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            preScrolledH = false;
                        }
                    }, 1500);
                }
            }

        };
        View.OnFocusChangeListener onFocusChangeWeight = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                ScrollView scrollview = (ScrollView) findViewById(R.id.signup_scroll);
                Logger.d(TAG, "onH: " + hasFocus + ","+preScrolledW);
                if(hasFocus ) {
                    // Same flow as the height listener: clear on focus, nudge-scroll once, restore
                    // default on blur, reset flag after 1.5 s.
                    et_weight.setText("");
                    //scroll only once while either field is pre-scrolled
                    if (preScrolledW || preScrolledH) {
                        return;
                    }
                    preScrolledW = true;
                    scrollview.smoothScrollBy(0, 20);
                }else{
                    if(et_weight.getText().toString().length() == 0){
                        et_weight.setText(R.string.profile_hint_weight_default);
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            preScrolledW = false;
                        }
                    }, 1500);
                }
            }
        };
        et_height = (EditText) findViewById(R.id.et_height);
        et_height.setOnFocusChangeListener(onFocusChangeHeight);
        et_weight = (EditText) findViewById(R.id.et_weight);
        et_weight.setOnFocusChangeListener(onFocusChangeWeight);

        mChkAllow = findViewById(R.id.chk_allow);
        TextView txtAllow1 = findViewById(R.id.txt_allow_text);
        TextView txtAllow2 = findViewById(R.id.txt_allow_text2);
        TextView txtAllowLink = findViewById(R.id.txt_allow_text_link);

        // Either caption text toggles the checkbox. For example, an unchecked box becomes checked,
        // and a second tap unchecks it again.
        View.OnClickListener onAllowChanged = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mChkAllow.isChecked()){
                    mChkAllow.setChecked(false);
                }else{
                    mChkAllow.setChecked(true);
                }
            }
        };
        View.OnClickListener onAllowLinkTouched = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link text opens the privacy page in whatever app handles ACTION_VIEW for
                // that URL.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(MyURL.PRIVACY_URL));
                startActivity(intent);
            }
        };
        txtAllow1.setOnClickListener(onAllowChanged);
        txtAllow2.setOnClickListener(onAllowChanged);
        txtAllowLink.setOnClickListener(onAllowLinkTouched);

        // google login configuration
        mButtonGoogle = (ImageView) findViewById(R.id.btn_google_plus);
        // Asks for an ID token for the configured client ID plus the email, which
        // firebaseAuthWithGoogle can use to create the account.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(AuthProvider.GOOGLE_CLIENT_ID)
                .requestEmail()
                .build();
        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle
        // and reports failures to onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        mButtonGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Signing out first clears any account chosen earlier, so the sign-in screen
                    // opens once the sign-out result arrives. The result of that screen returns to
                    // onActivityResult under GOOGLE_SIGN_IN.
                    Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                            new ResultCallback<Status>() {
                                @Override
                                public void onResult(@NonNull Status status) {
                                    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                                    startActivityForResult(signInIntent, GOOGLE_SIGN_IN);
                                }
                            });
                }catch (Exception e){
                    Logger.e(TAG, e.toString());
                    Toast.makeText(ActivitySignUp.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // facebook login button
        mBtn_facebook = (LoginButton)findViewById(R.id.btn_sign_up_fb);
        // Only the email permission is requested from the login.
        mBtn_facebook.setReadPermissions("email");
        // This manager only receives results when onActivityResult forwards request codes other
        // than GOOGLE_SIGN_IN.
        callbackManager = CallbackManager.Factory.create();
        mBtn_facebook.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Logger.d("facebook login success", ""+loginResult.getAccessToken());
                showLoading();
                // Same profile gathering as signUp and _signUpGmail. Height and weight are 0
                // unless the text passes isNumber, and decimals are cut off, so "72.9" becomes 72.
                String username = et_username.getText().toString();
                int h = 0, w = 0;
                if(et_height.getText().toString().length() != 0){
                    String strH = et_height.getText().toString();
                    if(isNumber(strH)){
                        h = (int) Double.parseDouble(strH);
                    }
                }
                if(et_weight.getText().toString().length() != 0){
                    String strW = et_weight.getText().toString();
                    if(isNumber(strW)){
                        w = (int) Double.parseDouble(strW);
                    }
                }

                Logger.d(TAG, "birthday:"+mBirthday.toString());
                boolean isNewsletter = mChkAllow.isChecked();
                mAuthProvider.firebaseAuthWithFacebook(loginResult.getAccessToken(),
                        username, mGender, mBirthday,
                        w, h, isNewsletter);
            }

            @Override
            public void onCancel() {
                Logger.d("facebook login", "cancel");
            }

            @Override
            public void onError(FacebookException error) {
                // Neither cancel nor error calls showLoading, so no loading state needs undoing
                // here.
                Logger.d("facebook login error", error.getMessage());
            }
        });
        ImageView imgFacebook = (ImageView) findViewById(R.id.btn_facebook);
        imgFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The visible image forwards its tap to the Facebook LoginButton, which runs the
                // login and reports to the callback above.
                mBtn_facebook.performClick();
            }
        });

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Runs before the edit, while the text is still the old one. The call in
                // onTextChanged sees the new text and sets the final button state.
                ensureSignUp();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                ensureSignUp();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        et_email.addTextChangedListener(textWatcher);
        et_pwd.addTextChangedListener(textWatcher);
        et_username.addTextChangedListener(textWatcher);

        mButtonNext = (Button) findViewById(R.id.btn_next);
        mButtonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password, email;
                // Returns without any message while a required field is empty.
                if(!isEnable){
                    return;
                }
                email = et_email.getText().toString();
                password = et_pwd.getText().toString();
                // Checks the fields again instead of trusting isEnable alone.
                if (email.length() == 0 || password.length() == 0 || et_username.getText().toString().length() == 0){
                    return;
                }
                signUp(email, password);
            }
        });

        // The default label matches the male string, so the dialog opens with male preselected.
        // mGender stays GENDER_MAIL until a choice is made in the dialog.
        mStrGender = getString(R.string.sign_up_gender_male);
    }

    /**
     * <h1>enable or disable next button depending on view data</h1>
     *
     */
    private void ensureSignUp(){
        // Only email, password and username count; gender, birthday, height, weight and the
        // checkbox never affect the button.
        String email = et_email.getText().toString();
        String password = et_pwd.getText().toString();
        String username = et_username.getText().toString();

        Logger.d(TAG, email+", "+username);

        if(email.length() == 0 || password.length() == 0 || username.length() == 0){
            disableSignUpButton();
        }else{
            enableSignUpButton();
        }
    }

    /**
     * <h1>enable sign up button</h1>
     *
     */
    private void enableSignUpButton(){
        // Only the flag and background change; the button stays clickable either way.
        isEnable = true;
        mButtonNext.setBackground(getDrawable(R.drawable.radiusbuttondark_enable));
    }

    /**
     * <h1>disable sign up button</h1>
     *
     */
    private void disableSignUpButton(){
        isEnable = false;
        mButtonNext.setBackground(getDrawable(R.drawable.radiusbuttondark_disable));
    }

    /**
     * <h1>show gender check panel</h1>
     *
     */
    public void showGender(){
        // The dialog is built anew each time and its window background made transparent, so only
        // the layout's own shapes show.
        final Dialog valdlg = new Dialog(this);
        if (valdlg.getWindow() != null) {
            valdlg.getWindow().setBackgroundDrawable(
                    new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        valdlg.setContentView(R.layout.dialog_show_gender);
        final RadioButton rbfemale = (RadioButton) valdlg.findViewById(R.id.radiofemale);
        final RadioButton rbmale = (RadioButton) valdlg.findViewById(R.id.radiomale);

        CompoundButton.OnCheckedChangeListener checkedLisener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (rbfemale.isChecked()) {
                    mStrGender = getString(R.string.sign_up_gender_female);
                    mGender = User.GENDER_FEMAIL;
                } else if (rbmale.isChecked()) {
                    mStrGender = getString(R.string.sign_up_gender_male);
                    mGender = User.GENDER_MAIL;
                } else {
                    mStrGender = "";
                }
                if (mStrGender.length() != 0) {
                    et_Gender.setText(mStrGender);
                }
                valdlg.dismiss();
            }
        };
        // Preselection runs before the listeners are attached, so setChecked here does not dismiss
        // the dialog or change the gender.
        if (mStrGender.contentEquals(getString(R.string.sign_up_gender_male))) {
            rbmale.setChecked(true);
        }
        if (mStrGender.contentEquals(getString(R.string.sign_up_gender_female))) {
            rbfemale.setChecked(true);
        }
        // Picking the other radio button fires this listener, which stores the choice, updates the
        // field and closes the dialog.
        rbfemale.setOnCheckedChangeListener(checkedLisener);
        rbmale.setOnCheckedChangeListener(checkedLisener);

        // Tapping the already checked button fires no checked-change event, so this click listener
        // does the same work and also closes the dialog for an unchanged choice.
        View.OnClickListener clicklisener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rbfemale.isChecked()) {
                    mStrGender = getString(R.string.sign_up_gender_female);
                    mGender = User.GENDER_FEMAIL;
                } else if (rbmale.isChecked()) {
                    mStrGender = getString(R.string.sign_up_gender_male);
                    mGender = User.GENDER_MAIL;
                } else {
                    // With neither button checked the label is emptied, while the field text and
                    // mGender keep their previous values.
                    mStrGender = "";
                }
                if (mStrGender.length() != 0) {
                    et_Gender.setText(mStrGender);
                }
                valdlg.dismiss();
            }
        };
        rbfemale.setOnClickListener(clicklisener);
        rbmale.setOnClickListener(clicklisener);
        valdlg.show();
    }

    /**
     * <h1>if the text is a number, return true, or return false</h1>
     *
     */
    private boolean isNumber(String input){
        // Accepts digits with an optional fraction and nothing else. "70" and "70.5" pass, while
        // "-5", "1e3", ".5" and "" fail.
        return input.matches( "\\d+(?:\\.\\d+)?" );
    }

    /**
     * <h1>sign up with email and password and the other profile data</h1>
     *
     */
    private void signUp(String email, String password){
        // Sets isLoading before the request, so onSignUpWithEmailResult accepts the answer unless
        // back is pressed first.
        showLoading();

        String username = et_username.getText().toString();
        int h = 0, w = 0;
        if(et_height.getText().toString().length() != 0){
            String strH = et_height.getText().toString();
            if(isNumber(strH)){
                h = (int) Double.parseDouble(strH);
            }
        }
        if(et_weight.getText().toString().length() != 0){
            String strW = et_weight.getText().toString();
            if(isNumber(strW)){
                w = (int) Double.parseDouble(strW);
            }
        }
        boolean isNewsletter = mChkAllow.isChecked();
        // Username is passed twice, once before the email and once in the profile position,
        // matching signupWithEmail's parameter order.
        mAuthProvider.signupWithEmail(username, email, password,
                                        username, mGender, mBirthday,
                                        w, h, isNewsletter);
    }

    /**
     * <h1>return sign up result with email and password from authprovider with User</h1>
     *
     * @param   user            user data
     * @param   errorMessage    error message when fail sign up
     */
    @Override
    public void onSignUpWithEmailResult(User user, String errorMessage) {
        Logger.d("email signUp result", errorMessage);

        // A false flag means back was pressed while waiting, so the result is dropped without
        // toast or navigation.
        if(isLoading == false){
            return;
        }
        hideLoading();

        // The toast is shown even when a user is also returned with a message.
        if (errorMessage != null) Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();

        if(user != null){
            // The profile is saved and the app moves on only when the returned email still equals
            // the email field. If the field was edited while waiting, the result is ignored. A
            // success comes with no message, so only a failure toasts.
            if(!user.email.contentEquals(et_email.getText().toString())){
                ;
            }else {
                AppSharedPreferences.saveUserProfile(this, user);
                startScanActivity();
            }
        }
    }

    private void startScanActivity(){
        // The sync service is started before the scan screen opens.
        startService(new Intent(this, FireBaseSyncService.class));
        Intent intent = new Intent(this, ActivityScan.class);
        // CLEAR_TASK with NEW_TASK empties the back stack, so back from the scan screen cannot
        // return to sign-up; finish also ends this activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * <h1>return sign in result with email and password from authprovider with User</h1>
     *
     * @param   user            user data
     * @param   errorMessage    error message when fail sign in
     */
    @Override
    public void onSignInWithEmailResult(User user, String errorMessage) {
    }

    /**
     * <h1>return result with facebook from authprovider with User</h1>
     *
     * @param   user        user data, if it is null, result was fail
     * @param   message    message when fail facebook auth
     */
    @Override
    public void onFacebookAuthResult(User user, String message) {
        // On success the loading indicator is left visible because the activity finishes. On
        // failure it is hidden and the message toasted whether or not loading was still active.
        if(user != null) {
            Logger.d("facebook result", user.email);
            if(isLoading == false){
                return;
            }
            AppSharedPreferences.saveUserProfile(this, user);
            startScanActivity();
        }else{
            hideLoading();
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * <h1>return result with google account</h1>
     *
     * @param   user        user data, if it is null, result was fail
     * @param   message    message when fail gmail auth
     */
    @Override
    public void onGoogleAuthResult(User user, String message) {
        Logger.d(TAG,"google result: "+message);
        if(user != null) {
            // Same rule as Facebook: a success after back was pressed is ignored, and a failure
            // always hides loading and toasts.
            if(isLoading == false){
                return;
            }
            AppSharedPreferences.saveUserProfile(this, user);
            startScanActivity();
        }else{
            hideLoading();
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Request code that tells the Google sign-in result apart from Facebook's in onActivityResult.
     */
    private static final int GOOGLE_SIGN_IN = 9001;

    // google authorization
    private GoogleApiClient mGoogleApiClient;
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Connection failures are only logged; the Google button still tries to sign out and start
        // sign-in on tap.
        Logger.e(TAG, "onConnectionRailed: "+connectionResult.toString());
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.d(TAG, requestCode+","+resultCode);
        // A failed or cancelled Google sign-in is only logged, and showLoading has not run yet, so
        // there is nothing to undo.
        if(requestCode == GOOGLE_SIGN_IN){
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            Logger.d(TAG, ""+result.getStatus().getStatusCode());
            if(result.isSuccess()){
                GoogleSignInAccount account = result.getSignInAccount();
                if(account != null) {
                    // Sign-up starts only when the result is a success with a non-null account.
                    _signUpGmail(account);
                }
            }else{
                Logger.d(TAG, "Failed");
            }

        }else{
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Same profile gathering as signUp, then AuthProvider links the Google account and reports to
     * onGoogleAuthResult.
     */
    private void _signUpGmail(GoogleSignInAccount account){
        showLoading();
        String username = et_username.getText().toString();
        int h = 0, w = 0;
        if(et_height.getText().toString().length() != 0){
            String strH = et_height.getText().toString();
            if(isNumber(strH)){
                h = (int) Double.parseDouble(strH);
            }
        }
        if(et_weight.getText().toString().length() != 0){
            String strW = et_weight.getText().toString();
            if(isNumber(strW)){
                w = (int) Double.parseDouble(strW);
            }
        }

        boolean isNewsletter = mChkAllow.isChecked();

        mAuthProvider.firebaseAuthWithGoogle(account, username, mGender, mBirthday, w, h, isNewsletter);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // Month is zero-based in both DatePicker and Calendar, so it passes straight through. The
        // time of day is the current one, not midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        // A new Date replaces the field. The birthday field's text is not set here.
        mBirthday = calendar.getTime();
    }

    private void showLoading(){
        // The flag is set together with the indicator, and the result callbacks read it to decide
        // whether to act.
        isLoading = true;
        mProgress.setVisibility(View.VISIBLE);
    }

    private void hideLoading(){
        // Clearing the flag also makes later email results be ignored completely, and later
        // Facebook or Google successes be dropped.
        isLoading = false;
        mProgress.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        Logger.d(TAG, ""+isLoading);
        // The first back press during a request only cancels the wait on this screen, and a second
        // press leaves the activity.
        if(isLoading)
            hideLoading();
        else {
            super.onBackPressed();
        }
    }
}
