/*
 * Drives the heart-rate monitor screen against the sensor set up by SensorTestBase, advancing time
 * with run() and reading labels with text(). The tests cover connecting to the stored sensor and
 * showing its values, and a ten-second recording that must leave the data files and a finished
 * dataset. They also cover refusing to record without a sensor, restoring the connection flag from
 * saved state, scanning that stops with the destroyed screen, asking for Bluetooth before
 * connecting, and the navigation drawer. GlobalVar.mDeviceConnected is static state shared with
 * the screen, so tests set and check it directly.
 */
package com.tallevik.sports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.view.Menu;

import com.tallevik.sports.share.AppSharedPreferences;
import com.tallevik.sports.utility.DataItem;
import com.tallevik.sports.utility.GlobalVar;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ActivityMonitorTest extends SensorTestBase {

    /** The stored sensor is found and connected; its heart rate and battery are shown. */
    @Test
    public void showsHeartRateAndBatteryOfTheStoredSensor() {
        // The battery level is set before connecting, so the label shows it once connected.
        sensor.setBattery(77);
        ActivityMonitor monitor = connectedMonitor();
        assertEquals("Connected", text(monitor, R.id.tv_state));
        assertEquals("Battery 77 %", text(monitor, R.id.tv_battery));
        // Only a range is checked: the label minus its unit must parse as a number between 40 and
        // 200.
        int hr = Integer.parseInt(text(monitor, R.id.tv_heart_rate).replace(" bpm", ""));
        assertTrue("heart rate " + hr, hr > 40 && hr < 200);
    }

    /** Start and stop leave the five .dat files, a finished exercise dataset of the user and Start. */
    @Test
    public void exerciseRecordingLeavesFilesAndAFinishedDataset() {
        ActivityMonitor monitor = connectedMonitor();
        monitor.findViewById(R.id.btn_record).performClick();
        // The dataset exists as soon as recording starts and stays flagged as recording until the
        // stop click.
        assertTrue(onlyDataset().nowRecording);
        // Ten seconds of simulated time pass between start and stop; the ECG size check below
        // relies on this.
        run(10000);
        monitor.findViewById(R.id.btn_record).performClick();
        assertEquals("Start", text(monitor, R.id.btn_record));

        DataItem item = onlyDataset();
        assertFalse(item.nowRecording);
        assertEquals(DataItem.DATA_TYPE_ATIVTITY, item.datatype);
        assertEquals("u1", item.owner);
        assertEquals(30, item.UserAge);
        assertEquals(55, item.MinHR);
        assertEquals(GlobalVar.FILE_VERSION, item.fileVersion);
        assertTrue(item.maxHeartRate >= item.avgHeartRate && item.avgHeartRate > 40);
        // The files are looked up in Report on external storage and are named after the item's
        // file field.
        File dir = new File(Environment.getExternalStorageDirectory(), "Report");
        for (String part : new String[]{"_ecg.dat", "_hr.dat", "_accel.dat", "_calm_en.dat", "_af.dat"})
            assertTrue(part, new File(dir, item.file + part).exists());
        // all 10 s of ECG at 250 samples a second, 2 bytes each
        assertEquals(5000, new File(dir, item.file + "_ecg.dat").length());
    }

    /** Without a stored sensor the screen says so, and recording is refused. */
    @Test
    public void withoutASensorNothingIsRecorded() {
        ActivityMonitor monitor = Robolectric.setupActivity(ActivityMonitor.class);
        // 8000 ms lets any scanning run its course; with no stored sensor address, the state reads
        // "No sensor paired".
        run(8000);
        assertEquals("No sensor paired", text(monitor, R.id.tv_state));
        monitor.findViewById(R.id.btn_record).performClick();
        // run(0) lets the queued refusal toast be shown before it is read.
        run(0);
        assertEquals("Connect the sensor before recording.", ShadowToast.getTextOfLatestToast());
        assertEquals("Start", text(monitor, R.id.btn_record));
    }

    /** A recreated screen gets back the connection flag it saved. */
    @Test
    public void connectionFlagSurvivesRecreation() {
        ActivityController<ActivityMonitor> controller = Robolectric.buildActivity(ActivityMonitor.class).setup();
        // The flag is true when saved and false before recreating, so only the restored bundle can
        // make it true again.
        GlobalVar.mDeviceConnected = true;
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        GlobalVar.mDeviceConnected = false;
        Robolectric.buildActivity(ActivityMonitor.class).setup(saved);
        assertTrue(GlobalVar.mDeviceConnected);
    }

    /** A screen closed before the stored sensor is found scans no more. */
    @Test
    public void scanningEndsWithTheScreen() {
        AppSharedPreferences.setDeviceMacAddress(app, ADDRESS);
        // The whole lifecycle ends before any time passes, so if scanning went on after destroy
        // the 8 s below would let it connect.
        Robolectric.buildActivity(ActivityMonitor.class).setup().pause().stop().destroy();
        run(8000);
        assertFalse(GlobalVar.mDeviceConnected);
    }

    /** With Bluetooth off the screen asks to turn it on, then connects the stored sensor. */
    @Test
    public void connectsOnceBluetoothIsTurnedOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With Bluetooth off, the screen asks with ACTION_REQUEST_ENABLE instead of connecting.
        shadowOf(adapter).setEnabled(false);
        AppSharedPreferences.setDeviceMacAddress(app, ADDRESS);
        ActivityMonitor monitor = Robolectric.setupActivity(ActivityMonitor.class);
        Intent request = shadowOf(monitor).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        // The adapter is enabled before RESULT_OK is delivered, so the screen can connect once it
        // gets the result.
        shadowOf(adapter).setEnabled(true);
        shadowOf(monitor).receiveResult(request, Activity.RESULT_OK, null);
        run(8000);
        assertEquals("Connected", text(monitor, R.id.tv_state));
    }

    /** Drawer items open their screens; the screen's own item keeps it. */
    @Test
    public void drawerOpensTheOtherScreens() {
        ActivityMonitor monitor = Robolectric.setupActivity(ActivityMonitor.class);
        Menu menu = ((NavigationView) monitor.findViewById(R.id.nav_view)).getMenu();
        // nav_exercise is the screen's own item, so no activity is started.
        menu.performIdentifierAction(R.id.nav_exercise, 0);
        assertNull(shadowOf(monitor).getNextStartedActivity());
        menu.performIdentifierAction(R.id.nav_data, 0);
        assertEquals("com.tallevik.sports.ActivityData", shadowOf(monitor).getNextStartedActivity().getComponent().getClassName());
    }
}
