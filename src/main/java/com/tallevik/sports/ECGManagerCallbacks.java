/*
 * Events that ECGManager delivers from decoded BLE reads and notifications: raw and transformed
 * ECG samples with their on flag, battery, accelerometer, firmware string, TX-power byte and a
 * need for a firmware update.
 */
package com.tallevik.sports;

import android.bluetooth.BluetoothDevice;

import com.tallevik.sports.profile.BleManagerCallbacks;
import com.tallevik.sports.utility.AccData;

public interface ECGManagerCallbacks extends BleManagerCallbacks{
	void onBatteryReceived(int battery);
	void onEcgValueReceived(int EcgValue, boolean bIsEcgOn);
	void onEcgValueReceived(float[] EcgValue, int nSize, boolean bIsEcgOn);
	void onAccDataReceived(AccData accData, boolean bIsEcgOn);
	void onFirmWareVersionFound(BluetoothDevice bluetoothDevice, String firmwareVersion);
	void onTxPowerReceive(byte bTxPower);
	void onNeedFirmwareUpdate(BluetoothDevice bluetoothDevice);


}
