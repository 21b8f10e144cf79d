/*
 * Opens one SQLite database file through a nested SQLiteOpenHelper and exposes it for raw SQL
 * execution. getInstance caches a single DataHelper built from the application context. The
 * constructor opens the writable database straight away, so the first getInstance call does disk
 * work. Statements go through executeQuery, and close shuts the shared connection.
 */
package com.tallevik.sports.share;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tallevik.sports.Logger;

public class DataHelper {

    private static final String TAG = "query_tag";
    private static final String DATABASE_NAME = "Calm1.db";

    private static final int DATABASE_VERSION = 1;
    private SQLiteDatabase db;
    private Context context;
    private static DataHelper sDataHelper;

    public DataHelper(Context context) {
        this.context = context;
        OpenHelper openHelper = new OpenHelper(this.context);
        this.db = openHelper.getWritableDatabase();
    }

    /**
     * Lazily creates the shared instance, storing the application context so the singleton does
     * not hold on to the caller's context.
     */
    public static DataHelper getInstance(Context context) {
        if (null == sDataHelper) {
            sDataHelper = new DataHelper(context.getApplicationContext());
        }
        return sDataHelper;
    }

    public void executeQuery(String sql) {
        try {
            // SQL errors are caught and only printed, so callers get no signal that a statement
            // failed.
            db.execSQL(sql);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        db.close();
    }

    private static class OpenHelper extends SQLiteOpenHelper {
        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Creates no tables, so any schema has to come from statements run later through
            // executeQuery.
            Logger.e(TAG,"onCreate table");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.w("Example", "Upgrading database, this will drop tables and recreate.");
            onCreate(db);
        }

        /* Called on every database connection being opened by the app.*/
        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);

            if (!db.isReadOnly()) {
                // Enable foreign key constraints
                db.execSQL("PRAGMA foreign_keys=ON;");
            }
        }
    }
}
