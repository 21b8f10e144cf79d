package com.tallevik.sports;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.tallevik.sports.utility.GlobalVar;

/**
 * Firmware update screen: shows the firmware version the app wants and has the sensor's TX power
 * read again; ECGManager reports a TX power other than 4 through onTxPowerChecked, which sets it
 * back to 4.
 */
public class ActivityOtaDfu extends AppCompatActivity {
    private static final String TAG = "otadfulog";

    /** The screen while it is in front, to show a TX-power result. */
    private static ActivityOtaDfu sShown;
    /** The text of the last TX-power result, 0 for none; shown when the screen comes to the front. */
    private static int sTxPowerResult;

    TextView tv_tx_power;

    /**
     * A sensor in DFU mode advertises a name containing "DFU".
     */
    public static boolean isDfuModeDevice(BluetoothDevice device) {
        String name = device.getName();
        return name != null && name.toUpperCase().contains("DFU");
    }

    /**
     * Called from the Bluetooth thread when a TX-power read has been checked.
     */
    public static void onTxPowerChecked(final boolean isSet) {
        Logger.d(TAG, "onTxPowerChecked: " + isSet);
        if (!isSet) {
            GlobalVar.mTxPowerCharacteristic.setValue(new byte[]{4});
            GlobalVar.mBluetoothGatt.writeCharacteristic(GlobalVar.mTxPowerCharacteristic);
        }
        sTxPowerResult = isSet ? R.string.dfu_tx_power_ok : R.string.dfu_tx_power_reset;
        final ActivityOtaDfu screen = sShown;
        if (screen == null) return;
        screen.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                screen.tv_tx_power.setText(sTxPowerResult);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota_dfu);
        TextView version = findViewById(R.id.tv_firmware_version);
        version.setText(getString(R.string.dfu_firmware_version, String.valueOf(GlobalVar.FIRMWARE_VERSION)));
        tv_tx_power = findViewById(R.id.tv_tx_power);

        sTxPowerResult = 0;
        // the sensor's next TX-power read reports to onTxPowerChecked; a connected one is read now
        GlobalVar.isNeedTxPowerInit = true;
        if (GlobalVar.mDeviceConnected && GlobalVar.mBluetoothGatt != null && GlobalVar.mTxPowerCharacteristic != null)
            GlobalVar.mBluetoothGatt.readCharacteristic(GlobalVar.mTxPowerCharacteristic);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sShown = this;
        if (sTxPowerResult != 0) tv_tx_power.setText(sTxPowerResult);
    }

    @Override
    protected void onPause() {
        if (sShown == this) sShown = null;
        super.onPause();
    }
}
