/*
 * Stores exercise and sleep datasets for a signed-in user and checks the data list screen. The
 * checks cover which datasets it lists and in what order, the date headers, the type filter chosen
 * from a dialog, opening a dataset's own screen, and deleting a selected dataset after a
 * confirmation. All steps run in one test, so each later check depends on the filter and list
 * state left by the step before.
 */
package com.tallevik.sports;

import static com.tallevik.sports.DataTestSupport.idle;
import static com.tallevik.sports.DataTestSupport.item;
import static com.tallevik.sports.DataTestSupport.read;
import static com.tallevik.sports.DataTestSupport.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tallevik.sports.utility.DataItem;
import com.tallevik.sports.utility.GlobalVar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ActivityDataTest {

	/**
	 * clear() zeroes the fields that are not set, so the result is exactly half past the hour with
	 * no seconds, in the default time zone.
	 */
	private static long at(int day, int hour) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2024, Calendar.MARCH, day, hour, 30);
		return c.getTimeInMillis();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The user's datasets newest first under date headers; the type filter; a tap opens the type's screen; delete asks first. */
	@Test
	public void listsFiltersOpensAndDeletes() throws Exception {
		Context ctx = DataTestSupport.signIn();
		// ex3 has another owner and ex4 is flagged deleted, so only ex1, sl1 and ex2 should be
		// listed.
		store(ctx, item("ex1", 0, "ex1", at(3, 9), 60000));
		store(ctx, item("sl1", 1, "sl1", at(3, 22), 3600000));
		store(ctx, item("ex2", 0, "ex2", at(1, 18), 60000));
		DataItem other = item("ex3", 0, "ex3", at(4, 9), 60000);
		other.owner = "u2";
		store(ctx, other);
		DataItem gone = item("ex4", 0, "ex4", at(4, 9), 60000);
		gone.isDeleted = true;
		store(ctx, gone);
		ActivityData activity = Robolectric.buildActivity(ActivityData.class).setup().get();
		idle();

		ListView list = activity.findViewById(R.id.list_view_data);
		// Newest first: sl1 on March 3 at 22:30, ex1 the same day at 09:30, then ex2 on March 1;
		// ex1 shares sl1's date, so its header is hidden.
		String[] up = {"Sleep Data from 10:30 PM", "Exercise session at 09:30 AM", "Exercise session at 06:30 PM"};
		int[] header = {View.VISIBLE, View.GONE, View.VISIBLE};
		assertEquals(3, list.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(up[i], text(row, R.id.tx_data_up));
			assertEquals(header[i], row.findViewById(R.id.lyt_list_header).getVisibility());
		}
		assertEquals("Mar 01, 2024", text(list.getAdapter().getView(2, null, list), R.id.dataheaderdate));

		// The header opens the type dialog; after Exercise is chosen, only ex1 and ex2 remain, and
		// row 1 is ex2.
		activity.findViewById(R.id.ryt_data_header).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.data_exercise).performClick();
		idle();
		assertEquals("Exercise", ((TextView) activity.findViewById(R.id.tv_data_type)).getText().toString());
		assertEquals(2, list.getAdapter().getCount());
		shadowOf(list).performItemClick(1);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityDataSessionActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("ex2", opened.getStringExtra("__file"));
		// The list hands over the adapter's own item object, not a copy.
		assertSame(list.getAdapter().getItem(1), GlobalVar.selectedDataItem);

		activity.findViewById(R.id.ryt_data_header).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.data_sleep).performClick();
		idle();
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		assertEquals(ActivityDataSessionSleep.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Companion files named after sl1 are created so that the delete step can be checked to
		// remove them.
		DataTestSupport.report("").mkdirs();
		File rri = DataTestSupport.report("sl1_rri.csv"), hr = DataTestSupport.report("sl1_heartrate.csv");
		assertTrue(rri.createNewFile() && hr.createNewFile());
		// The first edit click enters selection mode; after the row is selected, the second click
		// asks for confirmation with the count of selected datasets.
		shadowOf(activity).clickMenuItem(R.id.tb_edit);
		shadowOf(list).performItemClick(0);
		shadowOf(activity).clickMenuItem(R.id.tb_edit);
		assertEquals("Delete 1 dataset(s)?", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txerror));
		ShadowDialog.getLatestDialog().findViewById(R.id.trybtn).performClick();
		idle();
		assertEquals(true, read("datasets/sl1").get("isDeleted")); // the sync service deletes it
		assertFalse(rri.exists() || hr.exists());
		assertEquals(0, list.getAdapter().getCount());
		// The other datasets are left as they were.
		assertEquals("ex1", read("datasets/ex1").get("file"));
	}
}
