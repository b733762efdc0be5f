package com.cyvinia.lelepons;

import android.app.PendingIntent;

/**
 * What a client of the audio cache can ask of it directly, and how it hears of status changes.
 */
public interface AudioCacheApi
{
    /**
     * Starts fetching the uri into the cache. The autoplay intent, when given, is sent once the
     * file is there.
     */
    boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    /**
     * Told of a change in one entry's download status. The key is the track uri.
     */
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.DownloadStatus status);
    }
}
