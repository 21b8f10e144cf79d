/*
 * Feeds hand-built notifications straight into ECGManager's GATT callback with a null gatt, so no
 * device or connection is involved. Each ECGManagerCallbacks call is recorded as a string of its
 * name and arguments. The tests compare, in order, the single samples, the scaled float array, the
 * battery level and the motion data against expected text.
 */
package com.tallevik.sports;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

import com.tallevik.sports.utility.AccData;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How ECGManager reads one notification: 5 samples at 1..9, acc at 11, 13, 15, battery at 18. */
@RunWith(RobolectricTestRunner.class)
public class ECGManagerTest {
	private final List<String> received = new ArrayList<>();
	private BluetoothGattCallback gattCallback;

	@Before
	public void setUp() {
		ECGManager manager = new ECGManager(RuntimeEnvironment.getApplication());
		manager.setGattCallbacks((ECGManagerCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[]{ECGManagerCallbacks.class}, (proxy, method, args) -> {
					// Float arrays print through Arrays.toString and AccData prints as x,y,z;
					// other arguments use their toString.
					StringBuilder call = new StringBuilder(method.getName());
					for (Object arg : args)
						call.append(' ').append(arg instanceof float[] ? Arrays.toString((float[]) arg)
								: arg instanceof AccData ? ((AccData) arg).x + "," + ((AccData) arg).y + "," + ((AccData) arg).z : arg);
					received.add(call.toString());
					return null;
				}));
		gattCallback = manager.getGattCallback();
	}

	private void notify(int... bytes) {
		// Built with the UUID the manager is expected to decode as ECG data, with the notify
		// property and no permissions.
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
				UUID.fromString("00001028-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		byte[] value = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			value[i] = (byte) bytes[i];
		characteristic.setValue(value);
		gattCallback.onCharacteristicChanged(null, characteristic);
	}

	/**
	 * Bit 15 is the on flag; a top nibble other than 0 or 8 repeats the last valid sample; the
	 * ADC's mid-scale 2048 reaches the algorithm as 0, full scale 4096 as 1.5.
	 */
	@Test
	public void readsSamplesFlagsMotionAndBattery() {
		notify(0, 0x00, 0x88, 0xBC, 0x3A, 0x00, 0x0C, 0xFF, 0x8F, 0x00, 0x80,
				1, 0, 2, 0, 3, 1, 0, 77);
		assertEquals(Arrays.asList("onEcgValueReceived 2048 true", "onEcgValueReceived 2048 false",
				"onEcgValueReceived 3072 false", "onEcgValueReceived 4095 true", "onEcgValueReceived 0 true",
				"onEcgValueReceived [0.0, 0.0, 0.75, 1.4992676, -1.5] 5 true",
				"onBatteryReceived 77", "onAccDataReceived 1,2,259 true"), received);
	}

	/** A payload that ends after the samples still gives them, but no battery or motion. */
	@Test
	public void shortPayloadGivesOnlyTheSamples() {
		notify(0, 0x00, 0x88, 0x00, 0x88, 0x00, 0x88, 0x00, 0x88, 0x00, 0x88, 1, 0);
		// Five single-sample calls plus the array call make six; a seventh would mean battery or
		// motion was read past the end.
		assertEquals(6, received.size());
		assertEquals("onEcgValueReceived [0.0, 0.0, 0.0, 0.0, 0.0] 5 true", received.get(5));
	}
}
