/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.cyvinia.lelepons;

import android.widget.Toast;

	final class Audio377544_TrackInfoFailed
		implements Runnable
	{

		final Audio377544 audio;

		@Override
		public final void run()
		{
			audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		Audio377544_TrackInfoFailed(Audio377544 activity)
		{
			audio = activity;
		}
	}
