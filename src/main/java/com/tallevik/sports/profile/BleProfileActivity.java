/*
 * Base activity that finds, connects to and tracks one saved BLE sensor, leaving the manager, the
 * scan filter UUID and the UI hooks to subclasses. onCreate runs the subclass hooks in a fixed
 * order, and onResume checks BLE support and whether Bluetooth is on, then reads the saved MAC
 * address. With a saved address it either keeps an existing connection or starts a scan filtered
 * by service UUID. Batched scan results matching that address stop the scan and go to
 * onDeviceSelected, which removes any existing bond and asks the manager to connect. Connection
 * state is shared through the static GlobalVar fields, which the BleManagerCallbacks methods
 * update and the scan restart loop reads.
 */
package com.tallevik.sports.profile;

import android.Manifest.permission;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.tallevik.sports.ActivityOtaDfu;
import com.tallevik.sports.Logger;
import com.tallevik.sports.R;
import com.tallevik.sports.firebase.User;
import com.tallevik.sports.share.AppSharedPreferences;
import com.tallevik.sports.utility.GlobalVar;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * Activity that is used to create all connection logic. New profiles should extend this class in order to initiate connection.
 */
public abstract class BleProfileActivity extends AppCompatActivity implements BleManagerCallbacks {
    private static final String TAG = "BaseProfileActivity";
    protected static final boolean IS_SIMULATE_MODE = false;
    /**
     * Bundle keys used only by onSaveInstanceState and onRestoreInstanceState to carry state
     * across recreation.
     */
    private static final String SIS_DEVICE_NAME = "device_name";
    private static final String SIS_CONNECTION_STATUS = "connection_status";
    private static final String BATTERY = "battery";
    /**
     * Request code for the system Bluetooth enable prompt, matched again in onActivityResult.
     */
    protected static final int REQUEST_ENABLE_BT = 2;

    /**
     * Set in onDeviceSelected from the scan result's name and restored from the saved-state
     * bundle; returned by getDeviceName.
     */
    private String mDeviceName;
    public int battery_level = 0;
    /**
     * Keeps firmwareUpdateDialogForDFUMode from opening a second dialog while one is showing;
     * either dialog button sets it back to false.
     */
    public boolean isShowFirmwareUpdateDialog = false;

    private static final int REQUEST_PERMISSION_REQ_CODE = 34;
    /**
     * Guards against starting a second scan and against stopping a scan that is not running.
     */
    private boolean mIsScanning = false;
    /**
     * Length in milliseconds of each scan window before the timeout in startScan stops it.
     */
    private static final long SCAN_DURATION = 5000;
    /**
     * Saved sensor address read from preferences in getDeviceFromPreference and again for each
     * batched scan result.
     */
    protected String mStrDeviceMacAddress;
    /**
     * Runs the scan timeout and the delayed restarts; onDestroy clears every pending post.
     */
    private final Handler mHandler = new Handler();
    /**
     * Target address that scan results are compared with, ignoring case; while it is null no
     * result is matched.
     */
    protected String mStrScanMacAddress;
    /**
     * Built once in onCreate from getFilterUUID and used as the service UUID in every scan filter.
     */
    private ParcelUuid mUuid;

    /**
     * Called from onResume and getDeviceFromPreference; each result replaces the manager held in
     * GlobalVar.mBleManager.
     */
    protected abstract BleManager<? extends BleManagerCallbacks> initializeManager();

    protected abstract void onDeviceConnecting();

    /**
     * Called by startScan(String) with the target address before the scan begins.
     */
    protected abstract void onDeviceScanning(String macAddress);

    /**
     * Called when preferences hold no saved device, instead of scanning.
     */
    protected abstract void onDeviceNotPaired();

    protected abstract int getDefaultDeviceName();

    protected abstract int getAboutTextId();

    /**
     * Read once in onCreate, before onCreateView, so changing it later does not change the scan
     * filter.
     */
    protected abstract UUID getFilterUUID();

    /**
     * This method should initialize the UI depending on whether the device is connected or not. This method is called when Bluetooth adapter is enabled and after
     * new service has been discovered.
     */
    protected abstract void setDefaultUI();

    /**
     * Looked up in readProfile, so the layout set by the subclass must contain R.id.nav_view for
     * the profile photo to load.
     */
    NavigationView navigationView;

    /**
     * This method should initialize all views. It is called in {@link #onCreate(Bundle savedInstanceState)} before {@link #setUpView()}.
     */
    protected abstract void onCreateView(Bundle savedInstanceState);

    /**
     * Final so that the order stays fixed: onInitialize, the filter UUID, onCreateView, setUpView,
     * onViewCreated, then readProfile, which needs the content view the subclass has already set.
     */
    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        onInitialize(savedInstanceState);
        mUuid = new ParcelUuid(getFilterUUID());
        onCreateView(savedInstanceState);
        setUpView();
        onViewCreated(savedInstanceState);
        readProfile();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Returns true without inflating any items.
        return true;
    }

    /**
     * Called before views are initialized
     *
     * @param savedInstanceState state of the activity
     */
    protected void onInitialize(final Bundle savedInstanceState) {
        // empty implementation
    }

    /**
     * When creating activity, set up the view.
     */
    protected final void setUpView() {

    }

    /**
     * Called when views are initialized
     *
     * @param savedInstanceState
     */
    protected void onViewCreated(final Bundle savedInstanceState) {
        // empty implementation
    }

    /**
     * Loads the stored user and, when one exists, fills the navigation header image from its photo
     * URL with Picasso.
     */
    private void readProfile() {
        navigationView = findViewById(R.id.nav_view);
        try {
            User user = AppSharedPreferences.loadUserProfile(this);
            if (user != null) {
                CircleImageView imageView = navigationView.getHeaderView(0).findViewById(R.id.nav_photo);
                Picasso.with(this).load(user.photo).into(imageView);
            }
        } catch (Exception e) {
            // Any exception from the view lookup or the image load is logged and ignored, so the
            // activity still starts without the photo.
            Logger.e(TAG, "readProfile:" + e.toString());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    // Bluetooth 'ON' 강제화 코드

    @Override
    protected void onResume() {
        // finish() only schedules the close, so the rest of this method still runs after the
        // toast.
        ensureBLESupported();
        // If BLE is not enabled show dialog that will ask user to enable it, otherwise load the saved device
        if (!isBLEEnabled()) {
            showBLEDialog();
        } else {
            getDeviceFromPreference();
        }
        // Runs after the preference lookup, so the manager left in GlobalVar is this one even when
        // getDeviceFromPreference created one a moment before.
        GlobalVar.mBleManager = initializeManager();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Ends the scan and its restarts with the screen.
        stopScan();
        // Must follow stopScan, which always posts a delayed restart; clearing the queue here
        // cancels that restart and the scan timeout.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Connection flag, device name and battery level are written here and read back in
        // onRestoreInstanceState.
        outState.putBoolean(SIS_CONNECTION_STATUS, GlobalVar.mDeviceConnected);
        outState.putString(SIS_DEVICE_NAME, mDeviceName);
        outState.putInt(BATTERY, battery_level);
        Logger.d(TAG, "mDeviceConnected: " + GlobalVar.mDeviceConnected);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Writes the saved flag back into the shared GlobalVar field, so other screens see it too;
        // getBoolean gives false when the key is missing.
        GlobalVar.mDeviceConnected = savedInstanceState.getBoolean(SIS_CONNECTION_STATUS);
        mDeviceName = savedInstanceState.getString(SIS_DEVICE_NAME);
        battery_level = savedInstanceState.getInt(BATTERY);
    }


    /**
     * Disconnects from the sensor.
     */
    public static void disconnect() {
        // Static because it works only through GlobalVar; it does nothing unless the connected
        // flag is set and a manager exists.
        Logger.d(TAG, "disconnect:  mDeviceConnected = " + GlobalVar.mDeviceConnected);
        if (GlobalVar.mDeviceConnected) {
            if (GlobalVar.mBleManager != null)
                GlobalVar.mBleManager.disconnect();
        }
    }

    /**
     * Shown by onDeviceSelected when the chosen device is in DFU mode; the dialog cannot be
     * cancelled, so the user must choose to update, which opens ActivityOtaDfu, or to wait.
     */
    public void firmwareUpdateDialogForDFUMode() {
        try {
            if (isShowFirmwareUpdateDialog) return;
            final Dialog delDlg = new Dialog(BleProfileActivity.this);
            delDlg.setContentView(R.layout.dialog_firmware_update);
            Window window = delDlg.getWindow();
            if (window != null)
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            delDlg.setCancelable(false);
            final Button tryBtn = (Button) delDlg.findViewById(R.id.trybtn);
            final Button laterBtn = (Button) delDlg.findViewById(R.id.laterbtn);
            TextView text = delDlg.findViewById(R.id.txerror);
            text.setText(R.string.monitor_dlg_update_firmware);
            tryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(BleProfileActivity.this, ActivityOtaDfu.class);
                    startActivity(intent);
                    delDlg.dismiss();
                    isShowFirmwareUpdateDialog = false;
                }
            });
            laterBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    delDlg.dismiss();
                    isShowFirmwareUpdateDialog = false;
                }
            });
            delDlg.show();
            isShowFirmwareUpdateDialog = true;
        } catch (Exception ex) {
            // Layout or window errors are logged, and the flag stays false, so a later call can
            // try again.
            Logger.e(TAG, ex.toString());
        }
    }

    /**
     * Callback called when the user has selected a device to connect to in the scanner.
     *
     * @param device        the selected device
     * @param name          the name of the selected device
     */
    public void onDeviceSelected(final BluetoothDevice device, String name) {
        // Reached from a matching scan result; GlobalVar.mBleManager must already be set, which
        // onResume guarantees before any scan starts.
        Logger.d(TAG, "onDeviceSelected: " + device.getAddress() + ", " + device.getName());
        // Devices in DFU mode stop here, before the globals are touched, and get the firmware
        // dialog instead of a connection.
        if (ActivityOtaDfu.isDfuModeDevice(device)) {
            firmwareUpdateDialogForDFUMode();
            return;
        }

        GlobalVar.mBluetoothDevice = device;
        mDeviceName = name;

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Without the Bluetooth service it returns without connecting, but the device and name
        // stored above are kept.
        if (bluetoothManager == null) return;
        Set<BluetoothDevice> pairedDevices = bluetoothManager.getAdapter().getBondedDevices();

        if (pairedDevices.size() > 0) {

            // Any existing bond with the same address, for example AA:BB:CC:DD:EE:FF already
            // paired, is removed before connecting, so the connection starts from an unbonded
            // state.
            for (BluetoothDevice existingDevice : pairedDevices) {

                if (existingDevice.getAddress().equals(device.getAddress())) {
                    unpairDevice(existingDevice);

                }
            }
        }
        GlobalVar.mBleManager.connect(device);
    }

    /**
     * removeBond is not public API, so it is called by reflection; any failure is logged and
     * onDeviceSelected still goes on to connect.
     */
    private void unpairDevice(BluetoothDevice device) {
        try {
            // removeBond is hidden from the public API, so it is called through reflection
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    // Implementation of the BleManagerCallbacks
    @Override
    public void onDeviceConnecting(final BluetoothDevice device) {
        // Passes the callback on to the subclass's parameterless hook.
        onDeviceConnecting();
    }

    @Override
    public void onDeviceConnected(final BluetoothDevice device) {
        Logger.d(TAG, "onDeviceConnected");
        // Once set, showNotificationAndStartScan stops scheduling new scans.
        GlobalVar.mDeviceConnected = true;
    }

    @Override
    public void onDeviceDisconnecting(final BluetoothDevice device) {

    }

    @Override
    public void onDeviceDisconnected(final BluetoothDevice device) {

        GlobalVar.mDeviceConnected = false;
        // Clears the shared flag and closes the manager, which getDeviceFromPreference or onResume
        // replace with a new one.
        GlobalVar.mBleManager.close();
    }

    @Override
    public void onLinkLossOccur(final BluetoothDevice device) {
        // Link loss only clears the flag; unlike onDeviceDisconnected, the manager is not closed.
        GlobalVar.mDeviceConnected = false;
    }

    @Override
    public void onDeviceReady(final BluetoothDevice device) {

    }

    @Override
    public void onDeviceNotSupported(final BluetoothDevice device) {

    }

    @Override
    public void onServicesDiscovered(final BluetoothDevice device, final boolean optionalServicesFound) {
        // Lets the subclass refresh its UI once services are known.
        setDefaultUI();
    }

    @Override
    public void onBondingRequired(final BluetoothDevice device) {
        // Goes through showToast, which posts to the UI thread, so the callback may come from any
        // thread.
        showToast(R.string.bonding);
    }

    @Override
    public void onBonded(final BluetoothDevice device) {
        showToast(R.string.bonded);
    }

    @Override
    public void onHeartRateReceived_From_Device(final BluetoothDevice device, final int heartRate) {

    }

    @Override
    public boolean shouldEnableBatteryLevelNotifications(final BluetoothDevice device) {
        // Battery level notifications are always requested unless a subclass overrides this.
        return true;
    }

    @Override
    public void onError(final BluetoothDevice device, final String message, final int errorCode) {
        Logger.e(TAG, "Error occurred: " + message + ",  error code: " + errorCode);
        // The toast joins message and code, so message "Error" with code 8 shows "Error (8)".
        showToast(message + " (" + errorCode + ")");
    }

    /**
     * Shows a message as a Toast notification. This method is thread safe, you can call it from any thread
     *
     * @param message
     *            a message to be shown
     */
    protected void showToast(final String message) {
        // runOnUiThread runs the toast at once on the UI thread and posts it from any other
        // thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(BleProfileActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows a message as a Toast notification. This method is thread safe, you can call it from any thread
     *
     * @param messageResId
     *            an resource id of the message to be shown
     */
    protected void showToast(final int messageResId) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(BleProfileActivity.this, messageResId, Toast.LENGTH_SHORT).show();
            }
        });
    }


    protected boolean isDeviceConnected() {
        // Asks the manager, not the GlobalVar flag; false when no manager exists yet.
        return GlobalVar.mBleManager != null && GlobalVar.mBleManager.isConnected();
    }

    protected String getDeviceName() {
        return mDeviceName;
    }

    private void ensureBLESupported() {
        // Devices without the BLE system feature get a long toast and the activity closes.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.no_ble, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Returns <code>true</code> if Bluetooth is enabled.
     *
     * @return true if Bluetooth is enabled, false otherwise
     */
    protected boolean isBLEEnabled() {
        // Returns false when there is no Bluetooth service, no adapter, or the adapter is off.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) return false;
        final BluetoothAdapter adapter = bluetoothManager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Shows the Bluetooth enable dialog.
     */
    protected void showBLEDialog() {
        final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The user's answer comes back to onActivityResult under REQUEST_ENABLE_BT.
        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
    }

    /**
     * Sets the target address before scanning, so the batched results have something to match
     * against.
     */
    protected void startScan(String macAddress) {
        onDeviceScanning(macAddress);
        mStrScanMacAddress = macAddress;
        startScan();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only an accepted enable request is handled; if declined, the next onResume shows the
        // prompt again. Because onResume runs after this and looks up the device too, a second
        // startScan returns early while a scan is already running.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            // Bluetooth has been enabled, look up the saved device and scan for it
            setDefaultUI();
            getDeviceFromPreference();
        }
    }

    private void getDeviceFromPreference() {
        mStrDeviceMacAddress = AppSharedPreferences.getDeviceMacAddress(this);
        // The literal string "null" marks that no device has been saved; then no scan is started
        // and the screen shows that no sensor is paired.
        if (!mStrDeviceMacAddress.contentEquals("null")) {
            // isDeviceConnected below queries this newly created manager.
            GlobalVar.mBleManager = initializeManager();
            // If the connected device matches the saved address, the connection is kept and
            // reported again; if the address differs, it disconnects and scans for the saved one;
            // otherwise it scans.
            if (isDeviceConnected()) {
                if (GlobalVar.mBluetoothDevice != null) {
                    Logger.w(TAG, "aready connected with: " + GlobalVar.mBluetoothDevice.getAddress());
                    if (mStrDeviceMacAddress.contentEquals(GlobalVar.mBluetoothDevice.getAddress())) {
                        Logger.w(TAG, "already conneted");
                        onDeviceConnected(GlobalVar.mBluetoothDevice);
                    } else {
                        disconnect();
                        Logger.w(TAG, "disconnect & rescanning with: " + mStrDeviceMacAddress);
                        startScan(mStrDeviceMacAddress);
                    }
                } else {
                    Logger.w(TAG, "isConnect? " + "but GlobalVar.mBluetoothDevice == null, so rescan");
                    startScan(mStrDeviceMacAddress);
                }
            } else {
                Logger.w(TAG, "isNotConnect (!isDeviceConnected()), so rescan");
                startScan(mStrDeviceMacAddress);
            }
        } else {
            onDeviceNotPaired();
        }
    }

    /**
     * Needs API 23 for requestPermissions; errors from the permission check or the scanner are
     * logged and no scan runs.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    protected void startScan() {
        try {
            Logger.d(TAG, "startScan");
            if (mIsScanning)
                return;
            // Without coarse location no scan starts; the permission is requested only when no
            // rationale needs showing, and otherwise nothing happens on this call.
            if(ContextCompat.checkSelfPermission(this, permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if(!ActivityCompat.shouldShowRequestPermissionRationale(this, permission.ACCESS_COARSE_LOCATION)) {
                    requestPermissions(new String[]{permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSION_REQ_CODE);
                }
            } else {
                BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
                // Low latency mode with a 1000 ms report delay delivers results in batches about
                // once a second through onBatchScanResults; hardware batching is turned off.
                ScanSettings settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setReportDelay(1000)
                        .setUseHardwareBatchingIfSupported(false)
                        .build();
                List<ScanFilter> filters = new ArrayList<>();
                ScanFilter.Builder builder = new ScanFilter.Builder().setServiceUuid(mUuid);
                filters.add(builder.build());
                scanner.startScan(filters, settings, scanCallback);
                mIsScanning = true;
                // Stops the scan after SCAN_DURATION if it is still running; stopScan then
                // schedules the next try.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mIsScanning) {
                            stopScan();
                        }
                    }
                }, SCAN_DURATION);
            }
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
    }

    /**
     * With a report delay set, results arrive only as batches, so the single-result and failure
     * callbacks are left empty.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                final String address = result.getDevice().getAddress();
                mStrDeviceMacAddress = AppSharedPreferences.getDeviceMacAddress(BleProfileActivity.this);
                if (mStrScanMacAddress != null) {
                    // Compared in lower case, so "aa:bb:cc:dd:ee:ff" matches "AA:BB:CC:DD:EE:FF";
                    // the scan is stopped before connecting.
                    if (address.toLowerCase().contentEquals(mStrScanMacAddress.toLowerCase())) {
                        stopScan();
                        onDeviceSelected(result.getDevice(), result.getDevice().getName());
                    }
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
        }
    };

    /**
     * Always schedules a restart check, even when no scan was running, so the scan loop goes on
     * until a connection is made.
     */
    private void stopScan() {
        Logger.d(TAG, "stopScan");
        if (mIsScanning) {
            BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
            scanner.stopScan(scanCallback);
            mIsScanning = false;
        }
        // The 1000 ms wait here plus 2000 ms in showNotificationAndStartScan gives a cycle of 5 s
        // scanning and about 3 s paused.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showNotificationAndStartScan();
            }
        }, 1000);
    }


    private void showNotificationAndStartScan() {
        // The flag is checked only at the 1 s mark; if the device connects during the next 2 s,
        // startScan still runs, returning early only if a scan is already running.
        if (!GlobalVar.mDeviceConnected) {
            mHandler.postDelayed(new Runnable() {
                @TargetApi(Build.VERSION_CODES.M)
                @Override
                public void run() {
                    startScan();
                }
            }, 2000);
        }
    }

}
