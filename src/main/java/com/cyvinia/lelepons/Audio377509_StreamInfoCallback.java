package com.cyvinia.lelepons;

/**
 * Passes stream metadata for one audio item back to the activity.
 */
final class Audio377509$16 implements StreamInfoTask.Callback {

    final Audio377509 audio;
    final AudioItem item;

    Audio377509$16(Audio377509 audio1, AudioItem audioitem) {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata) {
        audio.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String s, int i) {
        switch (i) {
            // For error codes -3 and -1 the message text is kept as the last bad HTML; other codes
            // are dropped.
            case -3:
                // fall through
            case -1:
                audio.lastBadHtml = s;
                break;
            default:
                break;
        }
        audio.runOnUiThread(new Audio377509$19(audio));
    }
}
