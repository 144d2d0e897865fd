/*
 * Tests MyProvider, a shared, reference-counted database wrapper built on a MySQLiteOpenHelper.
 * getInstance returns the single instance of the given subclass and counts a reference, and
 * dispose releases one. Releasing the last reference schedules a delayed close on the main looper,
 * which a new getInstance cancels. Synchronous calls return row ids or counts and notify the
 * table's uri when rows change, the Async variants run in order on a separate thread and report
 * through callbacks, and failed calls return fixed values instead of throwing. The After method
 * resets the static count and disposes until no instance remains, so each test starts with a fresh
 * provider.
 */
package com.norbelor.lib.content.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyProviderTest {
    static final String TABLE = "notes";

    /**
     * Opens notes.db at the given version and creates the notes table; onUpgrade is empty, and the
     * downgrade case is checked in aDatabaseOfAHigherVersionIsMadeAgain.
     */
    static class Helper extends MySQLiteOpenHelper {
        Helper(Context context, int version) {
            super(context, "notes.db", version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, text TEXT, done INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * getInstance is given only the class and a Context, so it creates the provider through this
     * public constructor, which installs a version 1 helper.
     */
    public static class Provider extends MyProvider {
        Helper mHelper;

        public Provider(Context context) {
            super(context);
            setOpenHelper(mHelper = new Helper(context, 1));
        }

        @Override
        public Uri getUri(String path) {
            return Uri.parse("content://com.norbelor.lib/" + path);
        }
    }

    private final Context mContext = RuntimeEnvironment.getApplication();

    @After
    public void closeProvider() {
        // Setting the count to 1 makes the next dispose the last one; ten minutes of looper time
        // lets the scheduled close run and clear ourInstance, which ends the loop.
        while (null != MyProvider.ourInstance) {
            // Releases what the test left as the last reference
            MyProvider.ourRefCount = 1;
            MyProvider.ourInstance.dispose();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        }
    }

    private static ContentValues note(String text, int done) {
        ContentValues values = new ContentValues();
        values.put("text", text);
        values.put("done", done);
        return values;
    }

    /**
     * Collects, in call order, the uris the provider passed to notifyChange, as recorded by the
     * shadow resolver.
     */
    private List<Uri> notifiedUris() {
        List<Uri> uris = new ArrayList<Uri>();
        for (ShadowContentResolver.NotifiedUri n : shadowOf(mContext.getContentResolver()).getNotifiedUris()) {
            uris.add(n.uri);
        }
        return uris;
    }

    @Test
    public void writesAndReadsNotifyingTheTableUriWhenRowsChanged() {
        Provider provider = MyProvider.getInstance(mContext, Provider.class);
        Uri uri = provider.getUri(TABLE);

        // The first row gets id 1. The insert, the bulk insert, the replace and the one-row update
        // each notify the table uri once, and the update that matches nothing does not, which
        // gives four entries.
        assertEquals(1L, provider.insert(TABLE, note("a", SqlConstants.BOOLEAN_TRUE_INT)));
        assertEquals(2, provider.bulkInsert(TABLE, new ContentValues[] {note("b", 0), note("c", 0)}));
        ContentValues replacement = note("a2", SqlConstants.BOOLEAN_TRUE_INT);
        // Passing the existing _id makes replace overwrite row 1 instead of adding a row, and it
        // returns that id.
        replacement.put("_id", 1);
        assertEquals(1L, provider.replace(TABLE, replacement));
        assertEquals(1, provider.update(TABLE, note("b2", 0), "text = ?", new String[] {"b"}));
        assertEquals(0, provider.update(TABLE, note("z", 0), "text = ?", new String[] {"none"}));
        assertEquals(Arrays.asList(uri, uri, uri, uri), notifiedUris());

        // SqlConstants gives the int stored for true and its string form for selection arguments,
        // so both match the same rows.
        Cursor done = provider.rawQuery(TABLE, "SELECT text FROM notes WHERE done = ?",
                new String[] {SqlConstants.BOOLEAN_TRUE});
        assertEquals(1, done.getCount());
        done.moveToFirst();
        assertEquals("a2", done.getString(0));
        done.close();

        assertEquals(1, provider.delete(TABLE, "text = ?", new String[] {"c"}));
        // Deleting c succeeds once and then matches nothing; only the first delete adds a
        // notification, which brings the total to five.
        assertEquals(0, provider.delete(TABLE, "text = ?", new String[] {"c"}));
        assertEquals(5, notifiedUris().size());

        Cursor all = provider.query(TABLE, new String[] {"text"}, null, null, "text");
        assertEquals(2, all.getCount());
        all.moveToLast();
        assertEquals("b2", all.getString(0));
        all.close();
        // An empty array inserts nothing and returns 0.
        assertEquals(0, provider.bulkInsert(TABLE, new ContentValues[0]));
    }

    @Test
    public void failuresGiveTheDocumentedValues() {
        Provider provider = MyProvider.getInstance(mContext, Provider.class);
        String missing = "missing";
        // For a missing table, insert and replace return -1, update returns 0, the table-wide
        // delete returns -1 and query returns null, and none of them notifies.
        assertEquals(-1L, provider.insert(missing, note("a", 0)));
        assertEquals(-1L, provider.replace(missing, note("a", 0)));
        assertEquals(0, provider.update(missing, note("a", 0), null, null));
        assertEquals(-1, provider.delete(missing));
        assertNull(provider.query(missing, null, null, null, null));
        // rawQuery without a table argument returns an empty cursor with an _id column, not null,
        // when its SQL fails.
        Cursor empty = provider.rawQuery("SELECT * FROM missing", null);
        assertEquals(0, empty.getCount());
        assertEquals("_id", empty.getColumnName(0));
        assertTrue(notifiedUris().isEmpty());
    }

    @Test
    public void asyncCallsRunInOrderOnTheProviderThreadAndDisposeWhenAsked() throws Exception {
        final Provider provider = MyProvider.getInstance(mContext, Provider.class);
        for (int i = 0; i < 4; i++) {
            MyProvider.getInstance(mContext, Provider.class);
        }
        final List<String> events = new ArrayList<String>();
        // Holds the cursors handed to the two query callbacks so the test can check, after the
        // latch opens, which of them were closed.
        final Cursor[] kept = new Cursor[2];
        final CountDownLatch done = new CountDownLatch(1);

        provider.insertAsync(TABLE, note("a", 0), new Recorder("insert", events));
        provider.updateAsync(TABLE, note("b", 1), null, null, new Recorder("update", events), false);
        provider.queryAsync(TABLE, null, null, null, null, new MyProvider.QueryCallback() {
            @Override
            public void onPreQuery() {
                events.add("query");
            }

            @Override
            public boolean onPostQuery(Cursor cursor) {
                kept[0] = cursor;
                events.add("rows " + cursor.getCount());
                // Returning false leaves the cursor open for the caller, who closes kept[0] below;
                // the true returned by the rawQuery callback lets its cursor be closed.
                return false;
            }
        });
        provider.rawQueryAsync("SELECT * FROM notes", null, new MyProvider.QueryCallback() {
            @Override
            public void onPreQuery() {
            }

            @Override
            public boolean onPostQuery(Cursor cursor) {
                kept[1] = cursor;
                return true;
            }
        });
        provider.deleteAsync(TABLE, new Recorder("delete", events));
        // Posted last, this task runs after every queued call, so an open latch means all
        // callbacks have finished; the recorded thread name shows the work ran on the provider's
        // own thread, named TAG.
        provider.post(new Runnable() {
            @Override
            public void run() {
                events.add("on " + Thread.currentThread().getName());
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));

        // Each call's pre callback comes before its post callback with the count, and the calls
        // finish in the order they were submitted; the rawQuery callback records nothing.
        assertEquals(Arrays.asList("insert", "insert 1", "update", "update 1", "query", "rows 1",
                "delete", "delete 1", "on " + MyProvider.TAG), events);
        assertFalse(kept[0].isClosed());
        assertTrue(kept[1].isClosed());
        kept[0].close();
        // Four async calls disposed themselves: one of the five references is left
        assertEquals(1, MyProvider.ourRefCount);
    }

    @Test
    public void theLastDisposeSchedulesAClosingThatGetInstanceCancels() {
        // The second getInstance returns the same object and counts a second reference, so two
        // disposes are needed to reach zero.
        Provider provider = MyProvider.getInstance(mContext, Provider.class);
        assertSame(provider, MyProvider.getInstance(mContext, Provider.class));
        provider.insert(TABLE, note("a", 0));
        provider.dispose();
        provider.dispose();
        // After five minutes the close has not run yet; the getInstance that follows cancels it
        // and counts a reference again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertSame(provider, MyProvider.getInstance(mContext, Provider.class));
        // A close that had already started before that getInstance leaves the instance open
        provider.mAutoClosable.onClose();
        assertSame(provider, MyProvider.ourInstance);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        SQLiteDatabase db = provider.mHelper.getReadableDatabase();
        assertTrue(db.isOpen());

        // Releasing that reference with nothing else pending lets the delayed close run: the
        // database closes and ourInstance is cleared.
        provider.dispose();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertFalse(db.isOpen());
        assertNull(MyProvider.ourInstance);
        Provider next = MyProvider.getInstance(mContext, Provider.class);
        assertNotSame(provider, next);
        // The new instance opens the same notes.db file and still finds the row inserted before
        // the close.
        assertEquals(1, next.query(TABLE, null, null, null, null).getCount());
    }

    @Test
    public void aDatabaseOfAHigherVersionIsMadeAgain() {
        // Creating the file at version 3 and then opening it at version 2 is a downgrade; the
        // database is rebuilt at version 2 with an empty notes table, so the earlier row is gone.
        Helper newer = new Helper(mContext, 3);
        newer.getWritableDatabase().insert(TABLE, null, note("a", 0));
        newer.close();

        Helper older = new Helper(mContext, 2);
        SQLiteDatabase db = older.getWritableDatabase();
        assertEquals(2, db.getVersion());
        Cursor cursor = db.query(TABLE, null, null, null, null, null, null);
        assertEquals(0, cursor.getCount());
        cursor.close();
        older.close();
    }

    /**
     * Logs its name when a call starts, and its name with the returned count when the call ends.
     */
    static class Recorder implements MyProvider.ExecuteCallback {
        private final String mName;
        private final List<String> mEvents;

        Recorder(String name, List<String> events) {
            mName = name;
            mEvents = events;
        }

        @Override
        public void onPreExecute() {
            mEvents.add(mName);
        }

        @Override
        public void onPostExecute(long n) {
            mEvents.add(mName + " " + n);
        }
    }
}
