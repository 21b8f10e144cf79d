/*
 * Scans for sensors advertising the ECG service while the screen is in front, starting in onResume
 * and stopping in onPause. Each device is listed once, and mDevices and the adapter rows grow
 * together, so a row's position is its device's index. Tapping a row stops the scan, stores that
 * device's address as the sensor, and replaces this screen with the monitor.
 */
package com.tallevik.sports;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tallevik.sports.share.AppSharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * Lists the sensors advertising the ECG service; the one tapped is stored as the user's sensor
 * and the monitor opens.
 */
public class ActivityScan extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = "scanlog";

    /**
     * Kept in the same order as the adapter rows, so a position from onItemClick indexes it.
     */
    private final ArrayList<BluetoothDevice> mDevices = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    /**
     * Keeps start and stop from running twice, and keeps onPause from stopping a scan that failed
     * to start.
     */
    private boolean mIsScanning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        setTitle(R.string.scan_title);

        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listView = findViewById(R.id.lv_devices);
        listView.setEmptyView(findViewById(R.id.tv_scan_empty));
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        startScan();
    }

    @Override
    protected void onPause() {
        stopScan();
        super.onPause();
    }

    private void startScan() {
        if (mIsScanning) return;
        try {
            // Low latency finds sensors quickly while the list is on screen.
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            List<ScanFilter> filters = Collections.singletonList(new ScanFilter.Builder()
                    .setServiceUuid(new ParcelUuid(ECGManager.ECG_SERVICE_UUID)).build());
            BluetoothLeScannerCompat.getScanner().startScan(filters, settings, mScanCallback);
            // Set only when startScan did not throw, so a failed start is tried again at the next
            // resume.
            mIsScanning = true;
        } catch (Exception e) {
            // e.g. Bluetooth is off
            Logger.e(TAG, "startScan: " + e.toString());
        }
    }

    private void stopScan() {
        if (!mIsScanning) return;
        // Cleared first, so a stop that throws still counts as stopped.
        mIsScanning = false;
        try {
            BluetoothLeScannerCompat.getScanner().stopScan(mScanCallback);
        } catch (Exception e) {
            Logger.e(TAG, "stopScan: " + e.toString());
        }
    }

    /**
     * Results come through the scanner's handler on the main thread; each sensor is listed once.
     */
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            addDevice(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results)
                addDevice(result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Logger.e(TAG, "onScanFailed: " + errorCode);
        }
    };

    private void addDevice(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        // Devices are matched by address, so a repeated advertisement is ignored.
        for (BluetoothDevice known : mDevices) {
            if (known.getAddress().equals(device.getAddress())) return;
        }
        String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
        // Advertisements without a name show a placeholder.
        if (name == null) name = getString(R.string.scan_unknown_device);
        Logger.d(TAG, "found " + name + " " + device.getAddress());
        mDevices.add(device);
        // The row shows the name and the address on two lines.
        mAdapter.add(name + "\n" + device.getAddress());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Stopped here so no new result arrives while the screen is left; onPause then finds it
        // already stopped.
        stopScan();
        String address = mDevices.get(position).getAddress();
        Logger.d(TAG, "paired with " + address);
        AppSharedPreferences.setDeviceMacAddress(this, address);
        startActivity(new Intent(this, ActivityMonitor.class));
        // Finished, so going back from the monitor does not return to the scan.
        finish();
    }
}
