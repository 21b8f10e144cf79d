/*
 * Runs one whole sleep recording on the sensor the monitor connected. The first Start press only
 * opens a wake-up time picker. Once a time is set, a second press records for 40 s of main-looper
 * time and a third press stops it. The single dataset in the database is then checked for its
 * type, state and heart rate, and the three Report CSV files named after it are checked for
 * content.
 */
package com.tallevik.sports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Environment;

import com.tallevik.sports.utility.DataItem;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ActivitySleepTest extends SensorTestBase {

    /**
     * Opened on the sensor the monitor connected, it says so; Start asks for the wake-up time
     * first; the night leaves the three CSVs and a sleep dataset.
     */
    @Test
    public void sleepRecordingLeavesTheCsvFilesAndASleepDataset() throws Exception {
        connectedMonitor();
        ActivitySleep sleep = Robolectric.setupActivity(ActivitySleep.class);
        run(0);
        assertEquals("Connected", text(sleep, R.id.tv_state));
        sleep.findViewById(R.id.btn_record).performClick();
        run(0);
        assertEquals("Start", text(sleep, R.id.btn_record));
        // The latest dialog must be the picker that the first press opened, or this cast fails.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(600);
        assertEquals("07:05", text(sleep, R.id.tv_wakeup));

        sleep.findViewById(R.id.btn_record).performClick();
        run(40000);
        sleep.findViewById(R.id.btn_record).performClick();

        // onlyDataset asserts there is exactly one dataset, so a recording saved as two entries
        // fails here.
        DataItem item = onlyDataset();
        assertEquals(DataItem.DATA_TYPE_SLEEP, item.datatype);
        assertFalse(item.nowRecording);
        assertTrue(item.avgHeartRate > 40);
        File dir = new File(Environment.getExternalStorageDirectory(), "Report");
        for (String part : new String[]{"_rri.csv", "_heartrate.csv"})
            assertTrue(part, new File(dir, item.file + part).length() > 0);
        List<String> sleepLines = Files.readAllLines(new File(dir, item.file + "_sleep.csv").toPath());
        assertEquals("time,slpst,hr", sleepLines.get(0));
        assertTrue(sleepLines.size() > 1);
    }
}
