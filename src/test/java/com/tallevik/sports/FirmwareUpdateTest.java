package com.tallevik.sports;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.tallevik.sports.utility.GlobalVar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class FirmwareUpdateTest extends SensorTestBase {

    /**
     * Old firmware brings the update dialog; its button opens the firmware screen, which sets the
     * sensor's TX power back to 4.
     */
    @Test
    public void oldFirmwareLeadsToTheFirmwareScreen() {
        sensor.setFirmwareVersion("1.2");
        sensor.setTxPower(0);
        ActivityMonitor monitor = connectedMonitor();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.monitor_dlg_update_firmware), text(dialog, R.id.txerror));
        dialog.findViewById(R.id.trybtn).performClick();
        Intent next = shadowOf(monitor).getNextStartedActivity();
        assertEquals(ActivityOtaDfu.class.getName(), next.getComponent().getClassName());

        ActivityOtaDfu dfu = Robolectric.buildActivity(ActivityOtaDfu.class, next).setup().get();
        assertEquals("Firmware version 1.4", text(dfu, R.id.tv_firmware_version));
        run(0);
        assertArrayEquals(new byte[]{4}, shadowOf(sensor.getGatt()).getLatestWrittenBytes());
        assertEquals(4, sensor.getTxPower());
        assertEquals(app.getString(R.string.dfu_tx_power_reset), text(dfu, R.id.tv_tx_power));
    }

    /** A sensor in DFU mode is not connected; the update dialog comes instead. */
    @Test
    public void sensorInDfuModeBringsTheDialog() {
        sensor.setDfuMode(true);
        connectedMonitor();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(GlobalVar.mDeviceConnected);
    }

    /** Old firmware is offered once a run: the next connection brings no dialog. */
    @Test
    public void oldFirmwareIsOfferedOnce() {
        sensor.setFirmwareVersion("1.2");
        connectedMonitor();
        ShadowDialog.getLatestDialog().findViewById(R.id.laterbtn).performClick();
        GlobalVar.mBleManager.disconnect();
        connectedMonitor();
        assertTrue(GlobalVar.mDeviceConnected);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
