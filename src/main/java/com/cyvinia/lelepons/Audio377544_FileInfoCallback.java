/*
 * Fills the activity's track-info fields from the chosen item and, when present, from the loaded
 * playlist info, then swaps dialog 3 for dialog 2. A null playlistinfo blanks artist, album and
 * year, and the Shoutcast field is cleared on every call.
 */
package com.cyvinia.lelepons;

	final class Audio377544_FileInfoCallback
		implements LoadCallback
	{

		final Audio377544 audio;
		final AudioItem item;

		@Override
		public final void onLoaded(PlaylistInfo playlistinfo)
		{
			// Dialog 3 is removed and blinking stopped before any field is set, so both happen
			// even when playlistinfo is null.
			audio.removeDialog(3);
			audio.stopBlinking();
			audio.trackInfoTitle = item.title;
			if (playlistinfo != null)
			{
				audio.trackInfoArtist = playlistinfo.artist;
				audio.trackInfoAlbum = playlistinfo.album;
				audio.trackInfoYear = playlistinfo.year;
			} else
			{
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.resetTrackInfoScroll();
			audio.showingTrackInfo = true;
			audio.clearTrackInfoLoading();
			audio.showDialog(2);
		}

		Audio377544_FileInfoCallback(Audio377544 activity, AudioItem audioitem)
		{
			audio = activity;
			item = audioitem;
		}
	}
