/*
 * Extends SQLiteOpenHelper so that a schema downgrade wipes the database instead of failing.
 * onDowngrade throws a private exception, and getWritableDatabase catches it, deletes the database
 * file and opens it again, so onCreate builds a fresh schema. It also keeps the Context, which
 * MyProvider uses to reach the ContentResolver.
 */
package com.norbelor.lib.content.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;

public abstract class MySQLiteOpenHelper extends SQLiteOpenHelper {
    private final static String TAG = MySQLiteOpenHelper.class.getSimpleName();
    private final static boolean DEBUG = false;

    private final static boolean ENABLE_PROCESS_LOCK = false;
    private final static String LOCK_NAME = ".hola_my_provider.lock";

    private final File mLockFile;
    protected final Context mContext;

    public MySQLiteOpenHelper(Context context, String name, int version) {
        super(context, name, null, version);
        mLockFile = new File(context.getFilesDir(), LOCK_NAME);
        mContext = context;
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "onDowngrade: " + oldVersion + " -> " + newVersion);
        throw new SQLiteDowngradeFailedException();
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = null;
        try {
            // Any other failure is logged and yields null. The second open after a delete is not
            // caught here, so its errors reach the caller.
            db =  super.getWritableDatabase();
        } catch (SQLiteDowngradeFailedException e) {
            // Downgrades are not supported: drop the database and create it anew
            Log.i(TAG, "Database recreate for downgrading purpose");
            mContext.deleteDatabase(getDatabaseName());
            db = super.getWritableDatabase();
        } catch (Throwable t) {
            Log.e(TAG, "getWritableDatabase failed", t);
        }
        return db;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * It is private, so only onDowngrade can throw it, and the catch above cannot mistake another
     * SQLiteException for a downgrade.
     */
    private static final class SQLiteDowngradeFailedException extends SQLiteException {}
}
