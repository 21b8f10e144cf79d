/*
 * Acts as the launch screen: it requests any missing Bluetooth, storage, location and body-sensor
 * permissions, makes sure a GPS or network location provider is on, and then routes to the login
 * screen or, when a stored user profile exists, starts FireBaseSyncService and opens
 * ActivityMonitor. Control runs from _checkPermission to either the permission result callback or
 * a delayed checkLocationEnabled, and from there to openMainPage. Coming back from the location
 * settings screen re-enters checkLocationEnabled. Denying any permission or declining the location
 * dialog finishes the activity.
 */
package com.tallevik.sports;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.tallevik.sports.share.AppSharedPreferences;
import com.tallevik.sports.sync.FireBaseSyncService;
import com.tallevik.sports.utility.GlobalVar;

import java.util.ArrayList;

public class ActivitySplash extends AppCompatActivity {

	/**
	 * Request codes; each must match the case that handles its result in
	 * onRequestPermissionsResult or onActivityResult.
	 */
	private static final int REQUEST_PERMISSION_REQ_CODE = 34;
	private static final int ACTIVITY_RESULT_GOOGLE_LOCATION_CODE = 2234;
	/**
	 * Delay in milliseconds before the location check when no permission prompt is shown.
	 */
	private static final int SPLASH_DISPLAY_TIME = 3000;
	String TAG = "splash_log";
	// Bound to the main looper; onDestroy drops the pending splash delay.
	private final Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);
		_checkPermission();

		// Caches the stored profile globally; openMainPage loads it again on its own to pick the
		// next screen.
		GlobalVar.gUser = AppSharedPreferences.loadUserProfile(this);
	}

	@Override
	protected void onDestroy() {
		// Removing the delayed post keeps checkLocationEnabled from showing a dialog or starting
		// an activity after this activity is gone.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

		switch (requestCode){
			case REQUEST_PERMISSION_REQ_CODE:
				boolean isAllPermissionGranted = true;

				// Bounded by both arrays. If grantResults comes back empty, the loop does not run
				// and the flag stays true, so the flow goes on to the location check.
				for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
					if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
						isAllPermissionGranted = false;
						break;
					}
				}

				// A granted request skips the splash delay and checks location at once.
				if(isAllPermissionGranted){
					checkLocationEnabled();
				}else{
					finish();
				}

				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The result code is not examined: after the settings screen closes, the providers are
		// simply checked again, and the dialog reappears while both are still off.
		switch (requestCode){
			case ACTIVITY_RESULT_GOOGLE_LOCATION_CODE:
				checkLocationEnabled();
				break;
		}
	}

	private void _checkPermission() {
		// Collects each of the seven permissions not yet granted, so only missing ones are
		// requested; when all are already granted the list stays empty and the splash delay path
		// is taken.
		int hasPermission = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.BLUETOOTH);

		ArrayList<String> permissionList = new ArrayList<String>();

		if(hasPermission != PackageManager.PERMISSION_GRANTED){
			permissionList.add(android.Manifest.permission.BLUETOOTH);
		}
		hasPermission = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.BLUETOOTH_ADMIN);
		if(hasPermission != PackageManager.PERMISSION_GRANTED){
			permissionList.add(android.Manifest.permission.BLUETOOTH_ADMIN);
		}
		hasPermission = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(hasPermission != PackageManager.PERMISSION_GRANTED){
			permissionList.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		hasPermission = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION);
		if(hasPermission != PackageManager.PERMISSION_GRANTED){
			permissionList.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
		}
		hasPermission = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE);
		if(hasPermission != PackageManager.PERMISSION_GRANTED){
			permissionList.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		hasPermission = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION);
		if(hasPermission != PackageManager.PERMISSION_GRANTED){
			permissionList.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
		}
		hasPermission = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.BODY_SENSORS);
		if(hasPermission != PackageManager.PERMISSION_GRANTED){
			permissionList.add(android.Manifest.permission.BODY_SENSORS);
		}
		int permissionListSize = permissionList.size();
		if(permissionListSize > 0){
			String[] permissionArray = new String[permissionListSize]; //making new array of given String list size

			for(int i = 0; i < permissionListSize; i++){
				permissionArray[i] = permissionList.get(i);
			}
			// Runtime requests exist only from API 23; below that the code waits the splash time
			// and proceeds without asking.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				requestPermissions(permissionArray, REQUEST_PERMISSION_REQ_CODE);
			} else {
				openAfterTime();
			}
		}else{
			openAfterTime();
		}
	}
	private void openAfterTime() {
		mHandler.postDelayed(new Runnable(){
			@Override
			public void run() {
				checkLocationEnabled();
			}
		}, SPLASH_DISPLAY_TIME);
	}

	/**
	 * Location counts as available if either the GPS or the network provider is enabled. Only when
	 * both are off does it show a dialog whose buttons either open the location settings, with the
	 * result coming back through onActivityResult, or finish the activity.
	 */
	void checkLocationEnabled(){
		try{
			// A null LocationManager, or any exception thrown in this check, falls through to
			// openMainPage rather than blocking startup.
			LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			if(locationManager == null){
				openMainPage();
			}else{
				boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

				if(!isGPSEnabled && !isNetworkEnabled){

					AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(this);
					mDialogBuilder.setMessage(getResources().getString(R.string.gps_network_not_enabled));
					mDialogBuilder.setPositiveButton(getResources().getString(R.string.open_location_settings), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivityForResult(callGPSSettingIntent, ACTIVITY_RESULT_GOOGLE_LOCATION_CODE);
						}
					});
					final Context context = this;
					mDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Toast.makeText(context, R.string.msg_app_need_location_enable,Toast.LENGTH_SHORT).show();
							finish();
						}
					});
					// Not cancelable, so back or an outside tap cannot dismiss it without one of
					// the two buttons deciding the next step.
					mDialogBuilder.setCancelable(false);
					mDialogBuilder.show();

					// Returns so that openMainPage waits for the user's choice.
					return;
				}
				openMainPage();
			}

		}catch(Exception ex){
			Logger.e(TAG, ex.getMessage());

			openMainPage();
		}
	}

	/**
	 * Picks the next screen from the profile stored in preferences. Both branches clear activities
	 * above the target, fade, and finish the splash so back does not return here.
	 */
	void openMainPage(){
		//if not logged in then go to login activity
		if (AppSharedPreferences.loadUserProfile(this) == null){

			Intent mIntent = new Intent(this, ActivityLoginScreen.class);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mIntent);

			//fade out animation.
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			finish();
		} else {

			// The sync service is started only for a signed-in profile, and before the monitor
			// opens.
			startService(new Intent(this, FireBaseSyncService.class));

			//goto monitor activity if already logged in.
			Intent mIntent = new Intent(this, ActivityMonitor.class);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mIntent);

			//fade out animation.
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			finish();
		}
	}
}
