/*
 * Tests BaseUncaughtExceptionHandler, which installs itself as the thread default handler when
 * constructed, writes a crash report to a timestamped file and then forwards the throwable to the
 * handler that was installed before it. setUp saves the default handler and tearDown restores it,
 * because every handler built here replaces the process-wide default and would otherwise stay in
 * place for later tests.
 */
package com.norbelor.lib.app;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BaseUncaughtExceptionHandlerTest {
    private Thread.UncaughtExceptionHandler mPrevious;
    private Context mContext;

    @Before
    public void setUp() {
        mPrevious = Thread.getDefaultUncaughtExceptionHandler();
        mContext = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(mPrevious);
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void writesTheCrashLogAndChainsToThePreviousHandler() throws Exception {
        final List<Throwable> chained = new ArrayList<Throwable>();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                chained.add(e);
            }
        });
        // A one-element array lets the anonymous subclass hand back the text passed to
        // onEventException so the test can compare it with the file.
        final String[] event = new String[1];
        File dir = new File(mContext.getCacheDir(), "logs");
        BaseUncaughtExceptionHandler handler = new BaseUncaughtExceptionHandler(mContext, dir) {
            @Override
            protected void onEventException(Context context, String errorLog) {
                event[0] = errorLog;
            }
        };
        // Construction alone replaced the default handler, and because no crash has been written
        // yet there is no latest log.
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
        assertNull(handler.getLatestLog());

        Exception crash = new IllegalStateException("outer", new IOException("inner"));
        handler.uncaughtException(Thread.currentThread(), crash);

        // The handler that was the default before received the same throwable exactly once.
        assertEquals(Collections.<Throwable>singletonList(crash), chained);
        File log = handler.getLatestLog();
        assertEquals(dir, log.getParentFile());
        assertTrue(log.getName(), log.getName().matches("crash-\\d{8}-\\d{6}\\.txt"));
        String text = read(log);
        // The report begins with a product section holding the test app's package and version
        // name, followed by a device section and then the exception section with its trace.
        assertTrue(text, text.startsWith("[Product]=\nPackageName=com.norbelor.lib\nVersionName=1.0.8\n"));
        assertTrue(text.contains("\n[Device]=\n"));
        assertTrue(text.contains("\n[Exception]\njava.lang.IllegalStateException: outer\n"));
        // The cause is printed again as a trace of its own
        assertTrue(event[0].contains("\njava.io.IOException: inner\n"));
        // The file ends with exactly the text given to onEventException, so that hook receives the
        // trace part of the report.
        assertTrue(text.endsWith(event[0]));
    }

    @Test
    public void withoutItsDirTheLogGoesToTheFilesDirAndTheNewestIsLatest() throws Exception {
        // A null directory makes the handler fall back to the app's files dir; both the lookup of
        // the old file and the parent of the new log show this.
        BaseUncaughtExceptionHandler handler = new BaseUncaughtExceptionHandler(mContext, (File) null);
        File old = new File(mContext.getFilesDir(), "crash-19990101-000000.txt");
        Files.write(old.toPath(), "old".getBytes("UTF-8"));
        // An early modification time makes the log written below the newer file, which
        // getLatestLog is then expected to pick.
        old.setLastModified(1000L);
        assertEquals(old, handler.getLatestLog());

        handler.handleException(Thread.currentThread(), new RuntimeException("boom"));

        File log = handler.getLatestLog();
        assertEquals(mContext.getFilesDir(), log.getParentFile());
        assertTrue(read(log).contains("java.lang.RuntimeException: boom"));
    }
}
