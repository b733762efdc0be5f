package com.cyvinia.lelepons;

	/**
	 * Forwards stream metadata for one item to the activity; on error it records what the task
	 * reports and closes the progress dialog with a toast.
	 */
	final class Audio377544$16
		implements StreamInfoTask.Callback
	{

		final Audio377544 audio;
		final AudioItem item;

		@Override
		public final void onMetadata(StreamMetadata streammetadata)
		{
			audio.showTrackInfo(item, streammetadata);
		}

		/**
		 * Codes other than -3 and -1 are ignored, leaving lastBadHtml unchanged.
		 */
		@Override
		public final void onError(String s, int i)
		{
			// the response text is only kept for error codes -3 and -1
			switch (i)
			{
			case -3:
			case -1:
				audio.lastBadHtml = s;
				break;
			}
			audio.runOnUiThread(new Audio377544$19(audio));
		}

		Audio377544$16(Audio377544 activity, AudioItem audioitem)
		{
			audio = activity;
			item = audioitem;
		}
	}
