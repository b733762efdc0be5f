package com.cyvinia.lelepons;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: records a download in the cache file AUDIO_CACHE_FILENAME it was started for,
 * which is no longer the service's current one: KEY is marked downloaded at PATH in that file's
 * registered map, or in the file itself, and the file is written. Answers SAVED or ERROR with the
 * request's extras, so the service can still send its autoplay intent.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Started with startForegroundService, so it must show itself in the foreground.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        String name = intent.getStringExtra("com.cyvinia.lelepons.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.cyvinia.lelepons.extra.KEY");
        String event = "SAVED";
        try {
            // A registered map is changed in place, so everything holding it sees the change.
            AudioCacheMap map = AudioCacheService.getMap(name);
            if (map == null) {
                // With no registered map, the file itself is read, and a missing file starts an
                // empty map. That map is not registered.
                map = new AudioCacheMap(null);
                File file = getFileStreamPath(name);
                if (file.exists()) {
                    try (InputStream in = new FileInputStream(file)) {
                        map.read(in);
                    }
                }
            }
            // The path and the downloaded flag are set before the status, so a status listener
            // already sees both.
            map.setPath(key, intent.getStringExtra("com.cyvinia.lelepons.extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.DownloadStatus.DOWNLOADED);
            // The whole map is written back, replacing the file.
            try (OutputStream out = openFileOutput(name, Context.MODE_PRIVATE)) {
                map.write(out);
            }
        }
        catch (IOException | JSONException | IllegalArgumentException e) {
            // When the write fails, the changes already made to a registered map still stand.
            event = "ERROR";
        }
        Intent msg = new Intent("com.cyvinia.lelepons.AudioCacheUpdater.broadcast." + event);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, including KEY, PATH and any autoplay ones, so the
        // receiver can act on the answer alone.
        msg.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
    }
}
