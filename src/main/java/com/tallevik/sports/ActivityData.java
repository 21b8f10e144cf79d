/*
 * Shows the user's recorded exercise and sleep sessions, read from the Firebase "datasets" node,
 * as a list sorted newest first with a date header on the first entry of each local day.
 * readFromFireBase starts a query, and mValueEventListener rebuilds the adapter's lists from each
 * snapshot: it filters by selectedDataType, sorts, flags day starts, then hands the list over. The
 * toolbar edit item toggles isEditing, which decides whether a list tap toggles a checkbox or
 * opens a detail screen. Confirmed deletion removes the local file, pushes an isDeleted flag to
 * Firebase and queries again. The adapter's two lists are parallel by index, and every change to
 * one must be made to the other.
 */
package com.tallevik.sports;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallevik.sports.firebase.User;
import com.tallevik.sports.share.AppSharedPreferences;
import com.tallevik.sports.sync.FireBaseSyncLib;
import com.tallevik.sports.utility.DataItem;
import com.tallevik.sports.utility.FileUtil;
import com.tallevik.sports.utility.GlobalVar;
import com.tallevik.sports.utility.TimeUtility;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Serves as its own drawer-menu and list-item listener, so these callbacks all share isEditing,
 * selectedDataType and the adapter's lists.
 */
public class ActivityData extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, AdapterView.OnItemClickListener {

    private static final String TAG = "dataactivitylog";
    NavigationView navigationView ;
    /**
     * True while rows show checkboxes; getView and onItemClick read it, and only
     * onOptionsItemSelected flips it.
     */
    boolean isEditing = false;
    DataListAdapter mDataListAdapter;
    FireBaseSyncLib mFireBaseSync;
    TextView tv_data_type;

    ProgressDialog mProgressDlg;
    /**
     * -1 means every type; otherwise it holds DataItem.DATA_TYPE_ATIVTITY or DATA_TYPE_SLEEP. The
     * radio dialog sets it and onDataChange filters by it.
     */
    int selectedDataType = -1;

    // for checking to display date header or not
    private long preDateMilli = 0;

    /**
     * The sync helper is built with the activity before onCreate runs, so it already exists when
     * the delete dialog needs it.
     */
    public ActivityData() {
        mFireBaseSync = new FireBaseSyncLib(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.setScrimColor(Color.TRANSPARENT);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Drawer item 2 is highlighted as the current screen; onResume repeats this after
        // returning from other pages.
        navigationView.getMenu().getItem(2).setChecked(true);

        // The profile must be in GlobalVar.gUser before initGUI, because readFromFireBase reads it
        // and loads nothing when it is null.
        GlobalVar.gUser = AppSharedPreferences.loadUserProfile(this);

        initGUI();

        Logger.d(TAG, "data page on ceatte");
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "ondestroy");
        // The listener is detached here because one branch of readFromFireBase registers it as a
        // continuing listener, which would otherwise keep calling into this activity's adapter
        // after it is gone.
        FirebaseDatabase.getInstance().getReference("datasets").removeEventListener(mValueEventListener);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit, menu);
        return true;
    }

    /**
     * Counts the true entries in mCheckStates and passes that count on; for example, states [true,
     * false, true] give 2.
     */
    public void delSelected(MenuItem item) {
        int checkedno = 0;
        for (int i = 0; i < mDataListAdapter.mCheckStates.size(); i++) {
            if (mDataListAdapter.mCheckStates.get(i)) {
                checkedno++;
            }
        }

        showAlert(item, checkedno);

    }

    private void showLoading() {
        // Indeterminate and cancelable by the user; the reference is kept so hideLoading can
        // dismiss it, and each call replaces the previous reference.
        mProgressDlg = ProgressDialog.show(this, "", "Please wait...", true, true);
    }

    private void hideLoading() {
        // The null check covers a hideLoading call made before any dialog was shown.
        if (mProgressDlg != null)
            mProgressDlg.dismiss();
    }

    /**
     * With nothing checked, it only redraws the rows without checkboxes (isEditing is already
     * false) and restores the edit icon. Otherwise it shows a confirmation dialog that cannot be
     * cancelled, with the count formatted into its title.
     */
    public void showAlert(final MenuItem item, int checkedno) {
        if (checkedno == 0) {
            mDataListAdapter.notifyDataSetChanged();
            item.setIcon(R.drawable.tb_edit);
            return;
        }
        final Dialog dlg = new Dialog(this);

        dlg.setContentView(R.layout.dialog_delete_retry);
        if (dlg.getWindow() != null)
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dlg.setCancelable(false);

        Button tryBtn = (Button) dlg.findViewById(R.id.trybtn);
        Button laterBtn = (Button) dlg.findViewById(R.id.laterbtn);

        TextView tx_title = (TextView) dlg.findViewById(R.id.txerror);
        tx_title.setText(String.format(getString(R.string.data_delete_title), checkedno));
        tryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.setIcon(R.drawable.tb_edit);
                // The loop walks backwards so removing index i does not shift entries still to be
                // visited; for checked indices 1 and 3 of 5, index 3 goes first, then 1, and both
                // lists stay aligned.
                for (int i = mDataListAdapter.mCheckStates.size() - 1; i >= 0; i--) {
                    Logger.d(TAG, i + " checked status: " + mDataListAdapter.mCheckStates.get(i));
                    if (mDataListAdapter.mCheckStates.get(i)) {
                        // Steps for each checked item: delete the local file, set isDeleted, push
                        // the record to Firebase, then drop it from both lists at the same index.
                        FileUtil.deleteFile(mDataListAdapter.mLeData.get(i).file);
                        mDataListAdapter.mLeData.get(i).isDeleted = true;
                        // marked, so the sync service deletes the uploaded files and then the index
                        mFireBaseSync.addOrUpdateDataIndexToFirebase(mDataListAdapter.mLeData.get(i));
                        mDataListAdapter.mLeData.remove(i);
                        mDataListAdapter.mCheckStates.remove(i);
                    }
                }
                mDataListAdapter.notifyDataSetChanged();
                // The list is rebuilt from Firebase; onDataChange skips records flagged isDeleted,
                // so the removed items stay hidden.
                readFromFireBase();
                dlg.dismiss();
            }
        });

        // Cancelling keeps mCheckStates as it is, so entering edit mode again shows the same boxes
        // ticked.
        laterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.setIcon(R.drawable.tb_edit);
                mDataListAdapter.notifyDataSetChanged();
                dlg.dismiss();
            }
        });
        dlg.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The first tap enters edit mode and swaps in the delete icon; the next tap leaves edit
        // mode and runs the delete flow. Any other item, including the home button, finishes the
        // activity.
        if (id == R.id.tb_edit) {
            isEditing = !isEditing;
            if (isEditing) {
                item.setIcon(R.drawable.tb_del);
                mDataListAdapter.notifyDataSetChanged();
            } else {
                delSelected(item);
            }
        } else {
            this.finish();
        }

        return true;
    }

    /**
     * Sets up the list, the filter label, the header tap that opens the type dialog, and the
     * drawer photo. The Firebase read is asynchronous, so the list starts empty until onDataChange
     * fills it.
     */
    public void initGUI() {
        ListView lv_data = (ListView) findViewById(R.id.list_view_data);
        mDataListAdapter = new DataListAdapter();
        lv_data.setAdapter(mDataListAdapter);

        tv_data_type = (TextView)findViewById(R.id.tv_data_type);
        tv_data_type.setText(R.string.data_type_all);

        lv_data.setOnItemClickListener(this);
        lv_data.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        readFromFireBase();

        mDataListAdapter.notifyDataSetChanged();
        View data_header =findViewById(R.id.ryt_data_header);
        data_header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRadioButtonDialog();
            }
        });
        readProfile();

    }

    /**
     * The dialog pre-checks the button for the current filter. Picking any option updates
     * selectedDataType and the label, closes the dialog and queries again.
     */
    private void showRadioButtonDialog() {
        try {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_datatype_radiobutton);
            // A value matching none of the cases leaves every button unchecked.
            switch (selectedDataType){
                case -1:
                    ((RadioButton)dialog.findViewById(R.id.data_all)).setChecked(true);
                    break;
                case DataItem.DATA_TYPE_ATIVTITY:
                    ((RadioButton)dialog.findViewById(R.id.data_exercise)).setChecked(true);
                    break;
                case DataItem.DATA_TYPE_SLEEP:
                    ((RadioButton)dialog.findViewById(R.id.data_sleep)).setChecked(true);
                    break;
            }
            RadioGroup radioGroup = (RadioGroup)dialog.findViewById(R.id.radio_group);
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch (checkedId){
                        case R.id.data_all:
                            selectedDataType = -1;
                            tv_data_type.setText(R.string.data_type_all);
                            break;
                        case R.id.data_exercise:
                            selectedDataType = DataItem.DATA_TYPE_ATIVTITY;
                            tv_data_type.setText(R.string.data_type_exercise);
                            break;
                        case R.id.data_sleep:
                            selectedDataType = DataItem.DATA_TYPE_SLEEP;
                            tv_data_type.setText(R.string.data_type_sleep);
                            break;
                    }
                    dialog.dismiss();

                    // The filter is applied in onDataChange, so a changed selection needs a fresh
                    // read rather than a local redraw.
                    readFromFireBase();
                }
            });
            dialog.show();

        }catch (Exception e){
            Logger.e(TAG,e.toString());
        }
    }

    /**
     * Loads the stored profile photo with Picasso into the round image in the drawer header; any
     * exception is logged and the default image stays.
     */
    private void readProfile(){
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        try {
            User user = AppSharedPreferences.loadUserProfile(this);
            if (user != null) {
                View v = navigationView.getHeaderView(0);
                CircleImageView imv = (CircleImageView)v.findViewById(R.id.nav_photo);
                Picasso.with(this).load(user.photo).into(imv);
            }
        } catch (Exception e) {
            Logger.e(TAG,"readProfile:" + e.toString());
        }

    }

    /**
     * Stateful: it returns true only when the item's local-midnight value differs from the one
     * seen last, and stores the new value. It relies on items arriving in sorted order, with
     * preDateMilli reset before the pass. For example, items at 21:00 and 08:00 on one day, then
     * one on the previous day, give true, false, true.
     */
    private boolean isFirstDataOfDate(Date startTimeOfData) {
        boolean firstdata = false;
        Date dt = new Date(startTimeOfData.getTime());

        Calendar c = Calendar.getInstance();
        c.setTime(dt);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        dt = c.getTime();

        c.setTimeInMillis(startTimeOfData.getTime());

        // The value is in seconds, not milliseconds, despite the variable name; preDateMilli
        // stores seconds too.
        long milli = dt.getTime() / 1000;
        if (milli != preDateMilli) {
            firstdata = true;
            preDateMilli = milli;
        }
        return firstdata;
    }

    /**
     * One listener serves all three query modes in readFromFireBase, and each callback rebuilds
     * the list from scratch.
     */
    ValueEventListener mValueEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot firebasedata) {
            // Both lists are emptied first, so a snapshot with no value leaves an empty list and
            // the spinner hidden.
            mDataListAdapter.clear();
            mDataListAdapter.notifyDataSetChanged();

            hideLoading();

            try
            {
                // The snapshot value is treated as a map keyed by record key, and _analysisRecord
                // turns each entry into a DataItem.
                Map<String, Object> rootItems = (Map<String, Object>) firebasedata.getValue();
                if (rootItems == null)
                    return;
                ArrayList<DataItem> mLeDataResult = new ArrayList<>();
                Logger.d(TAG, "from origin size: " + rootItems.size());
                DataItem temp;
                for (Map.Entry<String, Object> entry : rootItems.entrySet()) {
                    temp = mFireBaseSync._analysisRecord(entry);
                    // Records flagged isDeleted are always dropped; the rest are kept when the
                    // filter is -1 or matches the record's datatype.
                    if (!temp.isDeleted) {
                        if (selectedDataType == -1)                 // all
                            mLeDataResult.add(temp);
                        else if (selectedDataType == temp.datatype)
                            mLeDataResult.add(temp);
                    }
                }

                Logger.d(TAG, "data result size: " + mDataListAdapter.mLeData.size());

                // This exchange sort orders by startTime, newest first. For startTimes [5, 9, 7]:
                // the first pass gives [9, 5, 7], the second gives [9, 7, 5].
                for (int i = 0; i < mLeDataResult.size() - 1; i++) {
                    for (int j = i + 1; j < mLeDataResult.size(); j++) {
                        if (mLeDataResult.get(i).startTime < mLeDataResult.get(j).startTime) {
                            temp = mLeDataResult.get(i);
                            mLeDataResult.set(i, mLeDataResult.get(j));
                            mLeDataResult.set(j, temp);
                        }
                    }
                }

                // Reset before the pass so the first, newest item gets a date header.
                preDateMilli = 0;
                for (final DataItem mLeRes : mLeDataResult) {
                    // set first data of date flag
                    mLeRes.isFirst = isFirstDataOfDate(new Date(mLeRes.startTime));
                }
                // setArray takes over this list and adds one false per item to mCheckStates, which
                // clear() has just emptied, so both lists have the same length.
                mDataListAdapter.setArray(mLeDataResult);

                mDataListAdapter.notifyDataSetChanged();

            }catch (Exception ex){
                Logger.e(TAG, "298: " + ex.toString());
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError error) {
            hideLoading();
        }
    };

    /**
     * Shows the spinner, then picks a query from the user's name. Names containing "CalmTester"
     * but not "single" get a continuing listener on the whole node; it is removed first so
     * repeated calls do not register it twice. Names with both get a one-time read of the whole
     * node. All other users get a one-time read of records whose "owner" equals their uid.
     */
    private void readFromFireBase() {
        showLoading();

        // With no user loaded, the spinner is hidden again and nothing is queried.
        if (GlobalVar.gUser == null){
            hideLoading();
            return;
        }

        String userId = GlobalVar.gUser.uid;
        String userName = GlobalVar.gUser.name;

        DatabaseReference db = FirebaseDatabase.getInstance().getReference("datasets");
        Logger.d(TAG, "datareference: " + db.toString());
        if (userName.contains("CalmTester") && !userName.contains("single")) {
            db.removeEventListener(mValueEventListener);
            db.addValueEventListener(mValueEventListener);
        } else if (userName.contains("CalmTester") && userName.contains("single")) {
            db.addListenerForSingleValueEvent(mValueEventListener);
        } else {
            db.orderByChild("owner").equalTo(userId).addListenerForSingleValueEvent(mValueEventListener);
        }
    }

    @Override
    protected void onResume() {
        Logger.i(TAG, "onResume");

        // Restores the drawer listener and the highlight of item 2 each time the screen comes back
        // to the front.
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.getMenu().getItem(2).setChecked(true);

        super.onResume();
    }

    /**
     * Each destination pushes its index onto GlobalVar.pageStack before starting: 0, 1, 3 or 4.
     * None pushes 2, the index of the drawer item this screen highlights.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        Logger.i("menu", "menu");
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_exercise) {
            GlobalVar.pageStack.add(0);
            startActivity(new Intent(this, ActivityMonitor.class));

        }else if (id == R.id.nav_sleep) {
            GlobalVar.pageStack.add(1);
            startActivity(new Intent(this, ActivitySleep.class));

        }  else if (id == R.id.nav_profile) {
            GlobalVar.pageStack.add(3);
            startActivity(new Intent(this, ActivityProfile.class));

        } else if (id == R.id.nav_setting) {
            GlobalVar.pageStack.add(4);
            startActivity(new Intent(this, ActivitySettings.class));

        } else if (id == R.id.nav_exit) {

            // Exit sends the task to the back, finishes every activity in the task and then ends
            // the process.
            moveTaskToBack(true);
            finishAffinity();
            finish();
            System.exit(0);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawers();
        return true;
    }

    /**
     * In edit mode a tap flips the row's checkbox and copies the new state into mCheckStates at
     * the same position. Otherwise the item is stored in GlobalVar.selectedDataItem and the detail
     * screen for its type is opened.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            if (isEditing) {
                CheckBox cb = (CheckBox) view.findViewById(R.id.cb_data);
                cb.setChecked(!cb.isChecked());
                mDataListAdapter.mCheckStates.set(position, cb.isChecked());

            } else {    // go to detail
                DataItem dt = (DataItem) mDataListAdapter.getItem(position);
                Logger.d(TAG, dt.datasetId);

                GlobalVar.selectedDataItem = dt;
                // Sleep details also receive restTime, which exercise details do not; both receive
                // the file path, duration, heart rates, zone times and the 12-hour start time with
                // its AM/PM marker.
                if(dt.datatype == DataItem.DATA_TYPE_SLEEP) {
                    Intent intent = new Intent(this, ActivityDataSessionSleep.class);
                    intent.putExtra("__file", dt.file);
                    intent.putExtra("__duration", dt.duration);
                    String time = datetimeToTime(new Date(dt.startTime));
                    String ampm = datetimeToAMPM(new Date(dt.startTime));
                    intent.putExtra("maxHeartRate", dt.maxHeartRate);
                    intent.putExtra("restHeartRate", dt.restHeartRate);
                    intent.putExtra("maxTime", dt.maxTime);
                    intent.putExtra("hardTime", dt.hardTime);
                    intent.putExtra("cardioTime", dt.cardioTime);
                    intent.putExtra("fatTime", dt.fatTime);
                    intent.putExtra("warmTime", dt.warmTime);
                    intent.putExtra("restTime", dt.restTime);
                    intent.putExtra("time", time);
                    intent.putExtra("ampm", ampm);
                    startActivity(intent);
                }
                if(dt.datatype == DataItem.DATA_TYPE_ATIVTITY) {
                    Intent intent = new Intent(this, ActivityDataSessionActivity.class);
                    String time = datetimeToTime(new Date(dt.startTime));
                    String ampm = datetimeToAMPM(new Date(dt.startTime));
                    intent.putExtra("maxHeartRate", dt.maxHeartRate);
                    intent.putExtra("restHeartRate", dt.restHeartRate);
                    intent.putExtra("maxTime", dt.maxTime);
                    intent.putExtra("hardTime", dt.hardTime);
                    intent.putExtra("cardioTime", dt.cardioTime);
                    intent.putExtra("fatTime", dt.fatTime);
                    intent.putExtra("warmTime", dt.warmTime);
                    intent.putExtra("time", time);
                    intent.putExtra("ampm", ampm);
                    intent.putExtra("__file", dt.file);

                    Logger.e("data_session_log", "before duration: "+ dt.duration);
                    intent.putExtra("__duration", dt.duration);

                    startActivity(intent);
                }
            }
        } catch (Exception ex) {
            Logger.e(TAG, ex.toString());
        }
    }

    /**
     * Builds a 12-hour "hh:mm" string with zero padding: 00:05 gives h 0, shown as 12, so "12:05";
     * 14:07 gives "02:07".
     */
    String datetimeToTime(Date dt) {
        Calendar c = Calendar.getInstance();
        c.setTime(dt);
        int h = c.get(Calendar.HOUR_OF_DAY) % 12;
        if (h == 0) h = 12;
        String hour = (h / 10 >= 1 ? "" : "0") + h;
        int m = c.get(Calendar.MINUTE);
        String minute = (m / 10 >= 1 ? m + "" : "0" + m);

        return hour + ":" + minute;
    }

    /**
     * Hours 0 to 11 give "AM" and 12 to 23 give "PM", in the device's time zone.
     */
    String datetimeToAMPM(Date dt) {
        Calendar c = Calendar.getInstance();
        c.setTime(dt);
        int h = c.get(Calendar.HOUR_OF_DAY);

        return h < 12 ? "AM" : "PM";
    }

    /**
     * Converts milliseconds to "HH:MM", dropping leftover seconds: 5,430,000 ms is 90 minutes, so
     * "01:30". Hours above 99 simply print more digits.
     */
    public static String durationFormatHHMM(long duration) {
        int totalMinutes = (int) duration / 1000 / 60;
        int m = totalMinutes % 60;
        String minute = m < 10 ? "0" + m : "" + m;
        int h = totalMinutes / 60;
        String hour = h < 10 ? "0" + h : "" + h;

        return hour + ":" + minute;
    }

    /**
     * mLeData holds the rows and mCheckStates their checkbox states, index for index; clear, add
     * and setArray keep the two the same length, which getView needs for
     * mCheckStates.get(position).
     */
    private class DataListAdapter extends BaseAdapter {

        private ArrayList<DataItem> mLeData;
        private LayoutInflater mInflator;
        private ArrayList<Boolean> mCheckStates;

        private void clear() {
            mLeData.clear();
            mCheckStates.clear();
        }

        public DataListAdapter() {
            super();
            mLeData = new ArrayList<>();
            mInflator = (LayoutInflater) ActivityData.this.getSystemService(LAYOUT_INFLATER_SERVICE);
            mCheckStates = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return mLeData.size();
        }

        @Override
        public Object getItem(int i) {
            return mLeData.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        public void add(DataItem dt) {
            mLeData.add(dt);
            mCheckStates.add(false);
        }

        /**
         * mLeData takes the given list itself, not a copy; the states are appended, so callers
         * empty mCheckStates first, as onDataChange does through clear().
         */
        private void setArray(ArrayList<DataItem> mLeDataResult) {
            mLeData = mLeDataResult;
            for (int i = 0; i < mLeDataResult.size(); i++) {
                mCheckStates.add(false);
            }
        }

        /**
         * Indexed by Date.getDay(), where 0 is Sunday.
         */
        String[] DAYNAMES = {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};
        private final String[] MONTH = {"Jan", "Feb", "Mar", "Apr", "May", "Jun",
                "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

        /**
         * Rows are recycled, so every visible property (header visibility, icon, text, colour,
         * checkbox visibility and state) is set on each call; otherwise a reused row would show
         * the previous item's values.
         */
        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder = new ViewHolder();
            if (view == null) {
                view = mInflator.inflate(R.layout.datalistitem, viewGroup, false);

                viewHolder.lyt_header = (RelativeLayout) view.findViewById(R.id.lyt_list_header);
                viewHolder.tv_headerweek = (TextView) view.findViewById(R.id.dataheaderweek);
                viewHolder.tv_headerday = (TextView) view.findViewById(R.id.dataheaderdate);
                viewHolder.img_activity = (ImageView) view.findViewById(R.id.img_data);
                viewHolder.tv_dataup = (TextView) view.findViewById(R.id.tx_data_up);
                viewHolder.tv_datadown = (TextView) view.findViewById(R.id.tx_data_down);
                viewHolder.cb_data = (CheckBox) view.findViewById(R.id.cb_data);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // visible header
            DataItem d = (DataItem) getItem(position);
            String headerDate = datetimeToDate(new Date(d.startTime));
            viewHolder.tv_headerday.setText(headerDate);
            String headerDay = datetimeToDay(new Date(d.startTime));
            viewHolder.tv_headerweek.setText(headerDay);

            String downtext="";
            String up = "";

            String time = datetimeToTime(new Date(d.startTime));

            // A datatype matching neither constant leaves the top text empty and the icon as the
            // recycled row had it.
            if (d.datatype == DataItem.DATA_TYPE_ATIVTITY) {
                up = "Exercise session at " + time;
                viewHolder.img_activity.setImageResource(R.drawable.icon_exer);
            }

            if (d.datatype == DataItem.DATA_TYPE_SLEEP) {
                up = "Sleep Data from " + time;
                viewHolder.img_activity.setImageResource(R.drawable.icon_sleep_s);
            }

            viewHolder.tv_dataup.setText(up);

            if (d.isDeleted)
                viewHolder.tv_dataup.setTextColor(Color.RED);
            else
                viewHolder.tv_dataup.setTextColor(Color.BLACK);

            // Every non-exercise type, sleep included, shows duration with resting heart rate
            // instead of maximum and average.
            if (d.datatype == DataItem.DATA_TYPE_ATIVTITY) {
                downtext = "Duration " + TimeUtility.durationFormatHHMMSS(d.duration) +
                        " | Max HR " + d.maxHeartRate + " | Avg HR " + d.avgHeartRate;
                viewHolder.tv_datadown.setText(downtext);
            } else {
                downtext = "Duration " + TimeUtility.durationFormatHHMMSS(d.duration) +
                        " | Resting HR " + d.restHeartRate;
                viewHolder.tv_datadown.setText(downtext);
            }

            if (d.isFirst) {
                viewHolder.lyt_header.setVisibility(View.VISIBLE);
            } else {
                viewHolder.lyt_header.setVisibility(View.GONE);
            }

            if (isEditing) {
                viewHolder.cb_data.setVisibility(View.VISIBLE);

            } else {
                viewHolder.cb_data.setVisibility(View.GONE);
            }
            // The tick is restored from mCheckStates so a recycled row does not carry another
            // item's checkbox state.
            viewHolder.cb_data.setChecked(mCheckStates.get(position));

            return view;
        }

        /**
         * Uses the Date's local time zone, the same basis as the midnight grouping in
         * isFirstDataOfDate.
         */
        String datetimeToDay(Date dt) {
            int d = dt.getDay();
            return DAYNAMES[d];
        }

        /**
         * Gives "Mon dd, yyyy": getMonth is 0-based and indexes MONTH directly, getYear counts
         * from 1900, and days below 10 gain a leading zero, so day 7 shows as "07".
         */
        String datetimeToDate(Date dt) {
            Calendar c = Calendar.getInstance();
            c.setTime(dt);
            int year = dt.getYear() + 1900;
            String month = MONTH[dt.getMonth()];
            int d = dt.getDate();
            String date = (d / 10 >= 1 ? d + "" : "0" + d);

            return month + " " + date + ", " + year;
        }

        /**
         * Inside the adapter this method hides the activity's datetimeToTime, so row text uses
         * TimeUtility's format while the detail extras use the activity's.
         */
        String datetimeToTime(Date dt) {
            return TimeUtility.milliToHHMMAA(dt.getTime());
        }

    }

    /**
     * Holds one row's looked-up views; it is stored with setTag when the row is inflated and read
     * back when the row is reused, avoiding repeated findViewById calls.
     */
    private static class ViewHolder {
        RelativeLayout lyt_header;
        TextView tv_headerweek;
        TextView tv_headerday;
        ImageView img_activity;
        TextView tv_dataup;
        TextView tv_datadown;
        CheckBox cb_data;
    }
}
