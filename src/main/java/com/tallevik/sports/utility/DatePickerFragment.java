/*
 * Shows a date picker that opens on today's date. On confirm, it writes the chosen date into
 * et_birthday, updates mBirthday and forwards the callback to the listener. onCreateDialog makes a
 * fresh mBirthday each time, so the kept time of day is when the dialog was built.
 */
package com.tallevik.sports.utility;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.EditText;

import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Static, so one listener is shared by every instance, and setting it on any fragment replaces
     * it for all.
     */
    private static DatePickerDialog.OnDateSetListener mOnDateSetListener;
    public Date mBirthday;
    /**
     * Must be assigned before the user picks a date, because onDateSet writes into it without a
     * null check.
     */
    public EditText et_birthday;

    public void setOnDateSetListener(DatePickerDialog.OnDateSetListener pOnDateSetListener) {
        mOnDateSetListener = pOnDateSetListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mBirthday = new Date();
        final Calendar ca = Calendar.getInstance();
        int year = ca.get(Calendar.YEAR);
        int month = ca.get(Calendar.MONTH);
        int day = ca.get(Calendar.DAY_OF_MONTH);
        return new DatePickerDialog(getActivity(), DatePickerDialog.THEME_DEVICE_DEFAULT_LIGHT, this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker dp, int year, int month, int day) {

        // Calendar months are zero-based, so a picked month value of 2 is shown as 3.
        et_birthday.setText(year + "/" + (month + 1) + "/" + day);
        // keep the time of day, replace year, month and day
        Calendar birthday = Calendar.getInstance();
        birthday.setTime(mBirthday);
        birthday.set(year, month, day);
        mBirthday.setTime(birthday.getTimeInMillis());
        if (mOnDateSetListener != null)
            mOnDateSetListener.onDateSet(dp, year, month, day);
    }

}
