/*
 * Talks to the sensor over Bluetooth LE as a shared singleton built on BleManager. During service
 * discovery it looks up the required ECG characteristic and an optional device-information
 * service. initGatt then queues reads of whichever info characteristics exist, followed by
 * enabling ECG notifications. Read results hand the firmware string and the transmit-power byte to
 * the callbacks and globals. Each notification is decoded into five ECG samples, a battery level
 * and three accelerometer axes for ECGManagerCallbacks, and a disconnect clears every cached
 * characteristic so the next connection looks them up afresh.
 */
package com.tallevik.sports;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.tallevik.sports.profile.BleManager;
import com.tallevik.sports.utility.AccData;
import com.tallevik.sports.utility.GlobalVar;
import com.pelnetra.sleep.SleepAlgorithm;

import java.io.UnsupportedEncodingException;
import java.util.Deque;
import java.util.LinkedList;
import java.util.UUID;

public class ECGManager extends BleManager<ECGManagerCallbacks> {
	private static ECGManager managerInstance = null;
	public static final UUID ECG_SERVICE_UUID = UUID.fromString("00001977-0000-1000-8000-00805f9b34fb");
	private static final UUID ECG_CHARACTERISTIC_UUID = UUID.fromString("00001028-0000-1000-8000-00805f9b34fb");

	public static final UUID DEVICE_SERVICE_UUID = UUID.fromString("00001975-0000-1000-8000-00805f9b34fb");
	private static final UUID BLE_UUID_MANUFACTURER_NAME_CHAR = UUID.fromString("00001001-0000-1000-8000-00805f9b34fb");
	private static final UUID BLE_UUID_MODEL_NUMBER_CHAR = UUID.fromString("00001002-0000-1000-8000-00805f9b34fb");
	private static final UUID BLE_UUID_HARDWARE_REVISION_CHAR = UUID.fromString("00001003-0000-1000-8000-00805f9b34fb");
	private static final UUID BLE_UUID_FIRMWARE_REVISION_CHAR = UUID.fromString("00001004-0000-1000-8000-00805f9b34fb");
	public static final UUID BLE_UUID_TX_POWER_CHAR = UUID.fromString("00001006-0000-1000-8000-00805f9b34fb");
	private BluetoothGattCharacteristic mEcgCharacteristic;

	private BluetoothGattCharacteristic	mDeviceInfo_manufacturerName_Characteristic,
										mDeviceInfo_modelNumber_Characteristic,
										mDeviceInfo_hardwareRevision_Characteristic,
										mDeviceInfo_firmwareVersion_Characteristic,
										mDeviceInfo_TxPower_Characteristic;

	/**
	 * Lazily creates the one shared instance under the class lock; only the first caller's context
	 * is used, and later arguments are ignored.
	 */
	public static  synchronized ECGManager getInstance(Context context){
		if(managerInstance == null){
			managerInstance = new ECGManager(context);
		}
		return managerInstance;
	}
	public ECGManager(Context context) {
		super(context);
	}

	@Override
	protected BleManagerGattCallback getGattCallback() {
		return mGattCallback;
	}

	private final BleManagerGattCallback mGattCallback = new BleManagerGattCallback() {
		// Last accepted 12-bit ECG value. It is kept across notifications and stands in for any
		// sample whose top nibble is neither 0 nor 8; it starts at 0.
		int nPrevEcg = 0;
		@Override
		protected Deque<Request> initGatt(final BluetoothGatt gatt) {
			final LinkedList<Request> requests = new LinkedList<>();

			if(mDeviceInfo_manufacturerName_Characteristic != null)
				requests.add(Request.newReadRequest(mDeviceInfo_manufacturerName_Characteristic));
			if(mDeviceInfo_modelNumber_Characteristic != null)
				requests.add(Request.newReadRequest(mDeviceInfo_modelNumber_Characteristic));
			if(mDeviceInfo_hardwareRevision_Characteristic != null)
				requests.add(Request.newReadRequest(mDeviceInfo_hardwareRevision_Characteristic));
			// A missing firmware-revision characteristic is reported through onNeedFirmwareUpdate
			// instead of being read.
			if(mDeviceInfo_firmwareVersion_Characteristic != null) {


				requests.add(Request.newReadRequest(mDeviceInfo_firmwareVersion_Characteristic));



			}

			else
				mCallbacks.onNeedFirmwareUpdate(gatt.getDevice());

			if(mDeviceInfo_TxPower_Characteristic != null)
				requests.add(Request.newReadRequest(mDeviceInfo_TxPower_Characteristic));

			requests.add(Request.newEnableNotificationsRequest(mEcgCharacteristic));
			return requests;
		}

		@Override
		protected boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
			// The connection is accepted only when the ECG characteristic is present; a missing
			// ECG service also triggers onNeedFirmwareUpdate.
			final BluetoothGattService service = gatt.getService(ECG_SERVICE_UUID);
			if (service != null) {
				mEcgCharacteristic = service.getCharacteristic(ECG_CHARACTERISTIC_UUID);
			}else{
				mCallbacks.onNeedFirmwareUpdate(gatt.getDevice());
			}


			return mEcgCharacteristic != null;
		}

		@Override
		protected boolean isOptionalServiceSupported(final BluetoothGatt gatt) {
			// Fills all five info fields from the device service. The return value depends only on
			// the manufacturer-name characteristic, so the others may still be null, which is why
			// initGatt checks each.
			BluetoothGattService service = gatt.getService(DEVICE_SERVICE_UUID);
			if(service != null){
				mDeviceInfo_manufacturerName_Characteristic = service.getCharacteristic(BLE_UUID_MANUFACTURER_NAME_CHAR);
				mDeviceInfo_modelNumber_Characteristic = service.getCharacteristic(BLE_UUID_MODEL_NUMBER_CHAR);
				mDeviceInfo_hardwareRevision_Characteristic = service.getCharacteristic(BLE_UUID_HARDWARE_REVISION_CHAR);
				mDeviceInfo_firmwareVersion_Characteristic = service.getCharacteristic(BLE_UUID_FIRMWARE_REVISION_CHAR);
				mDeviceInfo_TxPower_Characteristic = service.getCharacteristic(BLE_UUID_TX_POWER_CHAR);

			}
			return mDeviceInfo_manufacturerName_Characteristic != null;
		}

		@Override
		protected void onDeviceDisconnected() {
			// Device disconnected. Release the ECG and device info characteristics.
			mEcgCharacteristic = null;
			mDeviceInfo_manufacturerName_Characteristic = null;
			mDeviceInfo_modelNumber_Characteristic = null;
			mDeviceInfo_hardwareRevision_Characteristic = null;
			mDeviceInfo_firmwareVersion_Characteristic = null;
			mDeviceInfo_TxPower_Characteristic = null;
		}

		@Override
		public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
			// Firmware-revision bytes are decoded as UTF-8 and passed on together with the device.
			if(characteristic.getUuid().equals(BLE_UUID_FIRMWARE_REVISION_CHAR)){
				final byte[] data = characteristic.getValue();
				try {
					String firmwareVersion = new String(data, "UTF-8");
					mCallbacks.onFirmWareVersionFound(gatt.getDevice(), firmwareVersion);
				} catch (UnsupportedEncodingException e) {
					Logger.e("TAG_BLE", e.toString());
					e.printStackTrace();
				}
			}
			if(characteristic.getUuid().equals(BLE_UUID_TX_POWER_CHAR))
			{
				// Stores the characteristic and GATT handle globally, then reports the first value
				// byte. Unless that byte equals 4, a set isNeedTxPowerInit flag makes
				// ActivityOtaDfu.onTxPowerChecked(false) run once and clears the flag. An empty
				// value throws on data[0] and is only logged.
				GlobalVar.mTxPowerCharacteristic = characteristic;
				GlobalVar.mBluetoothGatt = gatt;
				final byte[] data = characteristic.getValue();
				try {
					mCallbacks.onTxPowerReceive(data[0]);

					if(data[0] == 4){

					}else{
						if(GlobalVar.isNeedTxPowerInit) {
							ActivityOtaDfu.onTxPowerChecked(false);
							GlobalVar.isNeedTxPowerInit = false;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();

					Logger.e("TAG_BL", e.toString());
				}
			}
		}

		@Override
		public void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// 5 ecg samples at offsets 1..9, acc x/y/z at 11, 13, 15, battery at 18
			try {


				int nEcg;
				float[] ecg = new float[5];
				boolean	bIsEcgON = false;
				// Bit 15 of each sample is the on flag. The top nibble must be 0 or 8, meaning no
				// bits besides the flag in 12..15, or the previous value is reused. Example:
				// 0x8A3F gives flag true and value 0xA3F = 2623, scaled to 2623 × 2400 / 4096 ≈
				// 1536.9 before ecgTransform.
				for(int i = 0;i < 5;i ++){
					nEcg = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1 + 2 * i);
					bIsEcgON = (nEcg & 0x8000) != 0;
					int buffSearch = (nEcg & 0xF000) >> 12;
					if(buffSearch == 0 || buffSearch == 8){
						nEcg = nEcg & 0x0FFF;
						nPrevEcg = nEcg;
					}else{
						nEcg = nPrevEcg & 0x0FFF;
					}
					// Each raw 12-bit sample is reported on its own, before the transformed batch
					// of five.
					mCallbacks.onEcgValueReceived(nEcg, bIsEcgON);
					//ecg
					float fEcgDigit = nEcg * 2400.0f / 4096;
					ecg[i] = SleepAlgorithm.ecgTransform(fEcgDigit);
				}


				for(int i=0; i<1; i++) {
					// bIsEcgON now holds only the fifth sample's flag, and it is passed with the
					// accelerometer data too.
					mCallbacks.onEcgValueReceived(ecg, ecg.length, bIsEcgON);
				}


				//battery
				int nBattery = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 18);
				mCallbacks.onBatteryReceived(nBattery);

				//acc
				int x, y, z;
				// Axes are read as unsigned 16-bit values and passed on without scaling.
				x = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 11);
				y = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 13);
				z = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 15);
				mCallbacks.onAccDataReceived(new AccData(x, y, z), bIsEcgON);
			}catch (Exception e){
				Logger.e("ecgmanager", e.toString());
			}
		}
	};
}
