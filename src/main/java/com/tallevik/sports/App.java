/*
 * Keeps a static reference to the running Application, assigned in onCreate before the superclass
 * call. On termination it calls BleProfileActivity.disconnect before the framework's own teardown.
 */
package com.tallevik.sports;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.tallevik.sports.profile.BleProfileActivity;

/**
 * The lifecycle callbacks only log; onCreate registers them.
 */
public class App extends Application implements Application.ActivityLifecycleCallbacks {


	private static App instance;
	@Override
	public void onCreate() {
		instance = this;
		super.onCreate();
		// Passing itself routes every activity's lifecycle events to the logging methods below.
		registerActivityLifecycleCallbacks(this);
		Logger.d("Application", "onCreate");
	}

	@Override
	public void onTerminate() {
		Logger.d("Application", "onTerminate ");
		BleProfileActivity.disconnect();
		super.onTerminate();

	}

	/**
	 * Returns null if called before onCreate has run.
	 */
	public static App getInstance(){
		return instance;
	}




	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

		Logger.d("Application", "onActivityCreated " + activity.toString());
	}

	@Override
	public void onActivityStarted(Activity activity) {
		Logger.d("Application", "onActivityStarted " + activity.toString());
	}

	@Override
	public void onActivityResumed(Activity activity) {
		Logger.d("Application", "onActivityResumed " + activity.toString());
	}

	@Override
	public void onActivityPaused(Activity activity) {
		Logger.d("Application", "onActivityPaused " + activity.toString());
	}

	@Override
	public void onActivityStopped(Activity activity) {
		Logger.d("Application", "onActivityStopped "  + activity.toString());
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		Logger.d("Application", "onActivitySaveInstanceState" + " " + activity.toString());
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		Logger.d("Application", "onActivityDestroyed " + activity.toString());
	}


}
