/*
 * Holds one thread's byte range, inclusive at both ends, together with how many of its bytes are
 * stored and the server's last-modified time when the range was planned. Only completedSize
 * changes after construction.
 */
package com.norbelor.lib.net.downloader;

class PieceInfo {
    public final long threadId;
    public final long startPos;
    public final long endPos;
    public final long size;
    public long completedSize;
    public final long lastModified;
    public final String url;

    public PieceInfo(long threadId, long startPos, long endPos, long completedSize, long lastModified, final String url) {
        this.threadId = threadId;
        this.startPos = startPos;
        this.endPos = endPos;
        this.completedSize = completedSize;
        this.lastModified = lastModified;
        this.url = url;
        // Both ends count, so 0 to 99 gives size 100. An end below the start gives size 0, and
        // that piece counts as finished.
        this.size = endPos - startPos + 1;
    }

    public boolean isFinished() {
        return completedSize >= size;
    }

    @Override
    public String toString() {
        return "PieceInfo [threadId=" + threadId + ", startPos=" + startPos + ", endPos=" + endPos + ", size=" + size + ", complete="
                + completedSize + ", lastModified=" + lastModified + "]";
    }
}
