package com.cyvinia.lelepons;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME into the map registered under that name (a new one is registered
 * when there is none), and answers LOADED, FILE_NOT_FOUND or ERROR with the name and the
 * MERGE_AND_DELETE flag of the request.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String name = intent.getStringExtra("com.cyvinia.lelepons.extra.FILENAME");
        String event = "LOADED";
        // The name refers to a file in the app's private files folder, the same one the saver
        // writes to.
        File file = getFileStreamPath(name);
        if (!file.exists()) {
            event = "FILE_NOT_FOUND";
        }
        else {
            AudioCacheMap map = AudioCacheService.getMap(name);
            // A new map has no delete callback. Reading into a registered map adds to the entries
            // it already holds.
            if (map == null) map = new AudioCacheMap(null);
            try (InputStream in = new FileInputStream(file)) {
                map.read(in);
                // When the read fails, a registered map stays as it was, because read adds nothing
                // then.
                AudioCacheService.registerMap(name, map);
            }
            catch (IOException | JSONException | IllegalArgumentException e) {
                // IllegalArgumentException comes from a status name in the file that
                // DownloadStatus does not know.
                event = "ERROR";
            }
        }
        Intent msg = new Intent("com.cyvinia.lelepons.AudioCacheLoader.broadcast." + event);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.cyvinia.lelepons.extra.FILENAME", name);
        // The flag is passed back unchanged, so the receiver knows what the request wanted done
        // with the map.
        msg.putExtra("com.cyvinia.lelepons.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.cyvinia.lelepons.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
    }
}
