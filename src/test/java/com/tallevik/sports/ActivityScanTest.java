/*
 * Opens the scan screen while one sensor advertises and gives the main looper a second so the scan
 * can list it. It then taps the single entry and checks two things: that the address was saved and
 * that the monitor screen was started.
 */
package com.tallevik.sports;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.tallevik.sports.share.AppSharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ActivityScanTest extends SensorTestBase {

    /** The advertising sensor is listed; tapping it stores its address and opens the monitor. */
    @Test
    public void pairingStoresTheSensorAndOpensTheMonitor() {
        ActivityScan scan = Robolectric.setupActivity(ActivityScan.class);
        run(1000);
        ListView list = scan.findViewById(R.id.lv_devices);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("ECG Sensor\n" + ADDRESS, list.getAdapter().getItem(0));

        // performItemClick with a null view still calls the list's item listener for position 0.
        list.performItemClick(null, 0, 0);
        assertEquals(ADDRESS, AppSharedPreferences.getDeviceMacAddress(app));
        assertEquals(ActivityMonitor.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
    }
}
