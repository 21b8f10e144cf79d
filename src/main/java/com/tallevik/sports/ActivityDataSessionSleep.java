/*
 * Shows one recorded sleep session, taken from GlobalVar.selectedDataItem, as a sleep map, a
 * sleep-stage chart, a heart-rate chart and a five-axis radar chart of sleep scores. onCreate
 * builds the views and then calls syncSleepMap, which uses the local "_sleep.csv" file or
 * downloads it from Firebase Storage before readSleepMapFile parses it. If the item was scored by
 * an older app version, readSleepMapFile also fetches the "_rri.csv" file through syncRRI and
 * recalculates calmness and breathing on a worker thread before the radar chart is filled.
 * Otherwise it fills the radar chart from the stored values. The activity fields
 * arrSpiderDetailValue, mSleepScore and isSuccess carry results from that flow to the radar
 * chart's label-click highlight.
 */
package com.tallevik.sports;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tallevik.sports.sleepscore.SleepScore;
import com.tallevik.sports.sync.FireBaseSyncLib;
import com.tallevik.sports.utility.EcgFileWriter;
import com.tallevik.sports.utility.FileUtil;
import com.tallevik.sports.utility.GlobalVar;
import com.tallevik.sports.utility.HeartRate;
import com.tallevik.sports.utility.JournalItem;
import com.tallevik.sports.utility.MyURL;
import com.tallevik.sports.utility.SleepEcgSave;
import com.tallevik.sports.utility.TimeUtility;
import com.pelnetra.apdet.Apdet;
import com.pelnetra.apdet.ApdetAlgorithm;
import com.pelnetra.apdet.ApdetException;
import com.pelnetra.calmnessscore.CalmnessScoreAlgorithm;
import com.pelnetra.sleep.SleepAlgorithm;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.charts.RadarChartLabelClickListener;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.data.RadarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.wang.views.CalmChartView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDataSessionSleep extends AppCompatActivity {

    /**
     * Log tag for most messages in this activity. The loading and score steps log under
     * "sleep_debug" instead.
     */
    public static String TAG = "sessionsleeptag";

    EditText etComment;
    Button btnComment;

    private TextView tvErrorSpider;
    private TextView tv_time, tv_ampm, tv_rest_hr, tv_sleep_duration;
    private RadarChart mSpiderChart;
    LinearLayout overLayer;

    /**
     * Custom chart views configured in initGui by graph type and fed with float or int point
     * arrays through setPts. They redraw only when update is called.
     */
    private CalmChartView mHeartRateChart, mSleepMapChart, mSleepStageChart;
    ProgressBar mProgress;
    TextView mTv_error_sleepmap;


    /**
     * Text shown for each radar axis when its label is tapped, indexed like the axes: total sleep
     * time, HRV recovery, breathing, sleep onset and deep sleep. Slots 0, 3 and 4 are filled in
     * readSleepMapFile and slots 1 and 2 in updateSpiderChart.
     */
    String[] arrSpiderDetailValue = {"00:00:00", "0 %", "0 %", "0 minutes", "0 %"};

    /**
     * Created during field initialisation with this activity as its argument. It is used both for
     * reading the user's minimum heart rate and age and for writing the data index, data and
     * journal back.
     */
    FireBaseSyncLib mFirebaseSync = new FireBaseSyncLib(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_session_sleep);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        // initGui must come first because syncSleepMap calls showLoading, which uses the progress
        // bar that initGui looks up.
        initGui();
        syncSleepMap();
    }

    /**
     * Logs the reason and shows a fixed localized error under the radar chart. The view change is
     * posted with runOnUiThread, so the worker thread in reCalcCalmnessAndBreath can call this
     * too.
     */
    private void errorSpiderChart(final String message) {

        Logger.e("sleep_debug", message);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    tvErrorSpider.setText(R.string.activity_sleep_spider_error);
                    tvErrorSpider.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    Logger.d("sleep_debug", e.toString());
                }
            }
        });

    }

    /**
     * Makes sure the session's sleep-stage file is available locally and then parses it. Without a
     * selected item the method returns before showing the progress bar, so the placeholder charts
     * stay as they are.
     */
    private void syncSleepMap() {
        if (GlobalVar.selectedDataItem == null)
            return;
        Logger.d("sleep_debug", MyURL.datasetPrefix + GlobalVar.selectedDataItem.datasetId);

        final String filePath = GlobalVar.selectedDataItem.file;

        showLoading();

        final long duration = GlobalVar.selectedDataItem.duration;

        // The local cache path is the external storage root, then the sleep ECG directory, then
        // the item's file name with "_sleep.csv". The download writes to this same path, so later
        // opens read it without network access.
        String localFilename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + SleepAlgorithm.SLEEP_ECG_DIRECTORY + "/" + filePath + "_sleep.csv";

        File localFile = new File(localFilename);

        if (localFile.exists()) {
            readSleepMapFile(filePath);
        } else {

            // The connectivity check comes only on the download path, so a cached file still loads
            // while offline.
            if (!hasConnection()) {
                hideLoading(false, filePath + "_sleep.csv");
                Toast.makeText(this, "Network offline", Toast.LENGTH_SHORT).show(); //TODO localized string
                return;
            }

            // The Uri is only used to get the file name, the last path segment, which becomes the
            // last part of the storage object path.
            Uri file = Uri.fromFile(localFile);
            StorageReference storageRef = FirebaseStorage.getInstance().getReference();
            String userID = GlobalVar.selectedDataItem.owner;
            String consoleURL = "https://console.firebase.google.com/u/0/project/your-project-id/storage/your-project-id.appspot.com/files/dataset/" + userID + "/" + filePath + "_1_" + duration;

            Logger.d("sleep_debug", "Please click for visit firebase storage");

            Logger.d("sleep_debug", consoleURL);
            Logger.d("sleep_debug", file.getLastPathSegment());

            storageRef.child("dataset/" + userID + "/" + filePath + "_1_" + duration + "/" + file.getLastPathSegment()).getFile(localFile)
                    .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                            readSleepMapFile(filePath);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    Logger.d(TAG, exception.toString());
                    hideLoading(false, "_sleep.csv");
                    errorSpiderChart("sleep file not exist also on Storage");
                }
            });
        }
    }

    /**
     * Same download-or-read pattern as syncSleepMap, but for the "_rri.csv" RR-interval file, and
     * without a connectivity check. On success it hands the partly filled score to
     * reCalcCalmnessAndBreath.
     */
    private void syncRRI(final String filePath, final SleepScore score) {

        final long duration = GlobalVar.selectedDataItem.duration;

        String localFilename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + SleepAlgorithm.SLEEP_ECG_DIRECTORY + "/" + filePath + "_rri.csv";

        File localFile = new File(localFilename);

        // A cached RRI file skips the download and goes straight to the recalculation.
        if (localFile.exists()) {
            reCalcCalmnessAndBreath(filePath, score);
        } else {
            Uri file = Uri.fromFile(localFile);
            StorageReference storageRef = FirebaseStorage.getInstance().getReference();
            String userID = GlobalVar.selectedDataItem.owner;
            storageRef.child("dataset/" + userID + "/" + filePath + "_1_" + duration + "/" + file.getLastPathSegment()).getFile(localFile)
                    .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                            reCalcCalmnessAndBreath(filePath, score);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    Logger.d(TAG, exception.toString());
                    // The "_rri.csv" type only logs inside hideLoading, so the visible error on
                    // this path comes from errorSpiderChart alone.
                    hideLoading(false, "_rri.csv");
                    errorSpiderChart("rri file not exist also on Storage");
                }
            });
        }
    }

    private void showLoading() {
        mProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Ends the loading state for the sleep file. For the "_rri.csv" type the method returns after
     * logging, so the progress bar and sleep map error are never touched for RRI results.
     */
    private void hideLoading(boolean isSuccess, String type) {

        Logger.d("sleep_debug", "isSuccess: " + isSuccess + ", type: " + type);

        if (type.equals("_rri.csv")) {
            return;
        }

        // Any other type, success or failure, hides the progress bar. Only a failure also shows
        // the sleep map error and the radar chart error.
        mProgress.setVisibility(View.INVISIBLE);

        if (!isSuccess) {
            errorSpiderChart("error in sleepMap");
            mTv_error_sleepmap.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Parses the sleep-stage records, fills the three CalmChartViews and either recalculates or
     * directly shows the radar scores. The file name is passed without the "_sleep.csv" suffix,
     * which is appended here and again for the RRI file.
     */
    public void readSleepMapFile(String fileName) {

        mFirebaseSync.getCurrentMinHR_Age();


        // HeartRate starts from the globally stored age and minimum heart rate and is then fed
        // each valid sample through heartRateCalc. Its resting and maximum values are only written
        // back when the item is recalculated.
        HeartRate hr = new HeartRate();
        hr.initHeartRate(GlobalVar.age, GlobalVar.currentMinHR);

        SleepScore score = new SleepScore();

        SleepEcgSave sl = new SleepEcgSave();
        // Each element is expected to hold one JSON record with a stage in "slpst" and optionally
        // a heart rate. Each record counts as half a minute in the time calculations below.
        Vector<String> SleepResult = sl.getSleepAnalsysResult(fileName + "_sleep.csv");

        // The map array has one slot per record, and slots for unknown stages or unparsable
        // records stay 0.
        score.duration = GlobalVar.selectedDataItem.duration;
        int noOfPoints = SleepResult.size();

        int arrSleepDataBeforeCompress[] = new int[noOfPoints];
        ArrayList<Double> hrList = new ArrayList<>();

        // old_sleepst holds the previous record's stage and starts empty. A first record that is
        // already a sleep stage therefore clears omit at once.
        String old_sleepst = "";

        // stays true while the record still counts as sleep onset wake time
        boolean omit = true;

        // omit stays true through wake records and through a sleep record that directly follows a
        // wake record. It turns false at the first sleep record whose predecessor was not "W". For
        // W, W, 1, W, 2, 2, the "1" and first "2" follow a "W", so three wake records count toward
        // so_wake and omit ends at the second "2".
        for (int i = 0; i < noOfPoints; i++) {

            if (SleepResult.elementAt(i) != null) {
                try {

                    // A record without "slpst" throws here, and the whole record is skipped by the
                    // catch below.
                    JSONObject record = new JSONObject(SleepResult.elementAt(i));
                    String sleepst = record.getString("slpst");

                    // Stages "1" and "2" count as shallow and "3" and "4" as deep. REM is counted
                    // separately but drawn as shallow on the map. Any stage not listed keeps 0 in
                    // the map and adds to no counter.
                    switch (sleepst) {

                        case "W":
                            if (omit) score.so_wake++;
                            score.awake++;
                            arrSleepDataBeforeCompress[i] = SleepScore.AWAKE;
                            break;
                        case "R":
                            if (old_sleepst.equals("W") == false) omit = false;
                            score.rem++;
                            arrSleepDataBeforeCompress[i] = SleepScore.SHALLOW;
                            break;
                        // An unknown "?" record is not counted, but it still becomes old_sleepst,
                        // so a sleep stage right after it ends the sleep onset period.
                        case "?":
                            arrSleepDataBeforeCompress[i] = 0;
                            break;
                        case "1":
                            if (old_sleepst.equals("W") == false) omit = false;
                            score.shallow++;
                            arrSleepDataBeforeCompress[i] = SleepScore.SHALLOW;
                            break;
                        case "2":
                            if (old_sleepst.equals("W") == false) omit = false;
                            score.shallow++;
                            arrSleepDataBeforeCompress[i] = SleepScore.SHALLOW;
                            break;
                        case "3":
                            if (old_sleepst.equals("W") == false) omit = false;
                            score.deep++;
                            arrSleepDataBeforeCompress[i] = SleepScore.DEEP;
                            break;
                        case "4":
                            if (old_sleepst.equals("W") == false) omit = false;
                            score.deep++;
                            arrSleepDataBeforeCompress[i] = SleepScore.DEEP;
                            break;
                    }

                    // The stage counts above are already applied, so a later heart-rate parse
                    // failure does not undo them.
                    old_sleepst = sleepst;

                    // The key is chosen by searching the raw record text. "heartrate" is preferred
                    // and "hr" is the fallback. "N/A" values are skipped, so hrList can be shorter
                    // than the number of records.
                    if (SleepResult.elementAt(i).contains("heartrate")) {
                        if (record.getString("heartrate").equals("N/A") == false) {

                            double v = record.getDouble("heartrate");

                            hrList.add(v);
                            hr.heartRateCalc(v);
                        }

                    } else if (SleepResult.elementAt(i).contains("hr")) {

                        if (record.getString("hr").equals("N/A") == false) {

                            double v = record.getDouble("hr");
                            hrList.add(v);
                            hr.heartRateCalc(v);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        try {

            // Age for the heart-rate chart falls back to 40 and otherwise comes from the item's
            // UserAge, truncated to an int.
            int age = 40;   // default age

            if (GlobalVar.selectedDataItem != null) {
                age = (int) GlobalVar.selectedDataItem.UserAge;
            }

            mHeartRateChart.set_Age(age);

            // The loop rounds each sample, smooths it with filterHR and maps it onto 0 to 60 by
            // subtracting 40 and clamping. For example, 72 bpm plots as 32, 35 bpm as 0 and 110
            // bpm as 60.
            float arrHr[] = new float[hrList.size()];

            for (int j = 0; j < arrHr.length; j++) {
                int tempI = (int) Math.round(hrList.get(j));
                tempI = filterHR(tempI);

                tempI -= 40;    //hr offset

                tempI = Math.max(tempI, 0);
                tempI = Math.min(60, tempI);

                arrHr[j] = tempI;
                Logger.d(TAG, "arrHr[j] = " + j + " ," + tempI);
            }

            // The heart-rate chart gets its points even when no records exist, before the empty
            // check below.
            mHeartRateChart.setPts(arrHr);

        } catch (Exception e) {

            Logger.e(TAG, e.getMessage());
        }

        // With no records, the method stops after the heart-rate chart with the sleep map error
        // shown. The map and stage charts keep their placeholder points.
        if (SleepResult.size() == 0) {
            hideLoading(false, "_sleep.csv");
            return;
        }

        // getPloatMax and getPloatData work on the counters accumulated in score. fMaxData becomes
        // the height of the stage chart.
        float fMaxData = score.getPloatMax(SleepResult.size());
        float ploatData[] = score.getPloatData();

        //calc time
        float tst = score.get_tst();

        // The total sleep time text is formatted from get_tst, truncated to a long. calcTST then
        // turns it into the axis score.
        arrSpiderDetailValue[0] = TimeUtility.durationFormatHHMMSS((long) tst);

        score.TST = score.calcTST();

        //calc dse
        float dse = score.get_dse();

        // Deep sleep efficiency is shown as a rounded percentage, so 0.234 becomes "23 %".
        arrSpiderDetailValue[4] = Math.round(dse * 100) + " %";
        score.DSE = score.calcDSE();

        score.SO = score.calcSO();

        // each record covers half a minute
        float fTempMin = score.so_wake * 0.5f;

        // The minutes are truncated, so seven sleep onset wake records give 3.5 and show as "3
        // minutes".
        arrSpiderDetailValue[3] = (int) fTempMin + " minutes";

        // Stage codes are scaled by ten for the map chart, whose height is set to 30 in initGui.
        for (int i = 0; i < arrSleepDataBeforeCompress.length; i++) {

            arrSleepDataBeforeCompress[i] *= 10;
        }

        Logger.d(TAG, "" + fMaxData);

        // The stage chart takes three bars: element 0, the sum of elements 1 and 2, and element 3
        // of the plot data. With fewer than four elements, all three bars stay 0.
        float[] pointsStage = new float[3];

        if (ploatData.length >= 4) {
            pointsStage[0] = ploatData[0];
            pointsStage[1] = ploatData[1] + ploatData[2];
            pointsStage[2] = ploatData[3];
        }

        mSleepStageChart.setPts(pointsStage);
        mSleepStageChart.setMaxHeight((int) fMaxData);

        // The end label is the start time plus the duration, both taken from the item as they are.
        long startTime = GlobalVar.selectedDataItem.startTime;
        long endTime = GlobalVar.selectedDataItem.startTime + GlobalVar.selectedDataItem.duration;

        String text1 = TimeUtility.milliToHHMMAA(startTime);
        String text2 = TimeUtility.milliToHHMMAA(endTime);

        mSleepMapChart.setPts(arrSleepDataBeforeCompress);
        mSleepMapChart.setSleepTime(text1, text2);

        // The three charts are redrawn on the main thread's looper 30 ms later, after all their
        // points and labels have been set above.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mSleepMapChart.update();
                mSleepStageChart.update();
                mHeartRateChart.update();
            }
        }, 30);

        // Marks the sleep data as loaded. The radar chart may still be waiting for the RRI step
        // below.
        hideLoading(true, "_sleep.csv");

        // calculatedBy records the app version that produced the stored scores. An older value
        // triggers recalculation, and reCalcCalmnessAndBreath raises it to the current version so
        // later opens take the else branch.
        if (GlobalVar.selectedDataItem.calculatedBy < GlobalVar.AppVersion) {

            // Resting and maximum heart rate come from the HeartRate pass above, truncated to
            // long. They are saved to the data index before the RRI work starts.
            GlobalVar.selectedDataItem.restHeartRate = (long) hr.mHeartRateRest;
            GlobalVar.selectedDataItem.maxHeartRate = (long) hr.mHeartRateMax;
            tv_rest_hr.setText("" + GlobalVar.selectedDataItem.restHeartRate);
            mFirebaseSync.addOrUpdateDataIndexToFirebase(GlobalVar.selectedDataItem);

            // the spider chart is updated once the RRI file has been processed
            syncRRI(fileName, score);

        } else {
            // Current scores are shown straight from the item's stored hrvr and breath values.
            updateSpiderChart(true, score);
        }
    }

    /**
     * State for filterHR. arrHr_i counts calls and arrHr_hr is a three-slot ring of the latest
     * values.
     */
    int arrHr_i = 0;
    int arrHr_n = 3;
    int arrHr_hr[] = new int[arrHr_n];

    /**
     * Smooths heart rate as a moving average over the last three values. The first two calls
     * return their input unchanged. The sum is divided by 3 and truncated: 70, 71, 72 gives
     * 213 / 3 = 71. The counter and buffer are fields, so the history carries over between calls
     * on the same activity.
     */
    int filterHR(int heartrate) {

        arrHr_i++;
        // The slot is the call count minus one, modulo 3. The fourth call overwrites slot 0, so
        // the sum always covers the three newest values.
        arrHr_hr[(arrHr_i - 1) % arrHr_n] = heartrate;
        if (arrHr_i < arrHr_n)
            return heartrate;

        else {
            int sum = 0;
            for (int i = 0; i < arrHr_n; i++) {
                sum += arrHr_hr[i];
            }

            return sum / arrHr_n;
        }
    }

    /**
     * Hides the overlay and error text that cover the radar chart until real scores arrive.
     */
    private void enableSpider() {
        overLayer.setVisibility(View.INVISIBLE);
        tvErrorSpider.setVisibility(View.INVISIBLE);
    }

    /**
     * Set by updateSpiderChart. showHigh shows nothing until a successful score has been drawn.
     */
    boolean isSuccess = false;
    SleepScore mSleepScore = new SleepScore();

    /**
     * Shows the score, title and detail text for a tapped radar axis. Index -1 hides the panel,
     * and indices 5 and above are ignored because only five axes exist.
     */
    private void showHigh(int selectedPos, SleepScore sleepScore) {

        try {

            if (!isSuccess) {
                return;
            }

            LinearLayout sleepMapHighlightLayout = findViewById(R.id.sleep_map_highlight);

            Logger.d(TAG, "selected " + selectedPos);

            if (selectedPos == -1) {
                sleepMapHighlightLayout.setVisibility(View.GONE);
                return;
            }

            if (selectedPos >= 5) {
                return;
            }

            sleepMapHighlightLayout.setVisibility(View.VISIBLE);

            RatingBar ratingBar = sleepMapHighlightLayout.findViewById(R.id.ratingBar);
            TextView tvTitle = sleepMapHighlightLayout.findViewById(R.id.tv_detail);
            TextView tvContent = sleepMapHighlightLayout.findViewById(R.id.tvContent);

            // The star rating comes from the score object passed in, which the label listener
            // takes from mSleepScore, the last score drawn.
            float rating = sleepScore.getValue(selectedPos);

            ratingBar.setRating(rating);

            String title[] = {
                    getString(R.string.total_sleep_time_detail),
                    getString(R.string.hrv_recovery_detail),
                    getString(R.string.breathing_detail),
                    getString(R.string.sleep_onset_detail),
                    getString(R.string.deep_sleep_detail)
            };

            tvTitle.setText(title[selectedPos]);

            // The detail text uses the same index as the axis, so arrSpiderDetailValue must keep
            // the axis order.
            String content = arrSpiderDetailValue[selectedPos];
            tvContent.setText(content);

        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }

    }


    /**
     * Fills the radar chart from the given score; on success also applies
     * the HRV recovery and breathing values of the selected data item.
     *
     * @param isSuccess
     * @param score_
     */
    private void updateSpiderChart(boolean isSuccess, SleepScore score_) {

        // The score and the success flag are stored before drawing, so later label taps use this
        // score.
        mSleepScore = score_;
        this.isSuccess = isSuccess;

        try {

            if (isSuccess) {

                enableSpider();
                // HRV recovery is shown as the stored value truncated to an int with a percent
                // sign. Breathing is multiplied by 100 first, so 0.42 shows as "42 %".
                arrSpiderDetailValue[1] = (int) GlobalVar.selectedDataItem.hrvr + " %";
                arrSpiderDetailValue[2] = (int) (GlobalVar.selectedDataItem.breath * 100) + " %";

                // Only on success are the HRV recovery and breathing axis scores derived from the
                // item's stored values. Otherwise those axes keep whatever the score already held.
                mSleepScore.HRVR = SleepScore.calcHRVR((int) GlobalVar.selectedDataItem.hrvr);
                mSleepScore.BREATHING = SleepScore.calcBreathing(GlobalVar.selectedDataItem.breath);
            }

            ArrayList<RadarEntry> radarEntries = new ArrayList<RadarEntry>();
            // Each axis score is multiplied by 20 on a 0 to 100 axis, so a score of 3 plots at 60
            // and a score of 5 reaches the edge. The x index of each entry matches the label order
            // in initSpiderChart.
            final int arrRatio = 20;
            radarEntries.add(new RadarEntry(mSleepScore.TST * arrRatio, 0));
            radarEntries.add(new RadarEntry(mSleepScore.HRVR * arrRatio, 1));
            radarEntries.add(new RadarEntry(mSleepScore.BREATHING * arrRatio, 2));
            radarEntries.add(new RadarEntry(mSleepScore.SO * arrRatio, 3));
            radarEntries.add(new RadarEntry(mSleepScore.DSE * arrRatio, 4));

            RadarDataSet radarDataSet = new RadarDataSet(radarEntries, "sleep");
            radarDataSet.setColor(Color.rgb(133, 178, 209));
            radarDataSet.setDrawFilled(true);
            radarDataSet.setDrawValues(false);
            radarDataSet.setHighlightLineWidth(0);
            radarDataSet.setHighLightColor(Color.WHITE);
            ArrayList<IRadarDataSet> radarDataSets = new ArrayList<>();
            radarDataSets.add(radarDataSet);
            RadarData radarData = new RadarData(radarDataSets);

            mSpiderChart.setData(radarData);

            YAxis yAxis = mSpiderChart.getYAxis();
            // The y-axis limits and label count are set again after setData, with the label count
            // forced.
            yAxis.setLabelCount(6, true);
            yAxis.setAxisMaximum(100f);
            yAxis.setAxisMinimum(0f);

            mSpiderChart.notifyDataSetChanged();
            mSpiderChart.invalidate();

        } catch (Exception e) {

            Logger.e(TAG, e.toString());
        }

    }

    /**
     * Only single taps are handled. The tap position is stored on the chart's x and y fields
     * before checkClick is called.
     */
    OnChartGestureListener mChartGestureListener = new OnChartGestureListener() {

        @Override
        public void onChartSingleTapped(MotionEvent me) {
            mSpiderChart.x = me.getX();
            mSpiderChart.y = me.getY();

            mSpiderChart.invalidate();

            mSpiderChart.checkClick();
        }

        @Override
        public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
        }

        @Override
        public void onChartGestureEnd(MotionEvent me,
                                      ChartTouchListener.ChartGesture lastPerformedGesture) {

        }

        @Override
        public void onChartLongPressed(MotionEvent me) {
        }

        @Override
        public void onChartDoubleTapped(MotionEvent me) {
        }


        @Override
        public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX,
                                 float velocityY) {
        }

        @Override
        public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
        }

        @Override
        public void onChartTranslate(MotionEvent me, float dX, float dY) {
        }
    };

    /**
     * Sets up the radar chart's look, axis labels and label-click handling, then draws it once
     * from the default mSleepScore.
     */
    private void initSpiderChart() {

        mSpiderChart = findViewById(R.id.chart1);
        // Tapping an axis label opens the detail panel for that index through showHigh.
        mSpiderChart.setLabelClickListener(new RadarChartLabelClickListener() {
            @Override
            public void onSelected(int index) {
                showHigh(index, mSleepScore);
            }
        });
        mSpiderChart.setOnChartGestureListener(mChartGestureListener);
        mSpiderChart.setDescription(null);

        mSpiderChart.setWebLineWidth(1f);
        mSpiderChart.setWebColor(Color.LTGRAY);
        mSpiderChart.setWebLineWidthInner(1f);
        mSpiderChart.setWebColorInner(Color.LTGRAY);
        mSpiderChart.setWebAlpha(100);

        mSpiderChart.getLegend().setEnabled(false);

        mSpiderChart.setRotationEnabled(false);

        mSpiderChart.animateXY(1400, 1400, Easing.EasingOption.EaseInOutQuad, Easing.EasingOption.EaseInOutQuad);

        XAxis xAxis = mSpiderChart.getXAxis();

        xAxis.setTextSize(9f);
        xAxis.setYOffset(0f);
        xAxis.setXOffset(0f);
        xAxis.setTextColor(Color.BLACK);

        YAxis yAxis = mSpiderChart.getYAxis();
        yAxis.setAxisMaximum(100f);
        yAxis.setAxisMinimum(0f);
        yAxis.setLabelCount(6, false);
        yAxis.setTextSize(9f);

        // Maps an axis index to its localized label. The modulo keeps any index within the five
        // labels, in the same order as the radar entries.
        xAxis.setValueFormatter(new IAxisValueFormatter() {

            private String[] mActivities = new String[]{

                    getString(R.string.activity_sleep_chart_legend_total),
                    getString(R.string.activity_sleep_chart_legend_hrv),
                    getString(R.string.activity_sleep_chart_legend_breath),
                    getString(R.string.activity_sleep_chart_legend_sleep_onset),
                    getString(R.string.activity_sleep_chart_legend_deep),

            };

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return mActivities[(int) value % mActivities.length];
            }
        });

        yAxis.setDrawLabels(false);


        Legend l = mSpiderChart.getLegend();
        l.setXEntrySpace(7f);
        l.setYEntrySpace(5f);
        l.setTextColor(Color.WHITE);

        mSpiderChart.invalidate();

        // The first draw uses isSuccess false, so the overlay stays and the detail texts keep
        // their zero defaults.
        updateSpiderChart(false, mSleepScore);
    }

    /**
     * Binds the comment box, header labels and charts, then gives every chart 40 zero points so
     * they draw before any data arrives.
     */
    public void initGui() {

        etComment = findViewById(R.id.et_sleep_comment);
        btnComment = findViewById(R.id.btn_sleep_comment);

        if (GlobalVar.selectedDataItem != null) {

            etComment.setText(GlobalVar.selectedDataItem.comment);

            // Saving a comment writes it onto the selected item and pushes the whole data index
            // entry. Failures are only logged, with no message to the user.
            btnComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        GlobalVar.selectedDataItem.comment = etComment.getText().toString();
                        mFirebaseSync.addOrUpdateDataIndexToFirebase(GlobalVar.selectedDataItem);
                        Toast.makeText(ActivityDataSessionSleep.this, R.string.comment_success, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Logger.e(TAG, e.toString());
                    }
                }
            });

        }


        tvErrorSpider = findViewById(R.id.spider_error_message);
        tvErrorSpider.setText(R.string.activity_sleep_spider_wait);

        tv_time = findViewById(R.id.label_time);
        tv_ampm = findViewById(R.id.label_ampm);
        tv_rest_hr = findViewById(R.id.tv_resting_heart_rate);
        tv_sleep_duration = findViewById(R.id.tv_sleep_duration);
        overLayer = findViewById(R.id.spider_overlayer);

        // Time, AM/PM and resting heart rate come from the launching intent. A missing resting
        // heart rate shows as 0 until readSleepMapFile replaces it after a recalculation.
        String tempTime = getIntent().getStringExtra("time");
        String tempAMPM = getIntent().getStringExtra("ampm");
        int restHeartRate = (int) getIntent().getLongExtra("restHeartRate", 0L);

        tv_time.setText(tempTime);
        tv_ampm.setText(tempAMPM);
        tv_rest_hr.setText("" + restHeartRate);

        String sleepDuration = "00:00";

        // Duration is formatted with ActivityData.durationFormatHHMM, and "00:00" is shown when no
        // item is selected.
        if (GlobalVar.selectedDataItem != null) {
            sleepDuration = ActivityData.durationFormatHHMM(GlobalVar.selectedDataItem.duration);
        }

        tv_sleep_duration.setText(sleepDuration);

        // The radar chart is set up before the progress bar is looked up, and showLoading needs
        // that progress bar first in syncSleepMap.
        initSpiderChart();


        mProgress = findViewById(R.id.progress_sleep_data_loading);
        mTv_error_sleepmap = findViewById(R.id.sleep_data_error);

        mSleepMapChart = findViewById(R.id.sleep_map_chart);

        // The map chart is set to height 30, which matches stage codes multiplied by ten in
        // readSleepMapFile.
        mSleepMapChart.setGraphType(6);
        mSleepMapChart.setMaxHeight(30);

        float a[] = new float[40];

        for (int i = 0; i < a.length; i++) {
            a[i] = 0;
        }

        mSleepStageChart = findViewById(R.id.sleep_stage_chart);
        mSleepStageChart.setGraphType(10);

        mHeartRateChart = findViewById(R.id.sleep_hrt_chart_data);
        mHeartRateChart.setGraphType(11);
        mHeartRateChart.setMaxHeight(120);

        // All three charts start with the same zero array until readSleepMapFile gives each its
        // own points.
        mSleepMapChart.setPts(a);
        mSleepStageChart.setPts(a);
        mHeartRateChart.setPts(a);

        // Redraw is posted 30 ms later on the main looper, the same way as after loading.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mSleepMapChart.update();
                mSleepStageChart.update();
                mHeartRateChart.update();
            }
        }, 30);
    }


    /**
     * Returns the breathing value as the ratio of sum to total from the Apdet result. It returns
     * -1 for null input, a zero total or any other Apdet error, and -2 when Apdet reports too
     * little RRI data.
     */
    private double calcApdet(double[] tmpIntervals) {

        try {
            if (tmpIntervals == null) {
                Logger.d("sleep_debug", "Cannot get Apdet from file, because of no enough data (rrIntervals2 = null), ");
                return -1;
            }

            Logger.d("sleep_debug", "called Apdet module with RRI data:" + tmpIntervals.length);

            Apdet apdet = ApdetAlgorithm.calculateApdet(tmpIntervals);

            if (apdet.total > 0) {

                Logger.i("sleep_debug", "re calculated tot(breath) = " + (double) apdet.sum + "/" + apdet.total + " = " + apdet.sum / apdet.total);
                return (apdet.sum / apdet.total);
            } else
                Logger.d("sleep_debug", "cannot re calculate breath , because of( apdet.total = 0 )");

        } catch (ApdetException e) {
            Logger.e("sleep_debug", e.toString() + ", " + e.getErrorCode());

            // not enough RRI data
            if (e.getErrorCode() == ApdetException.NO_TIME_DATA_FOR_DETRUNS) {
                return -2;
            }
        }

        return -1;
    }


    /**
     * Returns the first score that CalmnessScoreAlgorithm computes from the processed RR
     * intervals, or -1 when preprocessing gives null, no score comes back or anything throws.
     */
    private double calcCalmness(double[] tmpIntervals) {

        try {
            double result255[] = FileUtil.get255MoreRRIResult(tmpIntervals);

            if (result255 == null) {
                return -1;
            }

            try {
                CalmnessScoreAlgorithm c = new CalmnessScoreAlgorithm();
                // Only the first element of the score array is used, however many scores are
                // returned.
                double calmnessScores[] = c.pushRRI(result255);

                Log.d("result", "size = " + calmnessScores.length);

                for (double calmnessScore : calmnessScores) {
                    Logger.d("TAG", "" + calmnessScore);
                }


                // calmness score return arrays
                if (calmnessScores.length > 0)
                    return calmnessScores[0];

            } catch (Exception e) {
                Logger.e(TAG, e.toString());
            }

        } catch (Exception e) {
            Logger.e("sleep_debug", e.toString());
            return -1;
        }
        return -1;
    }

    /**
     * Recalculates HRV recovery (calmness) and breathing from the RRI file on a new thread, saves
     * them on the selected item and uploads it. It then draws the radar chart and writes the
     * journal on the UI thread.
     */
    private void reCalcCalmnessAndBreath(final String filePath, final SleepScore score) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    // Sleep time counts REM, shallow and deep records at half a minute each. For
                    // example, 9 records give 4.5 minutes, which is under the limit, so the error
                    // is shown and nothing is saved.
                    float tstInMinute = (score.rem + score.shallow + score.deep) * 0.5f;

                    if (tstInMinute < 5) {
                        errorSpiderChart("tst small than 5 minutes " + tstInMinute);
                        return;
                    }


                    double[] tmpIntervals = FileUtil.getRRIResult(filePath);
                    // The Apdet result is not checked. Its -1 and -2 codes are stored as the
                    // breath value just like a real ratio.
                    double apdet = calcApdet(tmpIntervals);

                    double calmness = calcCalmness(tmpIntervals);

                    // Only a failed calmness calculation stops the update, so no item fields are
                    // changed in that case.
                    if (calmness == -1) {
                        Logger.d("sleep_debug", "rri => calmness from RRI file = -1");
                        errorSpiderChart("cannot calc Calmness");
                        return;
                    }

                    // Calmness is truncated to a whole number. Setting calculatedBy to the current
                    // version stops this recalculation on later opens of the same item.
                    GlobalVar.selectedDataItem.hrvr = (long) calmness;
                    GlobalVar.selectedDataItem.breath = apdet;
                    GlobalVar.selectedDataItem.calculatedBy = GlobalVar.AppVersion;

                    mFirebaseSync.uploadData(GlobalVar.selectedDataItem);

                    // View changes must run on the UI thread, so the chart update and journal
                    // write are posted back from the worker thread.
                    ActivityDataSessionSleep.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateSpiderChart(true, score);
                            // Journaled after updateSpiderChart has scored HRVR and breathing. The
                            // journal id depends only on the dataset id, so every recalculation for
                            // one dataset writes under the same id.
                            updateJournal(GlobalVar.selectedDataItem.datasetId, score.toString());
                        }
                    });

                } catch (Exception e) {
                    Logger.e("sleep_debug", e.toString());
                }
            }
        }).start();
    }

    /**
     * Writes one sleep score journal entry for the selected item's owner, stamped with the session
     * start time. The content is the text form of the score passed in.
     */
    private void updateJournal(String id, String content) {

        try {

            JournalItem mJournalItem = new JournalItem();
            mJournalItem.timeImported = GlobalVar.selectedDataItem.startTime;
            mJournalItem.source = 1;
            mJournalItem.type = JournalItem.SleepScore;
            mJournalItem.value = content;
            mJournalItem.journalId = id + "_" + JournalItem.SleepScore;

            mFirebaseSync.addOrUpdateJournalItemToFirebase(GlobalVar.selectedDataItem.owner, mJournalItem);

        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
    }

    /**
     * Renders the screen_sleep_child view into a new ARGB_8888 bitmap at its current size. Before
     * layout, a zero width or height makes createBitmap throw, and null is returned.
     */
    public Bitmap captureScreen() {

        try {

            View v = getWindow().getDecorView().findViewById(R.id.screen_sleep_child);

            Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);

            Log.d(TAG, "view width: " + v.getWidth() + ", " + v.getHeight());

            Canvas canvas = new Canvas(bitmap);
            v.draw(canvas);

            return bitmap;

        } catch (Exception e) {
            Logger.e(TAG, e.toString());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The capture item shares a JPEG of the screen through the system chooser. Every other item,
     * including the action bar up button, closes the activity. True is always returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.data_capture) {

            try {

                Bitmap bitmap = captureScreen();

                Uri uri = saveBitmapTmp(bitmap);

                // A failed capture or save gives a null Uri, and the tap is then consumed without
                // sharing anything.
                if (uri == null) return true;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(intent, getText(R.string.activity_data_dlg_share_title)));

            } catch (Exception e) {

                Logger.e(TAG, e.toString());
            }

        } else {

            finish();
        }
        return true;
    }


    /**
     * Writes the bitmap as a full-quality JPEG named screen.jpg under EcgFileWriter.SAVE_DIRECTORY
     * and returns its file Uri. It returns null on any failure, including a null bitmap.
     */
    public Uri saveBitmapTmp(Bitmap bitmap) {

        try {

            String file_path = Environment.getExternalStorageDirectory().toString();

            SleepAlgorithm.createDirIfNotExists(SleepAlgorithm.SLEEP_ECG_DIRECTORY);

            File dir = new File(file_path + File.separator + EcgFileWriter.SAVE_DIRECTORY);

            File file = new File(dir, "screen.jpg");

            // The fixed file name means each capture replaces the previous one.
            if (file.exists()) {

                boolean delete = file.delete();

                Logger.d(TAG, "image file deleted " + delete);
            }


            // Try-with-resources closes the stream even when compress or flush throws.
            try (FileOutputStream fOut = new FileOutputStream(file)) {

                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

                fOut.flush();
            }

            return Uri.fromFile(file);

        } catch (Exception e) {

            Log.e(TAG, e.getMessage() + e);

        }

        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.capture, menu);

        return true;
    }


    /**
     * Returns true only when an active network exists and is connected or connecting. A missing
     * ConnectivityManager or any exception counts as offline.
     */
    private boolean hasConnection() {
        try {
            final ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm != null) {
                final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                return activeNetwork != null &&
                        activeNetwork.isConnectedOrConnecting();
            }
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
            return false;
        }

        return false;
    }


}
