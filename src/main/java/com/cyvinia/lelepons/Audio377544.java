/*
 * Runs a screen that lists audio tracks and drives playback through a bound AudioService, with
 * per-row actions for ringtones, sharing, track details and cache downloads. The playlist either
 * comes from Audio377544_PlaylistManager, which loads, expands and saves it as a background
 * service and answers through local broadcasts to PlaylistManagerReceiver, or is built at once
 * from resource arrays. Once both exist, the activity's list is handed to the service with
 * setPlaylist, and the service's state broadcasts then drive the seek bar, times, title and
 * play/pause buttons through AudioServiceReceiver. onStart binds AudioService and
 * AudioCacheService and registers the receivers, onStop undoes all of it, and actions that need a
 * service check for it first. Repeat and shuffle modes live in a named preferences file and are
 * pushed into both the activity's and the service's playlist whenever they change.
 */
package com.cyvinia.lelepons;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, row-click and context-menu listener: onCreate sets it on each
 * transport button, and refreshPlaylistAdapter passes it into the PlaylistAdapter constructor.
 */
public class Audio377544 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Extra keys read by SetRingtoneService; setRingtoneForItem puts the item, the playlist folder
     * and the RingtoneManager type under this key and the two others with the same prefix.
     */
    private static final String AUDIO_FOLDER = "com.cyvinia.lelepons.SetRingtoneService.AUDIO_FOLDER";
    private static final String AUDIO_ITEM = "com.cyvinia.lelepons.SetRingtoneService.AUDIO_ITEM";
    /**
     * Given to the cache service as its file name as soon as it connects, before loadAndMerge is
     * handed the per-activity file name.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Bundle key under which onSaveInstanceState stores lastBadHtml and onCreate reads it back.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    /**
     * Key in this activity's own getPreferences file: savePlaylistPosition writes the first fully
     * visible row and refreshPlaylistAdapter scrolls back to it, defaulting to row 0.
     */
    private static final String LIST_INDEX = "listIndex";
    /**
     * Written by savePlaylistPosition next to CURRENT_TRACK, from the playlist's playerState and
     * current index.
     */
    private static final String PLAYER_STATE = "playerState";
    /**
     * Playlist file name given to Audio377544_PlaylistManager for load, expand-and-save and save
     * requests, and inside the reload intent that download-and-play hands to the audio service.
     */
    private static final String PLAYLIST_FILENAME = "Audio377544_playlist.json";
    private static final String RINGTONE_TYPE = "com.cyvinia.lelepons.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Bundle key for statusText, so the title line comes back after recreation before the service
     * reconnects.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * -1 until onCreate asks AdConfig for an id; the id then picks the app name used in fallback
     * share text.
     */
    int shareAppId = -1;
    private AudioServiceReceiver audioServiceReceiver = null;
    private SetRingtoneReceiver setRingtoneReceiver = null;
    private LocalBroadcastManager localBroadcastManager = null;
    /**
     * Ringtone action (1 ringtone, 2 notification sound, 3 alarm sound) and row index kept while a
     * permission prompt or the system write-settings screen is open; -1 means nothing is pending,
     * and the dialog and result handlers reset both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    /**
     * Created on first use and then reused, so showToast replaces the text of one toast rather
     * than stacking new ones.
     */
    private Toast toast = null;
    /**
     * Tints for active controls (primary) and idle mode indicators (secondary); applyThemeColor
     * replaces both from the toolbar theme or the toolbar swatch.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Feature switches: each of the four per-row flags gates both its entry in onCreateContextMenu
     * and its handler in onContextItemSelected, and shareMenuEnabled keeps or removes the
     * options-menu share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Started when the cache service connects and cancelled in onStop, so a sync is stopped
     * together with the binding it reads.
     */
    private CacheSyncTask cacheSyncTask = null;
    private AudioCacheService audioCacheService = null;
    /**
     * Bound means the connection callback has run; requested means bindService was called. onStop
     * unbinds when either is set, since a bind that has not yet connected still has to be
     * released.
     */
    private boolean cacheServiceBound = false;
    private boolean cacheBindRequested = false;
    private AudioCacheApi audioCacheHelper = null;
    /**
     * Service instance taken from the binder on connection; onStop unbinds without clearing it,
     * and onDestroy sets it to null.
     */
    private AudioService audioService = null;
    /**
     * List shown in the RecyclerView; onServiceConnected may replace it with the object the
     * service returns from getPlaylist when both hold the same list.
     */
    private Playlist playlist = null;
    /**
     * Same pairing as the cache flags: serviceBindRequested stops onStart from binding again while
     * a bind is pending, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private SeekBar seekBar = null;
    private TextView currentTimeText = null;
    private TextView totalTimeText = null;
    private TextView trackTitleText = null;
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    /**
     * Phase of the elapsed-time blink: the blinker runnable shows or hides currentTimeText by it
     * and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity; track-info results and dialog removals are posted through it so
     * the dialog calls run on its thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Last text given to setTrackTitle; refreshPlaybackControls overwrites the title from the
     * service only while this is null or still the no_track string, and it is saved across
     * recreation.
     */
    private String statusText = null;
    protected RecyclerView recyclerView = null;
    protected LinearLayoutManager layoutManager = null;
    /**
     * Refresh action from the options menu, null until onCreateOptionsMenu runs with
     * needRefreshAction set; its expanded action view serves as the busy indicator.
     */
    private MenuItem refreshMenuItem;
    /**
     * Row index from the launch intent's AutoPlayTrack extra, -1 for none; whichever of
     * onServiceConnected and refreshPlaylistAdapter first has both playlist and service plays it
     * and clears it.
     */
    private int autoPlayTrack = -1;
    /**
     * Set when a busy indicator is requested before the refresh item exists, so
     * onCreateOptionsMenu starts it later; saved as StartProgressWhenActionReady.
     */
    private boolean progressActive = false;
    /**
     * Keeps the refresh item in the options menu; set once the playlist is known to be expandable.
     */
    private boolean needRefreshAction = false;
    /**
     * True when the playlist goes through Audio377544_PlaylistManager (load, expand, save) rather
     * than being built directly from the resource arrays; onRestart and onStop act on the manager
     * only in that case.
     */
    private boolean playlistExpandable = false;
    private PlaylistManagerReceiver playlistManagerReceiver = null;
    private boolean retainingInstance = false;
    private boolean autoPlayPending = false;
    /**
     * Toolbar background colour from onToolbarSwatchReady, also painted behind the music controls.
     */
    private int toolbarColor = 0;
    /**
     * Connection for AudioService. Connecting reconciles the two playlists and only then runs an
     * auto-play request from the launch intent, so the request plays against the settled list.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder holds a reference to the service; its get() gives the instance that every
            // later call in the activity uses.
            Audio377544.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            Audio377544.this.serviceBound = true;
            Audio377544.this.refreshPlaybackControls();
            // A service already paused on this list makes the elapsed time blink at once, as the
            // Paused broadcast would.
            if (Audio377544.this.audioService != null && Audio377544.this.isServicePlayingPlaylist() && Audio377544.this.audioService.getState() == AudioService.State.Paused && Audio377544.this.blinker != null) {
                Audio377544.this.blinker.start();
            }
            // Reconciliation: a service without tracks takes the activity's list, a service
            // already holding the same list lends its own object to the activity and adapter, and
            // a service on a different list is left alone.
            if (Audio377544.this.playlist != null && Audio377544.this.audioService != null) {
                Playlist playlist = Audio377544.this.audioService.getPlaylist();
                if (playlist == null || playlist.getTrackCount() == 0) {
                    Audio377544.this.audioService.setPlaylist(Audio377544.this.playlist);
                    // startPosition is reset and auto start cleared each time a list is handed to the
                    // service, so a handover alone never starts playback.
                    Audio377544.this.audioService.startPosition = 0;
                    Audio377544.this.audioService.setAutoResume(false);
                } else if (Audio377544.this.playlist.isSamePlaylist(playlist)) {
                    // The activity now holds whatever object the service returned, and the adapter
                    // is pointed at it below, so the rows show the service's index and state.
                    Audio377544.this.playlist = playlist;
                    Audio377544.this.audioService.startPosition = 0;
                    Audio377544.this.audioService.setAutoResume(false);
                    PlaylistAdapter audioListAdapter = (PlaylistAdapter) Audio377544.this.recyclerView.getAdapter();
                    if (audioListAdapter != null) {
                        audioListAdapter.setPlaylist(playlist);
                    }
                }
                // The explicit row from the launch intent wins over the generic pending flag, and
                // each request is cleared once used, so a later reconnect after onStop and onStart
                // does not replay it.
                if (Audio377544.this.autoPlayTrack >= 0) {
                    Audio377544.this.playTrack(Audio377544.this.autoPlayTrack);
                    Audio377544.this.autoPlayTrack = -1;
                    Audio377544.this.autoPlayPending = false;
                } else if (Audio377544.this.autoPlayPending) {
                    // The generic pending request plays the first row.
                    Audio377544.this.playTrack(0);
                    Audio377544.this.autoPlayPending = false;
                }
            }
            // Indicators are redrawn from the stored preferences, which getShuffleMode and
            // getRepeatMode read first.
            Audio377544.this.updateShuffleIndicator(Audio377544.this.getShuffleMode());
            Audio377544.this.updateRepeatIndicator(Audio377544.this.getRepeatMode());
        }

        // Only the bound flag drops here; audioService keeps its last value until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio377544.this.serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. The cache file is named before loadAndMerge runs, and the
     * sync task starts only after both, because it reads audioCacheService and its entries.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio377544.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            Audio377544.this.cacheServiceBound = true;
            Audio377544.this.audioCacheService.setCacheFile(Audio377544.CACHE_FILENAME);
            Audio377544.this.audioCacheService.loadAndMerge("Audio377544_cache.dat");
            Audio377544.this.cacheSyncTask = new CacheSyncTask();
            // owner must be set before execute, because doInBackground reads the activity's fields
            // through it.
            Audio377544.this.cacheSyncTask.owner = Audio377544.this;
            Audio377544.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio377544.this.cacheServiceBound = false;
            Audio377544.this.audioCacheHelper = null;
        }
    };
    /**
     * Toggles the elapsed time each time the BlinkController fires. Starting from blinkVisible
     * false, the first tick hides the text and flips the flag to true, the second shows it again,
     * and so on; stopBlinking ends with it visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Audio377544.this.currentTimeText != null) {
                if (Audio377544.this.blinkVisible) {
                    Audio377544.this.currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    Audio377544.this.currentTimeText.setVisibility(View.INVISIBLE);
                }
                Audio377544.this.blinkVisible = !Audio377544.this.blinkVisible;
            }
        }
    });
    /**
     * Seek-bar ticker: redraws the position once and reposts itself every 1000 ms on the seek bar
     * while the service reports playing. When playback stops the chain ends, and
     * refreshPlaybackControls posts it again on the next Playing state.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            String formatMillis;
            if (Audio377544.this.audioService != null && Audio377544.this.seekBar != null) {
                int position = Audio377544.this.audioService.getCurrentPosition();
                // -1 from getCurrentPosition means no position; the time then shows 0:00.
                if (position != -1) {
                    Audio377544.this.seekBar.setProgress(position);
                    formatMillis = TimeFormatter.format(position);
                } else {
                    Audio377544.this.seekBar.setProgress(position);
                    formatMillis = "0:00";
                }
                Audio377544.this.setCurrentTimeText(formatMillis);
                if (Audio377544.this.audioService.isPlaying()) {
                    Audio377544.this.seekBar.postDelayed(Audio377544.this.progressRunnable, 1000L);
                }
            }
        }
    };
    /**
     * Details-dialog state. Dialog 2 shows these strings, and dialog 3 is the progress dialog
     * shown while trackInfoTask fetches data for pendingTrackItem; all of them are saved in
     * onSaveInstanceState and read back in onCreate, so a rotation reopens the same dialog with
     * the same text and scroll.
     */
    boolean showingTrackInfo = false;
    private View trackInfoView = null;
    int trackInfoScrollY = 0;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details dialog 3 is fetching, null when no fetch is pending; saved as the
     * GettingTrackInfo Parcelable.
     */
    AudioItem pendingTrackItem = null;
    /**
     * Running fetch, cancelled when dialog 3 is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask = null;
    /**
     * Compared by isNotLastBadUri: a live stream whose URI equals it skips the network fetch in
     * onPrepareDialog and shows empty metadata. Saved and restored with the instance state.
     */
    volatile String lastBadHtml = null;

    /**
     * Builds the share line for an item: title, then artist, album and year in parentheses, joined
     * by commas and skipping empty parts. Example: title Song, artist A, no album, year 1999 gives
     * Song (A, 1999). Items for which isShoutcast is true also get their URI after a space; an
     * item without a title falls back to its URI alone, and a null item to an empty text. The
     * result is wrapped in the listening_to string.
     */
    private String listeningToText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                if (audioItem.isShoutcast()) {
                    text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a sound, after write-settings access: makes sure external storage may
     * be written, then sets the sound. The action and row are kept in the pending fields because a
     * permission prompt answers later, in onRequestPermissionsResult or a dialog callback.
     */
    private void ensureStoragePermission(int i, int trackIndex) {
        this.pendingPermissionType = i;
        this.pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a yes/no dialog explains first, and only
            // yes leads to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The action number doubles as the request code, so
                                // onRequestPermissionsResult maps 1, 2 and 3 back to ringtone,
                                // notification and alarm.
                                ActivityCompat.requestPermissions(Audio377544.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio377544.this.pendingPermissionType);
                                // Returning keeps the pending values for the permission result; no
                                // and any other button fall through and clear them.
                                return;
                            default:
                                break;
                        }
                        Audio377544.this.pendingPermissionType = -1;
                        Audio377544.this.pendingPermissionTrack = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio377544.this.pendingPermissionType = -1;
                        Audio377544.this.pendingPermissionTrack = -1;
                    }
                });
                return;
            }
            // No rationale needed: the system prompt is shown at once, with the same request-code
            // mapping.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, i);
            return;
        }
        // Already granted: the sound is set now. Action numbers outside 1 to 3 set nothing, but
        // the pending fields are still cleared.
        switch (i) {
            case 1:
                setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Asks Audio377544_PlaylistManager to load the saved playlist file, passing the given maximum
     * age in milliseconds; callers pass the one-day value 86400000 or 0. The outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylistFile(long j) {
        Intent intent = new Intent("com.cyvinia.lelepons.Audio377544.PlaylistManager.action.LOAD", null, this, Audio377544_PlaylistManager.class);
        intent.putExtra("com.cyvinia.lelepons.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.cyvinia.lelepons.PlaylistManager.extra.MAX_AGE_MILLISECS", j);
        startService(intent);
    }

    /**
     * Shows the details dialog for an item, using fetched stream metadata when it is present and
     * not StreamMetadata.empty(). The fetch bookkeeping is cleared at once; the dialog work is
     * posted to the handler, where it removes progress dialog 3, fills the trackInfo fields and
     * shows dialog 2, whose onPrepareDialog reads them.
     */
    void showTrackInfo(AudioItem audioItem, StreamMetadata streamMetadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio377544.this.removeDialog(3);
                    String streamStats = "";
                    String property = System.getProperty("line.separator");
                    // With metadata, the title gets the stream's song title after a blank line,
                    // e.g. Radio and Tune give Radio, a blank line, then Tune; the stats text
                    // lists online status, current and unique listeners, peak, maximum and
                    // bitrate, one per line.
                    if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
                        if (streamMetadata.getSongTitle().length() > 0) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(audioItem.title);
                            sb.append(property);
                            sb.append(property);
                            sb.append(streamMetadata.getSongTitle());
                            Audio377544.this.trackInfoTitle = sb.toString();
                        } else {
                            Audio377544.this.trackInfoTitle = audioItem.title;
                        }
                        StringBuilder statsBuilder = new StringBuilder();
                        // A status of 0 reads as offline, any other value as online.
                        statsBuilder.append(Audio377544.this.getString(streamMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        statsBuilder.append(property);
                        statsBuilder.append(Audio377544.this.getString(R.string.metadata_current_listeners, Integer.valueOf(streamMetadata.currentListeners), Integer.valueOf(streamMetadata.uniqueListeners)));
                        statsBuilder.append(property);
                        statsBuilder.append(Audio377544.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamMetadata.peakListeners)));
                        statsBuilder.append(property);
                        statsBuilder.append(Audio377544.this.getString(R.string.metadata_max_listeners, Integer.valueOf(streamMetadata.maxListeners)));
                        statsBuilder.append(property);
                        statsBuilder.append(Audio377544.this.getString(R.string.metadata_bitrate, Integer.valueOf(streamMetadata.bitrate)));
                        streamStats = statsBuilder.toString();
                    } else {
                        Audio377544.this.trackInfoTitle = audioItem.title;
                    }
                    Audio377544.this.trackInfoShoutcast = streamStats;
                    // Artist, album and year are blanked so onPrepareDialog hides their rows, and
                    // a new dialog opens scrolled to the top.
                    Audio377544.this.trackInfoArtist = "";
                    Audio377544.this.trackInfoAlbum = "";
                    Audio377544.this.trackInfoYear = "";
                    Audio377544.this.trackInfoDescription = audioItem.description;
                    Audio377544.this.trackInfoScrollY = 0;
                    Audio377544.this.showingTrackInfo = true;
                    Audio377544.this.showDialog(2);
                    Audio377544.this.isNotLastBadUri(audioItem.uri);
                }
            });
        }
    }

    /**
     * Shuffle on keeps the current drawable and tints it with the primary colour; any other mode
     * resets the shuffle drawable and tints it with the secondary colour. Without the button
     * nothing changes.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SEQUENTIAL:
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and the service's list, redraws the indicator,
     * stores the mode under PLAYLIST_MODE and shows the message if there is one. Because
     * getShuffleMode reads the stored value first, the preference is what later calls see.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle on draws a new order for the activity's list.
                this.playlist.reshuffle();
            }
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when there is no activity list or hasSameOrder
            // reports a different order from it, so a list that already matches is not shuffled a
            // second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.reshuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Off shows the plain repeat icon in the secondary colour, one-track the repeat-one icon in
     * primary, all-tracks the plain icon in primary; any other value is drawn like off.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the activity's list, redraws the indicator, stores
     * it under REPEAT_MODE and shows the message if any. Unlike shuffle, the service gets the mode
     * through setRepeatMode rather than a playlist field.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Yes and no share one click listener, which tells them apart by the which argument; a back
     * press or outside touch reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, onClickListener).setNegativeButton(android.R.string.no, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause: pause only when asked for and the service holds this
     * activity's list, so a service busy with some other list still shows play here. Each button
     * is looked up when not yet cached.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        if (showPause && isServicePlayingPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Whether a cache entry's file is on disk; false when the cache service is not connected or
     * the path is null or empty. CacheSyncTask calls it from its background thread.
     */
    private boolean cachedFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(path).exists();
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml; a null URI gives false, which
     * onPrepareDialog treats like a matching one.
     */
    private boolean isNotLastBadUri(String uri) {
        if (uri != null && !uri.equals(this.lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * First step of setting a sound when the app may not change system settings: explains in a
     * dialog and, on yes, opens the system write-settings screen for this package with request
     * code 50; onActivityResult carries on from the pending fields.
     */
    private void requestWriteSettingsPermission(int i, int trackIndex) {
        this.pendingPermissionType = i;
        this.pendingPermissionTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.cyvinia.lelepons"));
                        Audio377544.this.startActivityForResult(intent, 50);
                        // Returning keeps the pending action for onActivityResult; no or cancel
                        // clears it.
                        return;
                    default:
                        break;
                }
                Audio377544.this.pendingPermissionType = -1;
                Audio377544.this.pendingPermissionTrack = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio377544.this.pendingPermissionType = -1;
                Audio377544.this.pendingPermissionTrack = -1;
            }
        });
    }

    /** Adopts the given playlist, keeping the service's current track when it plays the same list. */
    private void mergePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginUpdate();
                // When the service still plays the activity's current list, the new list is handed
                // over as is; otherwise the service must hold the same list as the new one, or the
                // method stops and the service keeps what it plays.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The new list's current index follows the service: its own index when that
                    // entry is the item the service is on, else a search of the new list by item
                    // and then by URI. Example: the service is on URI U and the new list holds U
                    // at row 4, so row 4 becomes current; no match leaves the index as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's player state, so a paused service stays
                // paused in the adapter's data.
                newPlaylist.playerState = this.audioService.getState();
            }
            // A service with no list reaches this line too and simply receives the new list.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Null and empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Sets the primary and secondary colours, then tints the transport icons, title and times with
     * the primary and both mode indicators with the secondary. -1 means no swatch: primary then
     * comes from the toolbar theme, and stays as it was if there is no toolbar theme. Secondary
     * equals primary unless a toolbar theme derives one from it.
     */
    private void applyThemeColor(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.primaryColor = swatchColor;
            }
        } else {
            this.primaryColor = swatchColor;
        }
        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.primaryColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Sets the row as the given system sound by starting SetRingtoneService with the item, the
     * playlist's folder and the type. Checks run in order: external storage mounted, a playlist, a
     * valid index with an item, not a live stream, and, for ringtones only, a phone-capable
     * device; each failure shows its own toast. The service answers with the RINGTONE_SET and
     * ERROR broadcasts registered in onStart.
     */
    private void setRingtoneForItem(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(AUDIO_ITEM, audioItem);
                        intent.putExtra(AUDIO_FOLDER, this.playlist.folder);
                        intent.putExtra(RINGTONE_TYPE, ringtoneType);
                        startService(intent);
                        return;
                    }
                }
                // Reached for an out-of-range index as well as a null item.
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Caches the total-time view on first use; a missing view is ignored.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeText == null) {
            this.totalTimeText = findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(text);
        }
    }

    /**
     * Plays a row: moves the activity's list to it, hands the list to the service with start
     * position 0 and auto-resume off, and sends the play action with the index. The item comes
     * from the adapter, so nothing plays before refreshPlaylistAdapter has installed one or while
     * there is no service instance.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = null;
        PlaylistAdapter audioListAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (audioListAdapter != null) {
            audioItem = audioListAdapter.getItem(trackIndex);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.cyvinia.lelepons.extra.TRACK_INDEX", trackIndex);
            // startService keeps the service running independently of the binding, so playback
            // continues after onStop unbinds.
            startService(intent);
            // Dropping the cached title view makes the next refreshPlaybackControls take the title
            // from the service.
            this.trackTitleText = null;
            // Not bound yet: bind with the same intent, and onServiceConnected refreshes the
            // controls when it arrives.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackControls();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeText == null) {
            this.currentTimeText = findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(text);
        }
    }

    /**
     * Yields audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, and the callers here pass only ringtone, notification or alarm.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameResId);
    }

    /**
     * statusText is set even when the title view is absent, so saved state and later comparisons
     * still see the latest title.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleText == null) {
            this.trackTitleText = findViewById(R.id.track_title);
        }
        if (this.trackTitleText != null) {
            this.trackTitleText.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays in the background. A skeleton with name,
     * sort, modes and owner class is stored as the manager's current playlist before the EXPAND
     * intent carries the resource ids; the manager saves after expanding and answers with
     * PLAYLIST_EXPANDED, while the refresh item shows progress.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.cyvinia.lelepons.Audio377544.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio377544_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistName = "Audio377544/playlist_844564_679314_377544";
        playlistExpander.sortType = Playlist.SortType.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio377544_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.cyvinia.lelepons.PlaylistManager.extra.FILES_RES_ID", R.array.Audio377544_track_files);
        intent.putExtra("com.cyvinia.lelepons.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio377544_track_titles);
        intent.putExtra("com.cyvinia.lelepons.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio377544_track_descriptions);
        intent.putExtra("com.cyvinia.lelepons.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio377544_track_types);
        intent.putExtra("com.cyvinia.lelepons.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.cyvinia.lelepons.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenu();
    }

    /**
     * Shows the activity's playlist: the adapter is created once and later only receives the new
     * list, and the scroll position comes back from LIST_INDEX. A pending auto-play runs only if
     * the service is stopped, or paused on a different list; a service paused on this list is not
     * restarted, but the request is dropped either way.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio377544));
        } else {
            PlaylistAdapter audioListAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int savedPosition = preferences.getInt(LIST_INDEX, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(savedPosition);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (!this.autoPlayPending) {
                return;
            } else {
                boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; the list position lives in the
     * separate getPreferences file.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.cyvinia.lelepons.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored value wins, with OFF when none is stored; the playlist and the service are asked
     * only if no preferences object comes back. valueOf throws if the stored text is not a
     * RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode != null) {
            return repeatMode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Same lookup as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Stores the first fully visible row together with the playlist's player state and current
     * index. NO_POSITION, for an empty list or when no row is fully visible, is stored as row 0.
     * Runs in onPause and before a refresh.
     */
    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt(LIST_INDEX, findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString(PLAYER_STATE, this.playlist.playerState.name());
                        edit.putInt(CURRENT_TRACK, this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when a service instance exists and isSamePlaylist says it holds the activity's
     * list. The controls refresh, the service receiver, next and previous check this, so a service
     * playing another list does not drive this screen.
     */
    private boolean isServicePlayingPlaylist() {
        if (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    /**
     * Before Android 6.0 no runtime grant applies, so it reports true; from then on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this)) {
            return true;
        }
        return false;
    }

    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE counts as not phone-capable; a missing
     * manager counts as capable.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view; without the item yet,
     * progressActive records the request for onCreateOptionsMenu.
     */
    private void updateRefreshMenu() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressActive = false;
            return;
        }
        this.progressActive = true;
    }

    /**
     * Collapses the progress view and drops any pending request.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressActive = false;
    }

    /**
     * Redraws the transport from the service. With no service or a different list everything
     * resets to 0:00 and no_track and blinking stops. Otherwise, for a loaded track, the seek bar
     * spans the duration, the title comes from the service only while none is shown, and the
     * ticker starts if playing. The seek listener is set on each call and seeks only while the
     * service holds this list.
     */
    private void refreshPlaybackControls() {
        RecyclerView.Adapter adapter;
        String timeText;
        // Looked up again on each call because onStop drops the reference.
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isServicePlayingPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.isTrackLoaded()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The service text replaces the title only when there is no cached view, no status
                // text, or the status still reads no_track, so an error message or stream text
                // already shown is kept.
                if (this.trackTitleText == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                } else if (this.statusText == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                } else if (this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getCurrentPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);
                int duration = this.audioService.getDuration();
                // A duration of -1 means unknown and shows 0:00.
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act; the time text follows the thumb even when the seek
                    // itself is skipped.
                    if (fromUser && Audio377544.this.audioService != null) {
                        if (Audio377544.this.isServicePlayingPlaylist()) {
                            Audio377544.this.audioService.seekTo(progress);
                        }
                        Audio377544.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist is set on the manager before the SAVE intent is sent, since the intent carries
     * only the file name.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.cyvinia.lelepons.Audio377544.PlaylistManager.action.SAVE", null, this, Audio377544_PlaylistManager.class);
        intent.putExtra("com.cyvinia.lelepons.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio377544_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Needs both the blinker and the time view, and leaves the time visible so a stopped track
     * does not stay hidden mid-blink.
     */
    void stopBlinking() {
        if (this.blinker != null && this.currentTimeText != null) {
            this.blinker.stop();
            this.currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Same reset as the start of showTrackInfo, without showing any dialog.
     */
    void clearTrackInfoLoading() {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
    }

    @Override
    public final void onItemClick(int i) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (i < 0) {
            return;
        }
        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-row menu. Each entry's group id selects the action and its item id is the row
     * index, which onContextItemSelected reads back. Rows outside the playlist get no entries.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int i) {
        if (this.playlist != null && this.playlist.isValidIndex(i)) {
            AudioItem audioItem = this.playlist.getItem(i);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on phone-capable devices, matching the check in
            // setRingtoneForItem.
            if (this.ringtoneEnabled && isPhoneCapable()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
            // Groups 11 to 19 are added only where their handlers can act on this track.
            if (audioItem != null) {
                // Without a connected cache service nothing counts as cached and no status is
                // known, so a remote non-live row still offers both download entries.
                boolean inCache = this.audioCacheService != null && this.audioCacheService.isInCache(audioItem.uri);
                CacheItem.DownloadStatus status = (this.audioCacheService != null && this.audioCacheService.hasEntry(audioItem.uri)) ? this.audioCacheService.getCacheItem(audioItem.uri).status : null;
                // A queued or running download offers only cancel in place of the download
                // entries.
                if (status == CacheItem.DownloadStatus.QUEUED || status == CacheItem.DownloadStatus.DOWNLOADING) {
                    contextMenu.add(13, i, 0, R.string.audio_context_menu_cancel_download);
                } else if (audioItem.isRemote() && !audioItem.type.isLiveStream() && !inCache) {
                    contextMenu.add(11, i, 0, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(12, i, 0, R.string.audio_context_menu_download);
                }
                // The row is held when it is the service's current track of this list and playing
                // or paused; pause or resume, stop and skip-to-start then replace play.
                boolean held = isServicePlayingPlaylist() && this.playlist.isCurrentIndex(i) && (this.audioService.isPlaying() || this.audioService.isPaused());
                if (!held) {
                    contextMenu.add(14, i, 0, R.string.audio_context_menu_play);
                } else {
                    if (this.audioService.isPlaying()) {
                        contextMenu.add(16, i, 0, R.string.audio_context_menu_pause);
                    } else {
                        contextMenu.add(15, i, 0, R.string.audio_context_menu_resume);
                    }
                    contextMenu.add(17, i, 0, R.string.audio_context_menu_stop);
                    contextMenu.add(18, i, 0, R.string.audio_context_menu_skip_to_start);
                }
                if (inCache) {
                    contextMenu.add(19, i, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio377544_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent screens, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        if (activityHelper.isReachable(this, "material")) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. If the app may now write settings
     * and an action is pending, it goes on to the storage step; if not, the pending action is
     * dropped. super runs in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
                        ensureStoragePermission(this.pendingPermissionType, this.pendingPermissionTrack);
                        break;
                    }
                } else {
                    this.pendingPermissionType = -1;
                    this.pendingPermissionTrack = -1;
                    break;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport and mode buttons. Next and previous go to the service only while it holds this
     * list; otherwise they move the activity's list and redraw, so a later play starts there.
     * Pause and stop go to any service instance. Shuffle toggles, and repeat cycles off, one
     * track, all tracks, then off again.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        if (view != null) {
            switch (view.getId()) {
                case R.id.next:
                    if (isServicePlayingPlaylist()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        // MANUAL marks the move as user-driven for Playlist.moveNext.
                        this.playlist.moveNext(Playlist.MoveType.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.play:
                    if (this.audioService != null) {
                        // Play hands the activity's list to the service and starts its current
                        // row, or row 0 when there is no list.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startPosition = 0;
                        intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        int trackIndex;
                        if (this.playlist != null) {
                            trackIndex = this.playlist.getCurrentIndex();
                        } else {
                            trackIndex = 0;
                        }
                        intent.putExtra("com.cyvinia.lelepons.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.cyvinia.lelepons.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    return;
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.prev:
                    if (isServicePlayingPlaylist()) {
                        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.movePrevious();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * Runs the per-row actions. The group id picks the action and the item id is the row index; an
     * item id of -1 goes to super. Handlers that end with break also run the analytics helpers at
     * the end, and every other path returns on its own.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Setting a sound takes grants in order: write settings first, then external storage,
            // then setRingtoneForItem.
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(1, itemId);
                }
                return true;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(2, itemId);
                }
                return true;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(3, itemId);
                }
                return true;
            // Shares the row as plain text through a SEND intent; a missing item or playlist shows
            // a toast and sends nothing.
            case 4:
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText = listeningToText(audioItem);
                            // An empty text falls back to a generic line built from the app
                            // name.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AdConfig.getAppName(this, this.shareAppId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                return true;
            // Stores the row and shows progress dialog 3; onPrepareDialog(3) starts the fetch for
            // pendingTrackItem.
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        this.pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // Download and play: the PLAY intent carries the row, player type 0, the playlist id,
            // the manager's action prefix, the title if any and a PendingIntent for reloading the
            // playlist file. Wrapped in its own PendingIntent, it goes to the cache service as the
            // autoplay intent of the download.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes keep this track's PendingIntents apart from earlier
                        // ones, which with flags 0 would otherwise be matched and returned with
                        // their old extras.
                        int playRequestCode = RequestCodeGenerator.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.cyvinia.lelepons.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.cyvinia.lelepons.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.cyvinia.lelepons.extra.PLAYER_TYPE", 0);
                        if (this.playlist != null) {
                            playIntent.putExtra("com.cyvinia.lelepons.extra.PLAYLIST_ID", this.playlist.id);
                        }
                        playIntent.putExtra("com.cyvinia.lelepons.extra.PLAYLIST_MANAGER_PREFIX", Audio377544_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.cyvinia.lelepons.extra.TITLE", title);
                        }
                        // The reload intent is built by the manager for PLAYLIST_FILENAME and
                        // travels as a PendingIntent extra.
                        Intent createLoadIntent = Audio377544_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.cyvinia.lelepons.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), createLoadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                                break;
                            }
                            // Without a connected cache service the same request goes out as a
                            // DOWNLOAD intent, with AUTOPLAY true and the play PendingIntent.
                            Intent downloadIntent = new Intent("com.cyvinia.lelepons.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.cyvinia.lelepons.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.cyvinia.lelepons.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.cyvinia.lelepons.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                            break;
                        }
                        // A null PendingIntent is reported as the audio service failing to start.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Download only: a direct call when the cache service is connected, else a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.cyvinia.lelepons.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.cyvinia.lelepons.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.cyvinia.lelepons.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            // Cancel needs a connected cache service; otherwise nothing happens.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            // Play and resume both go through playTrack.
            case 14:
            case 15:
                playTrack(itemId);
                break;
            // Pause and stop act only on the current row of the list the service holds; other rows
            // are ignored.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                return true;
            // Skip to start: the current row is sought to 0 and its saved cache progress zeroed;
            // any other row only has its saved progress zeroed, which needs the cache service. The
            // list is redrawn when anything changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean progressReset = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getTrackUri(itemId), 0);
                        }
                        progressReset = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getTrackUri(itemId), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            // Delete the download: a direct call when connected, else a DELETE intent to the cache
            // service.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCache(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.cyvinia.lelepons.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.cyvinia.lelepons.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Reached only by the break paths: download-and-play and play or resume.
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Sets up the screen in order: controls stub, button listeners, list, share id, saved state,
     * auto-play extra, then the playlist source, volume stream, ad, rotation and colours. The
     * playlist is built here only when it is not expandable and the manager is idle; otherwise it
     * arrives later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio377544_activity_title);
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the stub's own id on the inflated layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = findViewById(R.id.recycler);
        // setHasFixedSize(true) tells the RecyclerView that adapter changes do not alter its own
        // size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Looked up once per instance.
        if (this.shareAppId == -1) {
            this.shareAppId = AdConfig.getAppId(this);
        }
        // restoringTrackInfo is true when track info was shown or being fetched before rotation.
        // The playlist is then loaded with a max age of 0, so it is not refreshed under the dialog.
        boolean restoringTrackInfo = false;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString(LAST_BAD_HTML);
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString(STATUS_TEXT);
            if (this.statusText != null) {
                // A restored title is shown at once, before the service connects.
                setTrackTitle(this.statusText);
            }
            // Refresh-menu flags come back so the options menu is rebuilt as before.
            this.progressActive = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launch intent has no AutoPlayTrack extra.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // A manager already loading or expanding will broadcast its result, so no new request is
        // made.
        if (!Audio377544_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio377544_track_types, R.array.Audio377544_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A fresh start passes the one-day value 86400000 ms.
                loadPlaylistFile((!this.showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.playlistName = "Audio377544/playlist_844564_679314_377544";
                Playlist.PlaylistExpander withResources = playlistExpander.fromResources(this, R.array.Audio377544_track_files, R.array.Audio377544_track_titles, R.array.Audio377544_track_descriptions, R.array.Audio377544_track_types);
                withResources.sortType = Playlist.SortType.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.ownerClassName = getClass().getName();
                // Built synchronously from the resource arrays with the stored modes, then shown
                // at once.
                this.playlist = withResources.build();
                refreshPlaylistAdapter();
            }
        } else {
            // A fresh start while the manager is busy still needs the flags; with saved state they
            // were restored above.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio377544_track_types, R.array.Audio377544_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // Shows progress when an expansion started earlier is still running.
            if (Audio377544_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }
        // The volume keys change music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // No swatch yet: colours come from the toolbar theme until onToolbarSwatchReady supplies
        // one.
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs: each id is created once and prepared in onPrepareDialog before every show.
     * Id 2 is the details dialog, whose inflated view is kept for onPrepareDialog and
     * onSaveInstanceState; closing it clears showingTrackInfo so it is not restored. Id 3 is the
     * indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        switch (i) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio377544.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio377544.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds a new one and onPrepareDialog starts a fresh fetch.
                        if (Audio377544.this.trackInfoTask != null) {
                            Audio377544.this.trackInfoTask.cancel(true);
                            Audio377544.this.trackInfoTask = null;
                            Audio377544.this.pendingTrackItem = null;
                            Audio377544.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(i);
        }
    }

    /**
     * Share becomes an always-visible action unless disabled; the refresh item stays only when
     * needRefreshAction is set, and a progress request made before the menu existed is started
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (findItem != null) {
                    findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressActive) {
                updateRefreshMenu();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same layout as onCreate.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // cancel(true) interrupts the running fetch; the references to the task, item and service
        // are then dropped.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu. The go-to-current-track entry only shows the no_current_track toast. Refresh
     * saves the list position first so the reloaded list scrolls back there. Shuffle entries
     * return false and so also reach super, and repeat entries need a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistPosition();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text, unless it is empty or
                // no_track, with the URI appended for an isShoutcast item; without a loaded track
                // it uses the activity's current row, and with nothing it falls back to the app
                // name.
                String shareText = "";
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShoutcast()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = listeningToText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AdConfig.getAppName(this, this.shareAppId));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position whenever the screen leaves the foreground.
        savePlaylistPosition();
        this.retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the fetch behind dialog 3.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        final ScrollView scrollView;
        String assetPath;
        super.onPrepareDialog(i, dialog);
        if (i == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows track_has_no_title.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(this.trackInfoTitle);
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                // Each detail row has a heading, a rule and a text; all three hide when the field
                // is null or empty and show with the text otherwise. Album, year, stream stats and
                // description follow the same pattern.
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied in a post, after the dialog has laid out
                    // its text; it runs only when a description is shown, since the other branches
                    // return first.
                    scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio377544.this.trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
        } else if (i == 3) {
            // Dialog 3 starts the fetch that fits the item; with no pending item the dialog is
            // only removed.
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A stream whose URI matches lastBadHtml, or has no URI, skips the network and
                    // shows the dialog with empty metadata.
                    if (!isNotLastBadUri(audioItem.uri)) {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                        return;
                    }
                    this.pendingTrackItem = audioItem;
                    // Live streams go to StreamInfoTask with their URI.
                    Audio377544_StreamInfoCallback streamMetadataCallback = new Audio377544_StreamInfoCallback(this, audioItem);
                    StreamInfoTask streamMetadataTask = new StreamInfoTask(streamMetadataCallback);
                    this.trackInfoTask = streamMetadataTask;
                    streamMetadataTask.execute(new String[]{audioItem.uri});
                    return;
                }
                this.pendingTrackItem = audioItem;
                Audio377544_FileInfoCallback audioFileMetadataCallback = new Audio377544_FileInfoCallback(this, audioItem);
                // Bundled assets are opened from the assets folder and read by AssetInfoTask; any
                // other item goes to RemoteFileInfoTask with its URI.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(audioFileMetadataCallback);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String uri = audioItem.uri;
                        // A dialog restored after a rotation can come before the playlist is read
                        // again; its folder is the playlist's name.
                        String folder = (this.playlist != null) ? this.playlist.folder : "Audio377544/playlist_844564_679314_377544";
                        // Example: folder F and URI a.mp3 give F/a.mp3; an empty or null folder
                        // uses the URI alone.
                        if (folder == null || "".equals(folder)) {
                            assetPath = uri;
                        } else {
                            assetPath = folder + "/" + uri;
                        }
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio377544_TitleOnlyTrackInfo(this, audioItem));
                        }
                        return;
                    }
                }
                RemoteFileInfoTask audioFileMetadataTask = new RemoteFileInfoTask(audioFileMetadataCallback);
                this.trackInfoTask = audioFileMetadataTask;
                audioFileMetadataTask.execute(new String[]{audioItem.uri});
                return;
            }
            // Removal is posted rather than done inside the prepare callback.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio377544.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; repeat falls back
     * to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem checkedShuffleItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedShuffleItem != null) {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedRepeatItem = repeatSubMenu.findItem(checkedId);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from ensureStoragePermission and match its action numbers. The
     * sound is set only if the first result is granted, and the pending fields are cleared
     * afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Only for expandable playlists: an EXPANDED status starts another expansion and a SAVED
     * status reloads the file with the one-day maximum age; other statuses leave the list as it
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.onRestart();
            PlaylistStatus status = Audio377544_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back, under the same keys. The scroll offset is read from the live
     * dialog only while it shows; otherwise no offset is written and onCreate's default of 0
     * applies.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString(LAST_BAD_HTML, this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressActive);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString(STATUS_TEXT, this.statusText);
    }

    /**
     * Connects each time the screen becomes visible: binds AudioService with the START action
     * unless a bind is made or pending, binds the cache service, and registers the three local
     * receivers. The final refresh draws the controls from whatever service instance is already
     * known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.cyvinia.lelepons.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cyvinia.lelepons.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            this.cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // The service's state, text, position, track and error broadcasts, received through
            // LocalBroadcastManager.
            IntentFilter intentFilter = new IntentFilter("com.cyvinia.lelepons.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cyvinia.lelepons.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cyvinia.lelepons.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cyvinia.lelepons.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cyvinia.lelepons.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.cyvinia.lelepons.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.cyvinia.lelepons.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            // The manager's loaded, not-loaded, saved, expanded and error results.
            IntentFilter playlistManagerFilter = new IntentFilter("com.cyvinia.lelepons.Audio377544.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.cyvinia.lelepons.Audio377544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.cyvinia.lelepons.Audio377544.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.cyvinia.lelepons.Audio377544.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.cyvinia.lelepons.Audio377544.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }
        refreshPlaybackControls();
    }

    /**
     * Releases what onStart took: saves an expandable playlist unless the manager is already
     * saving or expanding, cancels the cache sync, unbinds both services, and unregisters the
     * receivers, nulling them so onStart registers fresh ones.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio377544_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Clearing both flags after unbinding lets onStart bind again.
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheServiceBound || this.cacheBindRequested) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.cacheBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again after the restart.
        this.trackTitleText = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    /**
     * A backgroundColor of -1 means none, and the controls keep their background; the swatch
     * colour goes to applyThemeColor, where -1 again means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int swatchColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            // The inflated controls bar, found by the same id as the stub in onCreate.
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR from SetRingtoneService, and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.cyvinia.lelepons.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cyvinia.lelepons.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results. A loaded or expanded list replaces the activity's list with
     * the stored modes, is merged into the service and shown; a missing saved list starts an
     * expansion; expansion finishing or failing hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean handToService = true;

            if ("com.cyvinia.lelepons.Audio377544.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the list goes to the service only if the
                // service exists and holds no list or the same list as the activity's old one.
                // Example: a service playing another screen's list keeps it.
                if (Audio377544.this.audioService == null || (Audio377544.this.audioService.getPlaylist() != null && !Audio377544.this.audioService.getPlaylist().isSamePlaylist(Audio377544.this.playlist))) {
                    handToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio377544.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio377544.this.getShuffleMode();
                Playlist currentPlaylist = Audio377544_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio377544.this.playlist = currentPlaylist;
                    Audio377544.this.playlist.repeatMode = repeatMode;
                    Audio377544.this.playlist.shuffleMode = shuffleMode;
                    Audio377544.this.mergePlaylist(Audio377544.this.playlist);
                    Audio377544.this.refreshPlaylistAdapter();
                    Audio377544.this.updateShuffleIndicator(Audio377544.this.getShuffleMode());
                    Audio377544.this.updateRepeatIndicator(Audio377544.this.getRepeatMode());
                    Audio377544.this.savePlaylistFile();
                    if (handToService) {
                        Audio377544.this.audioService.setPlaylist(Audio377544.this.playlist);
                        Audio377544.this.audioService.startPosition = 0;
                    }
                    // Unlike the expanded case, a load also redraws the transport and restarts the
                    // blink for a paused service.
                    Audio377544.this.refreshPlaybackControls();
                    if (Audio377544.this.audioService != null && Audio377544.this.isServicePlayingPlaylist() && Audio377544.this.audioService.getState() == AudioService.State.Paused && Audio377544.this.blinker != null) {
                        Audio377544.this.blinker.start();
                    }
                }
            } else if ("com.cyvinia.lelepons.Audio377544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list to use: the list is rebuilt from the resource arrays.
                Audio377544.this.startPlaylistExpand();
            } else if ("com.cyvinia.lelepons.Audio377544.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over rule as for a loaded list.
                if (Audio377544.this.audioService == null || (Audio377544.this.audioService.getPlaylist() != null && !Audio377544.this.audioService.getPlaylist().isSamePlaylist(Audio377544.this.playlist))) {
                    handToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio377544.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio377544.this.getShuffleMode();
                Playlist currentPlaylist = Audio377544_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio377544.this.playlist = currentPlaylist;
                    Audio377544.this.playlist.repeatMode = repeatMode;
                    Audio377544.this.playlist.shuffleMode = shuffleMode;
                    Audio377544.this.mergePlaylist(Audio377544.this.playlist);
                    Audio377544.this.refreshPlaylistAdapter();
                    Audio377544.this.updateShuffleIndicator(Audio377544.this.getShuffleMode());
                    Audio377544.this.updateRepeatIndicator(Audio377544.this.getRepeatMode());
                    if (handToService) {
                        Audio377544.this.audioService.setPlaylist(Audio377544.this.playlist);
                        Audio377544.this.audioService.startPosition = 0;
                    }
                }
                // Progress is hidden even when the manager returned no list.
                Audio377544.this.hideRefreshAction();
            } else if (!"com.cyvinia.lelepons.Audio377544.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.cyvinia.lelepons.Audio377544.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Among errors only ERROR_EXPANDING needs work, hiding the progress of the failed
                // expansion; a missing status is ignored.
                String statusName = intent.getStringExtra("com.cyvinia.lelepons.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Audio377544.this.hideRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling in this activity.
        }
    }

    /**
     * Service broadcasts; all of them are ignored while the service holds some other list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio377544.this.isServicePlayingPlaylist()) {
                return;
            }
            if ("com.cyvinia.lelepons.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.cyvinia.lelepons.extra.STATE");
                intent.getIntExtra("com.cyvinia.lelepons.extra.PLAYER_TYPE", 0);
                // Stopped resets position and buttons and blanks the title unless it reads
                // no_track; Preparing shows the now-playing text with the pause button; Playing
                // runs a full refresh, which restarts the ticker; Paused shows play and starts
                // blinking. The rows are redrawn after each state change.
                switch (AudioService.State.valueOf(stateName)) {
                    case Stopped:
                        // The seek bar may not have been looked up since onStop dropped it.
                        if (Audio377544.this.seekBar == null) {
                            Audio377544.this.seekBar = Audio377544.this.findViewById(R.id.seekbar);
                        }
                        if (Audio377544.this.seekBar != null) {
                            Audio377544.this.seekBar.setProgress(0);
                        }
                        Audio377544.this.setCurrentTimeText("0:00");
                        Audio377544.this.updatePlayPauseButtons(false);
                        Audio377544.this.stopBlinking();
                        if (Audio377544.this.statusText != null && !Audio377544.this.statusText.equals(Audio377544.this.getString(R.string.no_track))) {
                            Audio377544.this.setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (Audio377544.this.audioService != null) {
                            Audio377544.this.setTrackTitle(Audio377544.this.audioService.getNowPlayingText());
                        }
                        Audio377544.this.updatePlayPauseButtons(true);
                        Audio377544.this.stopBlinking();
                        if (Audio377544.this.seekBar != null) {
                            Audio377544.this.seekBar.setProgress(0);
                        }
                        Audio377544.this.setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        Audio377544.this.refreshPlaybackControls();
                        Audio377544.this.updatePlayPauseButtons(true);
                        Audio377544.this.stopBlinking();
                        break;
                    case Paused:
                        Audio377544.this.updatePlayPauseButtons(false);
                        if (Audio377544.this.blinker != null) {
                            Audio377544.this.blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio377544.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.cyvinia.lelepons.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio377544.this.seekBar != null) {
                    // A missing extra reads as position 0.
                    int position = intent.getIntExtra("com.cyvinia.lelepons.extra.SEEK_POSITION", 0);
                    Audio377544.this.seekBar.setProgress(position);
                    Audio377544.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.cyvinia.lelepons.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.cyvinia.lelepons.extra.NOW_PLAYING_TEXT");
                // A null or empty text shows no_track; a non-empty one is blanked while the
                // service is stopped and a real title is shown, matching the Stopped branch.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Audio377544.this.audioService != null && Audio377544.this.audioService.getState() == AudioService.State.Stopped && Audio377544.this.statusText != null && !Audio377544.this.statusText.equals(Audio377544.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Audio377544.this.getString(R.string.no_track);
                }
                Audio377544.this.setTrackTitle(nowPlayingText);
                return;
            }
            if (!"com.cyvinia.lelepons.broadcast.TRACK_CHANGED".equals(action)
                    && "com.cyvinia.lelepons.broadcast.ERROR".equals(action)) {
                // Errors replace the title line with the service's message.
                String errorMessage = intent.getStringExtra("com.cyvinia.lelepons.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio377544.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /** Brings cache item states in line with the files on disk and the player's current track. */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute.
         */
        Audio377544 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the main thread and reads the activity's fields through owner.
            Playlist playlist = this.owner.playlist;
            boolean changed = false;
            if (playlist != null && this.owner.audioCacheService != null) {
                // Both checks are taken once for the whole pass.
                boolean cacheAvailable = CachePreferences.isCacheAvailable();
                boolean networkConnected = ConnectionChecker.isNetworkConnected();
                if (this.owner.audioService != null) {
                    boolean matches = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    // With the service on another list the current item is AudioItem.empty(), so
                    // no row matches as current.
                    AudioItem currentItem = matches ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = this.owner.playlist.getTrackCount();
                    // The loop checks isCancelled on each row, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = this.owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameItem(currentItem);
                            if (this.owner.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
                                // Persistent entries are marked not downloaded when the cache is
                                // unavailable or their file is gone. Other entries marked
                                // DOWNLOADED are confirmed when the file exists, or reset to NONE;
                                // e.g. a deleted file turns DOWNLOADED into NONE.
                                if (cacheItem.persistent) {
                                    if (!(cacheAvailable && this.owner.cachedFileExists(cacheItem.path))) {
                                        this.owner.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.DownloadStatus.DOWNLOADED) {
                                    if (cacheAvailable && this.owner.cachedFileExists(cacheItem.path)) {
                                        this.owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.owner.audioCacheService.setStatus(uri, CacheItem.DownloadStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.DownloadStatus downloadStatus = cacheItem.status;
                                // With a network, queued remote non-live tracks restart their
                                // download; a PLAYING or STREAMING status on a row that is not the
                                // service's current track becomes STOPPED.
                                if (networkConnected && downloadStatus == CacheItem.DownloadStatus.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        this.owner.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((downloadStatus == CacheItem.DownloadStatus.PLAYING || downloadStatus == CacheItem.DownloadStatus.STREAMING) && (!matches || !isCurrent)) {
                                    this.owner.audioCacheService.setStatus(uri, CacheItem.DownloadStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current row takes STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped service changes nothing here.
                            if (matches && isCurrent) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.audioCacheService.setStatus(uri, CacheItem.DownloadStatus.STREAMING);
                                    } else {
                                        this.owner.audioCacheService.setStatus(uri, CacheItem.DownloadStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.owner.audioService.isPaused()) {
                                    this.owner.audioCacheService.setStatus(uri, CacheItem.DownloadStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the on-disk checks run, with the same rules as above.
                    int trackCount = this.owner.playlist.getTrackCount();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = this.owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.owner.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.persistent) {
                                    if (cacheAvailable && this.owner.cachedFileExists(cacheItem.path)) {
                                        continue;
                                    }
                                    this.owner.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.DownloadStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && this.owner.cachedFileExists(cacheItem.path)) {
                                        this.owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.owner.audioCacheService.setStatus(uri, CacheItem.DownloadStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                AudioCacheService audioCacheService = this.owner.audioCacheService;
            }
            // The flag tells onPostExecute whether rows need redrawing.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; a cancelled task or an unchanged cache leaves the list alone.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue() && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
