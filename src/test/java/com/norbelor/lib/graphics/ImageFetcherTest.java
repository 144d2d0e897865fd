/*
 * Tests ImageFetcher and the ImageWorker, ImageCache, ImageResizer and Glide entry points against
 * a local TestServer serving PNGs made in the test. Native graphics mode makes those PNGs really
 * encode and decode. setUp registers the handlers, marks the network connected, builds a fetcher
 * asking for 16 px images and waits for its HTTP cache journal, so background cache setup does not
 * race the tests. The helpers poll by sleeping and idling the main looper so pool work can post
 * its results; shown treats a placeholder AsyncDrawable as nothing shown. The server's request
 * count is how tests tell cache hits from downloads.
 */
package com.norbelor.lib.graphics;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;

import com.norbelor.lib.graphics.drawable.RoundRectDrawable;
import com.norbelor.lib.net.TestServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageFetcherTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private TestServer mServer;
    private ImageFetcher mFetcher;
    /**
     * Volatile because the handler bumps it on the server's thread; it makes only the first
     * /flaky.png reply garbage.
     */
    private volatile int mFlakyCalls;

    /**
     * A solid square PNG. PNG is lossless, so the quality argument has no effect and the pixels
     * come back exact.
     */
    static byte[] png(int size, int color) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private void serve(String path, final byte[] body) {
        mServer.handle(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                TestServer.send(exchange, 200, body);
            }
        });
    }

    /**
     * A null active network reads as offline; otherwise a connected Wi-Fi network is reported.
     */
    static void setConnected(Context context, boolean connected) {
        NetworkInfo info = connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null;
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(info);
    }

    @Before
    public void setUp() throws Exception {
        mServer = new TestServer();
        serve("/red.png", png(64, Color.RED));
        mServer.handle("/flaky.png", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Not an image the first time
                TestServer.send(exchange, 200, 0 == mFlakyCalls++ ? "garbage".getBytes() : png(8, Color.GREEN));
            }
        });
        setConnected(mContext, true);
        mFetcher = new ImageFetcher(mContext, 16);
        awaitCacheReady(mFetcher);
    }

    @After
    public void tearDown() {
        // Releases any work a test left paused before the server stops.
        mFetcher.setPauseWork(false);
        mServer.stop();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the view shows a loaded image, and returns its bitmap. */
    static Bitmap awaitImage(ImageView view) throws InterruptedException {
        // Up to 500 rounds of 10 ms; returns null if nothing shows in time.
        for (int i = 0; i < 500 && null == shown(view); i++) {
            Thread.sleep(10);
            idle();
        }
        return shown(view);
    }

    static Bitmap shown(ImageView view) {
        Drawable drawable = view.getDrawable();
        // With fade-in, the new image is layer 1 of a TransitionDrawable, over the placeholder.
        if (drawable instanceof TransitionDrawable) {
            drawable = ((TransitionDrawable) drawable).getDrawable(1);
        }
        if (drawable instanceof ImageWorker.AsyncDrawable || null == drawable) {
            return null;
        }
        // A non-bitmap drawable such as RoundRectDrawable yields a blank bitmap of its intrinsic
        // size, so only its size can be checked.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap()
                : Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
    }

    /** Lets the pool and the cache tasks run for a while. */
    static void settle() throws InterruptedException {
        // A fixed wait of about a second, for work that leaves nothing to poll for, such as
        // clearing, closing, or work that must not happen.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    static void awaitCacheReady(ImageWorker worker) throws InterruptedException {
        for (int i = 0; i < 500 && !diskReady(worker); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private static boolean diskReady(ImageWorker worker) {
        // The HTTP disk cache counts as open once its journal file exists.
        File http = ImageCache.getDiskCacheDir(worker.mContext, ImageFetcher.DEFAULT_HTTP_CACHE_DIR);
        return new File(http, "journal").exists();
    }

    private int gets() {
        return mServer.requests.size();
    }

    @Test
    public void loadsShowsAndCachesTheImage() throws Exception {
        String url = mServer.url("/red.png");
        ImageView view = new ImageView(mContext);
        mFetcher.loadImage(url, view);
        Bitmap bitmap = awaitImage(view);
        // 64 px sampled by 4 is the smallest power of two not under 16
        assertEquals(16, bitmap.getWidth());
        assertEquals(Color.RED, bitmap.getPixel(3, 3));
        // One download so far. The bitmap is now in memory, on disk, and in the HTTP cache folder
        // as the hashed key with the suffix ".0".
        assertEquals(1, gets());
        assertNotNull(mFetcher.getImageCache().getBitmapFromMemCache(url));
        assertNotNull(mFetcher.getImageCache().getBitmapFromDiskCache(url));
        File http = ImageCache.getDiskCacheDir(mContext, ".http");
        assertTrue(new File(http, ImageCache.hashKeyForDisk(url) + ".0").exists());

        ImageView second = new ImageView(mContext);
        mFetcher.loadImage(url, second);
        // A memory hit is set on the view at once, as the same bitmap object, with no new request.
        assertSame(bitmap, ((BitmapDrawable) second.getDrawable()).getBitmap());
        assertEquals(1, gets());

        // Clearing runs in the background, hence settle before checking that the memory entry,
        // disk entry and HTTP file are all gone.
        mFetcher.clearCache();
        settle();
        assertNull(mFetcher.getImageCache().getBitmapFromMemCache(url));
        assertNull(mFetcher.getImageCache().getBitmapFromDiskCache(url));
        assertFalse(new File(http, ImageCache.hashKeyForDisk(url) + ".0").exists());
        ImageView third = new ImageView(mContext);
        mFetcher.loadImage(url, third);
        assertNotNull(awaitImage(third));
        // With every cache emptied, the image is downloaded again.
        assertEquals(2, gets());
    }

    @Test
    public void loadsOnTheCallingThreadAndCanIgnoreTheMemoryCache() {
        String url = mServer.url("/red.png");
        // The one-argument loadImage decodes on the calling thread and returns the bitmap, 64 px
        // sampled down to 16.
        Bitmap bitmap = mFetcher.loadImage(url);
        assertEquals(16, bitmap.getWidth());
        mFetcher.getImageCache().addBitmapToCache(url, new BitmapDrawable(mContext.getResources(), bitmap));
        // A bitmap put in the memory cache under the URL is returned as it is.
        assertSame(bitmap, mFetcher.loadImage(url));

        // Ignoring the memory cache and asking for 32 by 32 decodes the 64 px image anew at sample
        // 2, giving 32 wide.
        Bundle options = new Bundle();
        options.putBoolean(Glide.OPTION_IGNORE_MEM_CACHE, true);
        options.putInt(Glide.OPTION_WIDTH, 32);
        options.putInt(Glide.OPTION_HEIGHT, 32);
        Bitmap fresh = mFetcher.loadImage(url, options, null);
        assertNotSame(bitmap, fresh);
        assertEquals(32, fresh.getWidth());
        // From the HTTP cache
        assertEquals(1, gets());
    }

    @Test
    public void withTheHttpCacheClosedTheDownloadIsStillDecoded() throws Exception {
        // closeCache runs in the background, so settle first; the download is still decoded with
        // no cache to store it in.
        mFetcher.closeCache();
        settle();
        assertEquals(16, mFetcher.loadImage(mServer.url("/red.png")).getWidth());
    }

    @Test
    public void aCachedDownloadThatDoesNotDecodeIsFetchedOnceMore() throws Exception {
        String url = mServer.url("/flaky.png");
        // "garbage" does not decode, so the first load gives null.
        assertNull(mFetcher.loadImage(url));
        assertEquals(1, gets());
        // The second load requests again instead of reusing the bad bytes, and the 8 px image,
        // already under 16, comes back unscaled.
        Bitmap bitmap = mFetcher.loadImage(url);
        assertEquals(8, bitmap.getWidth());
        assertEquals(2, gets());
    }

    @Test
    public void withoutAConnectionNothingIsFetchedAndThePlaceholderStays() throws Exception {
        // Offline, the load never requests anything, and the view keeps the AsyncDrawable holding
        // the placeholder.
        setConnected(mContext, false);
        Bitmap placeholder = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        mFetcher.setLoadingImage(placeholder);
        ImageView view = new ImageView(mContext);
        mFetcher.loadImage(mServer.url("/red.png"), view);
        settle();
        assertSame(placeholder, ((ImageWorker.AsyncDrawable) view.getDrawable()).getBitmap());
        assertEquals(0, gets());
    }

    @Test
    public void optionsGiveSizeScaleTypeRoundCornersAndTheLoadingBackground() throws Exception {
        Bitmap placeholder = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        mFetcher.setLoadingImage(placeholder);
        ImageView view = new ImageView(mContext);
        // Asks for 32 by 32 with centre crop and a radius of 4 on the top-left corner; 64 px
        // sampled by 2 gives 32.
        mFetcher.loadImage(mServer.url("/red.png"), view, 32, 32, ImageView.ScaleType.CENTER_CROP, true,
                RoundRectDrawable.CORNER_TOP_LEFT, 4f);
        assertEquals(32, awaitImage(view).getWidth());
        // Round corners make the final layer a RoundRectDrawable, and the placeholder ends up as
        // the view's background.
        assertTrue(((TransitionDrawable) view.getDrawable()).getDrawable(1) instanceof RoundRectDrawable);
        assertEquals(ImageView.ScaleType.CENTER_CROP, view.getScaleType());
        assertSame(placeholder, ((BitmapDrawable) view.getBackground()).getBitmap());

        ImageView fitXy = new ImageView(mContext);
        // With fade-in off, the bitmap is set directly instead of inside a TransitionDrawable.
        mFetcher.setImageFadeIn(false);
        mFetcher.loadImage(mServer.url("/red.png"), fitXy, ImageView.ScaleType.FIT_XY);
        awaitImage(fitXy);
        assertEquals(ImageView.ScaleType.FIT_XY, fitXy.getScaleType());
        assertTrue(fitXy.getDrawable() instanceof BitmapDrawable);
    }

    /**
     * Records callbacks in order in a synchronized list that the test reads while work reports to
     * it. mConsume is what onWorkerFinished returns.
     */
    static class Listener implements ImageWorker.ImageWorkerListener {
        final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());
        final boolean mConsume;

        Listener(boolean consume) {
            mConsume = consume;
        }

        @Override
        public void onWorkerBegan(ImageView imageView, Object data) {
            mEvents.add("began");
        }

        @Override
        public boolean onWorkerFinished(ImageView imageView, Object data, Drawable drawable) {
            mEvents.add("finished " + (null != drawable));
            return mConsume;
        }

        @Override
        public void onWorkerCancelled(ImageView imageView, Object data) {
            mEvents.add("cancelled");
        }
    }

    @Test
    public void theListenerSeesTheWorkAndMayKeepTheDrawableOffTheView() throws Exception {
        // Returning true from onWorkerFinished keeps the drawable off the view, so nothing is
        // shown though the load finished with a drawable.
        Listener consuming = new Listener(true);
        ImageView view = new ImageView(mContext);
        mFetcher.loadImage(mServer.url("/red.png"), view, null, consuming);
        for (int i = 0; i < 500 && consuming.mEvents.size() < 2; i++) {
            Thread.sleep(10);
            idle();
        }
        // settle gives any late callback time to arrive before the event list is checked.
        settle();
        assertEquals("[began, finished true]", consuming.mEvents.toString());
        assertNull(shown(view));

        Listener plain = new Listener(false);
        ImageView other = new ImageView(mContext);
        // The URL is now in the memory cache, so both callbacks and the image arrive during the
        // call itself.
        mFetcher.loadImage(mServer.url("/red.png"), other, null, plain);
        assertNotNull(shown(other));
        assertEquals("[began, finished true]", plain.mEvents.toString());
    }

    @Test
    public void pausedWorkWaitsAndCancelledWorkIsNotShown() throws Exception {
        String url = mServer.url("/red.png");
        // While paused, the work makes no request.
        mFetcher.setPauseWork(true);
        Listener listener = new Listener(false);
        ImageView view = new ImageView(mContext);
        mFetcher.loadImage(url, view, null, listener);
        settle();
        assertEquals(0, gets());
        // Asking again for the same URL keeps the pending work and returns false.
        assertFalse(ImageWorker.cancelPotentialWork(url, view));

        // A different URL for the same view cancels the pending work and returns true. Once
        // unpaused, that work shows nothing and reports cancelled.
        assertTrue(ImageWorker.cancelPotentialWork(mServer.url("/other.png"), view));
        mFetcher.setPauseWork(false);
        settle();
        assertNull(shown(view));
        assertTrue(listener.mEvents.contains("cancelled"));

        ImageView second = new ImageView(mContext);
        mFetcher.setPauseWork(true);
        mFetcher.loadImage(url, second);
        // cancelWork drops the paused task before it ever requests.
        ImageWorker.cancelWork(second);
        mFetcher.setPauseWork(false);
        settle();
        assertNull(shown(second));
        assertEquals(0, gets());
    }

    @Test
    public void exitingEarlyShowsNothingUntilResumed() throws Exception {
        String url = mServer.url("/red.png");
        // After onPause the work ends early, with no request and nothing shown.
        mFetcher.onPause();
        ImageView view = new ImageView(mContext);
        mFetcher.loadImage(url, view);
        settle();
        assertNull(shown(view));
        assertEquals(0, gets());

        mFetcher.onResume();
        // Once resumed, the same call goes ahead.
        mFetcher.loadImage(url, view);
        assertNotNull(awaitImage(view));

        // After onDestroy nothing more loads, so the count stays at the single earlier download.
        mFetcher.onDestroy();
        settle();
        ImageView after = new ImageView(mContext);
        mFetcher.loadImage(mServer.url("/flaky.png"), after);
        settle();
        assertNull(shown(after));
        assertEquals(1, gets());
    }

    @Test
    public void twoViewsAskingForTheSameUrlShareOneDownload() throws Exception {
        String url = mServer.url("/red.png");
        // Both loads wait while paused, then share one request for the URL.
        mFetcher.setPauseWork(true);
        ImageView first = new ImageView(mContext);
        ImageView second = new ImageView(mContext);
        mFetcher.loadImage(url, first);
        mFetcher.loadImage(url, second);
        mFetcher.setPauseWork(false);
        assertNotNull(awaitImage(first));
        assertNotNull(awaitImage(second));
        assertEquals(1, gets());
    }

    /**
     * Glide.with accepts a context implementing ImageFetcherHolder and loads through its fetcher.
     * This one creates its fetcher on first use.
     */
    public static class HolderActivity extends Activity implements Glide.ImageFetcherHolder {
        ImageFetcher mImageFetcher;

        @Override
        public ImageFetcher getImageFetcher() {
            if (null == mImageFetcher) {
                mImageFetcher = new ImageFetcher(this, 16);
            }
            return mImageFetcher;
        }
    }

    @Test
    public void glideLoadsThroughTheHoldersFetcherWithItsListenerAndPlaceholder() throws Exception {
        HolderActivity activity = Robolectric.buildActivity(HolderActivity.class).setup().get();
        ImageFetcher fetcher = activity.getImageFetcher();
        awaitCacheReady(fetcher);
        // Paused so the placeholder can be seen first, as the bitmap inside the AsyncDrawable.
        fetcher.setPauseWork(true);
        Listener listener = new Listener(false);
        ImageView view = new ImageView(activity);
        Glide.with(activity).load(mServer.url("/red.png")).override(32, 32).centerCrop()
                .placeholder(android.R.drawable.ic_menu_add).listener(listener).into(view);
        assertNotNull(((ImageWorker.AsyncDrawable) view.getDrawable()).getBitmap());
        fetcher.setPauseWork(false);

        // override and centerCrop come through as a 32 px width and a CENTER_CROP scale type, and
        // the listener hears both ends of the work.
        assertEquals(32, awaitImage(view).getWidth());
        assertEquals(ImageView.ScaleType.CENTER_CROP, view.getScaleType());
        assertEquals("[began, finished true]", listener.mEvents.toString());

        android.app.Fragment fragment = new android.app.Fragment();
        // A fragment in the holder activity also works with Glide.with.
        activity.getFragmentManager().beginTransaction().add(fragment, "f").commitNow();
        Glide.with(fragment).load(mServer.url("/red.png")).into(new ImageView(activity));
        try {
            // The application context holds no fetcher, so Glide.with rejects it with
            // IllegalArgumentException.
            Glide.with(mContext);
            throw new AssertionError("a context without a fetcher was taken");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void anActivityNamedDiskCacheOpensAndIsFoundAgain() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageResizer resizer = new ImageResizer(activity, 100);
        // A named cache opens its own folder in the background; the appearing journal shows it is
        // open.
        resizer.addImageCache(activity, "thumbs");
        File journal = new File(ImageCache.getDiskCacheDir(activity, "thumbs"), "journal");
        for (int i = 0; i < 500 && !journal.exists(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(journal.exists());
        // Looking it up through the activity's fragment manager with the same name gives back the
        // resizer's own instance.
        assertSame(resizer.getImageCache(), ImageCache.getInstance(activity.getFragmentManager(),
                new ImageCache.ImageCacheParams(activity, "thumbs")));

        ImageView view = new ImageView(activity);
        // 32 px sampled by 2 is the smallest power of two not under 10
        resizer.loadImage(android.R.drawable.ic_menu_add, view, 10, 10);
        assertEquals(16, awaitImage(view).getWidth());
        // Resource loads are keyed on disk by the resource id as a string.
        assertNotNull(resizer.getImageCache().getBitmapFromDiskCache(String.valueOf(android.R.drawable.ic_menu_add)));
    }

    @Test
    public void aFolderAskedForAfterTheDefaultCacheIsItsOwnCache() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageFetcher fetcher = new ImageFetcher(activity, 30);
        fetcher.addImageCache(activity, "thumbs");
        // The fetcher's cache is a different object from the one held for default parameters.
        assertNotSame(ImageCache.getInstance(activity.getFragmentManager(), new ImageCache.ImageCacheParams(activity)),
                fetcher.getImageCache());

        String url = mServer.url("/red.png");
        ImageView view = new ImageView(activity);
        fetcher.loadImage(url, view);
        assertNotNull(awaitImage(view));
        String entry = ImageCache.hashKeyForDisk(url) + ".0";
        // The downloaded entry lands in the named folder and not in ".images".
        assertTrue(new File(ImageCache.getDiskCacheDir(activity, "thumbs"), entry).exists());
        assertFalse(new File(ImageCache.getDiskCacheDir(activity, ".images"), entry).exists());
    }
}
