package com.tallevik.sports;

import static com.tallevik.sports.DataTestSupport.idle;
import static com.tallevik.sports.DataTestSupport.item;
import static com.tallevik.sports.DataTestSupport.read;
import static com.tallevik.sports.DataTestSupport.report;
import static com.tallevik.sports.DataTestSupport.store;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.RadarChart;
import com.tallevik.sports.utility.DataItem;
import com.tallevik.sports.utility.GlobalVar;
import com.tallevik.sports.utility.TimeUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileWriter;
import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ActivityDataSessionSleepTest {
	private static final String FILE = "20240301_230000";
	/** 20 epochs: awake 4 (3 before sleep onset), REM 1, shallow 6, deep 7, one "?" and one unknown stage. */
	private static final String SLEEP = "time,slpst,hr\n0,W,72.0\n30,W,71.0\n60,1,66.0\n90,W,70.0\n120,2,64.0\n"
			+ "150,2,62.0\n180,?,N/A\n210,R,63.0\n240,3,58.0\n270,3,57.0\n300,4,56.0\n330,4,55.0\n360,2,60.0\n"
			+ "390,W,68.0\n420,3,56.0\n450,3,56.0\n480,4,55.0\n510,2,59.0\n540,x,59.0\n570,2,59.0\n";
	private Context ctx;
	private DataItem item;

	@Before
	public void recordNight() throws Exception {
		ctx = DataTestSupport.signIn();
		report("").mkdirs();
		try (FileWriter w = new FileWriter(report(FILE + "_sleep.csv"))) {
			w.write(SLEEP);
		}
		// RR 970/1030 ms in turn (RMSSD 60 ms); the first 20 swing by 150 ms every 5 beats
		try (FileWriter w = new FileWriter(report(FILE + "_rri.csv"))) {
			long t = 0;
			for (int i = 0; i < 300; i++) {
				int rr = 1000 + (i % 2 == 1 ? 30 : -30) + (i < 20 && i / 5 % 2 == 1 ? 150 : 0);
				t += rr;
				w.write(String.format(Locale.US, "%.3f %d\n", t / 1000.0, rr));
			}
		}
		item = item("sl1", 1, FILE, 0, 600000);
		store(ctx, item);
	}

	private ActivityDataSessionSleep open() {
		GlobalVar.selectedDataItem = item;
		ActivityDataSessionSleep activity = Robolectric.buildActivity(ActivityDataSessionSleep.class,
				new Intent(ctx, ActivityDataSessionSleep.class).putExtra("restHeartRate", 0L)).setup().get();
		idle();
		return activity;
	}

	/** An item of an older app version: calmness and breathing from the RRI file, uploaded, journaled; a label tap explains its score. */
	@Test
	public void olderItemIsRecalculatedAndJournaled() throws Exception {
		ActivityDataSessionSleep activity = open();
		Map<String, Object> journal = null;
		for (long end = System.currentTimeMillis() + 10000; journal == null && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
			idle();
			journal = read("journal/u1/sl1_SleepScore");
		}
		assertNotNull(journal);
		assertEquals("1,3,3,5,5", journal.get("value"));
		assertEquals("1,3,3,5,5", activity.mSleepScore.toString());
		idle();
		Map<String, Object> stored = read("datasets/sl1");
		assertEquals(3L, stored.get("calculatedBy"));
		assertEquals(42L, stored.get("hrvr"));
		assertEquals(2 / 15.0, (Double) stored.get("breath"), 1e-9);
		assertEquals(55L, stored.get("restHeartRate"));
		assertEquals(true, stored.get("isSync"));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.spider_overlayer).getVisibility());

		// label 2 (breathing) sits at 0.85 of the half size, 144 degrees clockwise from the top
		RadarChart chart = activity.findViewById(R.id.chart1);
		double angle = Math.toRadians(-90 + 144);
		float r = Math.min(chart.getWidth(), chart.getHeight()) / 2f * 0.85f;
		float x = chart.getWidth() / 2f + (float) (r * Math.cos(angle)), y = chart.getHeight() / 2f + (float) (r * Math.sin(angle));
		long now = SystemClock.uptimeMillis();
		chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		chart.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.sleep_map_highlight).getVisibility());
		assertEquals(activity.getString(R.string.breathing_detail), ((TextView) activity.findViewById(R.id.tv_detail)).getText().toString());
		assertEquals("13 %", ((TextView) activity.findViewById(R.id.tvContent)).getText().toString());
		assertEquals(3f, ((RatingBar) activity.findViewById(R.id.ratingBar)).getRating(), 0f);
	}

	/**
	 * Stages: "?" and unknown ones are not counted; awake epochs before the first sleep epoch that follows
	 * a non-awake one are sleep onset. A current item plots its stored scores and is not recalculated.
	 */
	@Test
	public void sleepMapStages() {
		item.calculatedBy = GlobalVar.AppVersion;
		item.hrvr = 75;
		item.breath = 0.3;
		ActivityDataSessionSleep activity = open();
		assertEquals(4, activity.mSleepScore.awake);
		assertEquals(3, activity.mSleepScore.so_wake);
		assertEquals(1, activity.mSleepScore.rem);
		assertEquals(6, activity.mSleepScore.shallow);
		assertEquals(7, activity.mSleepScore.deep);
		assertArrayEquals(new String[] {"00:07:46", "75 %", "30 %", "1 minutes", "50 %"}, activity.arrSpiderDetailValue);
		assertEquals("1,5,1,5,5", activity.mSleepScore.toString());
		assertEquals(null, read("journal"));
		// the heart-rate filter averages the last three readings
		activity.filterHR(59);
		activity.filterHR(59);
		assertEquals(59, activity.filterHR(59));
		// a file read again redraws the heart-rate chart with its points
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View heart = activity.findViewById(R.id.sleep_hrt_chart_data);
		shadowOf(heart).clearWasInvalidated();
		activity.readSleepMapFile(FILE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(shadowOf(heart).wasInvalidated());
		// the sleep map's times use 12 for the noon and midnight hours
		Calendar noon = new GregorianCalendar(2024, 2, 1, 12, 5);
		assertEquals("12:05 PM", TimeUtility.milliToHHMMAA(noon.getTimeInMillis()));
		assertEquals("12:05 AM", TimeUtility.milliToHHMMAA(noon.getTimeInMillis() - 12 * 3600000L));
	}

	/** The comment is saved to the dataset; capture offers screen.jpg to share. */
	@Test
	public void commentAndCapture() {
		item.calculatedBy = GlobalVar.AppVersion;
		ActivityDataSessionSleep activity = open();
		((EditText) activity.findViewById(R.id.et_sleep_comment)).setText("slept well");
		activity.findViewById(R.id.btn_sleep_comment).performClick();
		idle();
		assertEquals("slept well", read("datasets/sl1").get("comment"));

		shadowOf(activity).clickMenuItem(R.id.data_capture);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(report("screen.jpg").getPath(), shared.getPath());
		assertTrue(report("screen.jpg").length() > 0);
	}
}
