package com.tallevik.sports;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tallevik.sports.sensor.SensorStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (mvn -B -Pstart test): starts the app under Robolectric as a phone would, from
 * the launcher through every screen it opens, and prints each screen with the texts it shows. Where
 * Robolectric's native graphics library ships (Linux x86_64) each screen is also saved as a PNG
 * under target/screens/; elsewhere (e.g. Arm) it prints only. Not a test: surefire's default
 * includes do not match its name, the pom's start profile runs it alone.
 */
@RunWith(StartApp.Runner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	/** Native graphics (needed to draw a screen) where its library is on the class path. */
	public static class Runner extends RobolectricTestRunner {
		static final boolean DRAW = Runner.class.getClassLoader().getResource("native/linux/"
				+ System.getProperty("os.arch").replace("amd64", "x86_64") + "/librobolectric-nativeruntime.so") != null;

		static {
			if (DRAW) System.setProperty("robolectric.graphicsMode", "NATIVE");
		}

		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private int screens;

	@Test
	public void start() throws Exception {
		System.out.println("Application: " + app.getClass().getName());

		// The phone: a location provider on, Bluetooth LE present and on, an Android id.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a3c9e0d2b7f4a61");
		new SensorStandIn("C0:FF:EE:00:19:77").advertise(); // the ECG sensor, in range

		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		while (intent != null) {
			Activity a = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			show(a);
			ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
			if (asked != null) {
				// The user grants every permission the screen asks for.
				System.out.println("  grants " + String.join(", ", asked.requestedPermissions));
				shadowOf(app).grantPermissions(asked.requestedPermissions);
				a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
						new int[asked.requestedPermissions.length]);
			}
			intent = waitForNextActivity();
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) show(dialog);
		System.out.println("No further screen opens.");
	}

	/** Lets the app's own delays run (the splash waits 3000 ms), up to 10 s, for the next screen. */
	private Intent waitForNextActivity() throws ClassNotFoundException {
		for (int waited = 0; waited < 10000; waited += 500) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
				System.out.println("  starts service " + s.getComponent().getClassName());
				Robolectric.buildService(Class.forName(s.getComponent().getClassName()).asSubclass(Service.class), s).create().startCommand(0, 1);
			}
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent() != null) return next;
			if (next != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction()))
				System.out.println("  asks the phone for " + next);
		}
		return null;
	}

	private void show(Activity a) {
		System.out.println("Screen " + a.getClass().getSimpleName() + ":");
		show(a.getWindow().getDecorView(), a.getClass().getSimpleName());
	}

	private void show(Dialog d) {
		System.out.println("Dialog:");
		show(d.getWindow().getDecorView(), "dialog");
	}

	private void show(View root, String name) {
		shadowOf(Looper.getMainLooper()).idle();
		printTexts(root);
		if (!Runner.DRAW) return;
		File out = new File("target/screens", String.format("%02d_%s.png", ++screens, name));
		try {
			Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bmp));
			out.getParentFile().mkdirs();
			try (FileOutputStream os = new FileOutputStream(out)) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
			}
			System.out.println("  saved " + out);
		} catch (Throwable t) {
			System.out.println("  (not drawn: " + t + ")");
		}
	}

	/** Prints every visible text, button and field (with its hint when empty), in layout order. */
	private static void printTexts(View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			CharSequence text = t.getText().length() > 0 ? t.getText() : t.getHint();
			String kind = v instanceof Button ? "button" : v instanceof EditText ? "field" : "text";
			if (text != null && text.length() > 0) System.out.println("  " + kind + ": " + text);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i));
		}
	}
}
