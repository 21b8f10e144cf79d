/*
 * Connects ECGManager to a SensorStandIn device and records the order of its callbacks through a
 * dynamic proxy of ECGManagerCallbacks. Each test advances the main looper so queued GATT steps
 * run, then compares the recorded event list. The cases are the full connect sequence with its
 * sample rate, link loss against user disconnect, a sensor without the ECG service, and bond
 * broadcasts filtered by device.
 */
package com.tallevik.sports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.os.Looper;

import com.tallevik.sports.sensor.SensorStandIn;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The connection steps of BleManager, driven through ECGManager by the sensor stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {
	/**
	 * Characteristic looked up under ECGManager.ECG_SERVICE_UUID to check whether its first
	 * descriptor has notifications enabled.
	 */
	private static final UUID ECG = UUID.fromString("00001028-0000-1000-8000-00805f9b34fb");
	private final List<String> events = new ArrayList<>();
	private SensorStandIn sensor;
	private ECGManager manager;
	/**
	 * Counts only onEcgValueReceived calls whose first argument is an Integer, so the float-array
	 * form is not counted.
	 */
	private int samples;

	@Before
	public void setUp() {
		sensor = new SensorStandIn("C0:11:22:33:44:55");
		manager = new ECGManager(RuntimeEnvironment.getApplication());
		manager.setGattCallbacks((ECGManagerCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[]{ECGManagerCallbacks.class}, (proxy, method, args) -> {
					String name = method.getName();
					// Device-info and ready callbacks are logged with their last argument, unless
					// that argument is the device. They also get " notifying" if the ECG
					// descriptor is already enabled at that moment, which is how the test proves
					// notifications are on before onDeviceReady. The onEcg, onBattery and onAcc
					// data callbacks are dropped.
					if (name.equals("onEcgValueReceived") && args[0] instanceof Integer)
						samples++;
					else if (name.startsWith("onFirmWare") || name.startsWith("onTxPower") || name.equals("onDeviceReady"))
						events.add(name + (args[args.length - 1] instanceof BluetoothDevice ? "" : " " + args[args.length - 1])
								+ (notificationsOn() ? " notifying" : ""));
					else if (!name.startsWith("onEcg") && !name.startsWith("onBattery") && !name.startsWith("onAcc"))
						events.add(name);
					// Methods returning boolean get true, because returning null for a primitive
					// boolean would throw when unboxed.
					return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
				}));
	}

	private boolean notificationsOn() {
		// A null gatt means no connection yet. Once the gatt is set, the lookup assumes the
		// service, the characteristic and a first descriptor all exist.
		return sensor.getGatt() != null && Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
				sensor.getGatt().getService(ECGManager.ECG_SERVICE_UUID).getCharacteristic(ECG).getDescriptors().get(0).getValue());
	}

	private void run(long ms) {
		// idleFor advances the main looper's clock and runs every task due within ms; run(0) only
		// drains tasks already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Reads the device info one by one, then enables notifications, then is ready; 250 samples a second follow. */
	@Test
	public void readsThenEnablesNotificationsThenIsReady() {
		manager.connect(sensor.getDevice());
		run(0);
		assertTrue(manager.isConnected());
		assertEquals(Arrays.asList("onDeviceConnecting", "onDeviceConnected", "onServicesDiscovered",
				"onFirmWareVersionFound 1.4", "onTxPowerReceive 4", "onDeviceReady notifying"), events);
		run(1000);
		assertEquals(250, samples);
	}

	/** A drop from the sensor's side is a link loss; the user's disconnect is a disconnect. */
	@Test
	public void linkLossUnlessTheUserDisconnects() {
		manager.connect(sensor.getDevice());
		run(0);
		events.clear();
		// The link-loss event is expected at once, before the looper is advanced.
		sensor.dropConnection();
		assertEquals(Arrays.asList("onLinkLossOccur"), events);
		assertFalse(manager.isConnected());

		manager.connect(sensor.getDevice());
		run(0);
		events.clear();
		manager.disconnect();
		assertEquals(Arrays.asList("onDeviceDisconnecting", "onDeviceDisconnected"), events);
		assertFalse(manager.isConnected());
	}

	/**
	 * A sensor in DFU mode lacks the ECG service: firmware update needed, not supported, disconnected;
	 * also after an ECG connection of the same manager.
	 */
	@Test
	public void sensorWithoutEcgServiceIsNotSupported() {
		manager.connect(sensor.getDevice());
		run(0);
		manager.disconnect();
		events.clear();
		sensor.setDfuMode(true);
		manager.connect(sensor.getDevice());
		run(0);
		assertEquals(Arrays.asList("onDeviceConnecting", "onDeviceConnected", "onNeedFirmwareUpdate",
				"onDeviceNotSupported", "onDeviceDisconnecting", "onDeviceDisconnected"), events);
	}

	/** Bond state changes of the connected sensor, and only of it, reach the callbacks. */
	@Test
	public void bondingOfTheSensorIsReported() {
		manager.connect(sensor.getDevice());
		run(0);
		events.clear();
		// A bonding broadcast for a different address comes first and must add no event.
		bond(new SensorStandIn("C0:11:22:33:44:66").getDevice(), BluetoothDevice.BOND_BONDING);
		bond(sensor.getDevice(), BluetoothDevice.BOND_BONDING);
		bond(sensor.getDevice(), BluetoothDevice.BOND_BONDED);
		assertEquals(Arrays.asList("onBondingRequired", "onBonded"), events);
	}

	private void bond(BluetoothDevice device, int state) {
		// The bond change reaches the manager only as this system broadcast carrying device and
		// state extras; run(0) delivers it.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
		run(0);
	}
}
