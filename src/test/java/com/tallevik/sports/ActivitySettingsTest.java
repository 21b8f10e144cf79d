/*
 * Checks that the settings screen follows the stored sensor address. With none stored it shows the
 * no-sensor text, and its pair button starts the scan screen. After an address is written to
 * preferences, a pause and resume shows the new address.
 */
package com.tallevik.sports;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.tallevik.sports.share.AppSharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivitySettingsTest {

	/** No sensor stored shows "none"; the pair control opens the scan screen; coming back shows the new address. */
	@Test
	public void showsStoredSensorAndOpensPairing() {
		ActivityController<ActivitySettings> controller = Robolectric.buildActivity(ActivitySettings.class).setup();
		ActivitySettings activity = controller.get();
		TextView address = activity.findViewById(R.id.tv_sensor_address);
		assertEquals(activity.getString(R.string.settings_no_sensor), address.getText().toString());

		activity.findViewById(R.id.btn_pair_sensor).performClick();
		assertEquals(ActivityScan.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		AppSharedPreferences.setDeviceMacAddress(activity, "C0:FF:EE:00:00:01");
		// The pause and resume play the return from the scan screen. The label is expected to
		// update on resume, and it is read from the same TextView looked up before.
		controller.pause().resume();
		assertEquals(activity.getString(R.string.settings_sensor_address, "C0:FF:EE:00:00:01"),
				address.getText().toString());
	}
}
