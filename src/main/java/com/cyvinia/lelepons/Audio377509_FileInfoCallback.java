/*
 * Fills the activity's track-info fields once a file's playlist info arrives, then replaces dialog
 * 3 with dialog 2. Title and description come from the item, while artist, album and year come
 * from the playlist info or are left empty when it is null.
 */
package com.cyvinia.lelepons;

final class Audio377509_FileInfoCallback implements LoadCallback {

    final Audio377509 audio;
    final AudioItem item;

    Audio377509_FileInfoCallback(Audio377509 activity, AudioItem audioitem) {
        audio = activity;
        item = audioitem;
    }

    @Override
    public final void onLoaded(PlaylistInfo playlistinfo) {
        audio.removeDialog(3);
        audio.stopBlinking();
        audio.trackInfoTitle = item.title;
        if (playlistinfo != null) {
            audio.trackInfoArtist = playlistinfo.artist;
            audio.trackInfoAlbum = playlistinfo.album;
            audio.trackInfoYear = playlistinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.clearTrackInfoLoading();
        audio.showDialog(2);
    }
}
