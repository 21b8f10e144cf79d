/*
 * Drives the app's account screens under Robolectric. Each test builds an activity, types into its
 * fields and clicks its views. It then checks toasts, dialogs, the profile AppSharedPreferences
 * holds and the next activity or service started. Accounts are made beforehand through
 * FirebaseAuth by account, and external sign-in screens are answered by answer. Asynchronous work
 * runs only when the main looper is idled, so every check follows an idle call or a helper that
 * makes one. Started intents are consumed from the application's shadow in order, so each
 * nextScreen sees only what was started since the last.
 */
package com.tallevik.sports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.firebase.auth.FirebaseAuth;
import com.tallevik.sports.firebase.User;
import com.tallevik.sports.share.AppSharedPreferences;
import com.tallevik.sports.sync.FireBaseSyncService;
import com.tallevik.sports.utility.MyURL;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Launch, login chooser, e-mail/Facebook/Google log-in and sign-up, password reset. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same LocationManager the app sees, so each test can switch its providers.
	 */
	private final LocationManager location = (LocationManager) app.getSystemService(LocationManager.class);

	@Before
	public void locationOn() {
		// With location on, splash tests get past the location check unless a test turns it off.
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/** Splash: a denial closes it; after the grant the chooser opens, or with a profile sync and, after 3 s, the monitor (once, not after Back). */
	@Test
	public void launchOpensChooserOrMonitor() {
		ActivitySplash splash = Robolectric.setupActivity(ActivitySplash.class);
		ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
		int[] denied = new int[asked.requestedPermissions.length];
		// Array entries default to 0, which is PERMISSION_GRANTED, so only the third requested
		// permission is refused.
		denied[2] = PackageManager.PERMISSION_DENIED;
		splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
		assertTrue(splash.isFinishing());
		assertNull(nextScreen());

		splash = Robolectric.setupActivity(ActivitySplash.class);
		grantAsked(splash);
		assertEquals(ActivityLoginScreen.class.getName(), nextScreen());
		assertTrue(splash.isFinishing());

		// Any stored profile, even an empty User, makes the splash take the signed-in route
		// checked below.
		AppSharedPreferences.saveUserProfile(app, new User());
		Robolectric.setupActivity(ActivitySplash.class);
		// At 2900 ms nothing has opened yet; the next 100 ms reach the 3 s mark, where the sync
		// service starts and the monitor opens.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(nextScreen());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(FireBaseSyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(ActivityMonitor.class.getName(), nextScreen());

		// One splash is left with Back and destroyed before its delay ends, and one is recreated
		// as on rotation. After 3000 ms exactly one monitor start must be found; the second
		// nextScreen checks that there is no duplicate.
		ActivityController<ActivitySplash> left = Robolectric.buildActivity(ActivitySplash.class).setup();
		left.get().onBackPressed();
		left.pause().stop().destroy();
		Robolectric.buildActivity(ActivitySplash.class).setup().recreate(); // rotated once
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals(ActivityMonitor.class.getName(), nextScreen());
		assertNull(nextScreen());
	}

	/** With location off the splash asks to turn it on; cancel toasts and closes. */
	@Test
	public void locationOffDialogCancelToastsAndCloses() {
		// Both providers are off, so no location source is enabled.
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		ActivitySplash splash = Robolectric.setupActivity(ActivitySplash.class);
		grantAsked(splash);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The cancel handler's toast and finish are checked only after the looper has run.
		idle();
		assertEquals(app.getString(R.string.msg_app_need_location_enable), ShadowToast.getTextOfLatestToast());
		assertTrue(splash.isFinishing());
		assertNull(nextScreen());
	}

	@Test
	public void chooserOpensLogInAndSignUp() {
		ActivityLoginScreen chooser = Robolectric.setupActivity(ActivityLoginScreen.class);
		// nextScreen drains the started intents, so the second check sees only the sign-up start.
		chooser.findViewById(R.id.btn_login_screen_login).performClick();
		assertEquals(ActivityLogin.class.getName(), nextScreen());
		chooser.findViewById(R.id.btn_login_screen_signup).performClick();
		assertEquals(ActivitySignUp.class.getName(), nextScreen());
	}

	@Test
	public void emailLogInSavesProfileStartsSyncAndOpensScan() {
		// The account gets the password secret12, which logIn then types.
		account("log.in@example.com");
		ActivityLogin login = logIn("log.in@example.com", "secret12");
		assertEquals("log.in@example.com", AppSharedPreferences.loadUserProfile(app).email);
		assertEquals(FireBaseSyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(ActivityScan.class.getName(), nextScreen());
		assertTrue(login.isFinishing());
	}

	@Test
	public void refusedPasswordToastsTheError() {
		account("refused@example.com");
		// secret13 differs from the account's secret12 in one character, so Firebase refuses it
		// with its wrong-password text.
		ActivityLogin login = logIn("refused@example.com", "secret13");
		assertEquals("The password is invalid or the user does not have a password.", ShadowToast.getTextOfLatestToast());
		// The spinner that logIn saw as visible must be hidden again after the failure.
		assertEquals(View.INVISIBLE, login.findViewById(R.id.loading_progressBar).getVisibility());
		assertNull(AppSharedPreferences.loadUserProfile(app));
		assertNull(nextScreen());
	}

	/** The button works only with both fields filled; then an "@" and over five password characters are needed. */
	@Test
	public void logInFieldChecks() {
		ActivityLogin login = Robolectric.setupActivity(ActivityLogin.class);
		// With only the e-mail typed, the button shows its disabled background and a click shows
		// no toast.
		type(login, R.id.edt_email, "ann");
		assertEquals(R.drawable.radiusbuttondark_disable, background(login, R.id.btn_next));
		login.findViewById(R.id.btn_next).performClick();
		assertEquals(0, ShadowToast.shownToastCount());
		// Five characters fill the field and enable the button, but "ann" has no @, so the e-mail
		// error comes first.
		type(login, R.id.edt_password, "12345");
		assertEquals(R.drawable.radiusbuttondark_enable, background(login, R.id.btn_next));
		login.findViewById(R.id.btn_next).performClick();
		assertEquals("Wrong Email Type.", ShadowToast.getTextOfLatestToast());
		// Once the address is valid, the same five characters fail the length check.
		type(login, R.id.edt_email, "ann@example.com");
		login.findViewById(R.id.btn_next).performClick();
		assertEquals("Wrong Password.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, login.findViewById(R.id.loading_progressBar).getVisibility());
	}

	/** Forgot password: a bad address toasts; a known one gets the success dialog, an unknown one one error dialog. */
	@Test
	public void passwordResetShowsSuccessOrFailureDialog() {
		account("reset@example.com");
		ActivityLogin login = Robolectric.setupActivity(ActivityLogin.class);
		type(login, R.id.edt_email, "reset@");
		login.findViewById(R.id.btn_forget).performClick();
		assertEquals(app.getString(R.string.login_message_enter_email), ShadowToast.getTextOfLatestToast());
		type(login, R.id.edt_email, "reset@example.com");
		login.findViewById(R.id.btn_forget).performClick();
		idle();
		// The success dialog is told apart from the error dialog by having no tv_error_message
		// view.
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.tv_error_message));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_go_back).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		type(login, R.id.edt_email, "nobody@example.com");
		login.findViewById(R.id.btn_forget).performClick();
		idle();
		TextView error = ShadowDialog.getLatestDialog().findViewById(R.id.tv_error_message);
		assertTrue(error.getText().toString().startsWith("There is no user record"));
		// Two dialogs in all, the success one dismissed above and this error dialog, so a failure
		// may show only one.
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}

	/** Facebook and Google answers reach the app through onActivityResult; a refused Google account toasts. */
	@Test
	public void facebookAndGoogleLogIn() {
		ActivityLogin login = Robolectric.setupActivity(ActivityLogin.class);
		login.findViewById(R.id.lyt_facebook_login).performClick();
		// The answer carries only a token and a user id; the name checked next has to come back
		// through the sign-in result.
		answer(login, facebook("fb-login"));
		assertEquals("Display Name", AppSharedPreferences.loadUserProfile(app).name);
		assertEquals(ActivityMonitor.class.getName(), nextScreen());

		// Clearing the saved profile lets the later assertNull show that the refused Google
		// sign-in saved nothing.
		AppSharedPreferences.saveUserProfile(app, null);
		login = Robolectric.setupActivity(ActivityLogin.class);
		login.findViewById(R.id.btn_sign_in_google).performClick();
		idle();
		answer(login, google("g-login", null)); // no id token: refused
		assertEquals("The supplied auth credential is malformed or has expired.", ShadowToast.getTextOfLatestToast());
		assertNull(AppSharedPreferences.loadUserProfile(app));
		login.findViewById(R.id.btn_sign_in_google).performClick();
		idle();
		answer(login, google("g-login", "g-token"));
		// The stored address is the Google account's, which firebaseAuthWithGoogle passes ahead of
		// the Firebase user's.
		assertEquals("g-login@example.com", AppSharedPreferences.loadUserProfile(app).email);
		assertEquals(ActivityMonitor.class.getName(), nextScreen());
	}

	/** Gender, birthday, height, the default weight and the newsletter box reach the stored profile. */
	@Test
	public void emailSignUpStoresTheProfileFields() {
		ActivitySignUp signUp = fillSignUp("Bea", "bea@example.com");
		signUp.findViewById(R.id.et_gender).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.radiofemale).performClick();
		signUp.findViewById(R.id.et_birthday).performClick();
		idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar months are zero-based, so JUNE shows as 6 in the field.
		picker.updateDate(1990, Calendar.JUNE, 15);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("1990/6/15", text(signUp, R.id.et_birthday));
		signUp.findViewById(R.id.et_height).requestFocus(); // focus clears, an empty field gets its default back
		signUp.findViewById(R.id.et_weight).requestFocus();
		// 170 is the height field's default.
		assertEquals("170", text(signUp, R.id.et_height));
		type(signUp, R.id.et_height, "182");
		signUp.findViewById(R.id.et_username).requestFocus();
		// Clicking the label text, not the box itself, must tick the newsletter checkbox.
		signUp.findViewById(R.id.txt_allow_text).performClick();
		assertTrue(((CheckBox) signUp.findViewById(R.id.chk_allow)).isChecked());
		signUp.findViewById(R.id.txt_allow_text_link).performClick();
		// The privacy link starts an activity whose data is the privacy URL.
		assertEquals(MyURL.PRIVACY_URL, shadowOf(app).getNextStartedActivity().getDataString());

		signUp.findViewById(R.id.btn_next).performClick();
		idle();
		User user = AppSharedPreferences.loadUserProfile(app);
		assertEquals("Bea", user.name);
		assertEquals(User.GENDER_FEMAIL, user.gender);
		Calendar birthday = Calendar.getInstance();
		birthday.setTimeInMillis(user.birthday);
		// Packs year, month and day into one number so the date is compared without the time of
		// day: 1990, JUNE (5) and 15 give 19900515.
		assertEquals(1990 * 10000 + Calendar.JUNE * 100 + 15,
				birthday.get(Calendar.YEAR) * 10000 + birthday.get(Calendar.MONTH) * 100 + birthday.get(Calendar.DAY_OF_MONTH));
		assertEquals(182, user.height);
		// The weight field was never typed, so 70 is its default.
		assertEquals(70, user.weight);
		assertTrue(user.newsletter);
		assertEquals(ActivityScan.class.getName(), nextScreen());
	}

	@Test
	public void usedEmailIsRefused() {
		// The address already has an account, so createUserWithEmailAndPassword fails and
		// signupWithEmail reports its message.
		account("used@example.com");
		ActivitySignUp signUp = fillSignUp("Cat", "used@example.com");
		signUp.findViewById(R.id.btn_next).performClick();
		idle();
		assertEquals("The email address is already in use by another account.", ShadowToast.getTextOfLatestToast());
		assertNull(AppSharedPreferences.loadUserProfile(app));
		// The sign-up screen stays open after the refusal.
		assertFalse(signUp.isFinishing());
	}

	/** Facebook and Google sign-up store the form's values and open the sensor scan. */
	@Test
	public void facebookAndGoogleSignUp() {
		ActivitySignUp signUp = fillSignUp("Dan", "");
		signUp.findViewById(R.id.btn_facebook).performClick();
		answer(signUp, facebook("fb-signup"));
		assertEquals("Dan", AppSharedPreferences.loadUserProfile(app).name);
		assertEquals(ActivityScan.class.getName(), nextScreen());

		signUp = fillSignUp("Eve", "");
		signUp.findViewById(R.id.btn_google_plus).performClick();
		idle();
		answer(signUp, google("g-signup", "g-signup-token"));
		// The form name Eve wins over the display name "G g-signup", because
		// firebaseAuthWithGoogle falls back to the display name only when the name is empty.
		assertEquals("Eve", AppSharedPreferences.loadUserProfile(app).name);
		assertEquals("g-signup@example.com", AppSharedPreferences.loadUserProfile(app).email);
		assertEquals(ActivityScan.class.getName(), nextScreen());
	}

	/** A later social log-in reports the profile stored at sign-up, not the log-in screen's fixed values. */
	@Test
	public void socialLogInKeepsTheStoredProfile() {
		ActivitySignUp signUp = fillSignUp("Fay", "");
		signUp.findViewById(R.id.btn_facebook).performClick();
		answer(signUp, facebook("fb-again"));
		// Only the local copy is cleared. The users/<uid> profile written at sign-up stays, and
		// useStoredOrStore reports it for the log-in.
		AppSharedPreferences.saveUserProfile(app, null);
		ActivityLogin login = Robolectric.setupActivity(ActivityLogin.class);
		login.findViewById(R.id.lyt_facebook_login).performClick();
		answer(login, facebook("fb-again"));
		// The same token is answered twice, so both sign-ins reach one account and its stored name
		// Fay.
		assertEquals("Fay", AppSharedPreferences.loadUserProfile(app).name);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next screen the app opened; the sign-in and permission requests have no component. */
	private String nextScreen() {
		// Skips intents without a component and returns the first screen started, or null once
		// none are left; each call consumes what it reads.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
			if (i.getComponent() != null) return i.getComponent().getClassName();
		return null;
	}

	/** The user grants what the activity asked for. */
	private void grantAsked(Activity activity) {
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		shadowOf(app).grantPermissions(asked.requestedPermissions);
		// A fresh int array is all zeros, which is PERMISSION_GRANTED for every permission asked.
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
	}

	private static void account(String email) {
		// Idling makes sure the account exists before any screen uses it.
		FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret12");
		idle();
	}

	private static ActivityLogin logIn(String email, String password) {
		ActivityLogin login = Robolectric.setupActivity(ActivityLogin.class);
		type(login, R.id.edt_email, email);
		type(login, R.id.edt_password, password);
		login.findViewById(R.id.btn_next).performClick();
		// The spinner is checked before idling, while the sign-in is still pending.
		assertEquals(View.VISIBLE, login.findViewById(R.id.loading_progressBar).getVisibility());
		idle();
		return login;
	}

	private static ActivitySignUp fillSignUp(String name, String email) {
		ActivitySignUp signUp = Robolectric.setupActivity(ActivitySignUp.class);
		type(signUp, R.id.et_username, name);
		type(signUp, R.id.et_email, email);
		type(signUp, R.id.et_password, "secret12");
		return signUp;
	}

	/** Answers the sign-in screen the activity started for a result. */
	private static void answer(Activity activity, Intent data) {
		// Takes the next intent started for a result and feeds the answer back to the activity as
		// RESULT_OK.
		ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, data);
		idle();
	}

	private static Intent facebook(String token) {
		// The user id is derived from the token, e.g. fb-login gives fb-login-id.
		return new Intent().putExtra(LoginButton.EXTRA_TOKEN, token).putExtra(LoginButton.EXTRA_USER_ID, token + "-id");
	}

	private static Intent google(String id, String idToken) {
		return new Intent().putExtra(GoogleSignInApi.EXTRA_ID, id).putExtra(GoogleSignInApi.EXTRA_ID_TOKEN, idToken)
				.putExtra(GoogleSignInApi.EXTRA_EMAIL, id + "@example.com").putExtra(GoogleSignInApi.EXTRA_DISPLAY_NAME, "G " + id);
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int background(Activity activity, int id) {
		// Compares the drawable resource the background was created from, because a drawable
		// object cannot be compared with a resource id.
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}
}
