package com.tallevik.sports.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;

import com.tallevik.sports.Logger;
import com.tallevik.sports.share.AppSharedPreferences;
import com.tallevik.sports.utility.GlobalVar;

/**
 * Uploading to Firebase Service
 */

public class FireBaseSyncService extends Service {
    private static String TAG = "syncservicelog";
    Handler mHandler;
    FireBaseSyncLib mFirebaseSync;
    private static int instanceCounter;


    private static int COUNTER=0;
    /**
     * 1000 * 60 * 5 = 300,000 ms between sync passes.
     */
    public static int UPLOAD_INTERVAL =  1000 *60*5; //5 minute


    @Override
    public void onCreate() {
        // A second onCreate while the counter is nonzero returns before the handler and sync
        // library are created.
        if (instanceCounter != 0) {
            Logger.e(TAG, "sync service is already created");
            return;
        } else {
            instanceCounter++;
        }

        mHandler = new Handler();
        mFirebaseSync = new FireBaseSyncLib(this);

    }

    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // Rescheduling first keeps the loop running even when the connection check below
            // returns early.
            mHandler.postDelayed(this, UPLOAD_INTERVAL);

            //execute service
            // first check internet connection
            if (!hasConnection()) return;

            mFirebaseSync.readFromFireBaseForSyncAuto();
            Logger.d(TAG, "FireBase Sync service "  + COUNTER++);
        }
    };

    int mStartMode;       /* indicates how to behave if the service is killed */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A delay of 0 still runs only after onStartCommand returns on this thread, so
        // refreshOnFirebase's query is sent first. Both replies are asynchronous and may arrive in
        // either order. A pass still pending from an earlier start is dropped, so one loop runs.
        mHandler.removeCallbacks(mRunnable);
        mHandler.postDelayed(mRunnable, 0);
        //read user profile
        GlobalVar.gUser = AppSharedPreferences.loadUserProfile(this);

        try {
            if (!hasConnection()) return mStartMode;
            // Clears stale claims on this phone's datasets before the periodic sync looks for
            // work.
            mFirebaseSync.refreshOnFirebase();
            if (GlobalVar.gUser != null) mFirebaseSync.readProfileFromFirebase();
        }
        catch (Exception ex) {
            Logger.e(TAG,"54 line catch:" + ex.toString());
        }

        return mStartMode;
    }



    public boolean hasConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return false;

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        boolean hasConnection = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        return hasConnection;
    }

    /**
     * The service works only when started; binding throws.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // A client is binding to the service with bindService()
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        instanceCounter--;
        mHandler.removeCallbacks(mRunnable);
        Logger.d(TAG, "onDestroy");
    }
}
