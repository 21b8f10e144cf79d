package com.tallevik.sports.sync;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import com.tallevik.sports.ActivityMonitor;
import com.tallevik.sports.Logger;
import com.tallevik.sports.R;
import com.tallevik.sports.firebase.User;
import com.tallevik.sports.share.AppSharedPreferences;
import com.tallevik.sports.utility.DataItem;
import com.tallevik.sports.utility.EcgFileWriter;
import com.tallevik.sports.utility.GlobalVar;
import com.tallevik.sports.utility.JournalItem;
import com.tallevik.sports.utility.MyURL;
import com.pelnetra.sleep.SleepAlgorithm;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

/**
 * firebase sync library
 */

public class FireBaseSyncLib {
    private static String TAG = "fbLib_log";
    /**
     * Used for shared preferences, system services (connectivity, notifications) and the content
     * resolver that supplies the device id.
     */
    private Context ctx;

    public FireBaseSyncLib(Context _ctx) {
        ctx = _ctx;
    }

    /**
     * Filled and cleared only by refreshOnFirebase; readFromFireBaseForSyncAuto keeps its own
     * local list of the same name, so the two queries never mix their results.
     */
    ArrayList<DataItem> arrDataItem = new ArrayList<>();

    /**
     * Clears nowRecording on every index entry the user owns that was written from this phone, and
     * writes each one back. readFromFireBaseForSyncAuto skips entries whose nowRecording is true,
     * and the upload path leaves that flag true in the index even after success, so without this
     * pass an unsynced entry would stay claimed. It returns early, logging the fact, when no user
     * is loaded.
     */
    public void refreshOnFirebase() {
        if(GlobalVar.gUser == null) {
            Logger.e(TAG,"user is null @ refreshOnFirebase");
            return;
        }
        String _uid = GlobalVar.gUser.uid;
        // The owner query returns one map keyed by dataset id, with one child map per dataset;
        // each entry is parsed by _analysisRecord.
        FirebaseDatabase.getInstance().getReference("datasets")
                .orderByChild("owner").equalTo(_uid)
                .addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot == null) {
                                    return;
                                }

                                try {
                                    Map<String, Object> mapList = (Map<String, Object>) dataSnapshot.getValue();
                                    // An empty result gives a null value; the method returns
                                    // before clearing the list.
                                    if (mapList == null) return;
                                    arrDataItem.clear();
                                    for (Map.Entry<String, Object> entry : mapList.entrySet()) {
                                        DataItem _dataItem = _analysisRecord(entry);
                                        arrDataItem.add(_dataItem);
                                    }



                                    if (arrDataItem.size() > 0) {
                                        for (DataItem _dataItem : arrDataItem) {
                                            // The phone field holds the device id written by
                                            // addOrUpdateDataIndexToFirebase, so only entries last
                                            // written from this device are reset. Entries from
                                            // other phones are left alone.
                                            if (_dataItem.phone.contentEquals(getMacAddress())) {
                                                _dataItem.nowRecording = false;
                                                // Rewrites the whole entry, including fields already
                                                // synced, with the parsed values.
                                                addOrUpdateDataIndexToFirebase(_dataItem);
                                            }

                                        }
                                    }
                                }catch (Exception ex) {
                                    // Any parse or write error ends the whole pass; the entries
                                    // after the failing one are not reset.
                                    Logger.e(TAG, "fbLib 101 " + ex.toString());
                                }

                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                Logger.e(TAG, "onCancelled" + databaseError.toException());
                            }
                        });
    }


    /**
     * Counts a network that is still connecting as available; with no connectivity service it
     * reports no connection.
     */
    private boolean hasConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return false;

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        boolean hasConnection = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        return hasConnection;
    }

    /**
     * Reloads the user from shared preferences into GlobalVar.gUser and derives the heart-rate
     * floor and age from it, without touching the network. With no saved profile it returns and
     * leaves both globals as they were.
     */
    public void getCurrentMinHR_Age() {
        GlobalVar.gUser = AppSharedPreferences.loadUserProfile(ctx);
        if(GlobalVar.gUser == null) {
            return;
        }
        try {
            // A profile value of 0 or below means unset, so the floor falls back to 60.
            GlobalVar.currentMinHR = 60; //60 default
            if (GlobalVar.gUser.currentMinHR > 0 ) GlobalVar.currentMinHR = GlobalVar.gUser.currentMinHR;
            long birthday = GlobalVar.gUser.birthday;

            Calendar now = Calendar.getInstance();
            int year = now.get(Calendar.YEAR);

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(birthday);

            // Age in whole years, one less while this year's birthday is still ahead. An age of 0
            // leaves GlobalVar.age unchanged.
            int diff = year - cal.get(Calendar.YEAR);
            cal.add(Calendar.YEAR, diff);
            if (cal.after(now)) diff--;
            if (diff > 0) GlobalVar.age = diff;
        }
        catch (Exception ex) {
            Logger.e(TAG,"fblib 156: " + ex.toString());
        }
    }

    /**
     * Requires GlobalVar.gUser to be non-null, because it dereferences it for the uid; the service
     * checks this before calling. The reply arrives asynchronously on the listener.
     */
    void readProfileFromFirebase() {
        String _uid = GlobalVar.gUser.uid;
        FirebaseDatabase.getInstance().getReference("users/" + _uid)
                .addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                try {
                                    // Maps users/<uid> onto User; if the node is missing this
                                    // gives null, which goes to the else branch.
                                    User user = dataSnapshot.getValue(User.class);
                                    if (user != null) {
                                        // Only a positive remote value replaces the in-memory
                                        // floor; the other in-memory fields of gUser stay
                                        // unchanged.
                                        if(user.currentMinHR > 0 ) GlobalVar.gUser.currentMinHR = user.currentMinHR;

                                        long birthday = user.birthday;

                                        Calendar now = Calendar.getInstance();
                                        int year = now.get(Calendar.YEAR);

                                        Calendar cal = Calendar.getInstance();
                                        cal.setTimeInMillis(birthday);

                                        // Same whole-year age rule as getCurrentMinHR_Age, here
                                        // applied to the remote birthday.
                                        int diff = year - cal.get(Calendar.YEAR);
                                        cal.add(Calendar.YEAR, diff);
                                        if (cal.after(now)) diff--;
                                        if (diff > 0) GlobalVar.age = diff;

                                        // Applied after the merge, so the global floor reflects
                                        // the remote value when that value is positive.
                                        if (GlobalVar.gUser.currentMinHR > 0)
                                            GlobalVar.currentMinHR = GlobalVar.gUser.currentMinHR;

                                        // Stores the remote user object as a whole, so the next
                                        // loadUserProfile returns the remote fields rather than
                                        // the in-memory gUser.
                                        AppSharedPreferences.saveUserProfile(ctx, user);
                                    }
                                    else {
                                        Logger.d(TAG,"user is null on firebase");
                                    }
                                }
                                catch (Exception ex) {
                                    Logger.e(TAG,"fblib 156: " + ex.toString());
                                }

                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                if (databaseError != null)
                                    Logger.e(TAG, "onCancelled" + databaseError.toException());
                            }
                        });
    }

    /**
     * Writes the profile to users/<uid> and to shared preferences, so the next reload from either
     * source sees it; GlobalVar.gUser itself is not changed here.
     */
    public void updateUserProfile(User _user) {
        FirebaseDatabase.getInstance().getReference("users/" + _user.uid).setValue(_user);
        AppSharedPreferences.saveUserProfile(ctx, _user);
    }

    /**
     * Picks the file set by datatype, totals its size for the progress bar and hands it to
     * doUploadInBackground. It returns silently when there is no user or no connection, which
     * leaves whatever nowRecording value the caller wrote to the index.
     */
    public void uploadData(DataItem _dataItem) {
        if(GlobalVar.gUser == null) return;
        if (!hasConnection()) return;

        String _dataFixedName = _dataItem.file;
        try {


            long _size = 0;
            // All dataset files share one folder on external storage, and each file is named from
            // the item's file value plus a suffix.
            String basepath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + SleepAlgorithm.SLEEP_ECG_DIRECTORY + File.separator;

            // Only activity and sleep types upload anything; for any other datatype nothing is
            // sent and the entry stays unsynced.
            if (_dataItem.datatype == DataItem.DATA_TYPE_ATIVTITY) {
                String _rawfile = basepath + _dataFixedName;
                String _calm_fn = _rawfile + "_calm_en.dat";
                String _hr_fn = _rawfile + "_hr.dat";
                String _accel_fn = _rawfile + "_accel.dat";
                String _af_fn = _rawfile + "_af.dat";
                String _raw_fn = _rawfile + "_ecg.dat";


                // A missing file adds 0, because File.length returns 0 for it. The total therefore
                // counts only files that exist and is 0 when none do.
                _size = getSize(
                        _raw_fn, _calm_fn, _hr_fn,_accel_fn,_af_fn
                );
                doUploadInBackground(
                        _dataItem,
                        _size,
                        _rawfile,
                        "_ecg.dat", "_calm_en.dat", "_hr.dat", "_accel.dat", "_af.dat"
                );
            }

            if (_dataItem.datatype == DataItem.DATA_TYPE_SLEEP) {
                String _resultfile = basepath + _dataFixedName;
                String _heartRate_fn = _resultfile + "_heartrate.csv";
                String _sleep_fn = _resultfile + "_sleep.csv";
                String _rri_fn = _resultfile + "_rri.csv";

                _size = getSize(
                        _heartRate_fn,_sleep_fn,_rri_fn
                );
                doUploadInBackground(
                        _dataItem,
                        _size,
                        _resultfile,
                        "_heartrate.csv", "_sleep.csv", "_rri.csv"
                        );

            }


        } catch (Exception ex) {
            Logger.e(TAG,"fblib 207 " + ex.toString());
        }
    }

    /**
     * Both the csv and the dat names are passed, so whichever format the dataset was recorded in
     * gets removed. Names that do not exist simply fail locally and remotely.
     */
    public void deleteDataOnPhoneAndFirebase( final DataItem _dataItem) {
        String _dataFixedName = _dataItem.file;
        try {

            String basepath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + SleepAlgorithm.SLEEP_ECG_DIRECTORY + File.separator;

            String _rawfile = basepath + _dataFixedName;

            // These result files are deleted on the phone, and under the same names in Storage.
            String _ecg_fn = _rawfile + "_ecg.csv";
            String _calm_fn = _rawfile + "_calm_2.csv";
            String _heartRate_fn = _rawfile + "_heartrate.csv";
            String _sleep_fn = _rawfile + "_sleep.csv";
            String _motion_fn = _rawfile + "_motion.csv";


            doDeleteInBackground(
                    _dataItem,
                    _ecg_fn,
                    _calm_fn,
                    _heartRate_fn,
                    _sleep_fn,
                    _motion_fn,
                    // the files recorded and uploaded: raw data with its header, and the sleep results
                    _rawfile + "_ecg.dat", _rawfile + "_ecg.hea", _rawfile + "_calm_en.dat", _rawfile + "_hr.dat",
                    _rawfile + "_accel.dat", _rawfile + "_af.dat", _rawfile + "_rri.csv"
            );


        } catch (Exception ex) {
            Logger.e(TAG, "227 :" + ex.toString());
        }
    }

    /**
     * Sums File.length over the paths. For example, files of 3,000 and 7,000 bytes plus a missing
     * one give 10,000.
     */
    private long getSize(String... files) {
        long size = 0;
        for (String aFile : files) {
            File file = new File(aFile);
            size += file.length();
        }
        return size;
    }

    /**
     * files holds local paths. Each file is deleted, and so is the storage object of the same name
     * in the dataset's folder, addressed from the item's file, datatype and duration. The index is
     * deleted once every object is deleted or was not there.
     */
    private void doDeleteInBackground(
            final DataItem _dataItem,
            String... files) {


        StorageReference mFirebaseStorage = FirebaseStorage
                .getInstance()
                .getReference();

        // One counter shared by every callback, starting at the number of paths (twelve from
        // deleteDataOnPhoneAndFirebase). It is an array so the anonymous listeners can decrement
        // it.
        final int[] pending = {files.length};
        try {
            for (String aFile : files) {
                File file = new File(aFile);
                // The local delete happens before the remote one and does not wait for it.
                if (file.exists()) {
                    file.delete();
                }

                // create a reference to the file to delete
                final StorageReference riversRef = mFirebaseStorage.child(
                        "dataset/" + GlobalVar.gUser.uid + "/" +
                                _dataItem.file + "_" + _dataItem.datatype + "_" + _dataItem.duration + "/" + file.getName());
                riversRef.delete()
                        .addOnFailureListener(new OnFailureListener() {
                            // Only a failure whose message contains the not-found text counts
                            // toward the counter, because of the short-circuit &&. Any other
                            // failure leaves the counter above zero, so the index entry is kept.
                            @Override
                            public void onFailure(@NonNull Exception exception) {
                                // File not found
                                if (exception.getMessage().contains("Object does not exist at location") && --pending[0] == 0) {
                                    deleteIndexFromFireBase(_dataItem);
                                }
                                Logger.e(TAG, "262: " + exception.toString());
                            }
                        })
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                if (--pending[0] == 0) deleteIndexFromFireBase(_dataItem);
                                Logger.d(TAG, "success: deleted->      " + riversRef.toString());
                            }
                        });
            }
        } catch (Exception ex) {
            Logger.e(TAG,"274: " + ex.getMessage());
        }

    }

    /**
     * filenames are suffixes appended to path. Each existing file is sent to the dataset's Storage
     * folder, and each upload's progress is added into one running total shown against size.
     */
    private void doUploadInBackground(
            final DataItem _dataItem,
            final long size,
            String path,
            String... filenames
            ) {

        StorageReference mFirebaseStorage = FirebaseStorage
                .getInstance()
                .getReference();

        // Bytes confirmed across all files so far; per-file deltas are added to it in onProgress.
        final long[] processedSize = {0};

        try {
            // When no file has any bytes, the entry is marked synced and written at once, without
            // touching Storage, and fileVersion is not stamped.
            if (size == 0) {
                Logger.w(TAG, "size is 0 , " + _dataItem.file);
                _dataItem.isSync = true;
                addOrUpdateDataIndexToFirebase(_dataItem);
                return;
            }
            // uploads still to succeed before the dataset counts as synced
            final int[] pending = {0};
            // Counts only files that exist now, so missing suffixes do not hold back the synced
            // mark.
            for (String aFile : filenames) {
                if (new File(path + aFile).exists()) pending[0]++;
            }
            for (String aFile : filenames) {
                File file = new File(path + aFile);
                if (file.exists()) {
                    Uri fileUri = Uri.fromFile(
                            new File(path + aFile));

                    Logger.d("sleep_debug","Please click the link for visit firebase Storage of this dataset ( " + aFile + " )");
                    // The logged folder is the same Storage path used for the uploads below.
                    Logger.d("sleep_debug",MyURL.fileStoragePrefix + "dataset/" + GlobalVar.gUser.uid + "/" +
                            _dataItem.file + "_" + _dataItem.datatype + "_" + _dataItem.duration + "/");

                    // Last byte count reported for this file, so each progress event adds only the
                    // new bytes to the running total.
                    final long[] fileProcessed = {0};
                    // The folder name joins file, datatype and duration; doDeleteInBackground
                    // builds the same path, so a deletion reaches the same objects.
                    mFirebaseStorage.child("dataset/" + GlobalVar.gUser.uid + "/" +
                            _dataItem.file + "_" + _dataItem.datatype + "_" + _dataItem.duration + "/"
                            + fileUri.getLastPathSegment())
                            .putFile(fileUri)
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception exception) {
                                    Logger.e(TAG,"308 " + exception.toString());
                                }

                            })
                            .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                @Override
                                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                    {
                                        // The last file's success sets isSync, stamps the file
                                        // version and rewrites the whole index entry; a failed
                                        // file leaves the dataset unsynced.
                                        if (--pending[0] > 0) return;
                                        _dataItem.isSync = true;
                                        _dataItem.fileVersion = GlobalVar.FILE_VERSION;
                                        addOrUpdateDataIndexToFirebase(_dataItem);
                                    }
                                }
                            })
                            .addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                                @Override
                                public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                                    // getBytesTransferred is cumulative for this task. The
                                    // difference from fileProcessed gives the bytes sent since its
                                    // previous event.
                                    long byteProcessed = taskSnapshot.getBytesTransferred();
                                    processedSize[0] += byteProcessed - fileProcessed[0];
                                    fileProcessed[0] = byteProcessed;
                                    // The bytes sent of all files over their total. For example,
                                    // 4,000,000 bytes sent of a 10,000,000-byte dataset shows 40.
                                    int percentage = (int) ((processedSize[0] * 100.0F / size));
                                    // Each event reposts the same notification with the current
                                    // file's name as title and both byte counts in the expanded
                                    // text.
                                    setNotiProgress(percentage, fileUri.getLastPathSegment(), humanReadableByteCount(processedSize[0], true) + " / " + humanReadableByteCount(size, true) + "\npercent: " + percentage + " %");
                                }
                            });

                    // The header is uploaded with no listeners, so it adds nothing to the pending
                    // count, the size or the progress. The synced mark does not wait for it.
                    if (aFile.equals("_ecg.dat")) {
                        // upload a header file alongside the raw ECG data
                        Uri headerFile = EcgFileWriter.createEcgHeaderFile(fileUri, path);
                        mFirebaseStorage.child("dataset/" + GlobalVar.gUser.uid + "/" +
                                _dataItem.file + "_" + _dataItem.datatype + "_" + _dataItem.duration + "/"
                                + headerFile.getLastPathSegment())
                                .putFile(headerFile);
                    }
                } else {
                    Logger.e(TAG, "doUploadInBackground: no exist: " + file.toString());
                }
            }
        } catch (Exception ex) {
            Logger.e(TAG,"fblib 344 " + ex.getMessage());
        }
    }
//~Firebase storage

    //Firebase Database
    public void addOrUpdateDataIndexToFirebase(DataItem _dataItem) {
        // Every index write goes through here and claims the entry for this device. That is how
        // refreshOnFirebase and readFromFireBaseForSyncAuto recognise this phone's entries.
        _dataItem.phone = getMacAddress();
        // setValue replaces the whole node with the item's fields.
        FirebaseDatabase.getInstance().getReference("datasets/" + _dataItem.datasetId).setValue(_dataItem);
    }

    public void addOrUpdateJournalItemToFirebase(String userId,JournalItem _dataItem) {
        // Journal items live per user under journal/<userId>/<journalId>, and each write replaces
        // the whole item.
        FirebaseDatabase.getInstance().getReference("journal/" + userId + "/" + _dataItem.journalId).setValue(_dataItem);
    }

    public void deleteIndexFromFireBase(DataItem dataItem) {
        // Does nothing when no user is loaded.
        if(GlobalVar.gUser == null) return;
        FirebaseDatabase.getInstance().getReference("datasets/" + dataItem.datasetId).removeValue();
    }

    //notification

    private static int ONGOING_NOTIFICATION_ID = 90;

    /**
     * Rebuilds and reposts under one fixed id, so each call replaces the previous progress
     * notification instead of adding one. Tapping it opens ActivityMonitor.
     */
    private void setNotiProgress(int percent, String _title, String _msg){
        Intent notificationIntent = new Intent(ctx, ActivityMonitor.class);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(ctx, 0, notificationIntent, 0);
        NotificationManager ntfMgr = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(ctx)
                        .setContentTitle(_title)
                        .setContentText("Upload in progress")
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.logo)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(_msg));

        // Sets a determinate progress on the Builder
        mBuilder.setProgress(100, percent, false);
        // Displays the progress bar
        if (ntfMgr != null) {
            ntfMgr.notify(
                    ONGOING_NOTIFICATION_ID,
                    mBuilder.build()
            );
        }
    }

    // identifies the phone by its Android ID
    public String getMacAddress() {
        // This value is compared with each entry's phone field and written into it, so it has to
        // stay stable for the device.
        return Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Cancels the notification posted by setNotiProgress, which uses the same id.
     */
    private void removeNotification (){
        NotificationManager ntfMgr = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (ntfMgr != null) {
            ntfMgr.cancel(ONGOING_NOTIFICATION_ID);
        }
    }

    /**
     * exp is the power of the unit that fits the value. For example, 1,500,000 with si gives exp
     * 2, prefix M and "1.5 MB"; 2048 without si gives "2.0 KiB". Values below the unit print as
     * plain bytes, and String.format uses the default locale's decimal separator.
     */
    private static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }



        /**
         * The service runs this every upload interval. It reloads the profile and then queries the
         * user's index entries. Each entry marked deleted and not in progress is claimed and
         * removed, and each unsynced entry of this phone not in progress is claimed and uploaded.
         */
        protected void readFromFireBaseForSyncAuto() {
            final ArrayList<DataItem> arrDataItem = new ArrayList<>();

            // Reloading from shared preferences picks up a sign-in or sign-out that happened since
            // the last pass; with no profile the pass does nothing.
            GlobalVar.gUser = AppSharedPreferences.loadUserProfile(ctx);
            if(GlobalVar.gUser == null) {
                return;
            }

            String _uid = GlobalVar.gUser.uid;
            FirebaseDatabase.getInstance().getReference("datasets")
                    .orderByChild("owner").equalTo(_uid)
                    .addListenerForSingleValueEvent(
                            new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    if (dataSnapshot == null) {
                                        return;
                                    }

                                    try {
                                        Map<String, Object> mapList = (Map<String, Object>) dataSnapshot.getValue();
                                        if (mapList == null)
                                            return;
                                        for (Map.Entry<String, Object> entry : mapList.entrySet()) {
                                            DataItem _dataItem = _analysisRecord(entry);
                                            arrDataItem.add(_dataItem);
                                        }

                                        //do service now
                                        if (arrDataItem.size() > 0) {
                                            for (DataItem _dataItem : arrDataItem) {

                                                // A deleted entry that is already claimed is only
                                                // logged and is retried on a later pass once its
                                                // nowRecording is cleared.
                                                if (_dataItem.isDeleted) {
                                                    Logger.d(TAG, "isDelete            ******   " + _dataItem.file);
                                                    if (_dataItem.nowRecording) {
                                                        Logger.e(TAG,"is Delete & but processing: " + _dataItem.file);
                                                    }
                                                    else {
                                                        Logger.d(TAG,"is Delete & not processing: " + _dataItem.file);
                                                        // Claiming before the delete stops a concurrent pass
                                                        // from handling it again. It also makes the upload
                                                        // check below fail for the same entry, so a deleted,
                                                        // unsynced entry is never uploaded.
                                                        _dataItem.nowRecording = true;
                                                        addOrUpdateDataIndexToFirebase(_dataItem);
                                                        deleteDataOnPhoneAndFirebase(_dataItem);
                                                    }
                                                }

                                                if (_dataItem.isSync == false
                                                        && _dataItem.phone.contentEquals(getMacAddress())
                                                        && _dataItem.nowRecording == false
                                                        ) {
                                                    // The claim is written before uploading; on success
                                                    // the upload writes the entry again with isSync
                                                    // true, and nowRecording stays true until
                                                    // refreshOnFirebase clears it.
                                                    _dataItem.nowRecording = true;
                                                    addOrUpdateDataIndexToFirebase(_dataItem);
                                                    uploadData(_dataItem);
                                                }

                                            }
                                        }

                                    } catch (Exception ex) {
                                        Logger.e(TAG,"fblib 514 " +  ex.toString());
                                    }

                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    Logger.e(TAG, "onCancelled" + databaseError.toException());
                                }
                            });
        }

    /**
     * Builds a DataItem from one dataset entry.
     *
     * @param objDataSet
     * @return DataItem
     */
    public  DataItem _analysisRecord(Map.Entry<String, Object> objDataSet) {
        // If the value is not a map, the cast throws, and an item with none of these fields set is
        // returned.
        DataItem _dataItem = new DataItem();
        try {
            Map<String, Object> value = (Map<String, Object>) objDataSet.getValue();

            // Missing heart-rate floor and age default to 60 and 40; most other counters default
            // to 0, and hrvr defaults to -1.
            _dataItem.MinHR = getLong(value, "MinHR", 60);
            _dataItem.UserAge = getLong(value, "UserAge", 40);

            // The database key is the dataset id, and the stored datasetId field is used only when
            // the key is null.
            _dataItem.datasetId = objDataSet.getKey() != null ? objDataSet.getKey() : getString(value, "datasetId");

            _dataItem.file = getString(value, "file");

            _dataItem.hardTime = getLong(value, "hardTime", 0);
            _dataItem.duration = getLong(value, "duration", 0);
            _dataItem.cardioTime = getLong(value, "cardioTime", 0);
            _dataItem.restHeartRate = getLong(value, "restHeartRate", 0);
            _dataItem.maxTime = getLong(value, "maxTime", 0);
            _dataItem.maxHeartRate = getLong(value, "maxHeartRate", 0);

            _dataItem.avgHeartRate = getLong(value, "avgHeartRate", 0);
            _dataItem.warmTime = getLong(value, "warmTime", 0);
            _dataItem.startTime = getLong(value, "startTime", 0);
            _dataItem.fatTime = getLong(value, "fatTime", 0);
            _dataItem.restTime = getLong(value, "restTime", 0);
            _dataItem.isSync = getBoolean(value, "isSync");

            _dataItem.nowRecording = getBoolean(value, "nowRecording");
            _dataItem.isDeleted = getBoolean(value, "isDeleted");
            _dataItem.owner = getString(value, "owner");
            _dataItem.phone = getString(value, "phone");
            _dataItem.datatype = getLong(value, "datatype", 0);

            _dataItem.hrvr = getLong(value,"hrvr", -1);
            _dataItem.calculatedBy = getLong(value, "calculatedBy", 0);
            _dataItem.fileVersion = getLong(value, "fileVersion", 0);
            _dataItem.comment = getString(value, "comment");
            _dataItem.breath = getDouble(value,"breath");


        } catch (Exception ex) {
            Logger.e(TAG,"583 " + ex.toString());
        }
        return _dataItem;
    }

    /**
     * The database returns whole numbers as Long. A missing key, a null value (unboxing throws) or
     * a non-whole number (the cast throws) all give deflong.
     */
    private long getLong(Map<String, Object> value, String key, long deflong) {
        long ret = deflong;
        try {
            if (value.containsKey(key)) {
                ret = (Long) value.get(key);
            }
        } catch (Exception ex) {
        }
        return ret;
    }

    /**
     * A missing key or a non-String value gives the empty string, while a key present with a null
     * value gives null.
     */
    public String getString(Map<String, Object> value, String key) {
        String ret = "";
        try {
            if (value.containsKey(key)) {
                ret = (String) value.get(key);
            }
        } catch (Exception ex) {
        }
        return ret;
    }

    /**
     * A missing key, a null value or a non-Boolean value gives false.
     */
    private boolean getBoolean(Map<String, Object> value, String key) {
        boolean ret = false;
        try {
            if (value.containsKey(key)) {
                ret = (boolean) value.get(key);
            }
        } catch (Exception ex) {
        }
        return ret;
    }

    /**
     * Missing values and values that are not a number yield 0. The database returns whole numbers
     * as Long.
     */
    private double getDouble(Map<String, Object> value, String key) {
        double ret = 0 ;
        try {
            if (value.containsKey(key)) {
                ret = ((Number) value.get(key)).doubleValue();
            }
        } catch (Exception ex) {
        }
        return ret;
    }
    //~Firebase Database

}
