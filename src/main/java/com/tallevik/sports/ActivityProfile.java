/*
 * Loads the stored profile and fills the form; birthday and gender are chosen through a date
 * picker and a dialog rather than typed. mBirthday and mGender hold those choices until Save. Save
 * checks the text fields, copies every value into the loaded User, hands it to updateUserProfile
 * and closes the screen. With no stored profile the screen closes at once.
 */
package com.tallevik.sports;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.tallevik.sports.firebase.User;
import com.tallevik.sports.share.AppSharedPreferences;
import com.tallevik.sports.sync.FireBaseSyncLib;
import com.tallevik.sports.utility.DatePickerFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Shows the stored profile; name, birthday, gender, height and weight can be changed and saved to
 * the database (users/<uid>) and the stored copy.
 */
public class ActivityProfile extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {

    private String TAG = "profile";

    EditText et_username;
    EditText et_birthday;
    EditText et_gender;
    EditText et_height;
    EditText et_weight;

    /**
     * The loaded profile, changed in place by Save before it is sent.
     */
    User mUser;
    /**
     * Pending birthday and gender, set by the picker and dialog and copied into mUser only at
     * Save.
     */
    Date mBirthday;
    int mGender;
    FireBaseSyncLib mFireBaseSync;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        setTitle(R.string.nav_profile);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mFireBaseSync = new FireBaseSyncLib(this);
        mUser = AppSharedPreferences.loadUserProfile(this);
        if (mUser == null) {
            Logger.e(TAG, "no stored profile");
            // The return keeps initGui from reading a null mUser.
            finish();
            return;
        }
        initGui();
    }

    private void initGui() {
        ((TextView) findViewById(R.id.tv_email)).setText(mUser.email);
        et_username = findViewById(R.id.et_username);
        et_username.setText(mUser.name);

        // The birthday is stored as milliseconds since the epoch.
        mBirthday = new Date(mUser.birthday);
        et_birthday = findViewById(R.id.et_birthday);
        // same format as DatePickerFragment writes
        et_birthday.setText(new SimpleDateFormat("yyyy/M/d", Locale.US).format(mBirthday));
        // With no key listener the field takes no typing, only the picker's choice.
        et_birthday.setKeyListener(null);
        et_birthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerFragment date = new DatePickerFragment();
                date.setOnDateSetListener(ActivityProfile.this);
                // The picker writes the chosen date into this field itself, while onDateSet keeps
                // mBirthday in step.
                date.et_birthday = et_birthday;
                date.show(getFragmentManager(), "Date Picker");
            }
        });

        mGender = mUser.gender;
        et_gender = findViewById(R.id.et_gender);
        // Any gender value other than GENDER_FEMAIL shows as male.
        et_gender.setText(mGender == User.GENDER_FEMAIL ? R.string.sign_up_gender_female : R.string.sign_up_gender_male);
        et_gender.setKeyListener(null);
        et_gender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGender();
            }
        });

        et_height = findViewById(R.id.et_height);
        et_height.setText(String.valueOf(mUser.height));
        et_weight = findViewById(R.id.et_weight);
        et_weight.setText(String.valueOf(mUser.weight));

        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });
    }

    /**
     * <h1>gender dialog of the sign-up; a tap on either button sets the gender and closes it</h1>
     */
    public void showGender() {
        final Dialog valdlg = new Dialog(this);
        // getWindow can return null; the transparent background is skipped then.
        if (valdlg.getWindow() != null) {
            valdlg.getWindow().setBackgroundDrawable(
                    new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        valdlg.setContentView(R.layout.dialog_show_gender);
        final RadioButton rbfemale = valdlg.findViewById(R.id.radiofemale);
        final RadioButton rbmale = valdlg.findViewById(R.id.radiomale);
        rbfemale.setChecked(mGender == User.GENDER_FEMAIL);
        rbmale.setChecked(mGender == User.GENDER_MAIL);

        View.OnClickListener clicklisener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons share this listener, so the clicked view tells which one was
                // tapped.
                mGender = v == rbfemale ? User.GENDER_FEMAIL : User.GENDER_MAIL;
                et_gender.setText(v == rbfemale ? R.string.sign_up_gender_female : R.string.sign_up_gender_male);
                valdlg.dismiss();
            }
        };
        rbfemale.setOnClickListener(clicklisener);
        rbmale.setOnClickListener(clicklisener);
        valdlg.show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // Starting from the current birthday keeps its time of day; only the date changes.
        calendar.setTime(mBirthday);
        // The month is zero-based, as DatePicker reports it: 1990, 4, 3 is 3 May 1990.
        calendar.set(year, month, dayOfMonth);
        mBirthday = calendar.getTime();
    }

    /**
     * <h1>a name and whole or decimal numbers for height and weight are needed, as at sign-up</h1>
     */
    private void saveProfile() {
        String name = et_username.getText().toString().trim();
        String strH = et_height.getText().toString();
        String strW = et_weight.getText().toString();
        // A name of only spaces is empty after trim, so it is rejected.
        if (name.length() == 0 || !isNumber(strH) || !isNumber(strW)) {
            Toast.makeText(this, R.string.profile_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        mUser.name = name;
        mUser.birthday = mBirthday.getTime();
        mUser.gender = mGender;
        // Fractions are dropped: "175.8" saves as 175.
        mUser.height = (int) Double.parseDouble(strH);
        mUser.weight = (int) Double.parseDouble(strW);
        Logger.d(TAG, "save profile " + mUser.uid);
        // mUser already holds the new values when it is sent.
        mFireBaseSync.updateUserProfile(mUser);
        Toast.makeText(this, R.string.profile_saved, Toast.LENGTH_SHORT).show();
        finish();
    }

    private boolean isNumber(String input) {
        // "70" and "70.5" pass, while "", "-70", ".5" and "70." fail, so parseDouble in
        // saveProfile cannot throw.
        return input.matches("\\d+(?:\\.\\d+)?");
    }

    @Override
    public boolean onSupportNavigateUp() {
        // back to the screen that opened the profile
        finish();
        return true;
    }
}
