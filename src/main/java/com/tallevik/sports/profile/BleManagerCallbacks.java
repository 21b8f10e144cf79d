package com.tallevik.sports.profile;

import android.bluetooth.BluetoothDevice;

/**
 * The callback methods from this interface are called when device state changes (Bonded<->Unbonded), or when an error occurred.
 */
public interface BleManagerCallbacks {

    /**
     * Called when the device gets connected.
     *
     * @param device the device that got connected
     */
    void onDeviceConnected(BluetoothDevice device);

    /**
     * Called when the device got disconnected.
     *
     * @param device the device that got disconnected
     */
    void onDeviceDisconnected(BluetoothDevice device);

    /**
     * Called when an unrecoverable error occurred.
     *
     * @param device    the device
     * @param message   the error message
     * @param errorCode error code see the BleManager
     */
    void onError(BluetoothDevice device, String message, int errorCode);

    /**
     * Called when link loss occurred.
     *
     * @param device the device
     */
    void onLinkLossOccur(BluetoothDevice device);

    /**
     * Called when service discovery has finished and primary services has been found.
     *
     * @param device           the device
     * @param optionalServicesFound set to <code>true</code> if there were some optional services supported.
     */
    void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound);

    /**
     * Called when the required services has been found on a device.
     * <p>
     * This is a good place to enable some indications and initialize some services before the device is ready.
     * @param device the device
     */
    void onDeviceReady(BluetoothDevice device);

    /**
     * Called then the device requires bonding to connect with it. The user should confirm pairing request in Notification Bar.
     * @param device the device
     */
    void onBondingRequired(BluetoothDevice device);

    /**
     * Called when the device has been successfully bonded.
     * @param device the device
     */
    void onBonded(BluetoothDevice device);

    /**
     * Called when the notifications for Battery Level characteristic should be enabled.
     * Override this method to return false if you don't need battery level notifications.
     *
     * @param device the bonded device
     * @return <code>true</code> to enable Battery Level notifications.
     **/
    boolean shouldEnableBatteryLevelNotifications(BluetoothDevice device);

    /**
     * Called when the device has started an action, that will return results asynchronously, i.e. connect, disconnect
     *
     * @param device device that's connecting
     */
    void onDeviceConnecting(BluetoothDevice device);

    /**
     * Called when the device has started to disconnect
     *
     * @param device device that's disconnecting
     */
    void onDeviceDisconnecting(BluetoothDevice device);

    /**
     * Called when the device does not have the required services.
     *
     * @param device the device that doesn't support required service
     */
    void onDeviceNotSupported(BluetoothDevice device);

    /**
     * Delivers a heart rate value the manager reads from the device, passed as a plain int.
     * BleProfileActivity's implementation does nothing, so a profile activity that shows or stores
     * readings must override it. The other callbacks here report connection and bonding state.
     * This one carries measurement data and can arrive repeatedly for as long as the device stays
     * connected and keeps sending values.
     */
    void onHeartRateReceived_From_Device(BluetoothDevice device, int aIntHeartRate);
}
