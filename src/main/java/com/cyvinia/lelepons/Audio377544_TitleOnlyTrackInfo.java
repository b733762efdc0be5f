/*
 * Shows track info using only the item's title and description and blanks every other field. It
 * runs as a Runnable, in place of a metadata lookup, before showing dialog 2.
 */
package com.cyvinia.lelepons;

	final class Audio377544_TitleOnlyTrackInfo
		implements Runnable
	{

		final Audio377544 audio;
		final AudioItem item;

		@Override
		public final void run()
		{
			audio.removeDialog(3);
			audio.stopBlinking();
			// Unlike the file callback, loading is cleared before the fields are filled rather
			// than after.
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

		Audio377544_TitleOnlyTrackInfo(Audio377544 activity, AudioItem audioitem)
		{
			audio = activity;
			item = audioitem;
		}
	}
