/*
 * Loads bitmaps for URL keys through an HTTP disk cache (DiskLruCache) of raw downloaded bytes,
 * which sits beside the image cache set up by the parent classes. processBitmap waits until the
 * HTTP cache has finished opening, then reads a cached entry or else downloads to a temp file,
 * copies it into the cache and decodes it at the size taken from the options Bundle or the default
 * size. mHttpDiskCacheLock guards the cache and the starting flag; loads block until
 * initHttpDiskCache clears that flag and wakes them. A cached entry that fails to decode is
 * removed and fetched once more.
 */
package com.norbelor.lib.graphics;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;
import com.norbelor.lib.net.HttpUtils;
import com.norbelor.lib.net.NetUtils;
import com.norbelor.lib.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Fetch images from the network.
 */
public class ImageFetcher extends ImageResizer {

    private static final String TAG = ImageFetcher.class.getSimpleName();

    /**
     * The cache is opened with one value per entry, so index 0 is the only value.
     */
    private static final int DISK_CACHE_INDEX = 0;
    public static final float DEFAULT_MEMORY_CACHE_PERCENT = .25f;
    public static final int DEFAULT_HTTP_CACHE_SIZE = 10 * 1024 * 1024; // 10MB
    public static final String DEFAULT_HTTP_CACHE_DIR = ".http";

    /**
     * Monitor for mHttpDiskCache and mHttpDiskCacheStarting, and the object that waiting loaders
     * sleep on.
     */
    private final Object mHttpDiskCacheLock = new Object();
    /**
     * Null when the cache could not be opened (too little space or an IOException) or after a
     * close, and loads then go straight to the network.
     */
    private DiskLruCache mHttpDiskCache;
    private File mHttpCacheDirFile;
    /**
     * Starts true, so the first loads wait until initHttpDiskCache has run.
     */
    private boolean mHttpDiskCacheStarting = true;
    /**
     * Also the free-space bar: the cache opens only if usable space exceeds this value.
     */
    private int mHttpCacheSize = DEFAULT_HTTP_CACHE_SIZE;

    /**
     * Init ImageFetcher with disk cache located in {@code .http} and memory cache 1/4 of available
     * @param context
     * @param imageWidth
     * @param imageHeight
     */
    public ImageFetcher(Context context, int imageWidth, int imageHeight) {
        this(context, imageWidth, imageHeight, DEFAULT_HTTP_CACHE_DIR, DEFAULT_HTTP_CACHE_SIZE, DEFAULT_MEMORY_CACHE_PERCENT);
    }

    /**
     * Init ImageFetcher with disk cache located in {@code .http} and memory cache 1/4 of available
     * @param context
     * @param imageSize
     */
    public ImageFetcher(Context context, int imageSize) {
        this(context, imageSize, imageSize, DEFAULT_HTTP_CACHE_DIR, DEFAULT_HTTP_CACHE_SIZE, DEFAULT_MEMORY_CACHE_PERCENT);
    }

    /**
     * Init ImageFetcher
     * @param context
     * @param imageSize
     * @param diskCacheDir
     * @param diskCacheSize
     * @param memCachePercent 0 or less disables the memory cache
     */
    public ImageFetcher(Context context, int imageSize, String diskCacheDir, int diskCacheSize, float memCachePercent) {
        this(context, imageSize, imageSize, diskCacheDir, diskCacheSize, memCachePercent);
    }

    /**
     * Init ImageFetcher
     * @param context
     * @param imageWidth
     * @param imageHeight
     * @param diskCacheDir
     * @param diskCacheSize
     * @param memCachePercent 0 or less disables the memory cache
     */
    public ImageFetcher(Context context, int imageWidth, int imageHeight, String diskCacheDir, int diskCacheSize, float memCachePercent) {
        super(context, imageWidth, imageHeight);
        // Records where the HTTP cache lives and how big it may be, and registers the image cache;
        // the HTTP cache itself is not opened here.
        init(context, diskCacheDir, diskCacheSize, memCachePercent);
    }

    /**
     * Download the content of a URL and write it to the given stream. Returns true on success.
     */
    public static boolean downloadUrlToStream(String urlString, OutputStream outputStream) {
        HttpURLConnection urlConnection = null;
        BufferedOutputStream out = null;
        BufferedInputStream in = null;
        HttpUtils.Request request = null;

        try {
            request = HttpUtils.request().url(urlString);
            urlConnection = request.via("GET");
            in = new BufferedInputStream(urlConnection.getInputStream(), 8192);
            out = new BufferedOutputStream(outputStream, 8192);
            // Copies one byte at a time, but both streams are buffered at 8 KB, so most reads and
            // writes only touch the buffers.
            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            // Bytes still in out's buffer reach outputStream only when out is flushed or closed in
            // finally; BufferedOutputStream.close also closes the caller's stream.
            return true;
        } catch (Throwable t) {
            // Any failure, including Errors, gives false; bytes written before the failure may
            // already be in outputStream.
            Log.w(TAG, "Could not download " + urlString, t);
            return false;
        } finally {
            // Runs whether or not the download worked; resetTimeout is called only once a request
            // was built.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
            if (null != request) {
                request.resetTimeout();
            }
        }
    }

    @Override
    void clearCacheInternal() {
        super.clearCacheInternal();
        // Runs only when the cache is open. delete() wipes the cache directory, and
        // initHttpDiskCache then recreates it and opens an empty cache. The lock is reentrant, so
        // initHttpDiskCache can take it again while it is held here, and loaders never see the
        // flag set to true.
        synchronized (mHttpDiskCacheLock) {
            if (mHttpDiskCache != null && !mHttpDiskCache.isClosed()) {
                try {
                    mHttpDiskCache.delete();
                } catch (IOException e) {
                    Log.w(TAG, "clearCacheInternal - " + e);
                }
                mHttpDiskCache = null;
                mHttpDiskCacheStarting = true;
                initHttpDiskCache();
            }
        }
    }

    @Override
    void flushCacheInternal() {
        super.flushCacheInternal();
        synchronized (mHttpDiskCacheLock) {
            if (mHttpDiskCache != null) {
                try {
                    // Forces the cache's buffered operations out to the file system.
                    mHttpDiskCache.flush();
                } catch (IOException e) {
                    Log.w(TAG, "flush - " + e);
                }
            }
        }
    }

    @Override
    void closeCacheInternal() {
        super.closeCacheInternal();
        synchronized (mHttpDiskCacheLock) {
            if (mHttpDiskCache != null) {
                try {
                    if (!mHttpDiskCache.isClosed()) {
                        mHttpDiskCache.close();
                        // The field is cleared only on a successful close, and
                        // mHttpDiskCacheStarting stays false, so later loads do not wait.
                        // clearCacheInternal will not reopen a null cache; initDiskCacheInternal
                        // will.
                        mHttpDiskCache = null;
                    }
                } catch (IOException e) {
                    Log.w(TAG, "closeCacheInternal - " + e);
                }
            }
        }
    }

    @Override
    void initDiskCacheInternal() {
        super.initDiskCacheInternal();
        // Runs after the parent's disk cache is set up; this is the call that first releases the
        // waiting loaders.
        initHttpDiskCache();
    }

    /**
     * data becomes a String through String.valueOf, so a null becomes the text "null" and is
     * hashed as that text.
     */
    @Override
    protected Bitmap processBitmap(Object data, Bundle options) {
        // Download a bitmap, write it to a file, then decode it to a bitmap
        return processBitmap(String.valueOf(data), options);
    }

    private void init(Context context, String diskCacheDir,
                      int diskCacheSize, float memCachePercent) {
        // Only logs when offline; construction goes on.
        checkConnection();
        mHttpCacheSize = diskCacheSize;
        // Uses the inherited mContext, not the context parameter.
        mHttpCacheDirFile = ImageCache.getDiskCacheDir(mContext, diskCacheDir);

        ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams(context);
        if (memCachePercent > 0) {
            params.setMemCacheSizePercent(memCachePercent);
        } else {
            params.memoryCacheEnabled = false;
        }

        addImageCache(context instanceof Activity ? ((Activity) context).getFragmentManager() : null, params);
    }

    private void initHttpDiskCache() {
        if (!mHttpCacheDirFile.exists()) {
            mHttpCacheDirFile.mkdirs();
        }
        synchronized (mHttpDiskCacheLock) {
            // Example: the default 10 MB cache needs more than 10,485,760 usable bytes on that
            // volume, otherwise mHttpDiskCache stays null.
            if (ImageCache.getUsableSpace(mHttpCacheDirFile) > mHttpCacheSize) {
                try {
                    mHttpDiskCache = DiskLruCache.open(mHttpCacheDirFile, 1, 1, mHttpCacheSize);
                } catch (IOException e) {
                    mHttpDiskCache = null;
                }
            }
            // Reached on every path, including a failed open, so waiting loaders are always
            // released once this runs.
            mHttpDiskCacheStarting = false;
            mHttpDiskCacheLock.notifyAll();
        }
    }

    private void checkConnection() {
        final boolean available = NetUtils.isNetworkAvailable(mContext);
        if (!available) {
            Log.w(TAG, "checkConnection - no connection found");
        }
    }

    private Bitmap processBitmap(String data, Bundle options) {
        return processBitmap(data, options, true);
    }

    private Bitmap processBitmap(String data, Bundle options, boolean isFirstRound) {
        // The same key names the cache entry and the temp file.
        String key = ImageCache.hashKeyForDisk(data);
        boolean isFromCache;
        InputStream is = null;
        synchronized (mHttpDiskCacheLock) {
            // The loop re-checks the flag after each wake-up; an interrupt is swallowed and the
            // thread keeps waiting.
            while (mHttpDiskCacheStarting) {
                try {
                    mHttpDiskCacheLock.wait();
                } catch (InterruptedException ex) {
                    // ignored
                }
            }
            // Only opening the snapshot stream happens under the lock; reading and decoding happen
            // outside it.
            if (mHttpDiskCache != null) {
                is = openFileInputStream(key);
            }
        }
        if (null == is) {
            isFromCache = false;
            is = downloadFile(data, key);
        } else {
            isFromCache = true;
        }

        Bitmap bitmap = null;
        if (null != is) {
            int w;
            int h;
            // Missing keys fall back to the defaults, so options holding only OPTION_SCALE_TYPE
            // decode at mImageWidth by mImageHeight.
            if (null != options) {
                w = options.getInt(Glide.OPTION_WIDTH, mImageWidth);
                h = options.getInt(Glide.OPTION_HEIGHT, mImageHeight);
            } else {
                w = mImageWidth;
                h = mImageHeight;
            }
            try {
                // FileInputStreams (a cache snapshot or the temp file) are decoded through their
                // descriptor, and in-memory bytes through the stream.
                bitmap = is instanceof FileInputStream
                        ? GraphicsUtils.decodeSampledBitmapFromDescriptor(((FileInputStream) is).getFD(), w, h, mImageCache, data)
                        : GraphicsUtils.decodeSampledBitmapFromStream(is, w, h, mImageCache, data);
            } catch (Throwable t) {
                Log.w(TAG, "Decode bitmap failed " + key, t);
            } finally {
                IOUtils.closeQuietly(is);
            }

            // if image is from cache and bitmap is null, remove it form cache and try again
            if (isFromCache && null == bitmap && isFirstRound) {
                synchronized (mHttpDiskCacheLock) {
                    if (mHttpDiskCache != null) {
                        try {
                            // A failed remove is ignored; the retry may then read the same entry
                            // again and give null.
                            mHttpDiskCache.remove(key);
                        } catch (IOException ex) {
                            // ignored
                        }
                    }
                }
                // try again
                bitmap = processBitmap(data, options, false);
            }
        }

        return bitmap;
    }

    private InputStream downloadFile(String data, String key) {
        if (!NetUtils.isNetworkConnected(mContext)) {
            return null;
        }
        OutputStream fos = null;
        InputStream is = null;
        // Written next to the cache directory, not inside it, and deleted before returning. The
        // thread's id keeps two downloads of one URL out of each other's file.
        File temp = new File(mHttpCacheDirFile.getParentFile(), key + "." + Thread.currentThread().getId() + ".tmp");

        try {
            try {
                // If the temp file cannot be created, the download goes to memory. The cache copy
                // below then fails on opening the missing file, the edit is aborted, and the bytes
                // are served from memory.
                fos = new FileOutputStream(temp);
            } catch (Throwable ignored) {
                fos = new ByteArrayOutputStream();
            }

            if (downloadUrlToStream(data, fos)) {
                synchronized (mHttpDiskCacheLock) {
                    if (null != mHttpDiskCache) {
                        // edit returns null while another edit of the same key is open; is then
                        // stays null and the temp file is read directly.
                        DiskLruCache.Editor editor = mHttpDiskCache.edit(key);
                        if (editor != null) {
                            FileInputStream fis = null;
                            OutputStream os = null;
                            try {
                                fis = new FileInputStream(temp);
                                os = editor.newOutputStream(DISK_CACHE_INDEX);
                                IOUtils.copy(fis, os);
                                editor.commit();
                                is  = openFileInputStream(key);
                            } catch (Throwable ignored) {
                                // Any failure aborts the edit, leaving no partial entry, and is
                                // stays null.
                                editor.abort();
                            } finally {
                                IOUtils.closeQuietly(fis);
                                IOUtils.closeQuietly(os);
                            }
                        }
                    }
                }
                // The in-memory bytes are the fallback when no temp file could be written.
                if (null == is && fos instanceof ByteArrayOutputStream) {
                    is = new ByteArrayInputStream(((ByteArrayOutputStream) fos).toByteArray());
                } else if (null == is) {
                    // Not cached: the temp file is read as is, and stays readable once deleted
                    is = new FileInputStream(temp);
                }
            }
        } catch (Throwable t) {
            // Whatever is holds at this point, possibly null, is returned.
            Log.w(TAG, "Download file failed", t);
        } finally {
            IOUtils.closeQuietly(fos);
        }
        // Runs whether or not the download succeeded.
        if (temp.exists()) {
            temp.delete();
        }
        return is;
    }

    /**
     * Callers hold mHttpDiskCacheLock and have checked that mHttpDiskCache is non-null. If the
     * cast fails or the cache is closed, the exception is caught and null is returned, which
     * callers treat as a miss.
     */
    private FileInputStream openFileInputStream(String key) {
        try {
            DiskLruCache.Snapshot snapshot = mHttpDiskCache.get(key);
            if (snapshot == null) {
                return null;
            }
            return (FileInputStream) snapshot.getInputStream(DISK_CACHE_INDEX);
        } catch (Throwable t) {
            Log.w(TAG, "processBitmap - " + t);
            return null;
        }
    }

}
