/*
 * Shows the paired sensor's address, read again on each resume, and opens the scan screen to pair
 * a different one; Up closes this screen.
 */
package com.tallevik.sports;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.tallevik.sports.share.AppSharedPreferences;

/**
 * Shows the paired sensor's address and opens the scan screen to pair another.
 */
public class ActivitySettings extends AppCompatActivity {

    private String TAG = "settings";

    TextView tv_sensor_address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.nav_setting);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tv_sensor_address = findViewById(R.id.tv_sensor_address);
        findViewById(R.id.btn_pair_sensor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scan screen stores the chosen address, and this screen shows it when it
                // resumes.
                startActivity(new Intent(ActivitySettings.this, ActivityScan.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // read on every resume, so a sensor paired meanwhile shows
        String address = AppSharedPreferences.getDeviceMacAddress(this);
        Logger.d(TAG, "sensor: " + address);
        // Both a missing value and the text "null" count as no sensor paired.
        if (address == null || address.contentEquals("null")) {
            tv_sensor_address.setText(R.string.settings_no_sensor);
        } else {
            tv_sensor_address.setText(getString(R.string.settings_sensor_address, address));
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Finishing returns to whichever screen opened this one.
        finish();
        return true;
    }
}
