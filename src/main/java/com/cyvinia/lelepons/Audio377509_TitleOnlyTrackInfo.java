package com.cyvinia.lelepons;

/**
 * Shows the track info dialog with only the item's title and description, clearing the other
 * fields.
 */
final class Audio377509$18 implements Runnable {

    final Audio377509 audio;
    final AudioItem item;

    Audio377509$18(Audio377509 audio1, AudioItem audioitem) {
        audio = audio1;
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
        audio.updateTrackInfoDisplay();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
