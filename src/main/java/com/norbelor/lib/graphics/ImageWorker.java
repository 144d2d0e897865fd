package com.norbelor.lib.graphics;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.norbelor.lib.graphics.drawable.RoundRectDrawable;
import com.norbelor.lib.util.ConcurrentHashSet;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class wraps up completing some arbitrary long running work when loading a
 * bitmap to an ImageView. It handles things like using a memory and disk cache,
 * running the work in a background thread and setting a placeholder image.
 */
abstract class ImageWorker {

    private static final String TAG = ImageWorker.class.getSimpleName();

    private static final boolean DEBUG = false;

    private static final int FADE_IN_TIME = 200;

    private static final ImageView.ScaleType DEFAULT_SCALE_TYPE = ImageView.ScaleType.CENTER_INSIDE;

    private static final int MESSAGE_CLEAR = 0;

    private static final int MESSAGE_INIT_DISK_CACHE = 1;

    private static final int MESSAGE_FLUSH = 2;

    private static final int MESSAGE_CLOSE = 3;

    protected ImageCache mImageCache;

    private ImageCache.ImageCacheParams mImageCacheParams;

    private Bitmap mLoadingBitmap;

    private boolean mFadeInBitmap = true;

    private boolean mExitTasksEarly = false;

    private boolean mPauseWork = false;

    private final Object mPauseWorkLock = new Object();

    protected Context mContext;

    protected Resources mResources;

    private ExecutorService mExecutor;

    private final ImageWorkerListener DEBUG_LISTENER = null;

    private final HashMap<Object, BitmapWorkerTask> mTaskMap = new HashMap<Object, BitmapWorkerTask>();

    protected ImageWorker(Context context) {
        // The application context is kept so the worker does not hold on to an Activity.
        mContext = context.getApplicationContext();
        mResources = mContext.getResources();
        mExecutor = getExecutor();
    }

    /**
     * Returns the part after the last '/', so "a/b/c.png" gives "c.png". A trailing slash gives
     * "". Null, empty or slash-free input is returned unchanged.
     */
    public static String baseName(String data) {
        if (TextUtils.isEmpty(data)) {
            return data;
        }

        int pos = data.lastIndexOf('/');
        if (pos < 0) {
            return data;
        }

        return data.substring(pos + 1);
    }

    public static void cancelWork(ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null) {
            bitmapWorkerTask.cancel(true);
        }
    }

    public static boolean cancelPotentialWork(Object data, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            // A task that is finished or cancelled is left alone, and a new load is allowed.
            if (bitmapWorkerTask.isCancelled() || bitmapWorkerTask.isFinished()) {
                return true;
            }

            final Object bitmapData = bitmapWorkerTask.mData;
            // If bitmapData is not yet set or it differs from the new data
            if (bitmapData == null || !bitmapData.equals(data)) {
                // Different data is now wanted for this view, so the old load is cancelled.
                // Returning false for the same data keeps the running task bound.
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress.
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }

    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (null != imageView) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * Load an image specified by the data parameter into an ImageView (override {@link com.norbelor.lib.graphics.ImageWorker#processBitmap(Object, Bundle)}
     * to define the processing logic). A memory and disk cache will be used if an {@link
     * com.norbelor.lib.graphics.ImageCache} has been added using
     * {@link com.norbelor.lib.graphics.ImageWorker#addImageCache(android.app.FragmentManager,
     * com.norbelor.lib.graphics.ImageCache.ImageCacheParams)}. If the image is found in the
     * memory cache, it is set immediately, otherwise an {@link android.os.AsyncTask} will be
     * created to asynchronously load the bitmap.
     *
     * @param data      The data identifying the image to load.
     * @param imageView The ImageView to bind the loaded image to.
     * @param scaleType The scale type applied once the image is set.
     */
    public void loadImage(Object data, ImageView imageView, ImageView.ScaleType scaleType) {
        final Bundle options = new Bundle(1);
        // The scale type travels as its ordinal under OPTION_SCALE_TYPE, so scaleType must not be
        // null. setImageDrawable maps the ordinal back.
        options.putInt(Glide.OPTION_SCALE_TYPE, scaleType.ordinal());

        loadImage(data, imageView, options);
    }

    public void loadImage(Object data, ImageView imageView) {
        loadImage(data, imageView, (Bundle) null);
    }

    public void loadImage(Object data, ImageView imageView, Bundle options) {
        loadImage(data, imageView, options, null);
    }

    public Bitmap loadImage(Object data) {
        return loadImage(data, (Bundle) null, null);
    }

    public Bitmap loadImage(Object data, Bundle options, ImageWorkerListener listener) {
        if (null == data) {
            return null;
        }

        // OPTION_IGNORE_MEM_CACHE skips both the memory-cache lookup and the wait on an in-flight
        // task, and goes straight to processBitmap.
        final boolean ignoreMemCache = (null != options && options.getBoolean(Glide.OPTION_IGNORE_MEM_CACHE));

        if (!ignoreMemCache && mImageCache != null) {
            // Memory-cache keys are String.valueOf(data), so data types must have a stable
            // toString.
            BitmapDrawable value = mImageCache.getBitmapFromMemCache(String.valueOf(data));
            if (value != null) {
                // A listener returning true from onWorkerFinished has consumed the result. The
                // method then returns null rather than the bitmap.
                if (null != listener) {
                    listener.onWorkerBegan(null, data);
                    if (listener.onWorkerFinished(null, data, value)) {
                        return null;
                    }
                }
                return value.getBitmap();
            } else {
                BitmapWorkerTask t;
                synchronized (mTaskMap) {
                    t = mTaskMap.get(data);
                }
                // A task for the same data is running: poll the memory cache for its result
                if (null != t) {
                    // Another task is already loading this key, so the memory cache is polled
                    // instead of starting a second load. The do-while runs six times (i = 0..5)
                    // with 500 ms sleeps, about 3 s in all. If the cache never fills,
                    // processBitmap runs on the calling thread anyway. This method can block, so
                    // it should not be called on the main thread.
                    int i = 0;
                    do {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }

                        value = mImageCache.getBitmapFromMemCache(String.valueOf(data));
                        if (value != null) {
                            if (null != listener) {
                                listener.onWorkerBegan(null, data);
                                if (listener.onWorkerFinished(null, data, value)) {
                                    return null;
                                }
                            }
                            return value.getBitmap();
                        }
                    } while (++i <= 5);
                }
            }
        }

        return processBitmap(data, options);
    }

    /**
     * Load an image specified by the data parameter into an ImageView (override {@link
     * com.norbelor.lib.graphics.ImageWorker#processBitmap(Object, Bundle)} to define the processing logic). A memory and disk cache will be
     * used if an {@link com.norbelor.lib.graphics.ImageCache} has been added using {@link
     * com.norbelor.lib.graphics.ImageWorker#addImageCache(android.app.FragmentManager, com.norbelor.lib.graphics.ImageCache.ImageCacheParams)}. If the
     * image is found in the memory cache, it is set immediately, otherwise an {@link
     * android.os.AsyncTask} will be created to asynchronously load the bitmap.
     *
     * @param data      The data identifying the image to load.
     * @param imageView The ImageView to bind the loaded image to.
     * @param options   Loading and display options.
     * @param listener  Callback for the worker state, may be null.
     */
    public void loadImage(Object data, ImageView imageView, Bundle options, ImageWorkerListener listener) {
        if (null == data) {
            return;
        }

        if (mImageCache != null) {
            final BitmapDrawable value = mImageCache.getBitmapFromMemCache(String.valueOf(data));
            if (value != null) {
                // Bitmap found in memory cache
                if (null != listener) {
                    listener.onWorkerBegan(imageView, data);
                    // A true return means the listener handled the drawable itself, so it is not
                    // set on the view.
                    if (listener.onWorkerFinished(imageView, data, value)) {
                        return;
                    }
                }

                setImageDrawable(imageView, value, options, true);
                return;
            }
        }

        if (cancelPotentialWork(data, imageView)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(data, imageView, options, listener);
            final AsyncDrawable asyncDrawable = new AsyncDrawable(mResources, mLoadingBitmap, task);
            // The placeholder always uses CENTER_INSIDE. setImageDrawable applies the requested
            // scale type once the real image arrives.
            if (imageView.getScaleType() != DEFAULT_SCALE_TYPE) {
                imageView.setScaleType(DEFAULT_SCALE_TYPE);
            }
            imageView.setImageDrawable(asyncDrawable);

            // Tasks are de-duplicated per data key, using equals/hashCode on data itself, not its
            // String form. A second request for a key already in flight is attached to the running
            // task and never executed on its own. It gets its result through the running task's
            // onPostExecute.
            synchronized (mTaskMap) {
                final BitmapWorkerTask t = mTaskMap.get(data);
                if (null != t) {
                    t.addAdditionalTask(task);
                    return;
                } else {
                    mTaskMap.put(data, task);
                }
            }

            // A submission that fails, for example after dispose() has shut the executor down, is
            // dropped silently. The placeholder stays in place.
            try {
                task.executeOnExecutor(mExecutor);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Set placeholder bitmap that shows when the the background thread is
     * running.
     *
     * @param bitmap
     */
    public void setLoadingImage(Bitmap bitmap) {
        mLoadingBitmap = bitmap;
    }

    /**
     * Set placeholder bitmap that shows when the the background thread is
     * running.
     *
     * @param resId
     */
    public void setLoadingImage(int resId) {
        mLoadingBitmap = BitmapFactory.decodeResource(mResources, resId);
    }

    /**
     * Adds an {@link com.norbelor.lib.graphics.ImageCache} to this {@link com.norbelor.lib.graphics.ImageWorker} to handle
     * disk and memory bitmap caching.
     *
     * @param fragmentManager
     * @param cacheParams     The cache parameters to use for the image cache.
     */
    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        mImageCacheParams = cacheParams;
        mImageCache = ImageCache.getInstance(fragmentManager, mImageCacheParams);
        // Disk cache setup does disk I/O, so it runs on a background thread, as do clear, flush
        // and close.
        new CacheAsyncTask().execute(MESSAGE_INIT_DISK_CACHE);
    }

    /**
     * Adds an {@link com.norbelor.lib.graphics.ImageCache} to this {@link com.norbelor.lib.graphics.ImageWorker}
     * to handle disk and memory bitmap caching.
     *
     * @param activity     The activity to use to access {@link android.app.FragmentManager}.
     * @param diskCacheDirectoryName See
     *                     {@link com.norbelor.lib.graphics.ImageCache.ImageCacheParams#ImageCacheParams(android.content.Context,
     *                     String)}.
     */
    public void addImageCache(Activity activity, String diskCacheDirectoryName) {
        mImageCacheParams = new ImageCache.ImageCacheParams(activity, diskCacheDirectoryName);
        mImageCache = ImageCache.getInstance(activity.getFragmentManager(), mImageCacheParams);
        new CacheAsyncTask().execute(MESSAGE_INIT_DISK_CACHE);
    }

    /**
     * If set to true, the image will fade-in once it has been loaded by the
     * background thread.
     */
    public void setImageFadeIn(boolean fadeIn) {
        mFadeInBitmap = fadeIn;
    }

    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
        // Unpauses as well, so tasks waiting in the pause loop can see the exit flag instead of
        // waiting forever.
        setPauseWork(false);
    }

    public boolean getExitTasksEarly() {
        return mExitTasksEarly;
    }

    /**
     * Subclasses should override this to define any processing work that must happen to produce the final bitmap. This will be executed in a background thread
     * and be long running. For example, you could resize a large bitmap here,
     * or pull down an image from the network.
     *
     * @param data The data to identify which image to process, as provided by
     *             {@link com.norbelor.lib.graphics.ImageWorker#loadImage(Object, android.widget.ImageView)}
     * @return The processed bitmap
     */
    protected abstract Bitmap processBitmap(Object data, Bundle options);

    protected ImageCache getImageCache() {
        return mImageCache;
    }

    /**
     * Pause any ongoing background work. This can be used as a temporary
     * measure to improve performance. For example background work could be
     * paused when a ListView or GridView is being scrolled using a {@link
     * android.widget.AbsListView.OnScrollListener} to keep scrolling smooth.
     * <p/>
     * If work is paused, be sure setPauseWork(false) is called again before your fragment or
     * activity is destroyed (for example during {@link android.app.Activity#onPause()}), or there
     * is a risk the background thread will never finish.
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }

    public void onResume() {
        setExitTasksEarly(false);
    }

    public void onPause() {
        // Exit-early makes running tasks skip loading and discard results until onResume clears
        // it.
        setExitTasksEarly(true);
        flushCache();
    }

    public void onDestroy() {
        // The cache is closed first, then the executor is shut down. Loads submitted afterwards
        // are rejected.
        closeCache();
        dispose();
    }

    /**
     * Clears the image cache used internally to improve performance. Note that
     * for memory efficiency reasons, the cache will automatically be cleared
     * after a config change.
     */
    public void clearCache() {
        new CacheAsyncTask().execute(MESSAGE_CLEAR);
    }

    public void flushCache() {
        new CacheAsyncTask().execute(MESSAGE_FLUSH);
    }

    public void closeCache() {
        new CacheAsyncTask().execute(MESSAGE_CLOSE);
    }

    public void dispose() {
        mExecutor.shutdown();
    }

    void initDiskCacheInternal() {
        if (mImageCache != null) {
            mImageCache.initDiskCache();
        }
    }

    void clearCacheInternal() {
        if (mImageCache != null) {
            mImageCache.clearCache();
        }
    }

    void flushCacheInternal() {
        if (mImageCache != null) {
            mImageCache.flush();
        }
    }

    void closeCacheInternal() {
        if (mImageCache != null) {
            mImageCache.close();
            // Cleared so later loads skip both caches after the cache is closed.
            mImageCache = null;
        }
    }

    private ExecutorService getExecutor() {
        // At most two images are processed at once. Threads are numbered from 1.
        return Executors.newFixedThreadPool(2, new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "ImageWorkerThread #" + mCount.getAndIncrement());
            }
        });
    }

    /**
     * @param imageView
     * @param drawable
     * @param options
     * @param forceNoFading
     */
    private void setImageDrawable(ImageView imageView, Drawable drawable, Bundle options, boolean forceNoFading) {
        ImageView.ScaleType type = DEFAULT_SCALE_TYPE;
        if (null != options) {
            final int corners;
            // A non-zero OPTION_ROUND_RECT_CORNERS wraps the image in RoundRectDrawable, with
            // OPTION_ROUND_RECT_RADIUS as the float radius argument. The cast requires the drawable
            // to be a BitmapDrawable.
            if (0 != (corners = options.getInt(Glide.OPTION_ROUND_RECT_CORNERS, 0))) {
                drawable = new RoundRectDrawable(((BitmapDrawable) drawable).getBitmap(), corners,
                        options.getFloat(Glide.OPTION_ROUND_RECT_RADIUS));
            }

            int n;
            // -9999 marks an absent OPTION_SCALE_TYPE. Cases 0 to 6 follow the ImageView.ScaleType
            // declaration order, MATRIX through CENTER_CROP. Any other value, including
            // CENTER_INSIDE's 7, falls to the default.
            if ((n = options.getInt(Glide.OPTION_SCALE_TYPE, -9999)) != -9999) {
                switch (n) {
                    case 0:
                        type = ImageView.ScaleType.MATRIX;
                        break;

                    case 1:
                        type = ImageView.ScaleType.FIT_XY;
                        break;

                    case 2:
                        type = ImageView.ScaleType.FIT_START;
                        break;

                    case 3:
                        type = ImageView.ScaleType.FIT_CENTER;
                        break;

                    case 4:
                        type = ImageView.ScaleType.FIT_END;
                        break;

                    case 5:
                        type = ImageView.ScaleType.CENTER;
                        break;

                    case 6:
                        type = ImageView.ScaleType.CENTER_CROP;
                        break;

                    default:
                        type = ImageView.ScaleType.CENTER_INSIDE;
                        break;
                }
            }
        }

        if (imageView.getScaleType() != type) {
            imageView.setScaleType(type);
        }

        // Fades from a transparent ColorDrawable(0) to the image over FADE_IN_TIME (200 ms).
        // Memory-cache hits pass forceNoFading, so cached images appear at once.
        if (mFadeInBitmap && !forceNoFading) {
            final TransitionDrawable td = new TransitionDrawable(new Drawable[]{new ColorDrawable(0), drawable});

            // With OPTION_SET_BACKGROUND set, the loading bitmap is shown as the background during
            // the fade.
            if (null != options && options.getBoolean(Glide.OPTION_SET_BACKGROUND, false)) {
                imageView.setBackgroundDrawable(new BitmapDrawable(mResources, mLoadingBitmap));
            }

            imageView.setImageDrawable(td);
            td.startTransition(FADE_IN_TIME);
        } else {
            imageView.setImageDrawable(drawable);
        }
    }

    /**
     * A callback interface for listening to loading state changes.
     */
    public static interface ImageWorkerListener {
        void onWorkerBegan(ImageView imageView, Object data);

        boolean onWorkerFinished(ImageView imageView, Object data, Drawable drawable);

        void onWorkerCancelled(ImageView imageView, Object data);
    }

    /**
     * The actual {@link android.os.AsyncTask} that will asynchronously process
     * the image.
     */
    private class BitmapWorkerTask extends AsyncTask<Void, Void, BitmapDrawable> {

        private final WeakReference<ImageView> mImageViewReference;

        private final WeakReference<ImageWorkerListener> mListenerReference;

        private Object mData;

        private Bundle mOptions;

        private Set<BitmapWorkerTask> mAdditionalTasks;

        private boolean mIsFinished;

        public BitmapWorkerTask(Object data, ImageView imageView) {
            this(data, imageView, null);
        }

        public BitmapWorkerTask(Object data, ImageView imageView, Bundle options) {
            this(data, imageView, options, null);
        }

        public BitmapWorkerTask(Object data, ImageView imageView, Bundle options, ImageWorkerListener listener) {
            mOptions = options;
            mData = data;
            mImageViewReference = new WeakReference<ImageView>(imageView);
            // Listeners are held weakly. A listener with no other references may be collected and
            // then gets no callbacks.
            mListenerReference = (null == listener ? null : new WeakReference<ImageWorkerListener>(listener));
        }

        /**
         * Background processing.
         */
        @Override
        protected BitmapDrawable doInBackground(Void... params) {
            if (null != mListenerReference && null != mListenerReference.get()) {
                try {
                    mListenerReference.get().onWorkerBegan(getAttachedImageView(), mData);
                } catch (Throwable e) {
                }
            }

            if (null != mAdditionalTasks) {
                for (BitmapWorkerTask task : mAdditionalTasks) {
                    final WeakReference<ImageWorkerListener> ref = task.mListenerReference;
                    if (null != ref && null != ref.get()) {
                        try {
                            ref.get().onWorkerBegan(task.getAttachedImageView(), mData);
                        } catch (Throwable e) {
                        }
                    }
                }
            }

            final String dataString = String.valueOf(mData);
            Bitmap bitmap = null;
            BitmapDrawable drawable = null;

            // Wait here if work is paused and the task is not cancelled
            synchronized (mPauseWorkLock) {
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }

            // If the image cache is available and this task has not been cancelled by
            // another
            // thread and the ImageView that was originally bound to this task is
            // still bound back
            // to this task and our "exit early" flag is not set then try and
            // fetch the bitmap from
            // the cache
            if (mImageCache != null && !isCancelled() && (null != getAttachedImageView() || null != mAdditionalTasks && !mAdditionalTasks.isEmpty())
                    && !mExitTasksEarly) {
                bitmap = mImageCache.getBitmapFromDiskCache(dataString);
            }

            // If the bitmap was not found in the cache and this task has not
            // been cancelled by
            // another thread and the ImageView that was originally bound to
            // this task is still
            // bound back to this task and our "exit early" flag is not set,
            // then call the main
            // process method (as implemented by a subclass)
            if (bitmap == null && !isCancelled() && (null != getAttachedImageView() || null != mAdditionalTasks && !mAdditionalTasks.isEmpty()) && !mExitTasksEarly) {
                bitmap = processBitmap(mData, mOptions);
            }

            // If the bitmap was processed and the image cache is available,
            // then add the processed
            // bitmap to the cache for future use. Note we don't check if the
            // task was cancelled
            // here, if it was, and the thread is still running, we may as well
            // add the processed
            // bitmap to our cache as it might be used again in the future
            if (bitmap != null) {
                drawable = new BitmapDrawable(mResources, bitmap);
                if (mImageCache != null) {
                    mImageCache.addBitmapToCache(dataString, drawable);
                }
            }

            return drawable;
        }

        /**
         * Once the image is processed, associates it to the imageView
         */
        @Override
        protected void onPostExecute(BitmapDrawable value) {
            // The entry is removed only when it is this task. An entry for the same key that
            // belongs to another task stays.
            synchronized (mTaskMap) {
                final BitmapWorkerTask task = mTaskMap.get(mData);
                if (task == this) {
                    mTaskMap.remove(mData);
                }
            }

            // As on a memory cache hit, a true return means the listener took the drawable.
            boolean handled = false;
            if (null != mListenerReference && null != mListenerReference.get()) {
                try {
                    handled = mListenerReference.get().onWorkerFinished(getAttachedImageView(), mData, value);
                } catch (Throwable e) {
                }
            }

            // Attached tasks are completed with the same value before this task's own cancel and
            // exit-early check. Each one marks itself finished and applies its own cancel check,
            // listener and ImageView binding.
            if (null != mAdditionalTasks) {
                BitmapWorkerTask task;
                Iterator<BitmapWorkerTask> iterator = mAdditionalTasks.iterator();
                while (iterator.hasNext()) {
                    task = iterator.next();
                    task.mIsFinished = true;
                    task.onPostExecute(value);
                }
            }

            // The result is still cached by doInBackground, but it is not shown once the task is
            // cancelled or exit-early is set.
            if (isCancelled() || mExitTasksEarly) {
                value = null;
            }

            final ImageView imageView;
            if (value != null && !handled && (imageView = getAttachedImageView()) != null) {
                setImageDrawable(imageView, value, mOptions, false);
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onCancelled() {
            boolean inTaskMap = false;
            synchronized (mTaskMap) {
                BitmapWorkerTask task = mTaskMap.get(mData);
                if (task == this) {
                    inTaskMap = true;
                    mTaskMap.remove(mData);
                } else if (null != task && null != task.mAdditionalTasks) {
                    task.mAdditionalTasks.remove(this);
                }
            }

            if (null != mListenerReference && null != mListenerReference.get()) {
                try {
                    mListenerReference.get().onWorkerCancelled(getAttachedImageView(), mData);
                } catch (Throwable e) {
                }
            }

            if (!inTaskMap) {
                return;
            }

            // Hand the work over to the first pending additional task
            if (null != mAdditionalTasks) {
                Iterator<BitmapWorkerTask> iterator = mAdditionalTasks.iterator();
                BitmapWorkerTask task = null;
                Status status;
                while (iterator.hasNext()) {
                    task = iterator.next();
                    status = task.getStatus();
                    if (Status.PENDING == status) {
                        break;
                    }
                    iterator.remove();
                    task = null;
                }

                if (null != task) {
                    while (iterator.hasNext()) {
                        final BitmapWorkerTask t = iterator.next();
                        if (Status.PENDING != t.getStatus()) {
                            continue;
                        }

                        task.addAdditionalTask(t);
                    }

                    try {
                        task.executeOnExecutor(mExecutor);
                    } catch (Throwable e) {
                    }
                }

                mAdditionalTasks.clear();
            }

            // Wakes threads waiting on the pause lock so a cancelled task stuck in the pause loop
            // can see isCancelled and leave.
            synchronized (mPauseWorkLock) {
                mPauseWorkLock.notifyAll();
            }
        }

        public boolean isFinished() {
            // Attached tasks are never executed, so their AsyncTask status stays PENDING.
            // mIsFinished lets cancelPotentialWork treat them as done.
            return mIsFinished || Status.FINISHED == getStatus();
        }

        /**
         * @param task
         */
        public void addAdditionalTask(BitmapWorkerTask task) {
            // ConcurrentHashSet because the set is iterated in doInBackground on a worker thread
            // while the UI thread may add to it. A task already present is not added twice.
            if (null == mAdditionalTasks) {
                mAdditionalTasks = new ConcurrentHashSet<BitmapWorkerTask>();
            } else if (mAdditionalTasks.contains(task)) {
                return;
            }

            mAdditionalTasks.add(task);
        }

        /**
         * The view is returned only while its drawable still points back to this task. A recycled
         * ImageView that has since been rebound to other data therefore gets null and is not
         * overwritten.
         */
        private ImageView getAttachedImageView() {
            final ImageView imageView = mImageViewReference.get();
            final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

            if (this == bitmapWorkerTask) {
                return imageView;
            }

            return null;
        }
    }

    /**
     * A custom BitmapDrawable that will be attached to the imageView while the work is in progress. Contains a reference to the actual worker task, so that it
     * can be stopped if a new binding is required, and makes sure that only
     * the last started worker task can bind its result.
     */
    public static class AsyncDrawable extends BitmapDrawable {
        /**
         * A weak reference, so the placeholder drawable does not keep a task alive.
         */
        private final WeakReference<BitmapWorkerTask> mBitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            mBitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return mBitmapWorkerTaskReference.get();
        }

        @Override
        public void draw(Canvas canvas) {
            final Bitmap bmp = getBitmap();
            // mLoadingBitmap may be null, or it may be recycled, so drawing is skipped instead of
            // failing.
            if (null == bmp || bmp.isRecycled()) {
                return;
            }

            super.draw(canvas);
        }
    }

    protected class CacheAsyncTask extends AsyncTask<Object, Void, Void> {

        /**
         * Runs the cache operation given by the message code.
         */
        @Override
        protected Void doInBackground(Object... params) {
            // params[0] must be one of the MESSAGE_ codes as an Integer. Other values do nothing.
            switch ((Integer) params[0]) {
                case MESSAGE_CLEAR:
                    clearCacheInternal();
                    break;

                case MESSAGE_INIT_DISK_CACHE:
                    initDiskCacheInternal();
                    break;

                case MESSAGE_FLUSH:
                    flushCacheInternal();
                    break;

                case MESSAGE_CLOSE:
                    closeCacheInternal();
                    break;
            }

            return null;
        }
    }
}
