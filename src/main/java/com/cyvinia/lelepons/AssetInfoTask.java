/*
 * Runs MediaMetadataRetriever over one asset's byte range in doInBackground, turns its tags into a
 * PlaylistInfo with readInfo, and passes that result to the callback in onPostExecute.
 */
package com.cyvinia.lelepons;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset audio file; the callback gets null when the file can't be read.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, PlaylistInfo> {
    private final LoadCallback callback;

    public AssetInfoTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected PlaylistInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The asset sits inside the app package, so the descriptor's offset and length pick
            // out its bytes.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The retriever and descriptor are released whether or not reading worked; a close
            // failure is only logged.
            try {
                retriever.release();
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(PlaylistInfo playlistInfo) {
        callback.onLoaded(playlistInfo);
    }
}
