/*
 * Shows one recorded session, the item held in GlobalVar.selectedDataItem, as a heart-rate zone
 * bar chart, a heart-rate curve, a calmness chart and a motion chart, with a comment box and a
 * menu action that shares a screenshot. onCreate builds the views, fills the charts with zero
 * placeholders and draws the stored zone times, then posts readDataWithSync. For each of three
 * data files, readDataWithSync either reads a local copy or downloads it from Firebase Storage
 * before readData parses it. Parsing heart-rate data recomputes the item's zone times and
 * heart-rate figures, uploads the item and redraws the zone chart. A spinner and an error label
 * for each data kind are switched by showLoading and hideLoading, keyed on the file extension.
 */
package com.tallevik.sports;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tallevik.sports.share.AppSharedPreferences;
import com.tallevik.sports.sync.FireBaseSyncLib;
import com.tallevik.sports.utility.EcgFileWriter;
import com.tallevik.sports.utility.FileUtil;
import com.tallevik.sports.utility.GlobalVar;
import com.tallevik.sports.utility.HeartRate;
import com.tallevik.sports.utility.MyURL;
import com.pelnetra.sleep.SleepAlgorithm;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.wang.views.CalmChartView;

import java.io.File;
import java.io.FileOutputStream;

public class ActivityDataSessionActivity extends AppCompatActivity {
    private EditText etComment;
    private CalmChartView mTimeZoneHrChart;
    private CalmChartView mHrZoneChart;
    private CalmChartView mCalmnessChart;
    private CalmChartView mMotionChart;
    private static final String TAG = "data_session_log";
    Button btnComment;
    /**
     * Spinners and "no data" labels, one of each per data kind; initProgress assigns them, and
     * showLoading and hideLoading must not run before it.
     */
    ProgressBar mProgressHr;
    ProgressBar mProgressCalm;
    ProgressBar mProgressMotion;

    TextView mTv_heart_rate_error;
    TextView mTv_calm_error;
    TextView mTv_motion_error;

    private TextView mTv_session_duration;
    private TextView mTv_maximum_heartRate;
    private TextView mTv_time;
    private TextView mTv_ampm;

    /**
     * Copied from the selected item in setHeartRateTimeZone; transHeartRate uses its own local of
     * the same name instead.
     */
    int maxHeartRate = 0;
    int restHeartRate = 0;
    /**
     * Bar heights for the zone chart: the item's stored zone times divided by 1000 and truncated
     * to int, filled by setHeartRateTimeZone.
     */
    int maxTime=0, hardTime = 0, cardioTime = 0, fatTime=0, warmTime=0, restTime=0;
    /**
     * Used to save the edited comment, by readData before it reads the item's age and minimum
     * heart rate, and to upload the recomputed statistics.
     */
    FireBaseSyncLib mFirebaseSync = new FireBaseSyncLib(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_data);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        // Reloaded here because sync refuses to download and shows the error label when
        // GlobalVar.gUser is null.
        GlobalVar.gUser = AppSharedPreferences.loadUserProfile(this);
        initGui();
        initProgress();
        // A zero delay still defers loading until onCreate has returned, so initGui, initProgress
        // and setHeartRateTimeZone have all run before any file is parsed or any spinner is
        // touched.
        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        if(GlobalVar.selectedDataItem != null){
                            readDataWithSync();
                        }
                    }
                },0);
        // Draws the zone times already stored on the item; once the heart-rate file is read,
        // readData calls this again with recomputed values.
        setHeartRateTimeZone();
        if(GlobalVar.selectedDataItem!=null) {
            Logger.d("sleep_debug", "                                                         ");
            Logger.d("sleep_debug", "****************************************************** opened data set url *****************************************************");
            Logger.d("sleep_debug", MyURL.datasetPrefix + GlobalVar.selectedDataItem.datasetId);
        }
    }

    public void initGui() {
        etComment = (EditText) findViewById(R.id.et_exercise_comment);
        btnComment = (Button) findViewById(R.id.btn_exercise_comment);
        // Without a selected item the comment button gets no listener, so clicking it does
        // nothing.
        if(GlobalVar.selectedDataItem!=null){
            etComment.setText(GlobalVar.selectedDataItem.comment);
            btnComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The comment is written onto the shared item first and then the whole
                        // index entry is pushed; an exception is only logged, and the success
                        // toast is then skipped.
                        GlobalVar.selectedDataItem.comment = etComment.getText().toString();
                        mFirebaseSync.addOrUpdateDataIndexToFirebase(GlobalVar.selectedDataItem);
                        Toast.makeText(ActivityDataSessionActivity.this, R.string.comment_success, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Logger.e(TAG, e.toString());
                    }
                }
            });
        }
        mTv_time = (TextView) findViewById(R.id.label_time);
        mTv_ampm = (TextView) findViewById(R.id.label_ampm);
        mTv_session_duration = (TextView) findViewById(R.id.tv_sleep_duration);
        mTv_maximum_heartRate = (TextView) findViewById(R.id.tv_maximum_heart_reate);


        mTimeZoneHrChart = (CalmChartView)findViewById(R.id.zone_chart_data);
        mTimeZoneHrChart.setGraphType(9);
        mHrZoneChart = (CalmChartView)findViewById(R.id.hrt_chart_data);
        mHrZoneChart.setGraphType(3);

        // All charts start with 40 zero points, so they have something to draw before any file is
        // read.
        int placeholderPointCount = 40;
        // One zero array is shared as the placeholder by three charts; motion gets its own.
        float[] temp_hr = new float[placeholderPointCount];
        float[] temp_mo = new float[placeholderPointCount];
        for(int j=0; j<placeholderPointCount; j++){
            temp_hr[j] = 0f;
            temp_mo[j] = 0f;
        }
        mHrZoneChart.setGraphType(3);
        // For age 20, transHeartRate caps values at 120; for age 40 the cap is 108, so this height
        // leaves headroom at that age.
        mHrZoneChart.setMaxHeight(120.0f);
        mCalmnessChart = (CalmChartView)findViewById(R.id.calm_chart_data);
        mCalmnessChart.setGraphType(1);
        mCalmnessChart.setMaxHeight(180);
        mMotionChart = (CalmChartView)findViewById(R.id.motion_chart_data);
        mMotionChart.setGraphType(2);
        // readData clamps motion samples to 2.0, the same value as this height.
        mMotionChart.setMaxHeight(2.0f);

        mTimeZoneHrChart.setPts(temp_hr);
        mHrZoneChart.setPts(temp_hr);
        mCalmnessChart.setPts(temp_hr);
        mMotionChart.setPts(temp_mo);

        // Age 40 is the fallback when no item is selected, matching transHeartRate.
        int userage = 40;
        if(GlobalVar.selectedDataItem != null){
            userage = (int)GlobalVar.selectedDataItem.UserAge;
        }
        mHrZoneChart.set_Age(userage);
        // The redraw runs 200 ms later, after onCreate has also given the zone chart its real
        // points in setHeartRateTimeZone.
        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        mTimeZoneHrChart.update();
                        mHrZoneChart.update();
                        mCalmnessChart.update();
                        mMotionChart.update();
                    }
                },200);
    }
    /**
     * Resolves the file under the external SLEEP_ECG_DIRECTORY; a local copy is parsed at once,
     * otherwise it is downloaded to that same path and parsed on success. Each failure branch
     * calls hideLoading with false, which stops the spinner and shows the error label.
     */
    private void sync(final String filename, final String extension) {
        // The duration extra, defaulting to 0, is part of the remote folder name.
        long duration = this.getIntent().getLongExtra("__duration", 0);
        Logger.d(TAG, "after"+ duration);
        final String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                + SleepAlgorithm.SLEEP_ECG_DIRECTORY + "/"
                + filename + extension;
        final File myFile = new File(path);
        if (myFile.exists()) {
            Logger.d(TAG, "   exist: " + filename + "  ," + extension);
            readData(filename, extension);
        }
        else {
            if(!hasConnection()){
                Toast.makeText(ActivityDataSessionActivity.this, "Network offline", Toast.LENGTH_SHORT).show();
                hideLoading(extension, false);
                return;
            }
            Logger.e(TAG, "no exist: " + filename + "  ," + extension);
            if(GlobalVar.gUser==null){
                Logger.d(TAG, "user is null");
                hideLoading(extension, false);
                return;
            }
            Logger.d(TAG, "File not exist, File sync form FireBase Storage");
            Uri file = Uri.fromFile(myFile);
            StorageReference mStorageRef = FirebaseStorage.getInstance().getReference();
            // This uid-based path is only logged; the reference actually fetched below uses the
            // item's owner. Example: filename "abc", duration 3600, extension "_hr.dat" gives
            // "dataset/<owner>/abc_0_3600/abc_hr.dat", because the URI's last segment is filename
            // plus extension.
            String url = "dataset/" + GlobalVar.gUser.uid + "/" + filename + "_0_" + duration + "/"
                    + file.getLastPathSegment();
            Logger.i(TAG, "url: " + url);
            StorageReference ref = mStorageRef.child(
                    "dataset/" + GlobalVar.selectedDataItem.owner + "/" + filename
                            + "_0_" + duration + "/"
                            + file.getLastPathSegment());
            // Downloading into the local path means a later visit finds the file and skips the
            // network. Task listeners added this way run on the main thread, so readData can touch
            // the charts directly.
            ref.getFile(myFile)
                    .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                            Logger.d(TAG, "success download: " + path);
                            readData(filename, extension);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception exception) {
                            // Handle failed download
                            Logger.d(TAG, exception.toString());
                            hideLoading(extension, false);
                        }
                    });
        }
    }
    void initProgress(){
        mProgressHr = (ProgressBar)findViewById(R.id.progress_heart_rate);
        mProgressCalm = (ProgressBar)findViewById(R.id.progress_calm);
        mProgressMotion = (ProgressBar)findViewById(R.id.progress_motion);
        mTv_heart_rate_error = (TextView)findViewById(R.id.tv_no_heart_rate);
        mTv_calm_error = (TextView)findViewById(R.id.tv_no_calm);
        mTv_motion_error = (TextView)findViewById(R.id.tv_no_motion);
    }
    /**
     * Both the CSV and the binary extension of a kind map to the same spinner; any other extension
     * is ignored.
     */
    private void showLoading(String extension){
        switch (extension){
            case "_heartrate.csv":
            case "_hr.dat":
                mProgressHr.setVisibility(View.VISIBLE);
                break;
            case "_calm_2.csv":
            case "_calm_en.dat":
                mProgressCalm.setVisibility(View.VISIBLE);
                break;
            case "_motion.csv":
            case "_accel.dat":
                mProgressMotion.setVisibility(View.VISIBLE);
                break;
        }
    }
    /**
     * With data, the kind's chart is made visible and redrawn; without, its error label is shown.
     * Either way the spinner is hidden.
     */
    private void hideLoading(String extension, boolean hasData){
        switch (extension){
            case "_heartrate.csv":
            case "_hr.dat":
                mProgressHr.setVisibility(View.INVISIBLE);
                if(hasData)
                {
                    mHrZoneChart.setVisibility(View.VISIBLE);
                    mHrZoneChart.update();
                }
                else mTv_heart_rate_error.setVisibility(View.VISIBLE);
                break;
            case "_calm_2.csv":
            case "_calm_en.dat":
                mProgressCalm.setVisibility(View.INVISIBLE);
                if(hasData) {
                    mCalmnessChart.setVisibility(View.VISIBLE);
                    mCalmnessChart.update();
                }
                else mTv_calm_error.setVisibility(View.VISIBLE);
                break;
            case "_motion.csv":
            case "_accel.dat":
                mProgressMotion.setVisibility(View.INVISIBLE);
                if(hasData) {
                    mMotionChart.setVisibility(View.VISIBLE);
                    mMotionChart.update();
                }
                else mTv_motion_error.setVisibility(View.VISIBLE);
                break;
        }
    }
    public boolean hasConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return false;
        }

        NetworkInfo info = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as available.
        return info != null && info.isConnectedOrConnecting();
    }
    /**
     * The three sync calls run one after another. Local files are parsed at once, while downloads
     * complete later in any order, each ending its own spinner.
     */
    private void readDataWithSync() {
        String filename = this.getIntent().getStringExtra("__file");
        // A fileVersion above 0 selects the binary .dat files; 0 or below selects the CSV files.
        if (GlobalVar.selectedDataItem.fileVersion > 0) {
            //only read binary data
            showLoading("_hr.dat");
            this.sync(filename, "_hr.dat");
            showLoading("_accel.dat");
            this.sync(filename, "_accel.dat");
            showLoading("_calm_en.dat");
            this.sync(filename, "_calm_en.dat");
        } else {
            // Older file versions store CSV values.
            showLoading("_heartrate.csv");
            this.sync(filename, "_heartrate.csv");
            showLoading("_motion.csv");
            this.sync(filename, "_motion.csv");
            showLoading("_calm_2.csv");
            this.sync(filename, "_calm_2.csv");
        }
    }

    private void setHeartRateTimeZone() {
        // Without a selected item, the labels and the zone chart keep their layout and placeholder
        // content.
        if(GlobalVar.selectedDataItem==null) return;

        maxHeartRate = (int) GlobalVar.selectedDataItem.maxHeartRate;
        mTv_maximum_heartRate.setText("" + maxHeartRate);

        String str = ActivityData.durationFormatHHMM(GlobalVar.selectedDataItem.duration);
        mTv_session_duration.setText(str);

        restHeartRate = (int)GlobalVar.selectedDataItem.restHeartRate;

        // set time and ampm
        String time = this.getIntent().getStringExtra("time");
        mTv_time.setText(time);
        String ampm = this.getIntent().getStringExtra("ampm");
        mTv_ampm.setText(ampm);

        // Integer division truncates, so a stored value of 1999 becomes 1.
        maxTime = (int)(GlobalVar.selectedDataItem.maxTime / 1000l);
        hardTime = (int)(GlobalVar.selectedDataItem.hardTime / 1000l);
        cardioTime = (int)(GlobalVar.selectedDataItem.cardioTime / 1000l);
        fatTime = (int)(GlobalVar.selectedDataItem.fatTime / 1000l);
        warmTime = (int)(GlobalVar.selectedDataItem.warmTime / 1000l);
        restTime = (int)(GlobalVar.selectedDataItem.restTime / 1000l);
        // The chart height is the largest of the six zone times. For example, 0, 30, 120, 600, 90
        // and 10 give 600.
        int maxHeight = maxTime > hardTime ? maxTime: hardTime;
        maxHeight = maxHeight > cardioTime ? maxHeight: cardioTime;
        maxHeight = maxHeight > fatTime ? maxHeight: fatTime;
        maxHeight = maxHeight > warmTime ? maxHeight: warmTime;
        maxHeight = maxHeight > restTime ? maxHeight: restTime;

        // When all six times are 0, the height becomes 1 instead.
        if(maxHeight==0) maxHeight = 1; // avoid a zero chart height

        // The bars are ordered max, hard, cardio, fat, warm, rest; fat comes before warm here.
        float[] timeZonePoints = {maxTime, hardTime, cardioTime, fatTime, warmTime, restTime};
        mTimeZoneHrChart.setMaxHeight(maxHeight);
        mTimeZoneHrChart.setPts(timeZonePoints);
        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        mHrZoneChart.update();
                        mTimeZoneHrChart.update();
                    }
                },200);
    }

    /**
     * Maps a heart rate to a chart value. It subtracts 40% of the age-based maximum (220 minus
     * age), floors the result at 0 and caps it at the remaining 60%. For age 40: maximum 180,
     * range 72, so 150 gives 78, 60 gives 0, and 200 gives 128, which is capped to 108. The
     * chart's age is also reset on every call.
     */
    private float transHeartRate(float value){
        int userage = 40;
        if(GlobalVar.selectedDataItem != null){
            userage = (int)GlobalVar.selectedDataItem.UserAge;
        }
        mHrZoneChart.set_Age(userage);
        int maxHeartRate = 220 - userage;
        int range = (int)(maxHeartRate * 0.4);
        return Math.min(maxHeartRate-range, Math.max(value-range, 0));
    }
    /**
     * Parses one file, feeds it to the matching chart and then marks that kind as loaded. Only the
     * heart-rate branch changes the selected item.
     */
    private void readData(String filename, String extension){
        float[] data = null;
        switch (extension){
            case "_heartrate.csv":
            case "_hr.dat": {
                data = FileUtil.readFromFile(filename, extension);
                HeartRate hrt = new HeartRate();
                // This call comes before initHeartRate reads UserAge and MinHR from the selected
                // item.
                mFirebaseSync.getCurrentMinHR_Age();
                hrt.initHeartRate((int)GlobalVar.selectedDataItem.UserAge, GlobalVar.selectedDataItem.MinHR);
                long duration = this.getIntent().getLongExtra("__duration", 0);
                // Each raw sample goes to heartRateCalc before the array entry is overwritten in
                // place by its chart value, so the statistics use real heart rates.
                for(int i=0; i < data.length; i++){
                    hrt.heartRateCalc(data[i]);
                    data[i] = transHeartRate(data[i]);
                }
                mHrZoneChart.setPts(data);
                int alltime = hrt.getAllTime();
                // A zero sample count is raised to 1, so the divisions below cannot divide by
                // zero.
                if (alltime == 0) {
                    alltime = 1;
                }
                GlobalVar.selectedDataItem.avgHeartRate = Math.round(hrt.mHeartRateSum / alltime);
                // Each zone's sample count becomes a share of the session duration, multiplied
                // before dividing so integer division keeps precision. For example, 300 of 1200
                // samples with a duration of 3600000 gives 900000.
                GlobalVar.selectedDataItem.maxTime = hrt.mHeartRateMaxTime * duration / alltime;
                GlobalVar.selectedDataItem.hardTime = hrt.mHeartRateHardTime * duration / alltime;
                GlobalVar.selectedDataItem.cardioTime = hrt.mHeartRateCadioTime * duration / alltime;
                GlobalVar.selectedDataItem.warmTime = hrt.mHeartRateWarmTime * duration / alltime;
                GlobalVar.selectedDataItem.fatTime = hrt.mHeartRateFatTime * duration / alltime;
                GlobalVar.selectedDataItem.restTime = hrt.mHeartRateRestTime * duration / alltime;
                GlobalVar.selectedDataItem.restHeartRate = (long) hrt.mHeartRateRest;
                GlobalVar.selectedDataItem.maxHeartRate = (long) hrt.mHeartRateMax;
                // The item is uploaded with the new figures, then setHeartRateTimeZone redraws the
                // zone bars from them.
                mFirebaseSync.uploadData(GlobalVar.selectedDataItem);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setHeartRateTimeZone();
                    }
                });
                break;
            }
            case "_calm_2.csv":
            case "_calm_en.dat": {
                data = FileUtil.readFromFile(filename, extension);
                mCalmnessChart.setPts(data);
                break;
            }
            case "_motion.csv":
            case "_accel.dat": {
                data = FileUtil.readFromFile(filename, extension);
                // Motion values above 2.0 are cut to 2.0, matching the chart's maximum height.
                for (int i=0; i < data.length; i++) {
                    data[i] = Math.min(2.0f, data[i]);
                }
                mMotionChart.setPts(data);
                break;
            }
        }
        // Reached only when the branch above did not throw; all three kinds report that they have
        // data.
        hideLoading(extension, true);
    }

    /**
     * Draws the scrollCaptureChild view at its full measured size into a new bitmap, so content
     * scrolled off screen is included. Any exception, such as from a zero-sized view, is logged
     * and null is returned.
     */
    public Bitmap captureScreen() {
        try {
            View v1 = getWindow().getDecorView().findViewById(R.id.scrollCaptureChild);
            Bitmap bmpScreenshot = Bitmap.createBitmap(v1.getWidth(), v1.getHeight(), Bitmap.Config.ARGB_8888);
            Log.d(TAG, "view width: " + v1.getWidth() + ", " + v1.getHeight());
            Canvas canvas = new Canvas(bmpScreenshot);
            v1.draw(canvas);
            return bmpScreenshot;
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Always writes to the fixed name screen.jpg in EcgFileWriter.SAVE_DIRECTORY, deleting the
     * previous image first. A null bitmap or an I/O error ends in the catch and returns null.
     */
    public Uri saveBitmapTmp(Bitmap bitmap) {
        try {
            String extr = Environment.getExternalStorageDirectory().toString();
            SleepAlgorithm.createDirIfNotExists(SleepAlgorithm.SLEEP_ECG_DIRECTORY);
            File mFolder = new File(extr + File.separator + EcgFileWriter.SAVE_DIRECTORY);

            String s = "screen.jpg";
            File f = new File(mFolder, s);
            if (f.exists()) {
                f.delete();
            }

            // The try-with-resources block closes the stream even if compressing fails.
            try (FileOutputStream outputStream = new FileOutputStream(f)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.flush();
            }

            return Uri.fromFile(f);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + e);
        }
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the capture item shares; any other item, including the home/up arrow, finishes the
        // activity.
        if (item.getItemId() == R.id.data_capture) {
            try {
                Bitmap bitmap = captureScreen();
                Uri uri = saveBitmapTmp(bitmap);
                // When capturing or saving failed, the item is consumed silently with no chooser
                // shown.
                if (uri == null) {
                    return true;
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(shareIntent, getText(R.string.activity_data_dlg_share_title)));
            } catch (Exception e) {
                Logger.e(TAG, e.toString());
            }
        } else {
            finish();
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the capture menu; its item is handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.capture, menu);
        return true;
    }
}
