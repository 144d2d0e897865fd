/*
 * Runs SQLite reads and writes for a MySQLiteOpenHelper database behind a process-wide,
 * reference-counted single instance that has its own background HandlerThread. Callers take a
 * reference with getInstance and give it back with dispose. When the count reaches zero, a close
 * is scheduled ten minutes out, and a later getInstance cancels it. The synchronous query,
 * rawQuery, insert, replace, update, delete and bulkInsert methods run on the calling thread, log
 * and swallow failures, and notify the Uri from getUri(table) after a change. The Async variants
 * post the same work to the background thread, call the callback there, and by default call
 * dispose when done.
 */
package com.norbelor.lib.content.provider;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.provider.BaseColumns;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.Log;

import com.norbelor.lib.util.IOUtils;

import java.lang.reflect.Constructor;

public abstract class MyProvider {
    public static final String TAG = MyProvider.class.getSimpleName();

    /**
     * 600000 ms, ten minutes, between the last dispose and the actual close.
     */
    private static final long TIME_MILLIS_ALIVE = 10 * 60 * 1000;

    /**
     * Counts getInstance calls not yet matched by dispose. It is read and written only while
     * holding the MyProvider.class lock.
     */
    protected static int ourRefCount;
    protected static volatile MyProvider ourInstance;
    /**
     * The cls argument is used only to build the first instance; while one exists, every caller
     * gets that same object, cast to T. The Context constructor is looked up reflectively, so
     * subclasses need one. If creation fails, the error is logged and null is returned.
     */
    public static <T extends MyProvider> T getInstance(Context context, Class<T> cls) {
        // One lock with internalDispose, so a close can't null the instance between the check
        // and the count.
        synchronized (MyProvider.class) {
            if (null == ourInstance) {
                try {
                    final Constructor<T> constructor = cls.getDeclaredConstructor(Context.class);
                    ourInstance = constructor.newInstance(context);
                } catch (Throwable e) {
                    Log.e(TAG, "Could not create instance of " + cls.getSimpleName(), e);
                }
            } else {
                // A close may already be pending, so it is cancelled.
                ourInstance.mAutoClosable.cancelClose();
            }
            // Counted on both paths, so every getInstance needs one matching dispose, either
            // called directly or made by an Async call with autoDispose.
            ourRefCount++;
        }
        return (T) ourInstance;
    }

    /**
     * Handler on the background HandlerThread. That thread handles one message at a time, so
     * posted Async operations run in the order they were posted.
     */
    protected final Handler H;
    protected String mPackageName;
    protected MySQLiteOpenHelper mOpenHelper;
    protected ScheduledClosable mAutoClosable;

    public MyProvider(Context context) {
        mPackageName = context.getPackageName();
        final HandlerThread ht = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        ht.start();
        H = new Handler(ht.getLooper());
        // Its onClose hands off to internalDispose, which does the actual teardown.
        mAutoClosable = new ScheduledClosable(Looper.getMainLooper()) {
            @Override
            public void onClose() {
                internalDispose();
            }
        };
    }

    public void dispose() {
        dispose(null);
    }

    /**
     * The optional Runnable runs first, on the caller's thread, before the reference is given up.
     */
    public void dispose(Runnable r) {
        if (null != r) {
            r.run();
        }
        synchronized (MyProvider.class) {
            // For example, one getInstance followed by one queryAsync with autoDispose leaves the
            // count at 1. It drops to 0 once the query finishes, and the close is scheduled 600000
            // ms later.
            if (--ourRefCount <= 0) {
                mAutoClosable.scheduleClose(TIME_MILLIS_ALIVE);
            }
        }
    }

    /**
     * Must be called before any database method, since every one of them dereferences mOpenHelper.
     */
    public void setOpenHelper(MySQLiteOpenHelper openHelper) {
        mOpenHelper = openHelper;
    }

    /**
     * Maps a table name to the Uri used for cursor notification and change notices.
     */
    public abstract Uri getUri(String path);

    /**
     * With no reference left, after this ourInstance is null, so the next getInstance builds a
     * new instance with a new thread.
     */
    void internalDispose() {
        synchronized (MyProvider.class) {
            // A getInstance that came after the close had started keeps the instance open.
            if (ourRefCount > 0) {
                return;
            }
            mOpenHelper.close();
            // Quitting the looper drops any Async work still queued on H, and later posts to this
            // Handler do not run.
            H.getLooper().quit();
            ourInstance = null;
        }
        // Runs outside the lock, so subclass cleanup does not hold up getInstance or dispose on
        // other threads.
        onDispose();
    }

    protected void onDispose() {}

    public void queryAsync(
            final String table, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder, final QueryCallback callback) {
        queryAsync(table, projection, selection, selectionArgs, sortOrder, callback, true);
    }

    public void queryAsync(
            final String table, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder, final QueryCallback callback,
            final boolean autoDispose) {
        // The whole runnable runs on the background thread, so both callback methods are called
        // there, not on the caller's thread.
        H.post(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onPreQuery();
                } catch (Throwable ignored) {}
                Cursor cursor = null;
                boolean shouldCloseCursor = true;
                try {
                    // query yields null when it fails, so onPostQuery must accept a null cursor.
                    cursor = query(table, projection, selection, selectionArgs, sortOrder);
                    try {
                        // Returning false hands the cursor to the callback, which then has to
                        // close it. If the callback throws, the flag stays true and the cursor is
                        // closed here.
                        shouldCloseCursor = callback.onPostQuery(cursor);
                    } catch (Throwable ignored) {}
                } finally {
                    if (shouldCloseCursor) {
                        IOUtils.closeQuietly(cursor);
                    }
                    // This sits in finally, so the reference is released even if the query step
                    // throws.
                    if (autoDispose) {
                        dispose();
                    }
                }
            }
        });
    }

    public Cursor query(
            String table, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        try {
            final SQLiteDatabase database = mOpenHelper.getReadableDatabase();
            final Cursor cursor = database.query(table, projection, selection, selectionArgs, null, null, sortOrder);
            // Setting the Uri from getUri(table) lets this cursor hear the notifyChange calls that
            // the write methods below make for the same table.
            cursor.setNotificationUri(mOpenHelper.getContext().getContentResolver(), getUri(table));
            return cursor;
        } catch (Throwable e) {
            // Any failure is logged and turned into a null result, unlike rawQuery, which returns
            // an empty cursor.
            Log.w(TAG, "Query " + table + " failed", e);
            return null;
        }
    }

    public void rawQueryAsync(
            final String sql, final String[] selectionArgs, final QueryCallback callback) {
        rawQueryAsync(null, sql, selectionArgs, callback);
    }

    public void rawQueryAsync(
            final String table, final String sql, final String[] selectionArgs, final QueryCallback callback) {
        rawQueryAsync(table, sql, selectionArgs, null, callback);
    }

    public void rawQueryAsync(
            final String table, final String sql, final String[] selectionArgs,
            final CancellationSignal cancellationSignal, final QueryCallback callback) {
        rawQueryAsync(table, sql, selectionArgs, cancellationSignal, callback, true);
    }

    public void rawQueryAsync(
            final String table, final String sql, final String[] selectionArgs,
            final CancellationSignal cancellationSignal, final QueryCallback callback,
            final boolean autoDispose) {
        // Same flow as queryAsync, with rawQuery doing the work. Because rawQuery returns a cursor
        // even on failure, onPostQuery gets an empty cursor rather than null.
        H.post(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onPreQuery();
                } catch (Throwable ignored) {}
                Cursor cursor = null;
                boolean shouldCloseCursor = true;
                try {
                    cursor = rawQuery(table, sql, selectionArgs, cancellationSignal);
                    try {
                        shouldCloseCursor = callback.onPostQuery(cursor);
                    } catch (Throwable ignored) {}
                } finally {
                    if (shouldCloseCursor) {
                        IOUtils.closeQuietly(cursor);
                    }
                    if (autoDispose) {
                        dispose();
                    }
                }
            }
        });
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return rawQuery(null, sql, selectionArgs);
    }

    public Cursor rawQuery(String table, String sql, String[] selectionArgs) {
        return rawQuery(table, sql, selectionArgs, null);
    }

    @SuppressLint("NewApi")
    public Cursor rawQuery(
            String table, String sql, String[] selectionArgs, CancellationSignal cancellationSignal) {
        try {
            final SQLiteDatabase database = mOpenHelper.getReadableDatabase();
            // The CancellationSignal overload exists from Jelly Bean on; on older versions the
            // signal is ignored.
            final Cursor cursor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ?
                    database.rawQuery(sql, selectionArgs, cancellationSignal) :
                    database.rawQuery(sql, selectionArgs);
            // Without a table name there is no Uri to watch, so the cursor gets no notification
            // Uri.
            if (! TextUtils.isEmpty(table)) {
                cursor.setNotificationUri(mOpenHelper.getContext().getContentResolver(), getUri(table));
            }
            return cursor;
        } catch (Throwable e) {
            Log.w(TAG, "Raw query " + table + " failed", e);
            // On failure the result is an empty cursor with one _id column, so callers can iterate
            // it without a null check.
            return new MatrixCursor(new String[] {"_id"}, 0);
        }
    }

    public void deleteAsync(final String table, final ExecuteCallback callback) {
        deleteAsync(table, null, null, callback);
    }

    public void deleteAsync(
            final String table, final String whereClause, final String[] whereArgs, final ExecuteCallback callback) {
        deleteAsync(table, whereClause, whereArgs, callback, true);
    }

    public void deleteAsync(
            final String table, final String whereClause, final String[] whereArgs, final ExecuteCallback callback,
            final boolean autoDispose) {
        H.post(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onPreExecute();
                } catch (Throwable ignored) {}
                // delete reports -1 on failure, and that value reaches onPostExecute unchanged.
                final int n = delete(table, whereClause, whereArgs);
                try {
                    callback.onPostExecute(n);
                } catch (Throwable ignored) {}
                if (autoDispose) {
                    dispose();
                }
            }
        });
    }

    /**
     * A null where clause and null args delete every row of the table.
     */
    public int delete(final String table) {
        return delete(table, null, null);
    }

    public int delete(final String table, final String whereClause, final String[] whereArgs) {
        try {
            final SQLiteDatabase database = mOpenHelper.getWritableDatabase();
            final int n = database.delete(table, whereClause, whereArgs);
            // Observers are notified only when rows were actually removed, so a delete matching
            // nothing stays silent.
            if (n > 0) {
                mOpenHelper.getContext().getContentResolver().notifyChange(getUri(table), null);
            }
            return n;
        } catch (Throwable e) {
            Log.w(TAG, "Delete from " + table + " failed", e);
            return -1;
        }
    }

    public void updateAsync(
            final String table, final ContentValues contentValues, final String whereClause,
            final String[] whereArgs, final ExecuteCallback callback) {
        updateAsync(table, contentValues, whereClause, whereArgs, callback, true);
    }

    public void updateAsync(
            final String table, final ContentValues contentValues, final String whereClause,
            final String[] whereArgs, final ExecuteCallback callback, final boolean autoDispose) {
        H.post(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onPreExecute();
                } catch (Throwable ignored) {}
                final int n = update(table, contentValues, whereClause, whereArgs);
                try {
                    callback.onPostExecute(n);
                } catch (Throwable ignored) {}
                if (autoDispose) {
                    dispose();
                }
            }
        });
    }

    public int update(
            final String table, final ContentValues contentValues,
            final String whereClause, final String[] whereArgs) {
        try {
            final SQLiteDatabase database = mOpenHelper.getWritableDatabase();
            final int n = database.update(table, contentValues, whereClause, whereArgs);
            if (n > 0) {
                mOpenHelper.getContext().getContentResolver().notifyChange(getUri(table), null);
            }
            return n;
        } catch (Throwable e) {
            // Update reports failure as 0, the same value as an update that matched no rows, while
            // the other write methods use -1.
            Log.w(TAG, "Update " + table + " failed", e);
            return 0;
        }
    }

    public void replaceAsync(final String table, final ContentValues values, final ExecuteCallback callback) {
        replaceAsync(table, values, callback, true);
    }

    public void replaceAsync(
            final String table, final ContentValues values,
            final ExecuteCallback callback, final boolean autoDispose) {
        H.post(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onPreExecute();
                } catch (Throwable ignored) {}
                final long n = replace(table, values);
                try {
                    callback.onPostExecute(n);
                } catch (Throwable ignored) {}
                if (autoDispose) {
                    dispose();
                }
            }
        });
    }

    public long replace(final String table, final ContentValues values) {
        try {
            final SQLiteDatabase database = mOpenHelper.getWritableDatabase();
            // SQLite REPLACE deletes any row that clashes on a unique key and then inserts the new
            // one. The result is the new row id, or -1 if SQLite rejects the row.
            final long n = database.replace(table, BaseColumns._ID, values);
            if (n > 0L) {
                mOpenHelper.getContext().getContentResolver().notifyChange(getUri(table), null);
            }
            return n;
        } catch (Throwable e) {
            Log.w(TAG, "Insert into " + table + " failed", e);
            return -1L;
        }
    }

    public void insertAsync(final String table, final ContentValues values, final ExecuteCallback callback) {
        insertAsync(table, values, callback, true);
    }

    public void insertAsync(
            final String table, final ContentValues values,
            final ExecuteCallback callback, final boolean autoDispose) {
        H.post(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onPreExecute();
                } catch (Throwable ignored) {}
                final long n = insert(table, values);
                try {
                    callback.onPostExecute(n);
                } catch (Throwable ignored) {}
                if (autoDispose) {
                    dispose();
                }
            }
        });
    }

    public long insert(String table, ContentValues values) {
        try {
            final SQLiteDatabase database = mOpenHelper.getWritableDatabase();
            // _ID is the null column hack: with empty values, SQLite is given an explicit NULL for
            // _id so a row can still be inserted.
            final long id = database.insert(table, BaseColumns._ID, values);
            // Only a positive row id counts as a new row worth a change notice.
            if (id > 0L) {
                mOpenHelper.getContext().getContentResolver().notifyChange(getUri(table), null);
            }
            return id;
        } catch (Throwable e) {
            Log.w(TAG, "Insert into " + table + " failed", e);
            return -1L;
        }
    }

    /**
     * Inserts all rows in one transaction and returns how many got a positive row id. A null or
     * empty array returns 0 without touching the database. A row that throws is logged and
     * skipped, and the transaction still commits the rest.
     */
    public int bulkInsert(String table, ContentValues[] values) {
        if (null != values && values.length > 0) {
            int n = 0;
            SQLiteDatabase database = null;
            try {
                database = mOpenHelper.getWritableDatabase();
                database.beginTransaction();
                for (ContentValues cv : values) {
                    try {
                        if (0L < database.insert(table, BaseColumns._ID, cv)) {
                            ++n;
                        }
                    } catch (Throwable e) {
                        Log.w(TAG, "Insert into " + table + " failed", e);
                    }
                    // If other threads are waiting for the database, this commits the rows so far,
                    // lets them in, and then opens a new transaction.
                    database.yieldIfContendedSafely();
                }
                database.setTransactionSuccessful();
            } finally {
                // inTransaction covers the cases where getWritableDatabase returned null or
                // beginTransaction failed, so endTransaction is only called on an open
                // transaction. The exception itself still propagates to the caller.
                if (null != database && database.inTransaction()) {
                    database.endTransaction();
                }
            }
            // One change notice covers the whole batch, sent after the transaction is over.
            if (n > 0) {
                mOpenHelper.getContext().getContentResolver().notifyChange(getUri(table), null);
            }
            return n;
        }
        return 0;
    }

    /**
     * Runs arbitrary work on the same background thread, queued behind any pending Async
     * operations.
     */
    public void post(Runnable r) {
        postDelayed(r, 0L);
    }

    public void postDelayed(Runnable r, long delayMills) {
        H.postDelayed(r, delayMills);
    }

    /**
     * onPostQuery returns whether the caller should close the cursor. Its cursor is null when
     * query failed.
     */
    public interface QueryCallback {
        @WorkerThread
        void onPreQuery();

        @WorkerThread
        boolean onPostQuery(Cursor cursor);
    }

    /**
     * onPostExecute gets the affected row count for update and delete, or the row id for insert
     * and replace. Failure arrives as -1, except from update, which gives 0.
     */
    public interface ExecuteCallback {
        @WorkerThread
        void onPreExecute();

        @WorkerThread
        void onPostExecute(long n);
    }
}
