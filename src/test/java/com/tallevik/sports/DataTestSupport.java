/*
 * Static helpers for the data screens' tests. signIn wipes the database, sets the Android id and a
 * saved user, and resets GlobalVar fields. item and store build and save DataItem records, and
 * report locates files under the Report folder. read fetches a database node synchronously by
 * draining the main looper.
 */
package com.tallevik.sports;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.tallevik.sports.firebase.User;
import com.tallevik.sports.share.AppSharedPreferences;
import com.tallevik.sports.sync.FireBaseSyncLib;
import com.tallevik.sports.utility.DataItem;
import com.tallevik.sports.utility.GlobalVar;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

/** Shared set-up of the data screens' tests: a signed-in user on phone "phone-1", an empty database and storage. */
public class DataTestSupport {
	public static final String UID = "u1";

	public static Context signIn() throws IOException {
		Context ctx = RuntimeEnvironment.getApplication();
		System.setProperty("firebase.storage.dir", Files.createTempDirectory("storage").toString());
		// Removing the root reference clears every node left by earlier tests, not only datasets.
		FirebaseDatabase.getInstance().getReference("").removeValue();
		Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
		User user = new User();
		user.uid = UID;
		user.name = "Ann";
		AppSharedPreferences.saveUserProfile(ctx, user);
		// GlobalVar fields are static and outlive a test, so each is cleared or given a fixed
		// value here.
		GlobalVar.gUser = null;
		GlobalVar.selectedDataItem = null;
		GlobalVar.age = 40;
		GlobalVar.currentMinHR = 60;
		return ctx;
	}

	public static DataItem item(String id, long datatype, String file, long startTime, long duration) {
		DataItem d = new DataItem();
		d.datasetId = id;
		d.owner = UID;
		d.datatype = datatype;
		d.file = file;
		d.startTime = startTime;
		d.duration = duration;
		d.nowRecording = false;
		return d;
	}

	/** Stores the item the way the app does (stamped with this phone). */
	public static void store(Context ctx, DataItem d) {
		new FireBaseSyncLib(ctx).addOrUpdateDataIndexToFirebase(d);
	}

	public static File report(String name) {
		return new File(Environment.getExternalStorageDirectory(), "Report/" + name);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> read(String path) {
		// A one-element array lets the anonymous listener hand back the value, because captured
		// locals must be effectively final.
		final Object[] value = new Object[1];
		FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot snapshot) {
				value[0] = snapshot.getValue();
			}

			@Override
			public void onCancelled(DatabaseError error) {
			}
		});
		// The listener fires on the main looper, so idling it makes read return at once. A missing
		// node yields null, and a non-map value throws ClassCastException.
		idle();
		return (Map<String, Object>) value[0];
	}
}
