/*
 * Stand-in for the Facebook SDK's com.facebook.login.widget.LoginButton, the log-in button.
 *
 * A click starts the log-in screen for a result:
 *   startActivityForResult(new Intent(ACTION_LOGIN) with EXTRA_PERMISSIONS, REQUEST_CODE)
 *   ACTION_LOGIN = "com.facebook.LOGIN", REQUEST_CODE = 64206 (0xface, as the SDK uses).
 * No activity needs to exist for it: under Robolectric the started intent is recorded, and the
 * test or start command answers it through the activity's onActivityResult, which the app
 * forwards to CallbackManager.onActivityResult. The result intent carries:
 *   EXTRA_ERROR   "com.facebook.ERROR"   String: if present, onError(FacebookException(it))
 *   EXTRA_TOKEN   "com.facebook.TOKEN"   String: the access token
 *   EXTRA_USER_ID "com.facebook.USER_ID" String: the user id in the token
 * RESULT_CANCELED (without an error) gives onCancel(); RESULT_OK with a token gives
 * onSuccess(LoginResult); RESULT_OK without a token gives onError.
 * If no screen answers the action on a device, the click reports onError.
 */
package com.facebook.login.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final int REQUEST_CODE = 0xface;
    public static final String EXTRA_PERMISSIONS = "com.facebook.PERMISSIONS";
    public static final String EXTRA_TOKEN = "com.facebook.TOKEN";
    public static final String EXTRA_USER_ID = "com.facebook.USER_ID";
    public static final String EXTRA_ERROR = "com.facebook.ERROR";

    private String[] permissions = new String[0];
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Facebook");
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLogin();
            }
        });
    }

    public void setReadPermissions(String... permissions) {
        this.permissions = permissions;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        this.callback = callback;
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
                String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
                if (error != null)
                    callback.onError(new FacebookException(error));
                else if (resultCode == Activity.RESULT_CANCELED)
                    callback.onCancel();
                else if (resultCode == Activity.RESULT_OK && token != null)
                    callback.onSuccess(new LoginResult(new AccessToken(token, data.getStringExtra(EXTRA_USER_ID))));
                else
                    callback.onError(new FacebookException("Log-in returned no access token"));
            }
        });
    }

    private void startLogin() {
        Context context = getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper)
            context = ((ContextWrapper) context).getBaseContext();
        String error = "LoginButton is not inside an activity";
        if (context instanceof Activity) {
            try {
                Intent intent = new Intent(ACTION_LOGIN).putExtra(EXTRA_PERMISSIONS, permissions);
                ((Activity) context).startActivityForResult(intent, REQUEST_CODE);
                return;
            } catch (ActivityNotFoundException e) {
                error = e.getMessage();
            }
        }
        if (callback != null)
            callback.onError(new FacebookException(error));
    }
}
