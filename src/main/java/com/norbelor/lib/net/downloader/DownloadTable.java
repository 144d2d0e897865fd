/*
 * Static functions read and write piece rows keyed by url and thread id. The downloader saves a
 * piece list once, updates each thread's completed size as bytes arrive, reads the list back to
 * resume, and deletes every row of a url when restarting or finishing. Each function opens the
 * shared helper's database. When opening or the statement fails, it logs the error and returns
 * false, null or nothing.
 */
package com.norbelor.lib.net.downloader;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

class DownloadTable implements DownloadContract {
    private static final String TAG = "Downloader.Data";

    public static boolean exists(Context context, String url) {
        SQLiteDatabase database = getConnection(context);
        if (null == database) {
            return false;
        }

        Cursor cursor = null;
        try {
            // count(*) yields one row even when nothing matches, and the url is bound as an
            // argument rather than pasted into the SQL.
            cursor = database.query(TABLE_NAME, new String[]{"count(*)"}, URL + "=?", new String[]{url}, null, null, null);
            if (!cursor.moveToFirst()) {
                return false;
            }
            return 0 < cursor.getInt(0);
        } catch (Exception e) {
            Log.e(TAG, "", e);
            return false;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }


    /**
     * Rows are inserted one at a time, outside a transaction. A failing insert, such as one that
     * hits the unique index for an existing url and thread id, ends the loop and keeps the rows
     * already written.
     */
    public static void saveInfoList(Context context, List<PieceInfo> pieceList) {
        SQLiteDatabase database = getConnection(context, true);
        if (null == database) {
            return;
        }
        try {
            for (PieceInfo info : pieceList) {
                String sql = "INSERT INTO " + TABLE_NAME + "(" + THREAD_ID + "," + START_POS + "," + END_POS + "," + COMPLETED_SIZE + "," + LAST_MODIFIED + "," + URL + ") VALUES (?,?,?,?,?,?)";
                Object[] objects = new Object[]{info.threadId, info.startPos, info.endPos, info.completedSize, info.lastModified, info.url};
                database.execSQL(sql, objects);
            }
        } catch (SQLException e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Returns an empty list when no row matches, and null only when opening or querying fails. The
     * select order matches the PieceInfo constructor arguments.
     */
    public static List<PieceInfo> getInfoList(Context context, String url) {
        SQLiteDatabase database = getConnection(context);
        if (null == database) {
            return null;
        }
        Cursor cursor = null;
        try {
            String sql = "SELECT " + THREAD_ID + "," + START_POS + "," + END_POS + "," + COMPLETED_SIZE + "," + LAST_MODIFIED + "," + URL + " FROM " + TABLE_NAME + " WHERE " + URL + "=?";
            cursor = database.rawQuery(sql, new String[]{url});
            List<PieceInfo> list = new ArrayList<>();
            while (cursor.moveToNext()) {
                PieceInfo info = new PieceInfo(cursor.getLong(0), cursor.getLong(1), cursor.getLong(2), cursor.getLong(3), cursor.getLong(4), cursor.getString(5));
                list.add(info);
            }
            return list;
        } catch (Exception e) {
            Log.e(TAG, "", e);
            return null;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    /**
     * Only the completed size changes; the start and end positions stay as first saved. An update
     * that matches no row is not reported as an error.
     */
    public static void update(Context context, long threadId, long completeSize, String url) {
        SQLiteDatabase database = getConnection(context, true);
        if (null == database) {
            return;
        }

        String sql = "UPDATE " + TABLE_NAME + " SET " + COMPLETED_SIZE + "=? WHERE " + THREAD_ID + "=? AND " + URL + "=?";
        Object[] bindArgs = new Object[]{completeSize, threadId, url};
        try {
            database.execSQL(sql, bindArgs);
        } catch (SQLException e) {
            Log.e(TAG, "Update failed", e);
        }
    }

    public static void delete(Context context, String url) {
        SQLiteDatabase database = getConnection(context, true);
        if (null == database) {
            return;
        }
        try {
            database.delete(TABLE_NAME, URL + "=?", new String[]{url});
        } catch (Exception e) {
            Log.e(TAG, "Deletion failed", e);
        }
    }

    private static SQLiteDatabase getConnection(Context context) {
        return getConnection(context, false);
    }

    /**
     * Readable and writable access go through the same single helper. A failure to open is logged
     * and turned into null, so callers skip their work.
     */
    private static SQLiteDatabase getConnection(Context context, boolean writable) {
        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(context);
            return writable ? helper.getWritableDatabase() : helper.getReadableDatabase();
        } catch (Exception e) {
            Log.e(TAG, "Could not open database", e);
            return null;
        }
    }
}
