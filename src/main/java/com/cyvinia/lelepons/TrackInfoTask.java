package com.cyvinia.lelepons;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background lookup of a track's info for the track info dialog. The screens keep the running
 * one so they can cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads artist, album and year from a retriever whose data source is set.
     */
    static PlaylistInfo readInfo(MediaMetadataRetriever retriever) {
        // extractMetadata gives null for a key the file lacks, and that null goes into
        // PlaylistInfo as it is.
        return new PlaylistInfo(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
