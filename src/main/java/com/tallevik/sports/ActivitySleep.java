package com.tallevik.sports;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelnetra.sleep.SleepAlgorithm;
import com.pelnetra.sleep.TimedBeat;
import com.tallevik.sports.utility.DataItem;
import com.tallevik.sports.utility.TimePickerFragment;

/**
 * The monitor for a night: after a wake-up time is set, the sleep algorithm writes the session's
 * _sleep.csv, _rri.csv and _heartrate.csv, and its DataItem has datatype 1.
 */
public class ActivitySleep extends ActivityMonitor {
    private static final String TAG = "sleeplog";

    TextView tv_wakeup;

    @Override
    protected int getPage() {
        return 1;
    }

    @Override
    protected int getDataType() {
        return DataItem.DATA_TYPE_SLEEP;
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        super.onCreateView(savedInstanceState);
        tv_wakeup = findViewById(R.id.tv_wakeup);
        tv_wakeup.setVisibility(View.VISIBLE);
        tv_wakeup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker();
            }
        });
    }

    private void showTimePicker() {
        TimePickerFragment picker = new TimePickerFragment();
        picker.mTV_sleep_clock = tv_wakeup;
        picker.show(getFragmentManager(), "timePicker");
    }

    /**
     * A night starts only once the wake-up time is set; until then the time picker opens.
     */
    @Override
    protected void startRecording() {
        if (!TimePickerFragment.mIsWakeUpTimeSetted) {
            showTimePicker();
            return;
        }
        super.startRecording();
    }

    @Override
    protected TimedBeat pushEcg(float[] ecg, int size, double motion) throws Exception {
        return mSleepAlgorithm.pushNewSleepDataAndCalculate(ecg, size);
    }

    @Override
    protected void startFiles(String file) {
        mSleepAlgorithm.setCSVfilename(file);
    }

    /**
     * Releasing the algorithm closes its CSV files; a new one goes on with the live heart rate.
     */
    @Override
    protected void stopFiles() {
        mSleepAlgorithm.release();
        mSleepAlgorithm = new SleepAlgorithm(SleepAlgorithm.DEFAULT_FREQUENCY, true);
        Logger.d(TAG, "sleep files closed");
    }
}
