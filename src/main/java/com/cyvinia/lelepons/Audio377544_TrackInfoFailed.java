package com.cyvinia.lelepons;

import android.widget.Toast;

	final class Audio377544$19
		implements Runnable
	{

		final Audio377544 audio;

		@Override
		public final void run()
		{
			// Dialog 3 is removed before the toast so it never stays open after failure.
			audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
		}

		Audio377544$19(Audio377544 activity)
		{
			audio = activity;
		}
	}
