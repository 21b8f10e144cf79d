/*
 * Dialog fragment for picking a time. It opens at the current hour and minute. When the user
 * confirms, it writes the choice as zero-padded HH:mm into mTV_sleep_clock, sets the static
 * mIsWakeUpTimeSetted flag and forwards the callback to the static listener. The flag and the
 * listener are static, so every instance shares them and setOnTimeSetListener replaces the
 * listener for all of them. mTV_sleep_clock must be assigned before a time is confirmed, because
 * the delayed update writes to it.
 */
package com.tallevik.sports.utility;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment
        implements TimePickerDialog.OnTimeSetListener {
    public static boolean mIsWakeUpTimeSetted = false;
    public static TimePickerDialog.OnTimeSetListener mOnTimeSetListener;
    public TextView mTV_sleep_clock;

    /**
     * The last chosen time, encoded as hour*100+minute; for example, 7:05 becomes 705. It starts
     * at 900.
     */
    int nTime = 900;

    public void setOnTimeSetListener(TimePickerDialog.OnTimeSetListener l){
        mOnTimeSetListener = l;
    }

    /**
     * The dialog uses the 24-hour or AM/PM layout according to the device setting.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        
        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hour, minute,
                DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
    	String strTime = "";
    	nTime = hour * 100 + minute;
    	
    	// Pads single-digit values with a leading zero, so hour 7 and minute 5 give 07:05.
    	if(hour < 10)
    		strTime += "0" + hour + ":";
    	else
    		strTime += hour + ":";
    	
    	if(minute < 10)
    		strTime += "0" + minute;
    	else
    		strTime += minute;
    	
    	mIsWakeUpTimeSetted = true;
    	
    	final String finalStrTime = strTime;
        // Posts the text update 500 ms later through a Handler on the calling thread's Looper; the
        // listener below is called immediately, before the text changes.
        new Handler().postDelayed(new Runnable() {
    		public void run() {
    			mTV_sleep_clock.setText(finalStrTime);
    		}
    	}, 500);  	
        
        if(mOnTimeSetListener!=null){
            mOnTimeSetListener.onTimeSet(view, hour, minute);
        }
        
    }
}
