/*
 * Background service that loads, expands and saves a playlist on a worker thread and reports each
 * outcome through local broadcasts. Requests arrive as intents whose actions share the prefix from
 * getActionPrefix. CANCEL is also caught in onStartCommand, so it can stop a request that is still
 * running. The last loaded or expanded playlist sits in a static field for other components, and
 * the status is written to private shared preferences so the static helpers can read it without
 * the service. Loading and saving use a PlaylistLoader, expansion a PlaylistExpander, and CANCEL
 * or destruction cancels either.
 */
package com.cyvinia.lelepons;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvinia.lelepons.Playlist.PlaylistExpander;
import com.cyvinia.lelepons.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio377509_PlaylistManager extends IntentService {

	/**
	 * Shared across the process: it is set after a successful load or expansion, and EXPAND and
	 * SAVE both read it as their input playlist.
	 */
	private static Playlist currentPlaylist;
	public static String getActionPrefix() {
		return ("com.cyvinia.lelepons.Audio377509.PlaylistManager.");
	}

	/* package-private */ static Intent createLoadIntent(Context packageContext,
		String filename) {
		final Intent i = new Intent(getActionPrefix()
			+ "action.LOAD",null,packageContext,Audio377509_PlaylistManager.class);
		i.putExtra("com.cyvinia.lelepons.PlaylistManager.extra.FILENAME",filename);


		// A max age of 0 switches off the staleness check in loadPlaylist, so a playlist requested
		// through this helper loads however old its file is.
		i.putExtra("com.cyvinia.lelepons.PlaylistManager.extra.MAX_AGE_MILLISECS",0L);

		return i;
	}

	/* package-private */ static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	/* package-private */ static boolean isLoading(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		// EXPANDING also counts as loading, so callers keep seeing a load in progress until
		// expansion ends.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/* package-private */ static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/* package-private */ static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/* package-private */ static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/* package-private */ static PlaylistStatus readStatus(ContextWrapper cw) {
		// UNKNOWN is returned while the preferences hold no STATUS key yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = cw.getSharedPreferences(
			"com.cyvinia.lelepons.Audio377509.PlaylistManager",
			Context.MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * onStartCommand writes these fields on the main thread while onHandleIntent reads them on the
	 * worker thread, so volatile keeps the cancel flag and the current loader and expander visible
	 * to both.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	private volatile boolean cancelled;

	public Audio377509_PlaylistManager() {
		super(Audio377509_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService runs queued intents one at a time, so a CANCEL handled only in
		// onHandleIntent would wait behind the work it is meant to stop; here it flags the running
		// loader and expander at once.
		if(intent != null) {
			final String action = intent.getAction();

			if((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if(loader != null)
					loader.state = PlaylistLoader.LoadState.CANCELLED;
				if(expander != null)
					expander.cancelExpand();
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent,flags,startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();

			if((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(
					"com.cyvinia.lelepons.PlaylistManager.extra.FILENAME");
				// The one-day default applies only when the extra is missing; createLoadIntent
				// sets 0.
				final long max_age = intent.getLongExtra(
					"com.cyvinia.lelepons.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L); // 1 day
				Playlist playlist = null;

				if(filename != null && !"".equals(filename))
					playlist = loadPlaylist(filename,max_age);
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
					return;
				}

				// Cancellation is checked after the load returns, so a cancelled load reports
				// CANCELLED_LOADING through the error broadcast even if a playlist was read.
				if(cancelled || ((loader != null) && loader.isCancelled())
					|| ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename,null);
					return;
				} else {
					if(playlist != null) {
						if(playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() +
								"broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(
								Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;

							broadcastIntent.putExtra(
								"com.cyvinia.lelepons.PlaylistManager.extra.FILENAME",filename);
							broadcastIntent.putExtra(
								"com.cyvinia.lelepons.PlaylistManager.extra.PLAYLIST_ID",playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// This broadcast carries whatever status loadPlaylist left behind: STALE,
						// NOT_FOUND, ERROR_LOADING, or still LOADING when the loader reported
						// failure.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() +
							"broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(
							Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(
							"com.cyvinia.lelepons.PlaylistManager.extra.STATUS",status.name());
						broadcastIntent.putExtra(
							"com.cyvinia.lelepons.PlaylistManager.extra.FILENAME",filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = currentPlaylist;
				if(playlist != null) {
					final String playlist_id = playlist.id;
					Playlist newPlaylist = null;

					// arrays res id's
					final int filesResId = intent.getIntExtra(
						"com.cyvinia.lelepons.PlaylistManager.extra.FILES_RES_ID",0);
					final int titlesResId = intent.getIntExtra(
						"com.cyvinia.lelepons.PlaylistManager.extra.TITLES_RES_ID",0);
					final int descriptionsResId = intent.getIntExtra(
						"com.cyvinia.lelepons.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
					final int trackTypesResId = intent.getIntExtra(
						"com.cyvinia.lelepons.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);

					final String filename = intent.getStringExtra(
						"com.cyvinia.lelepons.PlaylistManager.extra.FILENAME");

					// A null filename also passes this test, because "".equals(null) is false;
					// savePlaylist then reports ERROR_SAVING for it.
					final boolean save = (!"".equals(filename)
						&& intent.getBooleanExtra(
						"com.cyvinia.lelepons.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						false));

					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlist.id);
						return;
					} else if(playlist != null) {

						final Resources resources = this.getResources();
						if(resources != null) {
							expander = new PlaylistExpander(playlist.id,
								playlist.name);

							if(expander != null) {
								final String[] files =
									resources.getStringArray(filesResId);
								final String[] titles =
									resources.getStringArray(titlesResId);
								final String[] descriptions =
									resources.getStringArray(
										descriptionsResId);
								final String[] trackTypes =
									resources.getStringArray(trackTypesResId);

								expander.author = playlist.author;
								expander.copyright = playlist.copyright;
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;

								newPlaylist = expander.expand(files,titles,
									descriptions,trackTypes).build();
							}
						}
					}

					// A cancelled expander takes precedence over any playlist it built, which is
					// then discarded.
					if((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlist_id);
						return;
					} else if(newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService hears of the new playlist before the broadcast goes out and
						// before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(newPlaylist);

						if(newPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() +
								"broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(
								Intent.CATEGORY_DEFAULT);

							currentPlaylist = newPlaylist;

							broadcastIntent.putExtra(
								"com.cyvinia.lelepons.PlaylistManager.extra.PLAYLIST_ID",newPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}

						// Saving comes after the broadcast, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if(save)
							savePlaylist(newPlaylist,filename);
						return;
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlist.id);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
					return;
				}
			} else if((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// SAVE writes whatever currentPlaylist holds; when it is null, savePlaylist
				// reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(
					"com.cyvinia.lelepons.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist,filename);
				return;
			} else if((getActionPrefix() + "action.CANCEL").equals(action)) {
				// CANCEL has already taken effect in onStartCommand, so its queued copy has
				// nothing left to do.
				return;
			}
		}
	}

	private Playlist loadPlaylist(String filename, long max_age) {

		loader = new PlaylistLoader();
		if(loader != null)
			try {
				final long now = System.currentTimeMillis();
				loader.open(this,filename);
				if(loader.isCancelled() || loader.isFailed()) {
					return null;
				} else {
					long date = loader.date;
					long age = now - date;

					// Example: with the one-day default of 86,400,000 ms, a file dated two days
					// ago has age 172,800,000 and is STALE. A date in the future gives a negative
					// age and is STALE too. In both cases read is never called.
					if(max_age > 0 && (age < 0 || age > max_age)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					final Playlist playlist = loader.read(this);
					// FRESH is set only after read succeeds, and AudioService is told of the
					// playlist before onHandleIntent broadcasts it.
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);

					return playlist;
				}
			} catch(FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return null;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// This replaces the loader field, so a later CANCEL or onDestroy acts on this save's
			// loader.
			loader = new PlaylistLoader(playlist);
			if(loader == null)
				return;
			try {
				loader.write(this,filename);

				setStatus(PlaylistStatus.SAVED);

				final Intent i = new Intent();
				i.setAction(
					Audio377509_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(
					"com.cyvinia.lelepons.PlaylistManager.extra.FILENAME",
					filename);
				broadcaster.sendBroadcast(i);
				return;
			} catch(IOException e) {
				e.printStackTrace();
			}
		}

		// Both invalid input and a failed write end up here; the success path returns before this
		// point.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);

		// Every failure shares one action, so receivers tell the cause apart by this status name.
		i.putExtra("com.cyvinia.lelepons.PlaylistManager.extra.STATUS",status.name());

		if(filename != null)
			i.putExtra("com.cyvinia.lelepons.PlaylistManager.extra.FILENAME",filename);
		if(playlistId != null)
			i.putExtra("com.cyvinia.lelepons.PlaylistManager.extra.PLAYLIST_ID",playlistId);
		broadcaster.sendBroadcast(i);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(
			"com.cyvinia.lelepons.Audio377509.PlaylistManager",
			Context.MODE_PRIVATE);
		if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS",newStatus.name());
				// commit writes synchronously, so a readStatus made right after this sees the new
				// value.
				editor.commit();
			}
		}
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left running; otherwise an active load or save
		// is marked cancelled.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null) {
				if(loader.isLoading() || loader.isSaving())
					loader.state = PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if(expander != null) {
			if(expander.isRunning() || expander.isPending())
				expander.cancelExpand();
		}

		super.onDestroy();
	}
}
