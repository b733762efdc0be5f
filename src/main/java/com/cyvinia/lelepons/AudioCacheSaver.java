package com.cyvinia.lelepons;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (see AudioCacheService.registerMap) to that file in the
 * app's files folder, and answers SAVED or ERROR with the name.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /** The notification a cache service shows while it is started in the foreground. */
    static Notification notification(Context context)
    {
        // Uses the audio_cache channel, which must exist on Android 8 and later for the
        // notification to show.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Started with startForegroundService, so it must show itself in the foreground.
        startForeground(R.id.audio_cache_notification, notification(this));
        // The updater shows the same notification id, so both services share one notification.
        String name = intent.getStringExtra("com.cyvinia.lelepons.extra.FILENAME");
        String event = "SAVED";
        // MODE_PRIVATE replaces the file instead of appending to it.
        try (OutputStream out = openFileOutput(name, Context.MODE_PRIVATE)) {
            // Precondition: a map must be registered under this name. A missing one is not caught
            // here.
            AudioCacheService.getMap(name).write(out);
        }
        catch (IOException | JSONException e) {
            event = "ERROR";
        }
        // Receivers tell the outcome apart by the action suffix, SAVED or ERROR.
        Intent msg = new Intent("com.cyvinia.lelepons.AudioCacheSaver.broadcast." + event);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.cyvinia.lelepons.extra.FILENAME", name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
    }
}
