/*
 * Connects to the stored sensor through BleProfileActivity and shows its state, heart rate and
 * battery. Accelerometer callbacks turn each sample into a motion magnitude, and ECG blocks go
 * with that motion through pushEcg to the algorithm. The beats it returns update the heart-rate
 * view and, while mDataItem is set, go to the writer together with raw samples and motion.
 * startRecording opens the files and sets mDataItem; stopRecording clears it, closes them and
 * writes the finished DataItem. Subclasses change the drawer page, data type, algorithm call and
 * file handling through the protected hooks.
 */
package com.tallevik.sports;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelnetra.sleep.SleepAlgorithm;
import com.pelnetra.sleep.TimedBeat;
import com.tallevik.sports.profile.BleManager;
import com.tallevik.sports.profile.BleProfileActivity;
import com.tallevik.sports.sync.FireBaseSyncLib;
import com.tallevik.sports.utility.AccData;
import com.tallevik.sports.utility.DataItem;
import com.tallevik.sports.utility.EcgFileWriter;
import com.tallevik.sports.utility.GlobalVar;
import com.tallevik.sports.utility.HeartRate;
import com.tallevik.sports.utility.MotionFilter;

import java.util.UUID;

/**
 * Live heart rate and battery of the stored sensor, and exercise recording: the session's files
 * go through EcgFileWriter and its DataItem (datatype 0) to the database. ECG callbacks arrive on
 * the Bluetooth thread, so view work is posted to the UI thread and the algorithm and recording
 * are guarded by mLock.
 */
public class ActivityMonitor extends BleProfileActivity
        implements ECGManagerCallbacks, NavigationView.OnNavigationItemSelectedListener {
    private static final String TAG = "monitorlog";

    /**
     * Bound in onCreateView and changed only on the UI thread, through runOnUiThread when a
     * Bluetooth callback is the caller.
     */
    TextView tv_state, tv_heart_rate, tv_battery;
    Button btn_record;

    /**
     * Sends each session's DataItem to the database twice, once at start and once at stop.
     */
    FireBaseSyncLib mFireBaseSync;
    /**
     * Every use after construction happens under mLock, and samples are written to it only while
     * mDataItem is set.
     */
    EcgFileWriter mEcgFileWriter;
    private final MotionFilter mMotionFilter = new MotionFilter();
    /** Last motion magnitude, passed with the next ECG block. */
    private volatile double mMotion = 0;

    /**
     * Guards mSleepAlgorithm, mDataItem, mHeartRate and the writer, which both the Bluetooth
     * callbacks and the UI thread (record button, onDestroy) touch.
     */
    protected final Object mLock = new Object();
    /**
     * Runs whether or not a session is recorded, so the live heart rate shows; it is nulled in
     * onDestroy, and ECG callbacks check for that.
     */
    protected SleepAlgorithm mSleepAlgorithm;
    /** The session being recorded, null when not recording. */
    protected DataItem mDataItem;
    /**
     * Replaced at each start, and read at stop for the maximum and average.
     */
    private HeartRate mHeartRate;

    /** Index of this screen's drawer item. */
    protected int getPage() {
        // Matches the page numbers in onNavigationItemSelected, where exercise is 0.
        return 0;
    }

    /**
     * Stored as the DataItem's datatype; ActivitySleep returns DATA_TYPE_SLEEP instead.
     */
    protected int getDataType() {
        return DataItem.DATA_TYPE_ATIVTITY;
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_monitor);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // A transparent scrim leaves the content visible while the drawer is open.
        drawer.setScrimColor(Color.TRANSPARENT);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView nav = findViewById(R.id.nav_view);
        nav.setNavigationItemSelectedListener(this);
        // Checks this screen's drawer item and uses its title as the screen title, so getPage must
        // be a valid menu index.
        nav.getMenu().getItem(getPage()).setChecked(true);
        setTitle(nav.getMenu().getItem(getPage()).getTitle());

        tv_state = findViewById(R.id.tv_state);
        tv_heart_rate = findViewById(R.id.tv_heart_rate);
        tv_battery = findViewById(R.id.tv_battery);
        btn_record = findViewById(R.id.btn_record);
        btn_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mDataItem doubles as the recording flag: null starts a session, non-null stops
                // it.
                if (mDataItem == null) startRecording();
                else stopRecording();
            }
        });

        mFireBaseSync = new FireBaseSyncLib(this);
        mEcgFileWriter = new EcgFileWriter(this);
        mSleepAlgorithm = new SleepAlgorithm(SleepAlgorithm.DEFAULT_FREQUENCY, true);
    }

    @Override
    public void onDestroy() {
        // A running session is finished first, so its files close and its DataItem is written as
        // done before the algorithm goes away.
        if (mDataItem != null) stopRecording();
        synchronized (mLock) {
            // Done under the lock, so an ECG block in progress finishes first and every later one
            // returns at the null check.
            mSleepAlgorithm.release();
            mSleepAlgorithm = null;
        }
        super.onDestroy();
    }

    @Override
    protected BleManager<ECGManagerCallbacks> initializeManager() {
        // The manager comes from getInstance, and this screen registers itself as its callback
        // receiver.
        ECGManager manager = ECGManager.getInstance(this);
        manager.setGattCallbacks(this);
        return manager;
    }

    @Override
    protected UUID getFilterUUID() {
        return ECGManager.ECG_SERVICE_UUID;
    }

    @Override
    protected int getDefaultDeviceName() {
        return R.string.monitor_default_device_name;
    }

    @Override
    protected int getAboutTextId() {
        return R.string.monitor_about;
    }

    private void showState(final String state) {
        // Callbacks arrive on the Bluetooth thread, but views may only change on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_state.setText(state);
            }
        });
    }

    @Override
    protected void onDeviceScanning(String macAddress) {
        showState(getString(R.string.monitor_state_scanning, macAddress));
    }

    @Override
    protected void onDeviceConnecting() {
        showState(getString(R.string.monitor_state_connecting));
    }

    @Override
    protected void onDeviceNotPaired() {
        showState(getString(R.string.monitor_state_not_paired));
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        super.onDeviceConnected(device);
        showState(getString(R.string.monitor_state_connected));
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        super.onDeviceDisconnected(device);
        showState(getString(R.string.monitor_state_disconnected));
    }

    @Override
    public void onLinkLossOccur(BluetoothDevice device) {
        super.onLinkLossOccur(device);
        showState(getString(R.string.monitor_state_disconnected));
    }

    @Override
    protected void setDefaultUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_heart_rate.setText(R.string.monitor_no_value);
                tv_battery.setText(R.string.monitor_no_value);
            }
        });
    }

    @Override
    public void onBatteryReceived(final int battery) {
        battery_level = battery;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_battery.setText(getString(R.string.monitor_battery, battery));
            }
        });
    }

    @Override
    public void onEcgValueReceived(int EcgValue, boolean bIsEcgOn) {
        synchronized (mLock) {
            // Single samples are stored only while recording; they never reach the algorithm.
            if (mDataItem != null) mEcgFileWriter.addEcg(EcgValue);
        }
    }

    @Override
    public void onEcgValueReceived(float[] EcgValue, int nSize, boolean bIsEcgOn) {
        TimedBeat beat;
        synchronized (mLock) {
            // After onDestroy the block is dropped.
            if (mSleepAlgorithm == null) return;
            try {
                // mMotion is the latest accelerometer magnitude; it is volatile, so it is read
                // here without its own lock.
                beat = pushEcg(EcgValue, nSize, mMotion);
            } catch (Exception e) {
                // A failing block is logged and skipped, and the view keeps its last value.
                Logger.e(TAG, "pushEcg: " + e.toString());
                return;
            }
            // A null result means no new beat in this block, so there is nothing to show or store.
            if (beat == null) return;
            if (mDataItem != null) {
                // Statistics and files take the beat only while recording; the view gets it either
                // way.
                mHeartRate.heartRateCalc(beat.hr);
                mEcgFileWriter.addHeartRate(beat.hr);
                if (beat.calm >= 0) mEcgFileWriter.addCalmness((float) beat.calm);
                mEcgFileWriter.addAF(beat.isAF);
            }
        }
        // Rounded outside the lock for display, e.g. 72.5 becomes 73 and 72.4 becomes 72.
        final int hr = (int) Math.round(beat.hr);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_heart_rate.setText(getString(R.string.monitor_heart_rate, hr));
            }
        });
    }

    /**
     * Runs the ECG block through the algorithm; called holding mLock.
     */
    protected TimedBeat pushEcg(float[] ecg, int size, double motion) throws Exception {
        // The exercise screen uses the call that also takes motion; ActivitySleep overrides this.
        return mSleepAlgorithm.pushNewDataAndCalculateMotion(ecg, size, motion);
    }

    /** The accelerometer counts of 0 g and of 1 g on each axis. */
    private static final float ACC_ZERO = 2048f, ACC_1G = 1024f;

    /**
     * The motion is the magnitude, in g, of the filtered axes.
     */
    @Override
    public void onAccDataReceived(AccData accData, boolean bIsEcgOn) {
        // Example: a count of 3072 gives (3072 - 2048) / 1024 = 1.0 g before filtering, and 2048
        // gives 0.
        double x = mMotionFilter.HP_x((accData.x - ACC_ZERO) / ACC_1G);
        double y = mMotionFilter.HP_y((accData.y - ACC_ZERO) / ACC_1G);
        double z = mMotionFilter.HP_z((accData.z - ACC_ZERO) / ACC_1G);
        // The magnitude of the filtered vector: axes of 0.3, 0.4 and 0 give 0.5.
        mMotion = Math.sqrt(x * x + y * y + z * z);
        // The write is locked like every other writer call, so it cannot land after stopFiles.
        synchronized (mLock) {
            if (mDataItem != null) mEcgFileWriter.addMotion((float) mMotion);
        }
    }

    @Override
    public void onFirmWareVersionFound(BluetoothDevice bluetoothDevice, String firmwareVersion) {
        Logger.d(TAG, "firmware " + firmwareVersion);
        try {
            // Keeps only digits and dots, so "V2.5" becomes 2.5; "1.2.3", or an empty result,
            // throws NumberFormatException, which is logged below.
            double version = Double.parseDouble(firmwareVersion.replaceAll("[^0-9.]", ""));
            // offered once per app run
            if (version < GlobalVar.FIRMWARE_VERSION && GlobalVar.isNotShowedForFirmwareUpdate) {
                GlobalVar.isNotShowedForFirmwareUpdate = false;
                showFirmwareUpdateDialog();
            }
        } catch (NumberFormatException e) {
            Logger.e(TAG, "firmware version: " + e.toString());
        }
    }

    @Override
    public void onTxPowerReceive(byte bTxPower) {
        Logger.d(TAG, "tx power " + bTxPower);
    }

    @Override
    public void onNeedFirmwareUpdate(BluetoothDevice bluetoothDevice) {
        // A request from the sensor opens the dialog without the once-per-run check.
        showFirmwareUpdateDialog();
    }

    private void showFirmwareUpdateDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                firmwareUpdateDialogForDFUMode();
            }
        });
    }

    /**
     * Starts a session on a connected sensor: opens its files and writes its DataItem with
     * nowRecording set, so the sync service leaves it alone until stopRecording.
     */
    protected void startRecording() {
        // A session needs a connected sensor; otherwise only a toast shows.
        if (!isDeviceConnected()) {
            showToast(R.string.monitor_not_connected);
            return;
        }
        // Called before the age and minimum heart rate below are read from GlobalVar.
        mFireBaseSync.getCurrentMinHR_Age();
        long now = System.currentTimeMillis();
        DataItem item = new DataItem();
        item.datatype = getDataType();
        // The owner is empty when no user is signed in.
        item.owner = GlobalVar.gUser != null ? GlobalVar.gUser.uid : "";
        item.file = SleepAlgorithm.getFilenameFromTime(now);
        // e.g. owner "u1" and file "F" give "u1_F".
        item.datasetId = item.owner + "_" + item.file;
        item.startTime = now;
        item.UserAge = GlobalVar.age;
        item.MinHR = GlobalVar.currentMinHR;
        item.fileVersion = GlobalVar.FILE_VERSION;
        item.nowRecording = true;
        Logger.d(TAG, "start recording " + item.file);
        // Opening the files and setting mDataItem happen in one locked step, so a callback sees
        // either no session or one whose files are open.
        synchronized (mLock) {
            mHeartRate = new HeartRate();
            startFiles(item.file);
            mDataItem = item;
        }
        // This first write has nowRecording true.
        mFireBaseSync.addOrUpdateDataIndexToFirebase(item);
        btn_record.setText(R.string.monitor_stop);
    }

    /**
     * Closes the session's files and writes its DataItem again, finished, for the sync service
     * to upload.
     */
    protected void stopRecording() {
        DataItem item;
        synchronized (mLock) {
            // Clearing mDataItem and closing the files under the lock means no callback can write
            // to a closed writer.
            item = mDataItem;
            mDataItem = null;
            stopFiles();
            // Both values are 0 when getAllTime is 0, which also keeps the average from dividing
            // by zero; a sum of 7200 over 100 gives 72.
            item.maxHeartRate = mHeartRate.getAllTime() > 0 ? (long) mHeartRate.mHeartRateMax : 0;
            item.avgHeartRate = mHeartRate.getAllTime() > 0
                    ? Math.round(mHeartRate.mHeartRateSum / mHeartRate.getAllTime()) : 0;
        }
        item.duration = System.currentTimeMillis() - item.startTime;
        item.nowRecording = false;
        Logger.d(TAG, "stop recording " + item.file + ", " + item.duration + " ms");
        // The second write carries the same datasetId, now with the duration and nowRecording
        // false.
        mFireBaseSync.addOrUpdateDataIndexToFirebase(item);
        btn_record.setText(R.string.monitor_start);
    }

    /** Opens the session's files; called holding mLock. */
    protected void startFiles(String file) {
        // ActivitySleep overrides this to hand the name to the algorithm instead.
        mEcgFileWriter.start(file);
    }

    /** Closes the session's files; called holding mLock. */
    protected void stopFiles() {
        mEcgFileWriter.stop();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // The page is pushed on GlobalVar.pageStack; a null screen means no screen opens.
        int page = -1;
        Class<?> screen = null;
        if (id == R.id.nav_exercise) {
            page = 0;
            screen = ActivityMonitor.class;
        } else if (id == R.id.nav_sleep) {
            page = 1;
            screen = ActivitySleep.class;
        } else if (id == R.id.nav_data) {
            page = 2;
            screen = ActivityData.class;
        } else if (id == R.id.nav_profile) {
            page = 3;
            screen = ActivityProfile.class;
        } else if (id == R.id.nav_setting) {
            page = 4;
            screen = ActivitySettings.class;
        } else if (id == R.id.nav_exit) {
            // Exit sends the task back, finishes every activity of the affinity and ends the
            // process.
            moveTaskToBack(true);
            finishAffinity();
            finish();
            System.exit(0);
        }
        // this screen's own item keeps it
        if (screen != null && screen != getClass()) {
            // The page index is pushed only when the screen changes.
            GlobalVar.pageStack.add(page);
            startActivity(new Intent(this, screen));
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawers();
        // The drawer closes for every item, and returning true marks the item as handled.
        return true;
    }
}
