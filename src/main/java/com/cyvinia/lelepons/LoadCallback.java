package com.cyvinia.lelepons;

/**
 * Receives the tags of an audio file on the main thread; null when the file could not be read.
 */
public interface LoadCallback {
    void onLoaded(PlaylistInfo playlistInfo);
}
