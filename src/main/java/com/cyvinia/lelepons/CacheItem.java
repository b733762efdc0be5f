package com.cyvinia.lelepons;

/**
 * One entry of the audio cache, kept under the uri of its track.
 */
public class CacheItem
{
    public enum DownloadStatus
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public DownloadStatus status = DownloadStatus.NONE;
    /** Full path of the cached file; empty until a download is started. */
    public String path = "";
    /** True while the file at path holds a finished download. */
    public boolean persistent;
    /** Position to resume the track at, in milliseconds. */
    public int progress;

    /**
     * A new item has status NONE, an empty path, persistent false and progress 0.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
