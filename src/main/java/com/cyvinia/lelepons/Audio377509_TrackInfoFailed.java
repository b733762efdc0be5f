/*
 * Run through runOnUiThread by the stream info callback's onError; it removes dialog 3 and shows a
 * long toast saying track info is unavailable.
 */
package com.cyvinia.lelepons;

import android.widget.Toast;

final class Audio377509_TrackInfoFailed implements Runnable {

    final Audio377509 audio;

    Audio377509_TrackInfoFailed(Audio377509 activity) {
        audio = activity;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
