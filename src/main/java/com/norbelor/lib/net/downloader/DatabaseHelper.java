/*
 * Stores per-thread download progress in one SQLite database. It creates the piece table and a
 * unique index on url plus thread id, and upgrades older schemas one step at a time.
 */
package com.norbelor.lib.net.downloader;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DatabaseHelper extends SQLiteOpenHelper implements DownloadContract {
    private static DatabaseHelper ourInstance = null;
    private static final int SQL_VERSION = 3;

    private DatabaseHelper(Context context) {
        super(context, SQL_NAME, null, SQL_VERSION);
    }

    /**
     * The first call's context builds the only helper, and later calls return it whatever context
     * they pass. Locking on the class stops two threads from each creating one.
     */
    public static DatabaseHelper getInstance(Context context) {
        synchronized (DatabaseHelper.class) {
            if (null == ourInstance) {
                ourInstance = new DatabaseHelper(context);
            }
        }
        return ourInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + _ID + " INTEGER PRIMARY KEY, "
                + THREAD_ID + " INTEGER, "
                + START_POS + " INTEGER, "
                + END_POS + " INTEGER, "
                + COMPLETED_SIZE + " INTEGER, "
                + LAST_MODIFIED + " INTEGER, "
                + URL + " TEXT )"
        );
        createIndex(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step runs when the old version is below the one that brought it in, so a version 1
        // database gets the index and then the new column, in that order.
        if (oldVersion < 2) {
            try {
                createIndex(db);
            } catch (Throwable ignored) {
            }
        }
        if (oldVersion < 3) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + LAST_MODIFIED + " INTEGER ");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    private void createIndex(SQLiteDatabase db) {
        // The unique index rejects a second row with the same url and thread id, so one piece list
        // is stored per url.
        db.execSQL("CREATE UNIQUE INDEX index_url_thread_download ON " + TABLE_NAME + "(" + URL + ", " + THREAD_ID + ")");
    }
}
