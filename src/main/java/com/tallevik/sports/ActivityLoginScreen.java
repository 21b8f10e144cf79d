/*
 * Offers two buttons: login opens ActivityLogin and sign-up opens ActivitySignUp.
 */
package com.tallevik.sports;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Login chooser, opened by the splash when no profile is stored: log in or sign up.
 */
public class ActivityLoginScreen extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_screen);

		// Neither click finishes this screen, so going back from login or sign-up returns here.
		findViewById(R.id.btn_login_screen_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ActivityLoginScreen.this, ActivityLogin.class));
			}
		});
		findViewById(R.id.btn_login_screen_signup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ActivityLoginScreen.this, ActivitySignUp.class));
			}
		});
	}
}
