/*
 * Handles one intent at a time on the IntentService worker thread. onHandleIntent reads the track,
 * asset folder and ringtone type from the extras and picks the target folder with
 * getDirectoryName. It streams the track there through openTrack and copy, then inserts a
 * MediaStore row and makes its uri the default sound for that type. Any IOException or
 * RuntimeException on the way, including a missing track extra, leaves the reply at ERROR.
 */
package com.cyvinia.lelepons;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the ringtone, notification sound or alarm sound: copies it (from the assets or
 * its url) into the public Ringtones, Notifications or Alarms folder, registers the copy with
 * MediaStore and sets it with RingtoneManager. Replies with a RINGTONE_SET or ERROR local
 * broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.cyvinia.lelepons.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.cyvinia.lelepons.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.cyvinia.lelepons.SetRingtoneService.RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = "com.cyvinia.lelepons.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.cyvinia.lelepons.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem track = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra the type is TYPE_RINGTONE, which getDirectoryName maps to the
        // Ringtones folder.
        int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String reply = ACTION_ERROR;
        try {
            File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(ringtoneType));
            // The mkdirs result is ignored; a folder that already exists is fine, and one that
            // can't be made fails later when FileOutputStream opens the file.
            directory.mkdirs();
            // The copy's name is the last segment of the track's uri, e.g. "sounds/bell.mp3" gives
            // "bell.mp3"; an existing file of that name is overwritten.
            File file = new File(directory, Uri.parse(track.uri).getLastPathSegment());
            // openTrack runs before copy opens the file, so a track that can't be opened leaves no
            // file behind.
            copy(openTrack(track, folder), file);
            String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, track.title);
            // guessContentTypeFromName works from the file extension only; when it knows none, the
            // row is labelled audio/mpeg.
            values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
            // Exactly one flag is true for ringtone, notification or alarm; any other type sets
            // all three false while still using the Ringtones folder.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri soundUri = getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            // A null insert result skips setting the default, so the reply stays ERROR.
            if (soundUri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);
                reply = ACTION_RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // The reply carries no extras and is sent on the app-local broadcast bus after success and
        // failure alike.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(reply));
    }

    /**
     * Any type other than notification or alarm, including TYPE_RINGTONE, falls to the Ringtones
     * folder.
     */
    private static String getDirectoryName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;

            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;

            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * An asset is read from the playlist's asset folder, any other track from its url.
     */
    private InputStream openTrack(AudioItem track, String folder) throws IOException {
        if (track.isAsset()) {
            String path = track.uri;
            // A null or empty folder means the asset sits at the assets root; folder "tracks" with
            // uri "a.mp3" opens "tracks/a.mp3".
            if (folder != null && !"".equals(folder)) {
                path = folder + "/" + path;
            }
            return getAssets().open(path);
        }
        // Non-asset tracks are read straight from their url on this worker thread.
        return new URL(track.uri).openStream();
    }

    /**
     * Closes both streams: the outer finally closes in even when the output file can't be opened,
     * and out closes before in.
     */
    private static void copy(InputStream in, File file) throws IOException {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // read returns -1 at end of stream; each chunk is written with its actual count,
                // so a short last read writes no stale buffer bytes.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
