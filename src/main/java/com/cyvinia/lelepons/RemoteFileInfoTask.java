/*
 * doInBackground points a MediaMetadataRetriever at the url and passes it to the inherited
 * readInfo. A RuntimeException gives a null result. onPostExecute hands either result to the
 * LoadCallback.
 */
package com.cyvinia.lelepons;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file by its url; the callback gets null when it can't be read.
 */
public class RemoteFileInfoTask extends TrackInfoTask<String, PlaylistInfo> {
    private final LoadCallback callback;

    public RemoteFileInfoTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected PlaylistInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only params[0] is read; the header-map overload accepts a network url, and no extra
            // headers are sent.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Runs in finally, so the retriever is released after both a successful and a
                // failed read.
                retriever.release();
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
