/*
 * Caches bitmaps in two levels keyed by the caller's data string: an LruCache of BitmapDrawables
 * in memory, and a DiskLruCache of PNG files named by the string's MD5 hex. A cache comes from
 * getInstance, which can share it through a retained fragment. initDiskCache then opens the disk
 * level and releases readers blocked in getBitmapFromDiskCache. mDiskCacheLock guards
 * mDiskLruCache and mDiskCacheStarting; the memory level is not under it.
 */
package com.norbelor.lib.graphics;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.LruCache;

import com.jakewharton.disklrucache.DiskLruCache;
import com.norbelor.lib.util.IOUtils;
import com.norbelor.lib.util.MD5Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The memory and disk bitmap cache of ImageWorker. The disk level opens in initDiskCache, which
 * callers run off the UI thread; disk reads wait for it.
 */
public class ImageCache {

    private static final String TAG = ImageCache.class.getSimpleName();
    private static final String RETAIN_FRAGMENT_TAG = ImageCache.class.getName();
    /**
     * The disk cache is opened with one value per entry, so each entry's only value is at index 0.
     */
    private static final int DISK_CACHE_INDEX = 0;

    private final ImageCacheParams mCacheParams;
    private LruCache<String, BitmapDrawable> mMemoryCache;
    private DiskLruCache mDiskLruCache;
    private final Object mDiskCacheLock = new Object();
    /**
     * True from construction, so disk reads block until the first initDiskCache; clearCache sets
     * it again while it reopens.
     */
    private boolean mDiskCacheStarting = true;

    private ImageCache(ImageCacheParams cacheParams) {
        mCacheParams = cacheParams;
        // With the memory level off, mMemoryCache stays null, and every memory call checks for
        // that.
        if (cacheParams.memoryCacheEnabled) {
            mMemoryCache = new LruCache<String, BitmapDrawable>(cacheParams.mMemCacheSize) {
                // Counts kilobytes rounded down, at least 1: a 100x100 ARGB_8888 bitmap of 40000
                // bytes counts 39, and one under 1024 bytes still counts 1.
                @Override
                protected int sizeOf(String key, BitmapDrawable value) {
                    // In kilobytes, as mMemCacheSize
                    return Math.max(1, value.getBitmap().getByteCount() / 1024);
                }
            };
        }
    }

    /**
     * With a FragmentManager the cache is kept in a retained fragment, one for each disk cache
     * folder, so the same manager finds it again, also after a configuration change. Without one
     * a new cache is made.
     */
    public static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams cacheParams) {
        RetainFragment retainFragment = null;
        if (null != fragmentManager) {
            // The tag holds the folder, so params with different folders get separate caches,
            // while equal folders share one.
            final String tag = RETAIN_FRAGMENT_TAG + ":" + cacheParams.mDiskCacheDir;
            retainFragment = (RetainFragment) fragmentManager.findFragmentByTag(tag);
            if (null == retainFragment) {
                retainFragment = new RetainFragment();
                fragmentManager.beginTransaction().add(retainFragment, tag).commitAllowingStateLoss();
                // Runs the add at once, so a second call on the same manager finds the fragment
                // instead of adding another.
                fragmentManager.executePendingTransactions();
            }
            // A fragment kept from before, for instance across a configuration change, still holds
            // its cache, which is returned as is; the given params are then not used.
            if (null != retainFragment.mImageCache) {
                return retainFragment.mImageCache;
            }
        }
        final ImageCache imageCache = new ImageCache(cacheParams);
        if (null != retainFragment) {
            retainFragment.mImageCache = imageCache;
        }
        return imageCache;
    }

    public static File getDiskCacheDir(Context context, String uniqueName) {
        return new File(context.getCacheDir(), uniqueName);
    }

    public static long getUsableSpace(File path) {
        return path.getUsableSpace();
    }

    /**
     * The hex MD5 of the key, which DiskLruCache accepts whatever the key holds.
     */
    public static String hashKeyForDisk(String key) {
        return MD5Utils.digest(key);
    }

    /**
     * Opens the disk level when its folder has room for it. Loads that wait for it go on either
     * way.
     */
    public void initDiskCache() {
        synchronized (mDiskCacheLock) {
            if (null == mDiskLruCache || mDiskLruCache.isClosed()) {
                final File diskCacheDir = mCacheParams.mDiskCacheDir;
                if (!diskCacheDir.exists()) {
                    diskCacheDir.mkdirs();
                }
                // Needs strictly more free space than the 10 MB limit; with, say, 8 MB free the
                // disk level stays off and mDiskLruCache stays null.
                if (getUsableSpace(diskCacheDir) > mCacheParams.mDiskCacheSize) {
                    try {
                        mDiskLruCache = DiskLruCache.open(diskCacheDir, 1, 1, mCacheParams.mDiskCacheSize);
                    } catch (IOException e) {
                        mDiskLruCache = null;
                        Log.w(TAG, "initDiskCache - " + e);
                    }
                }
            }
            // Set whether or not the open worked, so waiting readers always wake; after a failure
            // they find null and return null.
            mDiskCacheStarting = false;
            mDiskCacheLock.notifyAll();
        }
    }

    public void addBitmapToCache(String data, BitmapDrawable value) {
        if (null == data || null == value) {
            return;
        }
        // The memory level is filled even when the disk level is not open yet or never opens.
        if (null != mMemoryCache) {
            mMemoryCache.put(data, value);
        }
        synchronized (mDiskCacheLock) {
            // Unlike reads, this does not wait for startup: before initDiskCache the bitmap goes
            // to memory only.
            if (null == mDiskLruCache) {
                return;
            }
            final String key = hashKeyForDisk(data);
            OutputStream out = null;
            try {
                final DiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);
                // An entry already on disk is kept and not rewritten; its snapshot is closed to
                // release its file.
                if (null != snapshot) {
                    snapshot.close();
                    return;
                }
                final DiskLruCache.Editor editor = mDiskLruCache.edit(key);
                // edit returns null while another edit of the same entry is open, and the write is
                // then skipped.
                if (null != editor) {
                    out = editor.newOutputStream(DISK_CACHE_INDEX);
                    value.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                    editor.commit();
                }
            } catch (IOException e) {
                Log.w(TAG, "addBitmapToCache - " + e);
            } finally {
                IOUtils.closeQuietly(out);
            }
        }
    }

    public BitmapDrawable getBitmapFromMemCache(String data) {
        return null == mMemoryCache ? null : mMemoryCache.get(data);
    }

    /**
     * Waits until the disk level has been started; null on a miss or without the disk level.
     */
    public Bitmap getBitmapFromDiskCache(String data) {
        final String key = hashKeyForDisk(data);
        synchronized (mDiskCacheLock) {
            while (mDiskCacheStarting) {
                try {
                    // An interrupt does not end the wait; the loop goes on until startup is marked
                    // done.
                    mDiskCacheLock.wait();
                } catch (InterruptedException ignored) {
                }
            }
            if (null == mDiskLruCache) {
                return null;
            }
            InputStream in = null;
            try {
                final DiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);
                if (null != snapshot) {
                    in = snapshot.getInputStream(DISK_CACHE_INDEX);
                    // Decoded at full size with no sampling; the finally block closes the stream
                    // after decoding.
                    return BitmapFactory.decodeStream(in);
                }
            } catch (IOException e) {
                Log.w(TAG, "getBitmapFromDiskCache - " + e);
            } finally {
                IOUtils.closeQuietly(in);
            }
            return null;
        }
    }

    /**
     * Empties both levels; the disk level is opened again at once.
     */
    public void clearCache() {
        if (null != mMemoryCache) {
            mMemoryCache.evictAll();
        }
        synchronized (mDiskCacheLock) {
            mDiskCacheStarting = true;
            if (null != mDiskLruCache && !mDiskLruCache.isClosed()) {
                try {
                    // delete closes the cache and removes the stored values, so the reference is
                    // dropped and initDiskCache opens a fresh one.
                    mDiskLruCache.delete();
                } catch (IOException e) {
                    Log.w(TAG, "clearCache - " + e);
                }
                mDiskLruCache = null;
            }
        }
        initDiskCache();
    }

    public void flush() {
        synchronized (mDiskCacheLock) {
            if (null != mDiskLruCache) {
                try {
                    mDiskLruCache.flush();
                } catch (IOException e) {
                    Log.w(TAG, "flush - " + e);
                }
            }
        }
    }

    public void close() {
        synchronized (mDiskCacheLock) {
            // After close, the disk level behaves as if never opened. Writes go to memory only,
            // and reads return null at once, since the starting flag stays false. initDiskCache
            // can open it again.
            if (null != mDiskLruCache) {
                try {
                    if (!mDiskLruCache.isClosed()) {
                        mDiskLruCache.close();
                    }
                } catch (IOException e) {
                    Log.w(TAG, "close - " + e);
                }
                mDiskLruCache = null;
            }
        }
    }

    public static class ImageCacheParams {
        private static final String DEFAULT_DISK_CACHE_DIR = ".images";

        /**
         * In kilobytes; a tenth of the heap by default.
         */
        private int mMemCacheSize = Math.round(0.1f * Runtime.getRuntime().maxMemory() / 1024);
        /**
         * In bytes, 10485760, unlike the memory size in kilobytes.
         */
        private final int mDiskCacheSize = 10 * 1024 * 1024;
        private final File mDiskCacheDir;
        /**
         * Read by the ImageCache constructor, so it and the memory size must be set before
         * getInstance.
         */
        public boolean memoryCacheEnabled = true;

        public ImageCacheParams(Context context) {
            this(context, DEFAULT_DISK_CACHE_DIR);
        }

        public ImageCacheParams(Context context, String diskCacheDirectoryName) {
            mDiskCacheDir = getDiskCacheDir(context, diskCacheDirectoryName);
        }

        /**
         * The memory level's share of the heap, 0.25 for a quarter.
         */
        public void setMemCacheSizePercent(float percent) {
            // With a 64 MB heap, 0.25 gives 0.25 * 67108864 / 1024 = 16384 kilobytes.
            mMemCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    /**
     * Keeps the cache across configuration changes.
     */
    public static class RetainFragment extends Fragment {
        private ImageCache mImageCache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A retained fragment instance outlives the activity's recreation, so its mImageCache
            // field does too.
            setRetainInstance(true);
        }
    }
}
