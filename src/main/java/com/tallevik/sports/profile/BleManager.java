/*
 * Drives one Bluetooth LE GATT connection through connect, service discovery, a queue of setup
 * requests and disconnect, reporting each step to the callbacks given to setGattCallbacks, which
 * must be set before connect. The inner BleManagerGattCallback receives the system's GATT events.
 * It checks the profile's services, takes the request queue from initGatt and runs it strictly one
 * request at a time: each completed read or descriptor write starts the next. A bond-state
 * receiver, registered in connect and removed in close, lets a request that failed for lack of
 * authentication run again once the device is bonded.
 */
package com.tallevik.sports.profile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tallevik.sports.Logger;

import java.util.Deque;
import java.util.UUID;

/**
 * Connects one GATT device, discovers its services, runs the profile's init requests one by one
 * and reports each step to the {@link BleManagerCallbacks}. Profiles extend it and give their
 * {@link BleManagerGattCallback}.
 */
public abstract class BleManager<E extends BleManagerCallbacks> {
    private static final String TAG = "BleManager";
    /**
     * The client characteristic configuration descriptor; run writes ENABLE_NOTIFICATION_VALUE to
     * it to turn notifications on.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final String ERROR_CONNECTION_STATE_CHANGE = "Error on connection state change";
    public static final String ERROR_DISCOVERY_SERVICE = "Error on discovering services";
    public static final String ERROR_AUTH_ERROR_WHILE_BONDED = "Phone has lost bonding information";
    public static final String ERROR_READ_CHARACTERISTIC = "Error on reading characteristic";
    public static final String ERROR_WRITE_DESCRIPTOR = "Error on writing descriptor";

    private final Context mContext;
    protected E mCallbacks;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothDevice mBluetoothDevice;
    /**
     * Set only by a successful connected state change and cleared on disconnect or close; connect
     * returns early while it is true.
     */
    private boolean mConnected;
    /**
     * Distinguishes a requested disconnect from link loss in onConnectionStateChange. It is reset
     * by each connect.
     */
    private boolean mUserDisconnected;
    private boolean mReceiverRegistered;
    /**
     * Null outside the setup phase. It is set from initGatt after discovery and nulled when it
     * runs empty, on disconnect and on close, so nextRequest then does nothing.
     */
    private Deque<Request> mInitQueue;
    /** The request in progress, run again once bonding ends when it failed for authentication. */
    private Request mRequest;
    /**
     * While set, the queue is stalled, because onRequestDone returned without starting the next
     * request.
     */
    private boolean mWaitingForBond;

    private final BroadcastReceiver mBondingBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Bond broadcasts are system-wide, so only those for the device being connected are
            // handled.
            if (device == null || mBluetoothDevice == null || !device.getAddress().equals(mBluetoothDevice.getAddress()))
                return;
            final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
            Logger.d(TAG, "bond state: " + bondState);
            // Other states, such as BOND_NONE, are only logged.
            if (bondState == BluetoothDevice.BOND_BONDING) {
                mCallbacks.onBondingRequired(device);
            } else if (bondState == BluetoothDevice.BOND_BONDED) {
                mCallbacks.onBonded(device);
                // Runs the same request again rather than polling the queue; its completion then
                // continues the queue as usual.
                if (mWaitingForBond && mRequest != null) {
                    mWaitingForBond = false;
                    getGattCallback().run(mRequest);
                }
            }
        }
    };

    public BleManager(final Context context) {
        // Uses the application context when there is one for the receiver and connectGatt, and
        // falls back to the given context otherwise.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setGattCallbacks(final E callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * The profile's GATT callback; the same instance for every connection.
     */
    protected abstract BleManagerGattCallback getGattCallback();

    /**
     * Does nothing while connected. A GATT object left from an earlier attempt is closed first,
     * and the receiver is registered only once however often connect is called. autoConnect is
     * false; the outcome arrives in onConnectionStateChange.
     */
    public void connect(final BluetoothDevice device) {
        if (mConnected)
            return;
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        if (!mReceiverRegistered) {
            mContext.registerReceiver(mBondingBroadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
            mReceiverRegistered = true;
        }
        mUserDisconnected = false;
        mBluetoothDevice = device;
        mCallbacks.onDeviceConnecting(device);
        Logger.d(TAG, "connectGatt: " + device.getAddress());
        mBluetoothGatt = device.connectGatt(mContext, false, getGattCallback());
    }

    /**
     * Returns true only when a disconnect was issued. The flag is set either way, so a later
     * disconnected state change counts as requested and closes everything.
     */
    public boolean disconnect() {
        mUserDisconnected = true;
        if (mConnected && mBluetoothGatt != null) {
            mCallbacks.onDeviceDisconnecting(mBluetoothGatt.getDevice());
            mBluetoothGatt.disconnect();
            return true;
        }
        return false;
    }

    /**
     * Undoes connect: it removes the receiver, releases the GATT object and resets the shared
     * state. A second call finds both guards false and only resets the fields.
     */
    public void close() {
        if (mReceiverRegistered) {
            mContext.unregisterReceiver(mBondingBroadcastReceiver);
            mReceiverRegistered = false;
        }
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        mConnected = false;
        mInitQueue = null;
        mRequest = null;
        mBluetoothDevice = null;
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * One step of the init queue: a read, or enabling notifications through the CCC descriptor.
     */
    protected static final class Request {
        private final boolean mRead;
        private final BluetoothGattCharacteristic mCharacteristic;

        private Request(final boolean read, final BluetoothGattCharacteristic characteristic) {
            mRead = read;
            mCharacteristic = characteristic;
        }

        public static Request newReadRequest(final BluetoothGattCharacteristic characteristic) {
            return new Request(true, characteristic);
        }

        public static Request newEnableNotificationsRequest(final BluetoothGattCharacteristic characteristic) {
            return new Request(false, characteristic);
        }
    }

    protected abstract class BleManagerGattCallback extends BluetoothGattCallback {

        /**
         * Returns the requests run one by one after service discovery; called after both service checks.
         */
        protected abstract Deque<Request> initGatt(final BluetoothGatt gatt);

        /**
         * Checked first after discovery; false reports onDeviceNotSupported and disconnects before
         * initGatt is called.
         */
        protected abstract boolean isRequiredServiceSupported(final BluetoothGatt gatt);

        /**
         * Its result reaches onServicesDiscovered as the optional-services flag; by default no
         * optional services are reported.
         */
        protected boolean isOptionalServiceSupported(final BluetoothGatt gatt) {
            return false;
        }

        /**
         * Called after the device disconnected, to release its characteristics.
         */
        protected abstract void onDeviceDisconnected();

        /**
         * Called only for successful reads; the three-argument override below handles the status.
         */
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        }

        public void onCharacteristicNotified(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        }

        @Override
        public final void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            Logger.d(TAG, "onConnectionStateChange: status " + status + ", state " + newState);
            // Example: status GATT_SUCCESS with STATE_CONNECTED marks the link up and starts
            // discovery, whose result arrives in onServicesDiscovered.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                mConnected = true;
                mCallbacks.onDeviceConnected(gatt.getDevice());
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Captured before the reset so that three cases can be told apart: a requested
                // disconnect, the loss of an established link, and a connection that never came
                // up.
                final boolean wasConnected = mConnected;
                mConnected = false;
                mInitQueue = null;
                mRequest = null;
                if (mUserDisconnected) {
                    mCallbacks.onDeviceDisconnected(gatt.getDevice());
                    // close releases the GATT object and the receiver, so the next connect sets
                    // both up again.
                    close();
                } else if (wasConnected) {
                    mCallbacks.onLinkLossOccur(gatt.getDevice());
                } else {
                    mCallbacks.onError(gatt.getDevice(), ERROR_CONNECTION_STATE_CHANGE, status);
                }
                // Runs in every disconnected case, after the callbacks, so the profile can drop
                // the old session's characteristics.
                onDeviceDisconnected();
            } else {
                // Any other combination, e.g. STATE_CONNECTED with a failed status, is only
                // reported as an error.
                mCallbacks.onError(gatt.getDevice(), ERROR_CONNECTION_STATE_CHANGE, status);
            }
        }

        @Override
        public final void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mCallbacks.onError(gatt.getDevice(), ERROR_DISCOVERY_SERVICE, status);
                return;
            }
            if (!isRequiredServiceSupported(gatt)) {
                Logger.w(TAG, "required service not supported");
                mCallbacks.onDeviceNotSupported(gatt.getDevice());
                // Goes through disconnect so that the resulting state change is treated as
                // requested and closes the manager.
                disconnect();
                return;
            }
            final boolean optionalServicesFound = isOptionalServiceSupported(gatt);
            mCallbacks.onServicesDiscovered(gatt.getDevice(), optionalServicesFound);
            // Replaces any earlier queue. nextRequest then starts the first request, or reports
            // onDeviceReady at once when the queue is empty.
            mInitQueue = initGatt(gatt);
            nextRequest();
        }

        @Override
        public final void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            // A failed read skips the hook but still goes through onRequestDone, which reports it
            // and moves on.
            if (status == BluetoothGatt.GATT_SUCCESS)
                onCharacteristicRead(gatt, characteristic);
            onRequestDone(gatt, ERROR_READ_CHARACTERISTIC, status);
        }

        @Override
        public final void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            // Descriptor writes come only from notification requests; they have no profile hook
            // and only advance the queue.
            onRequestDone(gatt, ERROR_WRITE_DESCRIPTOR, status);
        }

        @Override
        public final void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            onCharacteristicNotified(gatt, characteristic);
        }

        /**
         * A request failing for authentication on an unbonded device waits for the bond the system
         * starts, then runs again; other failures are reported and the queue goes on.
         */
        private void onRequestDone(final BluetoothGatt gatt, final String error, final int status) {
            // Both authentication and encryption failures count as a bonding problem. After the
            // early return only the bond broadcast can resume the queue, and mRequest still holds
            // the failed request for it.
            if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION || status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION) {
                if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_BONDED) {
                    mWaitingForBond = true;
                    return;
                }
                // The device is already bonded and the request is still refused, so waiting for a
                // bond cannot help: the error is reported and the queue moves on.
                mCallbacks.onError(gatt.getDevice(), ERROR_AUTH_ERROR_WHILE_BONDED, status);
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                mCallbacks.onError(gatt.getDevice(), error, status);
            }
            nextRequest();
        }

        private void nextRequest() {
            final Deque<Request> queue = mInitQueue;
            // poll gives null on an empty queue, so mRequest is null after the last request.
            mRequest = queue != null ? queue.poll() : null;
            if (mRequest != null) {
                run(mRequest);
            } else if (queue != null) {
                // Nulling the queue before the callback means onDeviceReady fires once per setup,
                // even if nextRequest is called again.
                mInitQueue = null;
                mCallbacks.onDeviceReady(mBluetoothDevice);
            }
        }

        /**
         * Starts the request; one that cannot start is skipped.
         */
        private void run(final Request request) {
            // The GATT object is null after close; then nothing starts and the request is skipped.
            final BluetoothGatt gatt = mBluetoothGatt;
            final BluetoothGattCharacteristic characteristic = request.mCharacteristic;
            boolean started = false;
            if (gatt != null && characteristic != null) {
                if (request.mRead) {
                    started = gatt.readCharacteristic(characteristic);
                } else {
                    final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
                    // Enabling notifications needs both the local switch and the descriptor write
                    // on the device. A characteristic without the descriptor is skipped.
                    if (descriptor != null && gatt.setCharacteristicNotification(characteristic, true)) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        started = gatt.writeDescriptor(descriptor);
                    }
                }
            }
            // Each skipped request calls nextRequest directly, so a run of requests that cannot
            // start is worked through in one call chain. The chain ends when a request starts or
            // when the queue runs empty and reports onDeviceReady.
            if (!started) {
                Logger.w(TAG, "request not started: " + (characteristic != null ? characteristic.getUuid() : null));
                nextRequest();
            }
        }
    }
}
