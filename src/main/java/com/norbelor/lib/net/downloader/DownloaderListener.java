/*
 * Gets state changes with an HTTP code, and progress per buffer, where length is that buffer's
 * byte count.
 */
package com.norbelor.lib.net.downloader;

public interface DownloaderListener {
    void onStateChange(Downloader downloader, String url, int state, int code);

    void onDowning(Downloader downloader, String url, long length, long fileSize, int percent);
}
