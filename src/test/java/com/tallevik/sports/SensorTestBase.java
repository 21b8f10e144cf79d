/*
 * Base for the tests that need a phone and a sensor. Before each test it enables BLE and location
 * permission, saves a 30-year-old user, resets app-wide static state and the datasets node, and
 * starts a sensor advertising at ADDRESS. Subclasses call connectedMonitor for a connected monitor
 * screen, run to advance the main looper, text to read views, and onlyDataset to fetch the single
 * recorded dataset.
 */
package com.tallevik.sports;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.tallevik.sports.firebase.User;
import com.tallevik.sports.sensor.SensorStandIn;
import com.tallevik.sports.share.AppSharedPreferences;
import com.tallevik.sports.sync.FireBaseSyncLib;
import com.tallevik.sports.utility.DataItem;
import com.tallevik.sports.utility.GlobalVar;
import com.tallevik.sports.utility.TimePickerFragment;

import java.time.Duration;
import java.util.Calendar;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A signed-in user, an advertising sensor stand-in and a phone with BLE and location permission. */
@RunWith(RobolectricTestRunner.class)
public abstract class SensorTestBase {
    static final String ADDRESS = "C0:11:22:33:44:55";
    Application app;
    SensorStandIn sensor;

    @Before
    public void setUpPhone() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        User user = new User();
        user.uid = "u1";
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        // The birthday is computed from today's date, so the user is 30 on any day the test runs.
        user.birthday = birthday.getTimeInMillis();
        user.currentMinHR = 55;
        AppSharedPreferences.saveUserProfile(app, user);
        // app-wide state left by earlier tests
        ECGManager.getInstance(app).close();
        GlobalVar.mDeviceConnected = false;
        // Setting these back lets the firmware offer and the wake-up picker appear again in each
        // test.
        GlobalVar.isNotShowedForFirmwareUpdate = true;
        TimePickerFragment.mIsWakeUpTimeSetted = false;
        FirebaseDatabase.getInstance().getReference("datasets").removeValue();

        sensor = new SensorStandIn(ADDRESS);
        // The sensor advertises from the start, so a scan or a stored-address connect finds it
        // without further setup.
        sensor.advertise();
    }

    /** The monitor screen with the stored sensor, after it had time to connect. */
    ActivityMonitor connectedMonitor() {
        AppSharedPreferences.setDeviceMacAddress(app, ADDRESS);
        ActivityMonitor monitor = Robolectric.setupActivity(ActivityMonitor.class);
        // Gives the monitor 8000 ms of main-looper time for its connection steps and any delays
        // they schedule.
        run(8000);
        return monitor;
    }

    static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The one dataset in the database. */
    @SuppressWarnings("unchecked")
    DataItem onlyDataset() {
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference("datasets").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // The single-value listener is delivered on the main looper, so run(0) fills value before
        // it is read.
        run(0);
        Map<String, Object> datasets = (Map<String, Object>) value[0];
        // Fails unless exactly one dataset exists; a missing node gives null here and then a
        // NullPointerException.
        assertEquals(1, datasets.size());
        // FireBaseSyncLib._analysisRecord turns the only map entry into a DataItem.
        return new FireBaseSyncLib(app)._analysisRecord(datasets.entrySet().iterator().next());
    }
}
