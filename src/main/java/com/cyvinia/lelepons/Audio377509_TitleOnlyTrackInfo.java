/*
 * Shows track info built only from the item's title and description. It removes dialog 3, stops
 * blinking, empties the other fields, resets the scroll and opens dialog 2.
 */
package com.cyvinia.lelepons;

final class Audio377509_TitleOnlyTrackInfo implements Runnable {

    final Audio377509 audio;
    final AudioItem item;

    Audio377509_TitleOnlyTrackInfo(Audio377509 activity, AudioItem audioitem) {
        audio = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.stopBlinking();
        audio.clearTrackInfoLoading();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
