/*
 * Drives the multi-threaded Downloader against a /file handler whose answers the volatile fields
 * shape. The handler can hold each ranged answer after 4096 bytes, ignore the Range header, use
 * another status, cut answers short, serve other bytes or send Last-Modified on HEAD. A Listener
 * records states and received bytes, and tests block on it for READY, PAUSE, SUCCESS or FAIL.
 * downloadUntilStopped and downloadAgain run a stopped download and its resume, and gets lists the
 * sorted GETs to show which ranges each run asked for.
 */
package com.norbelor.lib.net.downloader;

import android.content.Context;

import com.norbelor.lib.net.TestServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    /**
     * 60001 bytes over three threads gives ranges of 20000, 20000 and 20001, the last taking the
     * odd byte; (i * 7) makes neighbouring bytes differ.
     */
    private static final byte[] BODY = new byte[60001];
    static {
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) (i * 7);
        }
    }

    private final Context mContext = RuntimeEnvironment.getApplication();
    private TestServer mServer;
    /** Closed, the server sends the first 4096 bytes of each range and waits for it. */
    private volatile CountDownLatch mGate = new CountDownLatch(0);
    /**
     * When set, each GET gets the whole file whatever range it asked for.
     */
    private volatile boolean mIgnoreRange;
    /**
     * Status used for GETs; 206 is partial content.
     */
    private volatile int mRangeCode = 206;
    /** Set, the server ends each answer after its first 4096 bytes. */
    private volatile boolean mCutShort;
    /**
     * Bytes served by GET; HEAD always reports BODY's length, so swapping this changes the content
     * but not the size.
     */
    private volatile byte[] mBody = BODY;
    /**
     * Sent on HEAD only when set.
     */
    private volatile String mLastModified;

    @Before
    public void setUp() throws IOException {
        mServer = new TestServer();
        mServer.handle("/file", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // HEAD answers carry only the length and Last-Modified, with no body.
                if ("HEAD".equals(exchange.getRequestMethod())) {
                    exchange.getResponseHeaders().set("Content-Length", String.valueOf(BODY.length));
                    if (null != mLastModified) {
                        exchange.getResponseHeaders().set("Last-Modified", mLastModified);
                    }
                    exchange.sendResponseHeaders(200, -1);
                    return;
                }
                String range = exchange.getRequestHeaders().getFirst("Range");
                int from = 0;
                int to = BODY.length - 1;
                if (null != range && !mIgnoreRange) {
                    // "bytes=20000-39999" gives from 20000, to 39999 and so a length of 20000.
                    String[] ends = range.substring("bytes=".length()).split("-");
                    from = Integer.parseInt(ends[0]);
                    to = Integer.parseInt(ends[1]);
                }
                int length = to - from + 1;
                // The full range length is declared even when the answer is later cut short.
                exchange.sendResponseHeaders(mRangeCode, length);
                OutputStream out = exchange.getResponseBody();
                int first = Math.min(4096, length);
                byte[] body = mBody;
                out.write(body, from, first);
                // Flushed so the client holds the first chunk before the handler blocks on the
                // gate.
                out.flush();
                if (mCutShort) {
                    return;
                }
                // A failed write, as when the client has stopped and closed its connection, is
                // ignored.
                try {
                    // Waits at most 10 s and then sends the rest anyway; the default latch of
                    // count 0 lets it through at once.
                    mGate.await(10, TimeUnit.SECONDS);
                    out.write(body, from + first, length - first);
                    out.close();
                } catch (Exception ignored) {
                }
            }
        });
        mServer.handle("/gone", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                TestServer.send(exchange, 404, new byte[0]);
            }
        });
    }

    @After
    public void tearDown() {
        // Opens the gate so handler threads still waiting are released.
        mGate.countDown();
        mServer.stop();
    }

    /** Records the states and the last percent, and hands each state on to the test. */
    static class Listener implements DownloaderListener {
        /**
         * Synchronized because the callbacks come from the download threads.
         */
        final List<Integer> mStates = Collections.synchronizedList(new ArrayList<Integer>());
        /**
         * Each state is also queued so await can block until it arrives.
         */
        final BlockingQueue<Integer> mQueue = new LinkedBlockingQueue<Integer>();
        volatile int mPercent;
        volatile int mCode;
        /**
         * Sums every onDowning length, counting bytes received over all threads.
         */
        final AtomicLong mBytes = new AtomicLong();

        @Override
        public void onStateChange(Downloader downloader, String url, int state, int code) {
            mStates.add(state);
            mCode = code;
            mQueue.add(state);
        }

        @Override
        public void onDowning(Downloader downloader, String url, long length, long fileSize, int percent) {
            mPercent = percent;
            mBytes.addAndGet(length);
        }

        /** Until each of the three threads holds the first 4096 bytes of its range. */
        void awaitFirstChunks() throws InterruptedException {
            // Up to 100 polls of 100 ms, about 10 s; the assert then demands exactly 3 × 4096 =
            // 12288, so no thread got past the gate.
            for (int i = 0; i < 100 && mBytes.get() < 3 * 4096; i++) {
                Thread.sleep(100);
            }
            assertEquals(3 * 4096, mBytes.get());
        }

        void await(int state) throws InterruptedException {
            Integer next;
            do {
                // Other states are skipped; if no state comes within 10 s the test fails and lists
                // the states seen.
                next = mQueue.poll(10, TimeUnit.SECONDS);
                assertTrue("waiting for state " + state + " after " + mStates, null != next);
            } while (next != state);
        }
    }

    private Downloader download(String path, File target, boolean reDownload, Listener listener) throws Exception {
        // 3 is the thread count, as the three ranges in the tests show.
        Downloader downloader = new Downloader(mContext, mServer.url(path), target.getPath(), 3, 0,
                reDownload, listener);
        // The constructor alone leads to READY, or to FAIL as for /gone, so start is called only
        // after READY.
        listener.await(Downloader.READY);
        downloader.start();
        return downloader;
    }

    /** Stops a download once each thread has the first 4096 bytes of its range. */
    private void downloadUntilStopped(File target) throws Exception {
        // A latch of 1 makes each range wait after its first 4096 bytes.
        mGate = new CountDownLatch(1);
        Listener listener = new Listener();
        Downloader downloader = download("/file", target, false, listener);
        listener.awaitFirstChunks();
        downloader.stop();
        // stop comes before the gate opens, so the held answers finish while the downloader is
        // already stopping.
        mGate.countDown();
        listener.await(Downloader.PAUSE);
        // The threads write the buffer they were reading, then end
        Thread.sleep(300);
    }

    /** Downloads the file once more, until SUCCESS. */
    private void downloadAgain(File target, boolean reDownload) throws Exception {
        // Drops the first run's requests so gets shows only this run.
        mServer.requests.clear();
        Listener listener = new Listener();
        download("/file", target, reDownload, listener);
        listener.await(Downloader.SUCCESS);
    }

    private List<String> gets() {
        List<String> gets = new ArrayList<String>();
        for (String request : mServer.requests) {
            // Only GETs carry a range; the list is sorted because the threads ask in any order.
            if (request.startsWith("GET")) {
                gets.add(request);
            }
        }
        Collections.sort(gets);
        return gets;
    }

    @Test
    public void downloadsTheFileInThePiecesOfEachThread() throws Exception {
        File target = new File(mContext.getCacheDir(), "whole.bin");
        Listener listener = new Listener();
        download("/file", target, false, listener);
        listener.await(Downloader.SUCCESS);

        // The full sequence of states for one clean download.
        assertEquals(Arrays.asList(Downloader.INIT, Downloader.READY, Downloader.DOWNLOADING, Downloader.SUCCESS),
                listener.mStates);
        assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));
        assertFalse(new File(target.getPath() + ".te").exists());
        assertEquals(100, listener.mPercent);
        // Range ends as traced at BODY.
        assertEquals(Arrays.asList("GET /file bytes=0-19999", "GET /file bytes=20000-39999",
                "GET /file bytes=40000-60000"), gets());
        // The kept row is removed once the download succeeds.
        assertFalse(DownloadTable.exists(mContext, mServer.url("/file")));
    }

    @Test
    public void aStoppedDownloadResumesWithOnlyTheMissingBytes() throws Exception {
        File target = new File(mContext.getCacheDir(), "resumed.bin");
        downloadUntilStopped(target);
        // A stopped download leaves no target file but keeps its row for the resume.
        assertFalse(target.exists());
        assertTrue(DownloadTable.exists(mContext, mServer.url("/file")));
        downloadAgain(target, false);

        assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));
        // Each thread resumes 4096 bytes past its start, 0 + 4096, 20000 + 4096 = 24096 and 40000
        // + 4096 = 44096, up to the same ends.
        assertEquals(new HashSet<String>(Arrays.asList("GET /file bytes=4096-19999",
                "GET /file bytes=24096-39999", "GET /file bytes=44096-60000")), new HashSet<String>(gets()));
    }

    @Test
    public void aResumeAfterTheServedFileChangedStartsOver() throws Exception {
        // Sent on HEAD; a different value on the second run marks the file as changed.
        mLastModified = "Mon, 07 Dec 2026 10:00:00 GMT";
        File target = new File(mContext.getCacheDir(), "changed.bin");
        downloadUntilStopped(target);
        byte[] changed = new byte[BODY.length];
        Arrays.fill(changed, (byte) 'x');
        // Same length but different bytes, so only Last-Modified tells the change apart.
        mBody = changed;
        mLastModified = "Tue, 08 Dec 2026 10:00:00 GMT";
        downloadAgain(target, false);

        assertArrayEquals(mBody, Files.readAllBytes(target.toPath()));
        // The first sorted GET starts at 0 again, so the kept progress was dropped.
        assertEquals("GET /file bytes=0-19999", gets().get(0));
    }

    @Test
    public void reDownloadDropsTheKeptRowsAndTheTempFile() throws Exception {
        File target = new File(mContext.getCacheDir(), "again.bin");
        downloadUntilStopped(target);
        // reDownload true drops the kept progress although the file is unchanged.
        downloadAgain(target, true);

        assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));
        assertEquals("GET /file bytes=0-19999", gets().get(0));
    }

    @Test
    public void aNotFoundFileFailsWithItsCode() throws Exception {
        Listener listener = new Listener();
        // The constructor alone, with no start: a 404 fails before READY and passes its code on.
        new Downloader(mContext, mServer.url("/gone"), new File(mContext.getCacheDir(), "gone").getPath(),
                2, 0, false, listener);
        listener.await(Downloader.FAIL);
        assertEquals(404, listener.mCode);
        assertEquals(Arrays.asList(Downloader.INIT, Downloader.FAIL), listener.mStates);
    }

    @Test
    public void aTempFileOfTheWrongLengthIsFetchedAgainOnceThenFails() throws Exception {
        // Each range is answered as partial, but with the whole file
        mIgnoreRange = true;
        File target = new File(mContext.getCacheDir(), "wrong.bin");
        Listener listener = new Listener();
        download("/file", target, false, listener);
        listener.await(Downloader.FAIL);
        // Gives late requests and states time to arrive before they are counted.
        Thread.sleep(300);

        // One retry: INIT, READY and DOWNLOADING come a second time before FAIL.
        assertEquals(Arrays.asList(Downloader.INIT, Downloader.READY, Downloader.DOWNLOADING,
                Downloader.INIT, Downloader.READY, Downloader.DOWNLOADING, Downloader.FAIL),
                listener.mStates.subList(0, 7));
        // 3 threads × 2 attempts = 6 GETs.
        assertEquals(6, gets().size());
        // The failure leaves neither the target nor the temp file.
        assertFalse(target.exists());
        assertFalse(new File(target.getPath() + ".te").exists());
    }

    @Test
    public void aRangeAnsweredWithTheWholeFileOrCutShortFails() throws Exception {
        mIgnoreRange = true;
        // A 200 to a ranged GET fails with no retry, and the listener gets that 200.
        mRangeCode = 200;
        Listener listener = new Listener();
        download("/file", new File(mContext.getCacheDir(), "whole200.bin"), false, listener);
        listener.await(Downloader.FAIL);
        assertEquals(Arrays.asList(Downloader.INIT, Downloader.READY, Downloader.DOWNLOADING, Downloader.FAIL),
                listener.mStates.subList(0, 4));
        assertEquals(200, listener.mCode);

        mIgnoreRange = false;
        mRangeCode = 206;
        // Each answer ends after 4096 of its declared bytes, which must also end in FAIL.
        mCutShort = true;
        listener = new Listener();
        download("/file", new File(mContext.getCacheDir(), "cut.bin"), false, listener);
        listener.await(Downloader.FAIL);
    }
}
