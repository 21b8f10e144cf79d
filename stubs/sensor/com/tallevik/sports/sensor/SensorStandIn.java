/*
 * Stand-in for the ECG chest sensor, a Bluetooth LE device, under Robolectric (tests and the start
 * command). It advertises the ECG service to the phone's LE scans, answers GATT through
 * Robolectric's BluetoothGatt shadow (ECG service with its notify characteristic, device service
 * with manufacturer, model, hardware, firmware revision and a writable TX power) and, once
 * notifications are enabled, streams a notification every 20 ms: 5 ECG samples (250 a second) from
 * EcgRandom, the accelerometer and the battery level. Everything runs on the main Looper's clock.
 */
package com.tallevik.sports.sensor;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tallevik.sports.utility.EcgRandom;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class SensorStandIn {
    public static final String NAME = "ECG Sensor";
    /** The name a sensor advertises while its bootloader waits for a firmware update. */
    public static final String DFU_NAME = "DfuTarg";
    public static final long ADVERTISING_INTERVAL_MS = 200;
    public static final long NOTIFICATION_INTERVAL_MS = 20;

    private static final UUID ECG_SERVICE = uuid(0x1977);
    private static final UUID ECG_CHARACTERISTIC = uuid(0x1028);
    private static final UUID DEVICE_SERVICE = uuid(0x1975);
    private static final UUID DFU_SERVICE = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
    private static final UUID CCC = uuid(0x2902);

    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final EcgRandom ecgRandom = new EcgRandom();
    private boolean advertising;
    private boolean dfuMode;
    private String firmwareVersion = "1.4";
    private int battery = 90;
    private long samples;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic ecgCharacteristic;
    /** The TX power register: it keeps what the app writes, across connections. */
    private final BluetoothGattCharacteristic txPower = new BluetoothGattCharacteristic(uuid(0x1006),
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

    public SensorStandIn(String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
        setTxPower(4);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** Starts advertising; scans running now or later see it while it is not connected. */
    public void advertise() {
        if (!advertising) {
            advertising = true;
            handler.post(advertiser);
        }
    }

    /** Reboots into the bootloader: drops a connection and advertises the DFU name. */
    public void setDfuMode(boolean dfu) {
        dfuMode = dfu;
        shadowOf(device).setName(dfu ? DFU_NAME : NAME);
        dropConnection();
    }

    /** The firmware revision the next connection reads, e.g. "1.2" for an old one. */
    public void setFirmwareVersion(String version) {
        firmwareVersion = version;
    }

    /** Sets the TX power, e.g. 0 as after a firmware update. */
    public void setTxPower(int power) {
        txPower.setValue(new byte[]{(byte) power});
    }

    public int getTxPower() {
        return txPower.getValue()[0];
    }

    public void setBattery(int percent) {
        battery = percent;
    }

    /** Drops the connection from the sensor's side, as when it goes out of range. */
    public void dropConnection() {
        if (gatt != null && shadowOf(gatt).isConnected())
            shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** The GATT connection the app opened last, or null. */
    public BluetoothGatt getGatt() {
        return gatt;
    }

    private final Runnable advertiser = new Runnable() {
        @Override
        public void run() {
            if (gatt == null || !shadowOf(gatt).isConnected()) {
                BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
                ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -60,
                        SystemClock.elapsedRealtimeNanos());
                for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
                    if (scan.scanCallback() != null && matches(scan, result))
                        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
            handler.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    private static boolean matches(ShadowBluetoothLeScanner.ScanParams scan, ScanResult result) {
        if (scan.scanFilters() == null || scan.scanFilters().isEmpty())
            return true;
        for (ScanFilter filter : scan.scanFilters()) {
            if (filter.matches(result))
                return true;
        }
        return false;
    }

    /** Flags, the ECG service as a 16-bit UUID, and the complete local name. */
    private byte[] advertisement() {
        byte[] name = device.getName().getBytes(StandardCharsets.UTF_8);
        byte[] head = {2, 0x01, 0x06, 3, 0x03, 0x77, 0x19, (byte) (name.length + 1), 0x09};
        byte[] data = Arrays.copyOf(head, head.length + name.length);
        System.arraycopy(name, 0, data, head.length, name.length);
        return data;
    }

    /** Called for each connectGatt of the app: offers the services and connects shortly after. */
    private void onConnectGatt(final BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        if (dfuMode) {
            shadowGatt.addDiscoverableService(new BluetoothGattService(DFU_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        } else {
            BluetoothGattService ecg = new BluetoothGattService(ECG_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            ecgCharacteristic = new BluetoothGattCharacteristic(ECG_CHARACTERISTIC,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            ecgCharacteristic.addDescriptor(new BluetoothGattDescriptor(CCC,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            ecg.addCharacteristic(ecgCharacteristic);
            shadowGatt.allowCharacteristicNotification(ecgCharacteristic);
            shadowGatt.addDiscoverableService(ecg);

            BluetoothGattService info = new BluetoothGattService(DEVICE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            info.addCharacteristic(readable(0x1001, "Stand-in".getBytes(StandardCharsets.UTF_8)));
            info.addCharacteristic(readable(0x1002, "ECG-1".getBytes(StandardCharsets.UTF_8)));
            info.addCharacteristic(readable(0x1003, "1.0".getBytes(StandardCharsets.UTF_8)));
            info.addCharacteristic(readable(0x1004, firmwareVersion.getBytes(StandardCharsets.UTF_8)));
            info.addCharacteristic(txPower);
            shadowGatt.addDiscoverableService(info);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (gatt == newGatt && !shadowOf(newGatt).isClosed()) {
                    shadowOf(newGatt).notifyConnection(device.getAddress());
                    Notifier notifier = new Notifier(newGatt);
                    handler.postAtTime(notifier, notifier.next);
                }
            }
        });
    }

    private static BluetoothGattCharacteristic readable(int shortUuid, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(shortUuid),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        c.setValue(value);
        return c;
    }

    /**
     * Sends one notification every 20 ms while the connection lasts and notifications are on. It
     * keeps its own clock: a tick that runs late (the app's work may move the Looper's clock) is
     * caught up, so the rate stays 250 samples a second.
     */
    private class Notifier implements Runnable {
        private final BluetoothGatt connection;
        private long next = SystemClock.uptimeMillis() + NOTIFICATION_INTERVAL_MS;

        Notifier(BluetoothGatt connection) {
            this.connection = connection;
        }

        @Override
        public void run() {
            ShadowBluetoothGatt shadowGatt = shadowOf(connection);
            if (!shadowGatt.isConnected() || shadowGatt.isClosed())
                return;
            BluetoothGattDescriptor ccc = ecgCharacteristic != null ? ecgCharacteristic.getDescriptor(CCC) : null;
            if (ccc != null && ecgCharacteristic.getService() != null
                    && Arrays.equals(ccc.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                byte[] value = notification();
                ecgCharacteristic.setValue(value);
                shadowGatt.getGattCallback().onCharacteristicChanged(connection, ecgCharacteristic, value);
            }
            next += NOTIFICATION_INTERVAL_MS;
            handler.postAtTime(this, next);
        }
    }

    /**
     * Byte 0 a counter; 1..10 five little-endian samples, bit 15 the electrodes-on flag and the
     * 12-bit ADC count (2400 at full scale, so 1200 is the baseline); 11..16 acc x/y/z; 18 battery.
     */
    private byte[] notification() {
        byte[] value = new byte[19];
        value[0] = (byte) (samples / 5);
        for (int i = 0; i < 5; i++) {
            int adc = (int) Math.round(ecgRandom.getECG() * 4096 / 2400);
            putUint16(value, 1 + 2 * i, 0x8000 | Math.max(0, Math.min(4095, adc)));
            samples++;
        }
        double t = samples / 250.0;
        putUint16(value, 11, 2048 + (int) (40 * Math.sin(t)));
        putUint16(value, 13, 2048 + (int) (40 * Math.cos(t)));
        putUint16(value, 15, 3072);
        value[18] = (byte) battery;
        return value;
    }

    private static void putUint16(byte[] value, int offset, int v) {
        value[offset] = (byte) v;
        value[offset + 1] = (byte) (v >> 8);
    }

    private static UUID uuid(int shortUuid) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortUuid));
    }
}
