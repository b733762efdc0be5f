/*
 * Reads the player type that the audio screens keep in their private shared preferences. When
 * nothing is stored, it falls back to STREAM; an unrecognised stored name makes valueOf throw
 * IllegalArgumentException.
 */
package com.cyvinia.lelepons;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player preferences of the audio screens.
 */
public final class PodcastPreferences {
    private static final String PREFERENCES_NAME = "com.cyvinia.lelepons.PodcastPreferences";
    private static final String PLAYER_TYPE = "PLAYER_TYPE";

    public static StreamType getPlayerType(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return StreamType.valueOf(preferences.getString(PLAYER_TYPE, StreamType.STREAM.name()));
    }
}
