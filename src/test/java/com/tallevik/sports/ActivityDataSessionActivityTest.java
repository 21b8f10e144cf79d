/*
 * Records a ten-reading exercise session to local files, stores its dataset, then opens the
 * exercise session screen through Robolectric and checks what the screen computes, uploads and
 * shows. The @Before method writes the files and the dataset that each test opens through open().
 * open() puts the item in GlobalVar.selectedDataItem and passes the file, duration and start time
 * as extras. One test checks the zone times and averages written back to the dataset, one removes
 * local and remote files to check fetching and the missing-chart text, and one saves a comment and
 * shares a screen capture.
 */
package com.tallevik.sports;

import static com.tallevik.sports.DataTestSupport.idle;
import static com.tallevik.sports.DataTestSupport.item;
import static com.tallevik.sports.DataTestSupport.read;
import static com.tallevik.sports.DataTestSupport.report;
import static com.tallevik.sports.DataTestSupport.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tallevik.sports.utility.DataItem;
import com.tallevik.sports.utility.EcgFileWriter;
import com.tallevik.sports.utility.GlobalVar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ActivityDataSessionActivityTest {
	/**
	 * Base name of every session file; the report file names and the storage folder checked below
	 * are built from it.
	 */
	private static final String FILE = "20240301_180000";
	/**
	 * Session length in ms; spread over the ten readings it gives 60000 ms per reading, which is
	 * the unit of every asserted zone time.
	 */
	private static final long DURATION = 600000;
	private Context ctx;
	private DataItem item;

	@Before
	public void recordSession() throws Exception {
		ctx = DataTestSupport.signIn();
		EcgFileWriter writer = new EcgFileWriter(ctx);
		writer.start(FILE);
		// The heart rates sum to 1130, so ten readings give the asserted average 113, and the
		// lowest one, 60, is the asserted rest heart rate.
		for (int hr : new int[] {170, 170, 150, 130, 110, 100, 80, 80, 80, 60}) {
			writer.addHeartRate(hr);
			writer.addCalmness(50);
			writer.addMotion(0.5f);
		}
		writer.stop();
		item = item("ex1", 0, FILE, 0, DURATION);
		item.fileVersion = 2;
		store(ctx, item);
	}

	private ActivityDataSessionActivity open() {
		// The screen reads its item from this global, so it must be set before the activity is
		// built.
		GlobalVar.selectedDataItem = item;
		Intent intent = new Intent(ctx, ActivityDataSessionActivity.class)
				.putExtra("__file", FILE).putExtra("__duration", DURATION).putExtra("time", "06:00").putExtra("ampm", "PM");
		ActivityDataSessionActivity activity = Robolectric.buildActivity(ActivityDataSessionActivity.class, intent).setup().get();
		// Two idle passes, so that work queued while the first pass runs has also finished before
		// a test reads state.
		idle();
		idle();
		return activity;
	}

	private static int visibility(ActivityDataSessionActivity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	/** Zones are recomputed from the local heart-rate file (age 40: limits 162/144/126/108/90/72) and uploaded. */
	@Test
	public void zonesFromLocalFilesAreUploaded() {
		ActivityDataSessionActivity activity = open();
		Map<String, Object> stored = read("datasets/ex1");
		// Worked through: the two 170 readings give 120000 ms of max, 150 gives 60000 ms hard, 130
		// gives 60000 ms warm and the three 80 readings give 180000 ms rest.
		assertEquals(120000L, stored.get("maxTime"));
		assertEquals(60000L, stored.get("hardTime"));
		assertEquals(60000L, stored.get("warmTime"));
		assertEquals(180000L, stored.get("restTime"));
		assertEquals(113L, stored.get("avgHeartRate"));
		assertEquals(60L, stored.get("restHeartRate"));
		assertEquals(true, stored.get("isSync"));
		assertEquals("170", ((TextView) activity.findViewById(R.id.tv_maximum_heart_reate)).getText().toString());
		// The storage folder name is the file name followed by the item's start 0 and duration
		// 600000.
		assertTrue(new File(System.getProperty("firebase.storage.dir"), "dataset/u1/" + FILE + "_0_600000/" + FILE + "_hr.dat").isFile());
	}

	/** Files missing here are fetched from storage; one missing there too shows its chart's error text. */
	@Test
	public void missingFilesComeFromStorage() {
		// The first open uploads the files, so storage holds copies before the local ones are
		// deleted.
		open();
		for (String ext : new String[] {"_hr.dat", "_accel.dat", "_calm_en.dat"})
			assertTrue(report(FILE + ext).delete());
		// Only the calmness file is also removed from storage, so it alone cannot be restored and
		// only its chart shows the error text.
		new File(System.getProperty("firebase.storage.dir"), "dataset/u1/" + FILE + "_0_600000/" + FILE + "_calm_en.dat").delete();
		ActivityDataSessionActivity activity = open();
		assertTrue(report(FILE + "_hr.dat").isFile());
		assertEquals(View.VISIBLE, visibility(activity, R.id.hrt_chart_data));
		assertEquals(View.VISIBLE, visibility(activity, R.id.motion_chart_data));
		assertEquals(View.INVISIBLE, visibility(activity, R.id.tv_no_heart_rate));
		assertEquals(View.VISIBLE, visibility(activity, R.id.tv_no_calm));
		assertEquals(View.INVISIBLE, visibility(activity, R.id.progress_calm));
	}

	/** The comment is saved to the dataset; capture offers screen.jpg to share. */
	@Test
	public void commentAndCapture() {
		ActivityDataSessionActivity activity = open();
		((EditText) activity.findViewById(R.id.et_exercise_comment)).setText("easy run");
		activity.findViewById(R.id.btn_exercise_comment).performClick();
		idle();
		assertEquals("easy run", read("datasets/ex1").get("comment"));
		assertEquals(activity.getString(R.string.comment_success), ShadowToast.getTextOfLatestToast());

		shadowOf(activity).clickMenuItem(R.id.data_capture);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(report("screen.jpg").getPath(), shared.getPath());
		assertTrue(report("screen.jpg").length() > 0);
	}
}
