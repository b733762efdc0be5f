package com.cyvinia.lelepons;

/**
 * Passes stream metadata for one audio item back to the activity.
 */
final class Audio377509_StreamInfoCallback implements StreamInfoTask.Callback {

    final Audio377509 audio;
    final AudioItem item;

    Audio377509_StreamInfoCallback(Audio377509 activity, AudioItem audioitem) {
        audio = activity;
        item = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata) {
        // The item this callback was made for goes along with the metadata.
        audio.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String uri, int code) {
        switch (code) {
            // For error codes -3 and -1 the stream uri is kept as the last bad one; other codes
            // are dropped.
            case -3:
                // fall through
            case -1:
                audio.lastBadHtml = uri;
                break;
            default:
                break;
        }
        // Every error code, kept or not, closes dialog 3 and shows the failure toast on the UI
        // thread.
        audio.runOnUiThread(new Audio377509_TrackInfoFailed(audio));
    }
}
