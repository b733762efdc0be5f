package com.cyvinia.lelepons;

/**
 * The artist, album and year read from an audio file's tags. A missing tag is null.
 */
public class PlaylistInfo {
    /**
     * Final fields, so a finished instance can be handed from the background thread as it is.
     */
    public final String artist;
    public final String album;
    public final String year;

    public PlaylistInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
