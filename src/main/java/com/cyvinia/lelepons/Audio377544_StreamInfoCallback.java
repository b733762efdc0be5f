package com.cyvinia.lelepons;

	/**
	 * Forwards stream metadata for one item to the activity; on error it records what the task
	 * reports and closes the progress dialog with a toast.
	 */
	final class Audio377544_StreamInfoCallback
		implements StreamInfoTask.Callback
	{

		final Audio377544 audio;
		final AudioItem item;

		@Override
		public final void onMetadata(StreamMetadata streammetadata)
		{
			// The item this callback was made for goes along with the metadata.
			audio.showTrackInfo(item, streammetadata);
		}

		/**
		 * Codes other than -3 and -1 are ignored, leaving lastBadHtml unchanged.
		 */
		@Override
		public final void onError(String uri, int code)
		{
			// the stream uri is only kept for error codes -3 and -1
			switch (code)
			{
			case -3:
			case -1:
				audio.lastBadHtml = uri;
				break;
			}
			// Every code reaches here; the UI thread then closes dialog 3 and shows the toast.
			audio.runOnUiThread(new Audio377544_TrackInfoFailed(audio));
		}

		Audio377544_StreamInfoCallback(Audio377544 activity, AudioItem audioitem)
		{
			audio = activity;
			item = audioitem;
		}
	}
