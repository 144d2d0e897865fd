/*
 * Downloads one URL into a file using several threads. Each thread fetches one byte range into a
 * shared ".te" temporary file and records its progress in the piece table, so a later instance can
 * resume. Construction starts a background HEAD request that learns the size and last-modified
 * time, then builds or reloads the piece list and moves from INIT to READY. A start() call made
 * before READY only sets a flag, so downloading begins once the pieces exist. When every piece
 * finishes, checkSuccess compares the temporary file's length with the expected size and renames
 * it to the save path, trying once more on a mismatch.
 */
package com.norbelor.lib.net.downloader;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import com.norbelor.lib.net.HttpUtils;
import com.norbelor.lib.util.IOUtils;
import com.norbelor.lib.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

public class Downloader {
    /**
     * These state values are held in mState and reported through onStateChange.
     */
    public static final int INIT = 1;
    public static final int READY = 2;
    public static final int DOWNLOADING = 3;
    public static final int PAUSE = 4;
    public static final int SUCCESS = 5;
    public static final int FAIL = 6;
    private static final int DEFAULT_CONNECT_TIMEOUT = 5000;

    private static final boolean DEBUG = false;
    private static final String TAG = "Downloader";
    private Context mContext;

    private String mSavePath;
    private String mUrl;
    /**
     * Content length from the HEAD request. It is 0 or below when unknown, which leads to FAIL,
     * and the retry sets it to 0 until the length is read again.
     */
    private long mFileSize;
    /**
     * Sum of the pieces' completed sizes. It keeps its earlier value whenever that sum is 0.
     */
    private long mCompleteSize;
    private volatile DownloaderListener mListener;
    /**
     * Null until the init thread builds or loads the pieces. start() treats null as not ready yet.
     */
    private List<PieceInfo> mInfo;
    private List<DownThread> mThreads;
    private int mState = INIT;
    /**
     * Records a start() request made before the pieces exist; checkPieceInfo then calls start()
     * itself.
     */
    private boolean canStart = false;
    private int mThreadCount;
    private int mConnectTimeout;
    /**
     * Allows exactly one re-initialisation after a temporary file of the wrong length or a missing
     * one.
     */
    private boolean mIsRetried;

    /**
     * Code from the last HEAD request. It keeps its previous value, at first HTTP_OK, when the
     * request throws before a code is read.
     */
    private int mLastResponseCode = HttpURLConnection.HTTP_OK;
    /**
     * Kept for the re-runs from start() after FAIL and from the retry, so those also discard
     * stored progress when it was set.
     */
    private boolean mReDownload;

    /**
     * 下载线程，每个线程只下载文件中的一部分，然后组装。
     */
    private class DownThread extends Thread {
        /**
         * The piece's completedSize is changed in place, so the downloader's sums and the table
         * both follow it.
         */
        private PieceInfo mInfo;
        private volatile boolean mStop;

        public DownThread(PieceInfo info) {
            mInfo = info;
        }

        /**
         * Only sets the flag. The thread notices it after a failed attempt's wait or after writing
         * a buffer, and then ends without a state change.
         */
        public void stopThread() {
            this.mStop = true;
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            InputStream is = null;
            RandomAccessFile r = null;
            HttpURLConnection connection = null;
            try {
                int len = -1;
                int count = 0;
                int code = -1;
                while (true) {
                    try {
                        // Resumes after the stored bytes. A piece from 0 to 99 with 40 bytes done
                        // asks for "bytes=40-99".
                        String range = "bytes=" + (mInfo.startPos + mInfo.completedSize) + "-" + mInfo.endPos;
                        if (!HttpUtils.isUsingOkHttp()) {
                            connection = HttpUtils.request(mContext).connectTimeout(mConnectTimeout).url(mUrl)
                                    .properties("Range", range)
                                    .via("GET");
                            try {
                                // If reading the code fails, code keeps its earlier value, and
                                // getInputStream then decides whether the attempt throws.
                                code = connection.getResponseCode();
                            } catch (Exception ignored) {
                            }
                            is = connection.getInputStream();
                        } else {
                            HttpUtils.Request t = HttpUtils.request(mContext);
                            Request request = t.connectTimeout(mConnectTimeout).url(mUrl)
                                    .properties("Range", range)
                                    .toOkHttpRequest("GET");
                            Response response = t.getOkHttpClient().newCall(request).execute();
                            code = response.code();
                            is = response.body().byteStream();
                        }
                        // Each thread opens its own handle to the shared temporary file. Mode
                        // "rwd" writes every content update straight to storage.
                        r = new RandomAccessFile(mSavePath + ".te", "rwd");//代表可读写
                        //指定开始下载的位置
                        r.seek(mInfo.startPos + mInfo.completedSize);
                        break;
                    } catch (IOException e) {
                        Log.e(TAG, "", e);
                        // The failed attempt's stream and connection are let go before the next
                        IOUtils.closeQuietly(is);
                        is = null;
                        if (null != connection) {
                            connection.disconnect();
                        }
                        // Waits one second between attempts. The count is compared before it is
                        // incremented, so the sixth failed attempt leaves the loop with is still
                        // null.
                        Thread.sleep(1000);
                        if (mStop) {
                            return;
                        }
                        if (count++ >= 5) {
                            break;
                        }
                    }
                }
                // Only a partial answer, or the whole body from byte 0, belongs at this offset
                if (null == is || (HttpURLConnection.HTTP_PARTIAL != code && (HttpURLConnection.HTTP_OK != code
                        || mInfo.startPos + mInfo.completedSize > 0))) {
                    // The listener gets the last response code that was read, or -1 if none was
                    // read.
                    Downloader.this.changeState(FAIL, code);
                    return;
                }
                byte[] buffer = new byte[4096];
                // 每次读取输入流数据写到文件中
                while ((len = is.read(buffer)) != -1) {
                    if (-1 != len) {
                        r.write(buffer, 0, len);
                        mInfo.completedSize += len;
                        // A stop after the write skips the table update and the listener. The
                        // stored size can then trail the written bytes by one buffer, which a
                        // resume fetches again.
                        if (mStop) {
                            return;
                        }
                        // The row is updated after every buffer of up to 4096 bytes, so a later
                        // instance resumes close to where this one stopped.
                        DownloadTable.update(mContext, mInfo.threadId, mInfo.completedSize, mUrl);
                        if (mListener != null) {
                            // len is the size of this buffer only, while the percent is summed
                            // over all pieces.
                            mListener.onDowning(Downloader.this, mUrl, len, mFileSize, Downloader.this.getPercent());
                        }
                        // A PAUSE or FAIL set by another thread ends this piece after the current
                        // buffer. A FAIL stays, so the listener is not told PAUSE over it.
                        if (mState == PAUSE || mState == FAIL) {
                            if (mState == PAUSE) Downloader.this.changeState(PAUSE);
                            return;
                        }
                    }
                }
                // When the body ends, checkSuccess decides whether this was the last piece. It is
                // synchronized, so threads that finish together check one at a time.
                checkSuccess();
            } catch (Throwable e) {
                Log.e(TAG, "", e);
                // A failed read or write ends the download, unless it was stopped meanwhile
                if (!mStop) {
                    Downloader.this.changeState(FAIL);
                }
            } finally {
                // Runs on every exit, including the early returns, and closes the connection,
                // stream and file handle.
                if (connection != null)
                    connection.disconnect();
                if (is != null) {
                    try {
                        is.close();
                    } catch (Throwable ignored) {
					}
                }
                if (r != null) {
                    try {
                        r.close();
                    } catch (Throwable ignored) {
					}
                }
            }
        }
    }


    public Downloader(Context context, String url, String savePath, int threadCount, long fileSize, boolean reDownload) {
        this(context, url, savePath, threadCount, fileSize, reDownload, null);
    }

    /**
     * @param threadCount 线程数
     */
    public Downloader(Context context, String url, String savePath, int threadCount, long fileSize, boolean reDownload, final DownloaderListener listener) {
        this(context, url, savePath, threadCount, fileSize, reDownload, listener, DEFAULT_CONNECT_TIMEOUT);
    }

    /**
     * Construction already launches the HEAD step in the background. Only the application context
     * is kept, and a null url stays null instead of being trimmed.
     */
    public Downloader(Context context, String url, String savePath, int threadCount, long fileSize, boolean reDownload, final DownloaderListener listener, final int connectTimeout) {
        this.mConnectTimeout = connectTimeout;
        this.mContext = context.getApplicationContext();
        this.mUrl = null == url ? null : url.trim();
        this.mSavePath = savePath;
        this.mThreadCount = threadCount;
        this.mFileSize = fileSize;
        this.mListener = listener;
        this.mReDownload = reDownload;
        init(reDownload);
    }

    public void start(final DownloaderListener listener) {
        this.mListener = listener;
        start();
    }

    /**
     * Before the pieces exist, this only sets canStart, and after a FAIL it also re-runs init.
     * Once they exist, it starts one thread per unfinished piece. Calls made while DOWNLOADING or
     * after SUCCESS do nothing.
     */
    public void start() {
        if (mInfo != null) {
            if (DOWNLOADING == mState)
                return;
            if (SUCCESS == mState)
                return;
            // Stays true when every stored piece is already complete, and checkSuccess then
            // finishes at once without any thread.
            boolean isCompleted = true;
            // Set before the threads start, so a piece that finishes at once is checked
            changeState(DOWNLOADING);
            // Only the current run's threads are kept, so stop() flags just those.
            if (mThreads != null) {
                mThreads.clear();
            } else {
                mThreads = new ArrayList<>();
            }
            for (PieceInfo info : mInfo) {
                if (!info.isFinished()) {
                    isCompleted = false;
                    DownThread thread = new DownThread(info);
                    thread.start();
                    mThreads.add(thread);
                }
            }
            if (isCompleted)
                checkSuccess();
        } else {
            canStart = true;
            // A FAIL while mInfo is null means no piece list was built, so the HEAD request and
            // piece setup run again.
            if (FAIL == mState) {
                init(mReDownload);
            }
        }
    }

    /**
     * Threads end after their current buffer or retry wait. The pieces keep their progress in
     * memory and in the table, so a later start() resumes from it.
     */
    public void stop() {
        changeState(PAUSE);
        if (mThreads != null) {
            for (DownThread thread : mThreads) {
                thread.stopThread();
            }
        }
    }

    public DownloaderListener getListener() {
        return this.mListener;
    }

    public void setListener(DownloaderListener listener) {
        this.mListener = listener;
    }

    public String getPath() {
        return mSavePath;
    }

    private void init(final boolean reDownload) {
        // INIT is reported on the caller's thread before the background work begins.
        changeState(INIT);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                HttpURLConnection conn = null;
                try {
                    // 连接网络文件
                    long lastModified = 0, contentLength = 0;
                    try {
                        // Both HTTP stacks read the same three values from a HEAD request. A
                        // missing Content-Length header gives -1 on the OkHttp path.
                        if (!HttpUtils.isUsingOkHttp()) {
                            conn = HttpUtils.request(mContext).connectTimeout(mConnectTimeout).url(mUrl)
                                    .via("HEAD");
                            mLastResponseCode = conn.getResponseCode();
                            lastModified = conn.getLastModified();
                            contentLength = conn.getContentLength();
                        } else {
                            Response response = HttpUtils.request().connectTimeout(mConnectTimeout).url(mUrl).head();
                            mLastResponseCode = response.code();
                            // An HTTP date, in milliseconds as getLastModified gives it; 0 without one
                            final Date date = response.headers().getDate("Last-Modified");
                            lastModified = null != date ? date.getTime() : 0;
                            contentLength = StringUtils.parseInt(response.header("Content-Length", "-1"));
                        }
                    } catch (Throwable e) {
                        // A failed HEAD request is only logged; a length that was never read stays
                        // 0 and leads to FAIL below.
                        Log.w(TAG, "Could not get the LastModified " + mUrl, e);
                    } finally {
                        if (null != conn) {
                            conn.disconnect();
                        }
                    }
                    // Any other answer, such as 206 or 404, forces the length to 0, so the
                    // download fails and reports that code.
                    if (mLastResponseCode != HttpURLConnection.HTTP_OK) {
                        // 服务器问题
                        contentLength = 0;
                    }
                    mFileSize = contentLength;
                    // Only a positive length goes on to piece setup. For example, -1 or 0 reports
                    // FAIL with the last code.
                    if (mFileSize > 0) {
                        checkPieceInfo(reDownload, lastModified);
                    } else {
                        changeState(FAIL, mLastResponseCode);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Init failed", e);
                    changeState(FAIL, mLastResponseCode);
                }
            }
        }).start();
    }

    /**
     * 判断是否存在配置文件，如果不存在则创建分块列表
     */
    private void checkPieceInfo(boolean reDownload, long lastModified) {
        // A thread count below one is raised to one, so the size division in createInfo never
        // divides by zero.
        if (mThreadCount < 1) {
            mThreadCount = 1;
        }
        File saveFile = new File(mSavePath);
        if (!saveFile.getParentFile().exists()) {
            saveFile.getParentFile().mkdirs();
        }
        File tmpFile = new File(mSavePath + ".te");
        if (reDownload) { // 重新下载时删除
            tmpFile.delete();
            DownloadTable.delete(mContext, mUrl);
        }
        // Stored rows are reused only when every piece's last-modified matches the server's (or
        // was stored as 0), the temporary file still exists, and the piece sizes add up to the new
        // length. Otherwise the rows and the temporary file are replaced; for example, pieces of
        // 50 and 50 against a 120-byte file are rebuilt.
        if (!reDownload && DownloadTable.exists(mContext, mUrl)) {
            mInfo = DownloadTable.getInfoList(mContext, mUrl);
            int fileSize = 0;
            int completeSize = 0;
            boolean unavailable = false;
            for (PieceInfo info : mInfo) {
                // A recorded size beyond the piece, such as 120 for a 100-byte piece, is reset to
                // 0 so the whole piece is fetched again.
                if (info.completedSize > info.size) {
                    info.completedSize = 0;
                }
                if ((lastModified == info.lastModified || info.lastModified == 0) && tmpFile.exists()) {
                    fileSize += info.size;
                    completeSize += info.completedSize;
                } else {
                    unavailable = true;
                    break;
                }
            }
            mCompleteSize = completeSize;

            if (unavailable || fileSize != mFileSize) {
                DownloadTable.delete(mContext, mUrl);
                createInfo(lastModified, tmpFile);
            }
        } else {
            createInfo(lastModified, tmpFile);
        }
        // READY is reported once the list exists, and a pending start() runs here on the init
        // thread.
        changeState(READY);
        if (canStart) {
            start();
        }
    }

    /**
     * Splits the length evenly, and the last piece takes the remainder. For 10 bytes and 3
     * threads, per is 3, giving 0 to 2, 3 to 5 and 6 to 9. With 2 bytes and 3 threads, per is 0,
     * so the first two pieces end at -1, have size 0 and count as finished.
     */
    private void createInfo(long lastModified, File tmpFile) {
        // The old temporary file is deleted because every new piece starts with no stored bytes.
        tmpFile.delete();
        // 分配每个线程下载的大小
        long per = mFileSize / mThreadCount;
        mInfo = new ArrayList<>();
        for (int i = 0, len = mThreadCount - 1; i < len; i++) {
            PieceInfo info = new PieceInfo(i, per * i, per * (i + 1) - 1, 0, lastModified, mUrl);
            mInfo.add(info);
        }
        PieceInfo info = new PieceInfo(mThreadCount - 1, (mThreadCount - 1) * per,
                mFileSize - 1, 0, lastModified, mUrl);
        mInfo.add(info);

        // Rows are saved now so the per-buffer updates can find them by url and thread id.
        DownloadTable.saveInfoList(mContext, mInfo);
    }

    private int getPercent() {
        setCompletedSize();
        if (mFileSize <= 0) {
            return 0;
        }
        // The multiplication comes before the division, so 250 of 1000 bytes gives 25 rather than
        // 0.
        return (int) (mCompleteSize * 100 / mFileSize);
    }

    private void setCompletedSize() {
        long size = 0;
        if (mInfo != null) {
            for (PieceInfo info : mInfo) {
                size += info.completedSize;
            }
            // A sum of 0 keeps the previous value, such as the total loaded by checkPieceInfo.
            if (size != 0) {
                mCompleteSize = size;
            }
        }
    }

    private long getCompletedSize() {
        setCompletedSize();
        return mCompleteSize;
    }

    @SuppressWarnings("unused")
    private long getTotalSize() {
        return mFileSize;
    }

    @SuppressWarnings("unused")
    private String getUrl() {
        return mUrl;
    }

    private void changeState(int state) {
        changeState(state, HttpURLConnection.HTTP_OK);
    }

    /**
     * The listener runs on whichever thread changes the state, and it hears every change, repeated
     * ones included.
     */
    private void changeState(int state, int code) {
        this.mState = state;
        if (this.mListener != null) {
            mListener.onStateChange(this, mUrl, mState, code);
        }
    }

    /**
     * Acts only while DOWNLOADING and only when all pieces are finished. The rows are deleted
     * before the rename. A temp file of the wrong length is deleted and the download is
     * re-initialised and started once through mIsRetried. The next such outcome, or a failed
     * rename, gives FAIL.
     */
    private synchronized void checkSuccess() {
        boolean isSuccess = true;
        if (mInfo != null) {
            long size = 0;
            for (PieceInfo info : mInfo) {
                size += info.completedSize;
                if (!info.isFinished()) {
                    isSuccess = false;
                }
            }
            // The same rule as setCompletedSize: a zero sum leaves the earlier total in place.
            if (size != 0) {
                mCompleteSize = size;
            }
        }
        if (isSuccess && mState == DOWNLOADING) {
            DownloadTable.delete(mContext, mUrl);
            boolean isRenamed = false;

            File tmpFile = new File(mSavePath + ".te");
            // A missing temporary file goes to the retry path, the same as a wrong length.
            if (tmpFile.exists()) {
                long length = tmpFile.length();
                // For example, 900 bytes on disk when 1000 are expected deletes the file and
                // retries.
                if (length == mFileSize) {
                    boolean success = tmpFile.renameTo(new File(mSavePath));
                    if (success) {
                        isRenamed = true;
                    } else {
                        changeState(FAIL);
                        return;
                    }
                } else {
                    tmpFile.delete();
                }
            }
            if (isRenamed) {
                changeState(SUCCESS);
            } else {
                if (!mIsRetried) {
                    mIsRetried = true;
                    // Progress reads 0 until the HEAD step sets the length again.
                    mFileSize = 0;
                    // The new pieces are started once ready, also when start() came after READY
                    canStart = true;
                    init(mReDownload);
                } else {
                    changeState(FAIL);
                }
            }
        }
    }
}
