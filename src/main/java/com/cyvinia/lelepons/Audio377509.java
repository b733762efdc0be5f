/*
 * Runs an audio playlist screen: a RecyclerView lists the tracks of one Playlist, a control bar
 * plays, pauses, seeks and steps through them, and a per-track context menu offers sound settings,
 * sharing, downloads and a track info dialog. Playback is handed to a bound AudioService and
 * download state to a bound AudioCacheService, both bound in onStart and released in onStop
 * together with three local broadcast receivers. The playlist is either built at once from
 * resource arrays or, when it is expandable, loaded or expanded by the Audio377509_PlaylistManager
 * service, which reports back through PlaylistManagerReceiver before the adapter and the service's
 * copy are refreshed. AudioServiceReceiver and a one-second progressUpdater keep the seek bar,
 * times, title and play/pause buttons in step with the service, while shuffle and repeat modes
 * persist in shared preferences and are re-applied each time a playlist arrives.
 */
package com.cyvinia.lelepons;

import android.Manifest;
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.view.MenuItemCompat;
import android.app.AlertDialog;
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
 * Activity that serves as the click listener for its own control buttons and as both callbacks of
 * its PlaylistAdapter, so list taps arrive in onItemClick and context menus are built in
 * onCreateContextMenu with the adapter position later used as the menu item id.
 */
@SuppressWarnings("WeakerAccess")
public class Audio377509 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Bundle keys that carry the track info dialog, the pending metadata request, the status text
     * and the menu refresh state through onSaveInstanceState into onCreate when the activity is
     * recreated.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Keys in the activity's private preferences written by savePlaylistState;
     * refreshPlaylistAdapter reads LIST_INDEX back to scroll the list to where it was.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    // local broadcasts
    private static final String ACTION_AUDIOSERVICE_STATE_CHANGED =
            "com.cyvinia.lelepons.broadcast.STATE_CHANGED";
    private static final String ACTION_AUDIOSERVICE_ERROR =
            "com.cyvinia.lelepons.broadcast.ERROR";
    private static final String ACTION_AUDIOSERVICE_NOW_PLAYING_TEXT_CHANGED =
            "com.cyvinia.lelepons.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_AUDIOSERVICE_POSITION_CHANGED =
            "com.cyvinia.lelepons.broadcast.POSITION_CHANGED";
    private static final String ACTION_AUDIOSERVICE_TRACK_CHANGED =
            "com.cyvinia.lelepons.broadcast.TRACK_CHANGED";
    /**
     * Extras read from the audio service broadcasts: the seek position, applied directly as seek
     * bar progress, the now-playing text and an error message that replaces the title.
     */
    private static final String EXTRA_AUDIOSERVICE_SEEK_POSITION =
            "com.cyvinia.lelepons.extra.SEEK_POSITION";
    private static final String EXTRA_AUDIOSERVICE_NOW_PLAYING_TEXT =
            "com.cyvinia.lelepons.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_AUDIOSERVICE_ERROR_MESSAGE =
            "com.cyvinia.lelepons.extra.ERROR_MESSAGE";
    /**
     * Playlist manager results, registered in onStart for PlaylistManagerReceiver: LOADED and
     * EXPANDED swap in the new playlist, NOT_LOADED triggers an expansion, and ERROR carries a
     * PlaylistStatus name.
     */
    private static final String ACTION_PLAYLIST_MANAGER_LOADED =
            "com.cyvinia.lelepons.Audio377509.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_MANAGER_NOT_LOADED =
            "com.cyvinia.lelepons.Audio377509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_MANAGER_EXPANDED =
            "com.cyvinia.lelepons.Audio377509.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_MANAGER_SAVED =
            "com.cyvinia.lelepons.Audio377509.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_MANAGER_ERROR =
            "com.cyvinia.lelepons.Audio377509.PlaylistManager.broadcast.ERROR";
    /**
     * Results of SetRingtoneService, registered in onStart for SetRingtoneReceiver.
     */
    private static final String ACTION_RINGTONE_SET =
            "com.cyvinia.lelepons.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR =
            "com.cyvinia.lelepons.SetRingtoneService.ERROR";
    /**
     * Starting value for all five show flags below, so with it true every sound, share and
     * share-menu option is offered.
     */
    private static boolean useDefault = true;
    // activity state
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads the dialog's scroll position from it.
     */
    private View trackInfoView;
    /**
     * App id passed to AdConfig.getAppName for the fallback share text; -1 means not yet looked
     * up, and onCreate fills it.
     */
    int shareAppId = -1;
    private int toolbarColor;
    /**
     * Set to true when a non-configuration instance is retained and back to false in onPause.
     */
    private boolean retainedInstance;
    // Preference keys
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    // permission request codes
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * pendingRequestCode and pendingTrackIndex hold a sound request while a permission dialog or
     * the settings screen is open; -1 in either means nothing is pending, and every success,
     * refusal and cancel path puts both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private StreamType playerType = StreamType.STREAM;
    /**
     * A single Toast kept by showToast, so a quick run of shuffle or repeat messages reuses one
     * toast and only changes its text.
     */
    private Toast toast = null;
    /**
     * Tint colors for the controls; applyThemeColors replaces both from onCreate and again when
     * the toolbar swatch is ready, and updateShuffleIcon and updateRepeatIcon pick between them to
     * show whether a mode is on.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Each of the four option flags gates both adding a context menu entry and acting on it in
     * onContextItemSelected; showShareMenuItem instead decides whether the toolbar share action is
     * kept.
     */
    private boolean showRingtoneOption = useDefault;
    private boolean showNotificationOption = useDefault;
    private boolean showAlarmOption = useDefault;
    private boolean showShareOption = useDefault;
    private boolean showShareMenuItem = useDefault;
    // playlist manager
    private Playlist playlist;
    // audio cache
    private AudioCacheService audioCacheService;
    /**
     * Background reconciliation of cache entries, started when the cache service connects and
     * cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * cacheServiceBound turns true once the connection arrives, while cacheBindRequested turns
     * true as soon as bindService is called, so onStop unbinds even when the connection has not
     * arrived.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheApi audioCacheApi;
    // AudioService interface
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * Set before bindService so onStart and playTrackAt do not bind the player twice while the
     * first connection is still pending; onStop clears it after unbinding.
     */
    private boolean bindRequested = false;
    /**
     * When true, track 0 is played as soon as both the service and the playlist are available;
     * onCreate starts it at false.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none; whichever of
     * onServiceConnected and refreshPlaylistAdapter first has both the service and the playlist
     * consumes it and sets it back to -1, so this instance uses it at most once.
     */
    private int autoPlayTrack = -1;
    // Media metadata
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Metadata task vars
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata is being fetched for the track info dialog; non-null from the context
     * menu choice until the result or a cancel arrives, and saved in the instance state so
     * onCreate can restore it.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask metadataTask;
    // Track info
    int trackInfoScrollY;
    /**
     * Stream uri for which isNotLastBadUri returns false, making onPrepareDialog show empty stream
     * metadata without starting a StreamInfoTask; kept across recreation through the instance
     * state.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog should be shown; set by showTrackInfo, cleared by the
     * dialog's button and cancel, and consulted by onPrepareDialog and onSaveInstanceState.
     */
    boolean showingTrackInfo;
    // views and adapters
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text passed to setTrackTitle; it is saved and restored, and its being the no_track
     * string tells the player code that no real title or message is showing yet.
     */
    private String statusText;
    /**
     * Created on the thread that constructs the activity, so runnables posted through it, such as
     * those in showTrackInfo and onPrepareDialog, run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Whether the playlist comes through the playlist manager; onCreate, onRestart and onStop use
     * it to decide whether loading, expanding or saving happens.
     */
    private boolean playlistExpandable;
    // refresh list button state
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is requested before refreshMenuItem exists; onCreateOptionsMenu
     * then starts it, and it is saved in the instance state.
     */
    private boolean progressActive;
    /**
     * Keeps the refresh action in the options menu; onCreate sets it for expandable playlists and
     * otherwise takes the saved value.
     */
    private boolean refreshNeeded;
    // broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    // This is saved so we can remove it when onStop() is called
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Visibility applied on the next blink step; each step flips it, so the elapsed time
     * alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Blinks the elapsed time while the player is paused; stopBlinking stops it and makes the view
     * visible again in case a step left it hidden.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is found lazily and may still be null, in which case a step does
            // nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    // handle screen rotation
    private int lastRotation = -1;
    /**
     * Connection to AudioService: when it arrives it refreshes the controls, starts blinking for a
     * paused track of this playlist, reconciles the service's playlist with this one and runs any
     * pending auto play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            // The binder hands over the service through a reference that may yield null, which is
            // why each use below checks audioService.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // update all UI elements
            updatePlayerUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    // Blink if the player is paused
                    if (audioService.getState() == AudioService.State.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }
            // IMPORTANT: we may have been restored from a previous incarnation
            //  so lets get the last known playlist from the AudioService
            if (playlist != null && audioService != null) {
                // Reconciles after recreation: a service with no tracks gets this playlist, a
                // service already holding the same playlist keeps its own instance, which this
                // activity adopts so the current index and player state on screen come from what
                // the service holds, and a service holding any other playlist is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.getTrackCount() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    // update playlist adapter
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    // The adapter must be given the adopted instance as well, or the list would
                    // keep reading the replaced one.
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Automatically start playing?
                if (autoPlayTrack >= 0) {
                    // An explicit launch index takes precedence over the generic pending flag;
                    // both are cleared so this connection plays at most once.
                    playTrackAt(autoPlayTrack);
                    // reset to avoid playing after rotating
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The icons follow the stored preferences, not the service's playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; audioService keeps its last value until a new
            // connection or onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService: once connected it sets the service's cache file, merges
     * this playlist's stored cache data into it and starts CacheSyncTask to reconcile the entries
     * with the files in the background.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCacheFile("audio_cache.dat");
            // load audio cache
            audioCacheService.loadAndMerge("Audio377509_cache.dat");
            // sync the playlist's cache states with the files
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist, both services and the list through this reference, so
            // it must be set before execute.
            cacheSyncTask.activity = Audio377509.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping audioCacheApi avoids using cache data from a service that is no longer bound.
            cacheServiceBound = false;
            audioCacheApi = null;
        }
    };
    /**
     * Polls the service once a second while a track plays; it reposts itself only while isPlaying
     * is true, so pausing or stopping ends the loop, and updatePlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the label then falls back to
                    // 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // repeat in 1 second
                        seekBar.postDelayed(Audio377509.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the listening_to share text for a track. The title gets a parenthesised, comma
     * separated list of the non-empty artist, album and year, and a shoutcast station adds its uri
     * after a space; a track without a title uses its uri, and a null track gives an empty title.
     * Example: title "T", artist "A", no album and year "Y" give "T (A, Y)" before it is formatted
     * into the listening_to string.
     */
    private String buildNowPlayingText(AudioItem track) {
        String trackTitle = "";
        if (track != null) {
            String itemTitle = track.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                // artist
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                // album
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                // year
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                // set the text for each field
                if (hasArtist || hasAlbum || hasYear) {
                    // The opening parenthesis is added only if at least one field is present, so a
                    // title with no extra fields passes through unchanged.
                    itemTitle += " (";
                    if (hasArtist) {
                        itemTitle += artist;
                        if (hasAlbum) {
                            itemTitle += ", " + album;
                        }
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        itemTitle += album;
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        itemTitle += year;
                    }
                    itemTitle += ")";
                }
                // is this a shoutcast station?
                if (track.isShoutcast()) {
                    // add the station uri to the title
                    if (itemTitle.length() > 0) {
                        // The title is non-empty on this path, so the uri always follows a
                        // separating space.
                        itemTitle += " ";
                    }
                    itemTitle += track.uri;
                }
                trackTitle = itemTitle;
            } else {
                // no title, so use the uri
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    // Without a uri either, trackTitle stays empty.
                    trackTitle = track.uri;
                }
            }
        }
        // trackTitle is substituted into the listening_to string resource, and that formatted text
        // is what gets shared.
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Sets a ringtone, notification or alarm sound once write access to external storage is
     * granted. pendingRequestCode and pendingTrackIndex carry the request across the
     * permission dialog; -1 means none pending.
     */
    private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
        // Both pending fields are set before any branch so that the rationale dialog's callback
        // and onRequestPermissionsResult, which run later, can find the request.
        pendingRequestCode = requestCode;
        // pendingTrackIndex holds the playlist index of the track to use.
        // onRequestPermissionsResult passes it to setRingtoneOfType as that index.
        pendingTrackIndex = trackIndex;
        // Writing the sound needs external storage access; three paths follow: explain and then
        // ask, ask directly, or act at once when access is already granted.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested
                // again if the user agrees.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener serves both buttons, told apart by which; only
                                // the positive button asks for the permission, using
                                // pendingRequestCode as the request code so
                                // onRequestPermissionsResult knows which sound type to set.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Yes
                                        ActivityCompat.requestPermissions(Audio377509.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // No
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the explanation counts as declining, so the request
                                // is dropped the same way.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Permission already granted: the request code maps straight to a RingtoneManager
                // type, and an unknown code sets nothing.
                case REQUEST_SET_RINGTONE:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION_SOUND: {
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case REQUEST_SET_ALARM_SOUND:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // reset flags
            pendingRequestCode = -1;
            // The work was started synchronously, so nothing is left pending.
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge in
     * milliseconds; the outcome arrives as a LOADED or NOT_LOADED broadcast, and NOT_LOADED falls
     * back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(Audio377509.this,
                Audio377509_PlaylistManager.class);
        intent.setAction("com.cyvinia.lelepons.Audio377509.PlaylistManager.action.LOAD");
        intent.putExtra("com.cyvinia.lelepons.PlaylistManager.extra.FILENAME", "Audio377509_playlist.json");
        intent.putExtra("com.cyvinia.lelepons.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows the track info dialog for an item from fetched metadata. It clears the fetch state at
     * once, then on the handler's thread removes the progress dialog, fills the trackInfo fields
     * and opens dialog 2, whose onPrepareDialog copies those fields into the views.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        metadataTask = null;
        pendingItem = null;
        // dismiss the getting info popup
        if (handler != null) {
            // Posting keeps the dialog calls on the handler's thread whichever thread calls this
            // method.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is the progress dialog; removing it rather than dismissing also
                    // discards it, so the next request builds a fresh one through onCreateDialog.
                    removeDialog(3);
                    // update the ui
                    String title = null;
                    String album = "";
                    String artist = "";
                    String year = "";
                    String shoutcast = "";
                    String description = item.description;
                    // Stream metadata counts only when it is not the shared empty instance,
                    // compared by identity; otherwise only the item title is used.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item title "Station" with song title "Song" gives "Station",
                        // two line separators, then "Song", so the song sits on its own line after
                        // a blank one.
                        if (metadata.getSongTitle().length() > 0) {
                            title = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        // Five lines: online or offline from status, then current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each filled
                        // into its own string resource.
                        shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                        metadata.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        title = item.title;
                    }
                    // Artist, album and year are always empty on this path, so onPrepareDialog
                    // hides those three sections and only the title, stream and description
                    // sections can appear.
                    showingTrackInfo = true;
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoDescription = description;
                    // Each new dialog opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showDialog(2);
                    isNotLastBadUri(item.uri);
                }
            });
        }
    }

    /**
     * Shows the shuffle state on its indicator: SEQUENTIAL and any other mode get the shuffle
     * drawable tinted with secondaryColor, while SHUFFLE tints the drawable already in place with
     * primaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(com.cyvinia.lelepons.R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to this playlist, to the service's playlist, to the indicator and to
     * the stored preference, then shows the toast when one is given. Both playlists are updated
     * because the service may hold its own instance.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // update the playlist's state
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // reset shuffle
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.reshuffle();
            }
        }
        // update audioservice's state
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // reset shuffle
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                // The service's copy is reshuffled only when there is no local playlist or its
                // order differs from the local one, so an order it already shares with the local
                // playlist is kept.
                servicePlaylist.reshuffle();
            }
        }
        // update the button
        updateShuffleIcon(shuffleMode);
        // store the state in the preferences
        SharedPreferences settings = getModePreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                // commit writes the preference before returning, unlike apply.
                editor.commit();
            }
        }
        // toast the message
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows the repeat state: OFF and unknown modes use secondaryColor, ALL_TRACKS and ONE_TRACK
     * use primaryColor, and ONE_TRACK swaps in the repeat-one drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.
                            getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes a repeat mode to the service first, then to this playlist, the indicator and the
     * stored preference; the toast is optional.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // update the player service
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        // update the playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // update the button
        updateRepeatIcon(repeatMode);
        // persist repeat state
        SharedPreferences settings = getModePreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        // toast the message
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Yes/no dialog with one listener for both buttons and a separate cancel listener, so callers
     * handle BUTTON_POSITIVE, BUTTON_NEGATIVE and cancel.
     */
    private void showConfirmDialog(String question,
                                   DialogInterface.OnClickListener clickHandler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(question)
                .setPositiveButton(android.R.string.yes, clickHandler)
                .setNegativeButton(android.R.string.no, clickHandler)
                .setOnCancelListener(cancelHandler);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Play and pause swap visibility: pause shows only when playing is true and the service holds
     * this playlist, so another playlist's playback leaves the play button visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean weArePlaying = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            // we want to show the play button if the playlist is not selected
            //  or we are currently paused
            if (weArePlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (weArePlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null uri counts as bad, so onPrepareDialog skips the stream fetch for it. Example: with
     * lastBadHtml "u", uri "u" gives false and uri "v" gives true.
     */
    private boolean isNotLastBadUri(String streamUri) {
        return streamUri != null && !streamUri.equals(lastBadHtml);
    }

    /**
     * Empty or null text is ignored; the toast is created lazily with empty text and reused
     * afterwards.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Asks the user to grant write-settings access before setting a sound. The yes button opens
     * the system screen for this package with REQUEST_WRITE_SETTINGS, and onActivityResult
     * continues through requestStoragePermissionAndSet if access was given; any other answer drops
     * the pending request.
     */
    private void requestWriteSettingsAndSet(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        // trackIndex is the playlist index of the track. It is kept so the action can be retried
        // after the settings screen returns.
        pendingTrackIndex = trackIndex;
        // Show explanation and ask if the user wants to change permissions
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Create the intent that asks the user to modify the settings.
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Fire an intent and we will check the result in onActivityResult().
                                settingsIntent.setData(Uri.parse("package:com.cyvinia.lelepons"));
                                // The result comes back to onActivityResult, which reads the
                                // pending fields set above.
                                startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // reset the pending flags
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // reset the pending flags
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Sets the total time label, finding the view on first use; a missing view is skipped.
     */
    private void setTotalTime(String clockTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.cyvinia.lelepons.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(clockTime);
        }
    }

    /**
     * Recomputes the control colors and tints the playlist buttons, media controls and time
     * labels. A swatchColor of -1 means none, so primaryColor comes from the toolbar theme when
     * one is set and otherwise keeps its value; secondaryColor starts equal to primaryColor and
     * the theme may override it. Example: swatch color C gives primaryColor C, and without a
     * toolbar theme attribute secondaryColor C too.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = swatchColor;
        }
        // Use the primaryColor as the default secondaryColor
        secondaryColor = primaryColor;
        // but allow a theme attribute to override the secondaryColor
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    primaryColor);
        }

        // set the colors of the playlist's buttons
        ImageView iconView = findViewById(R.id.play);
        // Play, pause, previous, next, title and both time labels use primaryColor; the shuffle
        // and repeat indicators use secondaryColor.
        if (iconView != null) {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // media controller views
        // Track title
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        // Time elapsed
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        iconView = findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        iconView = findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        iconView = findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        iconView = findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        // media timer views
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Starts SetRingtoneService for the track at audioItemIndex once permissions are in place. It
     * refuses with a toast when external storage is not mounted, there is no playlist, the index
     * is invalid, the track is a live stream, or a ringtone is wanted on a device that isGsmPhone
     * reports as having no phone; notification and alarm sounds skip that last check.
     */
    private void setRingtoneOfType(int audioItemIndex, int ringtoneType) {
        // we have permission. Does the device have external storage?
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Yes. Let's set the ringtone
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(audioItemIndex)) {
                    track = playlist.getItem(audioItemIndex);
                }
                if (track != null) {
                    // stream?
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();

                        // no phone
                    } else if (!isGsmPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist folder and the type; its
                        // outcome comes back as a RINGTONE_SET or ERROR broadcast.
                        Intent intent = new Intent(Audio377509.this, SetRingtoneService.class);
                        intent.putExtra("com.cyvinia.lelepons.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.cyvinia.lelepons.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.cyvinia.lelepons.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else {
            //The device has no external storage
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the elapsed time label, finding the view on first use.
     */
    private void setCurrentTime(String clockTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.cyvinia.lelepons.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(clockTime);
        }
    }

    /**
     * Plays the track at trackIndex from this playlist. It marks the index current, hands the
     * playlist to the service, sends a play intent with TRACK_INDEX and binds if needed; nothing
     * is sent when the adapter has no item there or the service is not connected yet, although the
     * current index has already moved.
     */
    private void playTrackAt(int trackIndex) {
        // set the current track index so we restore to this song in case
        //  the playlist is shuffled with repeat on
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // get the audio item from the adapter
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            // The item comes from the adapter's playlist, which refreshPlaylistAdapter keeps
            // pointing at this activity's playlist.
            track = adapter.getItem(trackIndex);
        }
        if (track != null && audioService != null) {
            // set the playlist and track
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            // create a message intent
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.cyvinia.lelepons.extra.TRACK_INDEX", trackIndex);
            // start the player service
            startService(intent);
            // Dropping the cached title view makes updatePlayerUi treat the title as unset and
            // take the now-playing text from the service.
            trackTitleView = null;
            // startService keeps the service running apart from any binding; binding here happens
            // only when no connection is up, and bindRequested stops onStart from binding again.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Label inserted into the unable_to_set messages; any type other than ringtone, alarm or
     * notification throws IllegalArgumentException, and every caller here passes one of those
     * three.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int stringResId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringResId);
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved instance state and
     * the no_track checks see the text last requested.
     */
    private void setTrackTitle(String itemTitle) {
        statusText = itemTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.cyvinia.lelepons.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(itemTitle);
        }
    }

    /**
     * Asks the playlist manager service to build the playlist from this activity's resource
     * arrays. A PlaylistExpander first describes the playlist's name, sorting, modes and owner and
     * is stored as the manager's current playlist; the result arrives as an EXPANDED broadcast or
     * an ERROR with ERROR_EXPANDING, both of which stop the refresh animation started here.
     */
    private void expandPlaylist() {
        // Create the intent
        Intent intent = new Intent("com.cyvinia.lelepons.Audio377509.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio377509_PlaylistManager.class);
        // Set the parameters
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // onCreate uses the same playlist name when it builds a non-expandable playlist, so both
        // paths describe the same playlist.
        expander.playlistName = "Audio377509/playlist_844564_679314_377509";
        expander.sortType = Playlist.SortType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist currentPlaylist = expander.build();
        Audio377509_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        // set the resource identifiers
        intent.putExtra("com.cyvinia.lelepons.PlaylistManager.extra.FILES_RES_ID", com.cyvinia.lelepons.R.array.Audio377509_track_files);
        intent.putExtra("com.cyvinia.lelepons.PlaylistManager.extra.TITLES_RES_ID", com.cyvinia.lelepons.R.array.Audio377509_track_titles);
        intent.putExtra("com.cyvinia.lelepons.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.cyvinia.lelepons.R.array.Audio377509_track_descriptions);
        intent.putExtra("com.cyvinia.lelepons.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.cyvinia.lelepons.R.array.Audio377509_track_types);
        intent.putExtra("com.cyvinia.lelepons.PlaylistManager.extra.FILENAME", "Audio377509_playlist.json");
        // The manager is asked to save after expanding; the EXPANDED handler does not call
        // savePlaylist, while the LOADED handler does.
        intent.putExtra("com.cyvinia.lelepons.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // start the service
        startService(intent);
        // display the progress indicator
        startRefreshAnimation();
    }

    /**
     * Points the list at the current playlist, restores the saved scroll position and starts any
     * pending auto play. A new adapter is created only the first time; later calls swap the
     * playlist into the existing one.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // update the playlist
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this,
                            playlist, com.cyvinia.lelepons.R.layout.audio_list_row_audio377509));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // restore scroll position
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // start a pending auto play
        if (playlist != null && audioService != null) {
            // Auto play starts only if the service is stopped, or paused on a different playlist,
            // so a track of this playlist that is playing or paused is not restarted. Example:
            // launch index 2 while the service is paused on this playlist leaves it paused and
            // just clears autoPlayTrack.
            if (autoPlayTrack >= 0) {
                boolean isPlayThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayThisPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isPlayThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayThisPlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // Nothing pending, so return early; when the service or playlist is still null,
                // the pending values stay for onServiceConnected.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Mode preferences shared by getShuffleMode, getRepeatMode and the two setters.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.cyvinia.lelepons.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF; valueOf throws IllegalArgumentException for
     * a stored string that is not a RepeatMode name. The playlist, service and OFF fallbacks apply
     * only if no preferences object or value is obtained.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getModePreferences();
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.
                    valueOf(settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Works like getRepeatMode for shuffle, with SEQUENTIAL as both the stored default and the
     * final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getModePreferences();
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.
                    valueOf(settings.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the list scroll position and this playlist's player state and current index into the
     * activity's private preferences; it runs in onPause and before a refresh.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // Save playlist state
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is fully visible, for example on an empty list, and is
            // stored as 0.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds this playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        // determine if we are playing from this playlist
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Settings.System.canWrite exists only from API 23; earlier versions have no runtime check, so
     * writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        // check API level
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // check permissions
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * TelephonyManager and any phone type, GSM or not, count as a phone.
     */
    private boolean isGsmPhone() {
        boolean gsm = false;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            gsm = true;
        } else {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                gsm = true;
            }
        }
        return gsm;
    }

    /**
     * Expands the refresh action view to show progress; before the menu exists it only records the
     * request in progressActive for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        // animate the refresh icon if it's already in the action bar
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        } else {
            // start the animation once the action is ready
            progressActive = true;
        }
    }

    /**
     * Collapses the refresh action and clears any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. If the
     * service is absent or holds another playlist, everything is reset to 0:00 and no_track and
     * the list is redrawn; otherwise the bar takes the track's duration as its maximum and its
     * current position, the title may be refreshed, and the progress poller starts when playing.
     */
    private void updatePlayerUi() {
        // get the seek bar
        seekBar = (SeekBar) findViewById(com.cyvinia.lelepons.R.id.seekbar);
        // The seek bar is looked up again on every call because onStop drops it; without it
        // nothing here is updated.
        if (seekBar != null) {
            // are we playing?
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                // make sure the playing indicator is not visible
                stopBlinking();
                // notify the adapter that the selected track changed so that the text
                //  indicating the audio item that's playing is taken off
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // Without a loaded track the bar is enabled but left at zero; duration and
                // position are read only when the service has a track.
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when the title view was dropped,
                    // no text was set, or the title still shows no_track, so an error message or a
                    // blanked title set by a broadcast stays until one of those holds.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    String timeString = "0:00";
                    // Position and duration both use -1 for unknown; the labels then read 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeString = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(timeString);
                    int totalDuration = audioService.getDuration();
                    timeString = "0:00";
                    if (totalDuration != -1) {
                        timeString = TimeFormatter.format(totalDuration);
                    }
                    setTotalTime(timeString);
                    // The poller is posted only while playing; it then keeps reposting itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // set listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act: they seek the service when it holds this playlist
                        // and always update the elapsed label, so dragging while another playlist
                        // is active moves only the bar here.
                        if (fromUser && audioService != null) {
                            // check if we're playing this playlist
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The intent carries only the file name, so the playlist itself is handed over by setting the
     * manager's current playlist before the service is started.
     */
    private void savePlaylist() {
        // Create an Intent to save the playlist
        Intent intent = new Intent("com.cyvinia.lelepons.Audio377509.PlaylistManager.action.SAVE",
                null, this, Audio377509_PlaylistManager.class);
        intent.putExtra("com.cyvinia.lelepons.PlaylistManager.extra.FILENAME", "Audio377509_playlist.json");
        // Set the singleton
        Audio377509_PlaylistManager.setCurrentPlaylist(playlist);
        // and save the playlist
        startService(intent);
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void mergeServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginUpdate();
                // If the service's copy does not match the new playlist but is the same playlist,
                // the service's current track is located in the new one; if it is a different
                // playlist, the method returns without touching the service.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only if it points at the item the service
                    // reports as current; otherwise that item is searched in the new playlist by
                    // identity, then by uri. Example: a current item with uri U at index 4 that
                    // sits at index 2 after reloading makes 2 the new current index.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.same(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An item that was not found leaves -1, which is not applied.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes the service's player state, which savePlaylistState later
                // stores.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist; the new one is then handed over
            // unchanged.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // A new track info dialog opens scrolled to the top
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    // The metadata fetch is over
    void clearTrackInfoLoading() {
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * Stops blinking only once the elapsed view has been found, and then forces it visible since
     * the last step may have hidden it.
     */
    void stopBlinking() {
        // Stop flashing the text
        if (blinkController != null) {
            if (currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Negative positions are ignored; any other position starts that track.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        // play the audio
        playTrackAt(position);
        // save analytics info
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track context menu. Each entry's group id names the action and its item id is
     * the track position, which onContextItemSelected reads back. Sound and share entries follow
     * the show flags, while track info, download and player entries need a track at that position.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem track = playlist.getItem(position);
        if (track != null) {
            menu.setHeaderTitle(track.title);
            // Track info is offered only for an existing track, in group 6.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // the ringtone option needs a phone
        if (showRingtoneOption && isGsmPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationOption) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (showAlarmOption) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareOption) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        if (track == null) {
            return;
        }
        // Groups 11 to 19 are added only where their handlers can act on this track.
        boolean inCache = audioCacheService != null && audioCacheService.isInCache(track.uri);
        // status is null when the cache has no entry for the uri, which leaves only the download
        // branch possible.
        CacheItem.DownloadStatus status = (audioCacheService != null && audioCacheService.hasEntry(track.uri)) ?
                audioCacheService.getCacheItem(track.uri).status : null;
        // A queued or running download offers only cancel; otherwise downloading is offered for
        // remote, non-live tracks that are not cached yet.
        if (status == CacheItem.DownloadStatus.QUEUED || status == CacheItem.DownloadStatus.DOWNLOADING) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        } else if (track.isRemote() && !track.type.isLiveStream() && !inCache) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        // the player's commands for the track the service holds
        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position) &&
                (audioService.isPlaying() || audioService.isPaused())) {
            // Pause, or resume when paused, then stop and skip to start are offered only for the
            // service's current track of this playlist while it plays or is paused; every other
            // track gets play.
            if (audioService.isPlaying()) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            } else {
                menu.add(15, position, 0, R.string.audio_context_menu_resume);
            }
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_skip_to_start);
        } else {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (inCache) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.cyvinia.lelepons.R.string.Audio377509_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen. If access is now granted and both pending
     * values are set, the sound request continues with the storage permission step; otherwise it
     * is dropped. Every code, this one included, is then passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // check the request code
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // check result code
                if (canWriteSettings()) {
                    // retry the last action?
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // reset the pending flags
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
        }
        // pass all request codes down to the super class
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons. Play, pause and stop talk to the service whenever it is
     * connected; previous and next send service commands only while the service holds this
     * playlist, and otherwise just move this playlist's current index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        // get the view id
        int viewId = view.getId();
        // play button
        if (viewId == R.id.play) {              // play
            // The playlist is handed to the service before the intent so that the current index it
            // carries, or 0 without a playlist, refers to this playlist.
            if (audioService != null) {
                // set the playlist
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                // create a service intent
                Intent intent;
                intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.cyvinia.lelepons.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.cyvinia.lelepons.extra.PLAYER_TYPE", 0);
                // send the intent to start the player
                startService(intent);
                // save analytics info
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {       // pause
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {        // stop
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {        // previous track
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Without playback here, stepping only changes which track is current in this
                // playlist.
                playlist.movePrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {        // next track
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveNext(Playlist.MoveType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {       // shuffle
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Group ids are 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info, 11 download and
     * play, 12 queue download, 13 cancel download, 14 and 15 play, 16 pause, 17 stop, 18 skip to
     * start and 19 delete download. The item id is the track index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // The item id is the track position from onCreateContextMenu; an id of -1 is passed to the
        // superclass untouched.
        int currentTrackIndex = item.getItemId();
        if (currentTrackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        // result stays true for every listed group, even when the action ends up doing nothing, so
        // only unknown groups reach the superclass.
        boolean result = true;
        switch (item.getGroupId()) {
            case 1:     // ringtone
                if (showRingtoneOption) {
                    // Setting a sound needs write-settings access first and then the storage
                    // permission; each step can wait on a user dialog, carrying the request in
                    // pendingRequestCode and pendingTrackIndex.
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(REQUEST_SET_RINGTONE, currentTrackIndex);
                    } else {
                        requestWriteSettingsAndSet(REQUEST_SET_RINGTONE, currentTrackIndex);
                    }
                }
                break;

            case 2:     // notification sound
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(REQUEST_SET_NOTIFICATION_SOUND, currentTrackIndex);
                    } else {
                        requestWriteSettingsAndSet(REQUEST_SET_NOTIFICATION_SOUND, currentTrackIndex);
                    }
                }
                break;

            case 3:     // alarm sound
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(REQUEST_SET_ALARM_SOUND, currentTrackIndex);
                    } else {
                        requestWriteSettingsAndSet(REQUEST_SET_ALARM_SOUND, currentTrackIndex);
                    }
                }
                break;

            case 4:     // share
                // Shares the text from buildNowPlayingText through ACTION_SEND; an empty text
                // falls back to listening_to with the app name from AdConfig.
                if (showShareOption) {
                    intent = null;
                    String nowPlayingText;
                    if (playlist != null) {
                        // get the selected track
                        AudioItem track = playlist.getItem(currentTrackIndex);
                        if (track != null) {
                            nowPlayingText = buildNowPlayingText(track);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        AdConfig.getAppName(this, shareAppId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:     // track info
                if (playlist != null) {
                    AudioItem track = playlist.getItem(currentTrackIndex);
                    if (track != null) {
                        track.type.isLiveStream();
                        // The fetch itself starts in onPrepareDialog for dialog 3, which reads
                        // pendingItem.
                        pendingItem = track;
                        showDialog(3);
                    }
                }
                break;

            // Downloads the track and asks for playback afterwards. The play request is wrapped in
            // a PendingIntent that goes along with the download request, carrying the track index,
            // playlist id, manager prefix, title and a way to load the playlist, so the audio
            // service has what it needs even if it has stopped meanwhile.
            case 11:    // force download
            {
                // get the selected track
                if (playlist != null) {
                    AudioItem track = playlist.getItem(currentTrackIndex);
                    // only remote tracks that are not live streams can be downloaded
                    if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                        // create an intent to play after download
                        int requestId = RequestCodeGenerator.next();
                        final PendingIntent autoPlayIntent;
                        {
                            Playlist pl = playlist;
                            String title = track.title;
                            Intent playIntent = new Intent(
                                    "com.cyvinia.lelepons.audio.action.PLAY",
                                    null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.cyvinia.lelepons.extra.TRACK_INDEX", currentTrackIndex);
                            playIntent.putExtra("com.cyvinia.lelepons.extra.PLAYER_TYPE", 0);
                            if (pl != null) {
                                playIntent.putExtra("com.cyvinia.lelepons.extra.PLAYLIST_ID", pl.id);
                            }
                            // pass additional values we'll need if the audioService is stopped and started
                            playIntent.putExtra("com.cyvinia.lelepons.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio377509_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.cyvinia.lelepons.extra.TITLE", title);
                            }
                            // add the intent to load the playlist
                            Intent loadPlaylistIntent =
                                    Audio377509_PlaylistManager.createLoadIntent(this, "Audio377509_playlist.json");
                            // The nested PendingIntent loads this playlist's JSON file through the
                            // manager and gets its own request code from RequestCodeGenerator,
                            // separate from the play PendingIntent's code.
                            playIntent.putExtra("com.cyvinia.lelepons.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            RequestCodeGenerator.next(),
                                            loadPlaylistIntent, 0));
                            autoPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        }
                        // A null PendingIntent ends the action with an error toast before any
                        // download is requested.
                        if (autoPlayIntent == null) {
                            // show immediate error
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        } else if (audioCacheService != null) {
                            // download and return result to autoPlayIntent
                            audioCacheService.startDownload(track.uri, false, true, autoPlayIntent);
                        } else {
                            // create an intent to initiate download and autoplay
                            Intent serviceIntent = new Intent("com.cyvinia.lelepons.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            // Without a bound cache service the same request goes out as a
                            // DOWNLOAD intent with AUTOPLAY true and the PendingIntent as an
                            // extra.
                            serviceIntent.putExtra("com.cyvinia.lelepons.extra.FROM_URI", track.uri);
                            serviceIntent.putExtra("com.cyvinia.lelepons.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.cyvinia.lelepons.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(serviceIntent);
                        }
                        // save analytics info
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
            }
            break;

            case 12:    // queue download
                // get the selected track
                if (playlist != null) {
                    AudioItem track = playlist.getItem(currentTrackIndex);
                    // only remote tracks that are not live streams can be downloaded
                    if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                        // Queues a download without auto play, directly on the bound service or
                        // through a DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri);
                        } else {
                            // create an intent to initiate download
                            Intent serviceIntent = new Intent("com.cyvinia.lelepons.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.cyvinia.lelepons.extra.FROM_URI", track.uri);
                            serviceIntent.putExtra("com.cyvinia.lelepons.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            case 13:    // cancel download
                // exit if we don't have a valid cache service
                if (playlist != null && audioCacheService != null) {
                    // get the selected track
                    AudioItem track = playlist.getItem(currentTrackIndex);
                    if (track != null) {
                        // Cancelling needs the bound cache service; without it this choice does
                        // nothing.
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;

            // Play and resume both start the track through playTrackAt with its index.
            case 14:
            case 15:
                playTrackAt(currentTrackIndex);
                // save analytics info
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:    // pause audio
                // Pause and stop act only on the service's current track of this playlist;
                // startPosition and auto resume are reset before the command is sent.
                if (audioService != null &&
                        (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))) {
                    if (playlist.isCurrentIndex(currentTrackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:    // stop audio
                if (audioService != null &&
                        (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))) {
                    if (playlist.isCurrentIndex(currentTrackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:    // skip to start
                // Skip to start rewinds the playing track and clears its stored cache progress;
                // for any other track it only clears the stored progress, which needs the cache
                // service. The list is redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(currentTrackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUri(currentTrackIndex), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackUri(currentTrackIndex), 0);
                        updated = true;
                    }
                    if (updated) {
                        // update recycler view
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:    // delete download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(currentTrackIndex);
                    if (track != null) {
                        // Removes the track's cache data through the bound service, or through a
                        // DELETE intent when the service is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(track.uri);
                        } else {
                            // create an intent to initiate the delete
                            Intent audioCacheIntent = new Intent("com.cyvinia.lelepons.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            audioCacheIntent.putExtra("com.cyvinia.lelepons.extra.FROM_URI", track.uri);
                            startService(audioCacheIntent);
                        }
                    }
                }
                break;

            default:
                // Unknown groups return false so the superclass handles them.
                result = false;
                break;
        }
        // return the result
        return (result) ? true : super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen and its state. It inflates the media controls, wires the buttons and the
     * list, restores the track info and refresh state from a saved bundle, reads the auto play
     * index, then obtains the playlist: loaded through the manager when expandable, built from
     * resources otherwise, or left to a load already in progress. Theme colors are applied last,
     * after the controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // IMPORTANT: call the superclass
        super.onCreate(savedInstanceState);
        // get a ref to the LocalBroadcastManager used to connect to the service
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // set the title
        setToolbarTitle(com.cyvinia.lelepons.R.string.Audio377509_activity_title);
        // attempt to inflate the media controller
        ViewStub stub = (ViewStub) findViewById(com.cyvinia.lelepons.R.id.music_controls);
        // The controls are inflated from the stub before the buttons are looked up, so buttons in
        // the inflated layout can be found.
        if (stub != null) {
            stub.setLayoutResource(com.cyvinia.lelepons.R.layout.music_controls);
            // NO_ID keeps the inflated view's own id instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // set the button listeners
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.cyvinia.lelepons.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.cyvinia.lelepons.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(com.cyvinia.lelepons.R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(com.cyvinia.lelepons.R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(com.cyvinia.lelepons.R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(com.cyvinia.lelepons.R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The layout must contain the recycler view; this code and later adapter lookups use it
        // without a null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // get the appid for sharing purposes
        if (shareAppId == -1) {
            shareAppId = AdConfig.getAppId(this);
        }
        // state vars
        boolean getItemInfoWhenReady = false;
        boolean showTrackInfo = false;
        // Saved state restores the dialog and refresh state; a saved pendingItem means a metadata
        // fetch was running, which also forces a fresh playlist load below.
        if (savedInstanceState != null) {
            // retrieve instance data
            showingTrackInfo = showTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            // retrieve last html info
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            // restore track info
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                getItemInfoWhenReady = true;
            }
            // load track info
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            // update status bar
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The saved title is shown at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // restore progress and refresh action bar state
            progressActive = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            // is the playlist expandable?
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        // get the intent and check for extras
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // Is the playlist manager busy with a playlist?
        boolean isLoading = Audio377509_PlaylistManager.isLoading(this);
        // If the manager is not busy, the playlist is obtained now; otherwise the pending load or
        // expansion delivers it through a broadcast.
        if (!isLoading) {
            // Is the default playlist expandable?
            playlistExpandable = Playlist.isExpandable(this, com.cyvinia.lelepons.R.array.Audio377509_track_types, com.cyvinia.lelepons.R.array.Audio377509_track_files);
            // if expandable then load the saved playlist
            if (playlistExpandable) {
                refreshNeeded = true;
                // maxAge is 0 when the track info dialog was open or being fetched, and 86400000
                // otherwise, which is 24 hours in milliseconds. Example: recreating the activity
                // with the info dialog open reloads with maxAge 0.
                long maxAge = (showingTrackInfo || showTrackInfo || getItemInfoWhenReady) ? 0 : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // Load the default, non-expandable playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The non-expandable playlist is built synchronously from the resource arrays with
                // the stored modes, so the adapter can be filled at once.
                expander.playlistName = "Audio377509/playlist_844564_679314_377509";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        com.cyvinia.lelepons.R.array.Audio377509_track_files,
                        com.cyvinia.lelepons.R.array.Audio377509_track_titles,
                        com.cyvinia.lelepons.R.array.Audio377509_track_descriptions,
                        com.cyvinia.lelepons.R.array.Audio377509_track_types);
                resourceExpander.sortType = Playlist.SortType.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // If this isn't a screen rotation, then check the default playlist again
            if (savedInstanceState == null) {
                // A fresh launch checks expandability again, and the refresh action is kept only
                // for an expandable playlist; on recreation the saved values stay.
                playlistExpandable = Playlist.isExpandable(this, com.cyvinia.lelepons.R.array.Audio377509_track_types, com.cyvinia.lelepons.R.array.Audio377509_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Continue loading
            if (Audio377509_PlaylistManager.isExpanding(this)) {
                // the animation is restarted in onCreateOptionsMenu if the icon isn't there yet
                startRefreshAnimation();
            }
        }

        // let the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // add the ad view
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // remember the screen rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // apply the theme colors using a default color
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs: 2 is the track info view, whose button and cancel clear
     * showingTrackInfo, and 3 is an indeterminate progress dialog whose cancel stops the metadata
     * fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The info view is inflated each time this dialog is created and kept in
                // trackInfoView for onPrepareDialog and onSaveInstanceState.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Closing by button or by cancel stops onSaveInstanceState from
                                // recording the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling cleans up only if a task is running; removing the dialog
                        // makes the next fetch build a new one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Inflates the options menu. The share action is forced into the toolbar or removed according
     * to showShareMenuItem, and the refresh action is kept only when refreshNeeded, restarting a
     * deferred animation once refreshMenuItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // add the share button if enabled
        if (showShareMenuItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // add the refresh button if needed
        if (refreshNeeded) {
            // grab a handle to the refresh menu item
            refreshMenuItem = menu.findItem(R.id.refresh);
            // does the refresh icon need to be animated?
            if (progressActive) {
                startRefreshAnimation();
            }
        } else {
            // Without a refresh action the animation calls only record progressActive.
            refreshMenuItem = null;
            // remove refresh button
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // show the ad
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata fetch and drops the service reference before the superclass tears
     * the activity down.
     */
    @Override
    protected void onDestroy() {
        // stop the task
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        // clear service instance
        audioService = null;
        // IMPORTANT: call the superclass
        super.onDestroy();
    }

    /**
     * Handles the options menu. Shuffle choices change the mode and still pass to the superclass,
     * repeat choices are handled only with a playlist, refresh saves the scroll state and expands
     * the playlist again, share builds a now-playing text, and stop sends a stop command to the
     * service.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // process menu command
        boolean processed = true;
        switch (item.getItemId()) {
            // This choice always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The scroll state is saved before expanding so refreshPlaylistAdapter can scroll
                // the rebuilt list back to it.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // processed is false so the superclass also sees the shuffle choice.
                processed = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;

            case R.id.repeat_mode_all:
                // Repeat choices need a playlist; without one they fall through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;

            case R.id.share:
                String nowPlayingText = "";
                // With a loaded track the service's now-playing text is shared unless it is empty
                // or the no_track placeholder, and a shoutcast station appends its uri. Without a
                // loaded track the playlist's current item is described, and an empty result falls
                // back to the app name.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String serviceTitle = audioService.getNowPlayingText();
                    if (serviceTitle != null && serviceTitle.length() > 0 &&
                            !serviceTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, serviceTitle);
                    }
                    // add the current station uri
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isShoutcast()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // get the current track
                    AudioItem track = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(track);
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            AdConfig.getAppName(this, shareAppId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            default:
                processed = false;
        }
        return (processed) ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on every pause so refreshPlaylistAdapter can scroll back to it
     * later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // save the playlist state
        savePlaylistState();
        retainedInstance = false;
    }

    /**
     * Fills a managed dialog each time it is shown. Dialog 2 copies the trackInfo fields into
     * their views, hiding the heading, divider and text of every empty section; dialog 3 starts
     * the metadata fetch for pendingItem with a task chosen by the track type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // super
        super.onPrepareDialog(id, dialog);
        // process id
        if (id == 2) {
            // The view is filled only while showingTrackInfo is true; otherwise it keeps its
            // earlier content.
            if (showingTrackInfo && trackInfoView != null) {
                // get the title control
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title text, while the other sections
                    // disappear instead.
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // artist
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // album
                headingView = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // year
                headingView = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // shoutcast
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // description
                headingView = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the current pass, once the new
                            // description text is in the view.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {       // get track info
            // The pending item is read into a final local so the task callbacks and the fallback
            // runnable keep this track even if pendingItem changes.
            final AudioItem track = pendingItem;
            if (track != null) {
                // Live streams use StreamInfoTask unless their uri equals lastBadHtml, in which
                // case empty metadata is shown at once; files and urls use AssetInfoTask or
                // RemoteFileInfoTask with a file info callback.
                if (track.type.isLiveStream()) {             // stream
                    if (isNotLastBadUri(track.uri)) {
                        pendingItem = track;
                        // The callback object receives the results; metadataTask keeps the task so
                        // the dialog's cancel and onDestroy can stop it.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio377509_StreamInfoCallback(this, track));
                        metadataTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{track.uri});
                    } else {
                        // use default (blank) stream metadata
                        showTrackInfo(track, StreamMetadata.empty());
                    }
                } else {    // file or url
                    pendingItem = track;
                    // we'll need to update the ui
                    LoadCallback callback = new Audio377509_FileInfoCallback(this, track);
                    // An asset is opened here on the calling thread and only its descriptor is
                    // read in the background.
                    if (track.isAsset()) {        // asset
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        metadataTask = assetInfoTask;
                        try {
                            String path = track.uri;
                            // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null
                            // or empty folder uses the uri as is.
                            if (playlist.folder != null && !"".equals(playlist.folder)) {
                                path = playlist.folder + "/" + path;
                            }
                            // get the metadata for this track
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            // get the info in the background
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // On failure the fetch state is cleared at once and a title-only info
                            // dialog is posted to the handler.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            // update the ui on the handler
                            if (handler != null) {
                                handler.post(new Audio377509_TitleOnlyTrackInfo(this, track));
                            }
                        }
                    } else {        // remote file
                        // Remote files pass their uri to RemoteFileInfoTask.
                        RemoteFileInfoTask remoteFileInfoTask = new RemoteFileInfoTask(callback);
                        metadataTask = remoteFileInfoTask;
                        remoteFileInfoTask.execute(new String[]{track.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is only
                // removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * is shown; the check follows the preferences, not the playlist's fields.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // shuffle menu
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = null;
                int itemId;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                subItem = subMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        // repeat menu
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = null;
                int itemId;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                subItem = subMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        // return result
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Results for request codes 1 to 3 set the sound for the track index held in
     * pendingTrackIndex. An empty results array means the request was cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The granted request uses pendingTrackIndex, set before the permission was
                    // requested.
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Other codes go to the superclass, though the pending fields below are still
                // reset.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // reset flags
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to an expandable playlist, refreshes it according to the manager's recorded
     * status: EXPANDED expands again, SAVED reloads with a 24-hour maximum age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        // IMPORTANT: call the super
        super.onRestart();
        // should we reload the list?
        if (playlistExpandable) {
            AdLoader.onRestart();
            // get playlist status
            PlaylistStatus status = Audio377509_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // IMPORTANT: call the superclass
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // IMPORTANT: call the superclass
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained, then lets the superclass supply the retained
        // object.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the state onCreate reads back: the pending fetch item, lastBadHtml, whether the info
     * dialog shows and its scroll, its texts, the refresh state, expandability and the status
     * text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // IMPORTANT: call the super
        super.onSaveInstanceState(outState);
        // add the track info state, if we are getting metadata for an item
        AudioItem pendingItem = this.pendingItem;
        // pendingItem is read once into a local so the check and the put see the same value.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        // save whether the trackInfo dialog is visible
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // save the scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll is read from the live view, so a restored dialog opens where the user
                // left it.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        // save the progress indicator and refresh action state
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressActive);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        // save value of playlistExpandable
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        // save the last text of the status bar
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the player and cache services, registers the three local receivers and refreshes the
     * controls; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        // IMPORTANT: call the superclass
        super.onStart();
        // get the preferences for the player type
        playerType = PodcastPreferences.getPlayerType(this);
        // bind to the audio service
        if (!serviceBound && !bindRequested) {
            // The player is bound with a START action intent and BIND_AUTO_CREATE, which creates
            // the service if needed; binding does not deliver the intent as a start command.
            bindRequested = true;
            // Create an Intent to start the audio service
            Intent intent = new Intent("com.cyvinia.lelepons.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.cyvinia.lelepons.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // bind to the audio cache service
        if (!cacheServiceBound) {
            // The request flag is set here so onStop unbinds even if the connection has not
            // arrived.
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // initialize the broadcast receivers
        // We are interested in state changes
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only when its field is null; onStop
            // unregisters and nulls them, so each start registers each receiver exactly once.
            IntentFilter filter = new IntentFilter(ACTION_AUDIOSERVICE_STATE_CHANGED);
            filter.addAction(ACTION_AUDIOSERVICE_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(ACTION_AUDIOSERVICE_POSITION_CHANGED);
            filter.addAction(ACTION_AUDIOSERVICE_TRACK_CHANGED);
            filter.addAction(ACTION_AUDIOSERVICE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // SetRingtoneService
        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(ACTION_RINGTONE_SET);
            filter.addAction(ACTION_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // playlist manager
        if (playlistManagerReceiver == null) {
            // We are interested in the loaded, saved and expanded actions
            IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_MANAGER_LOADED);
            filter.addAction(ACTION_PLAYLIST_MANAGER_NOT_LOADED);
            filter.addAction(ACTION_PLAYLIST_MANAGER_SAVED);
            filter.addAction(ACTION_PLAYLIST_MANAGER_EXPANDED);
            filter.addAction(ACTION_PLAYLIST_MANAGER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // update media controls
        updatePlayerUi();
    }

    /**
     * Releases what onStart acquired. The expandable playlist is saved first unless the manager is
     * already saving or expanding it, then the cache sync is cancelled, both services are unbound,
     * the receivers are removed, cached views are dropped and the refresh animation is reset.
     */
    @Override
    protected void onStop() {
        // IMPORTANT: call the superclass
        super.onStop();
        // save the playlist unless the playlist manager is already saving or expanding it
        if (playlistExpandable && !Audio377509_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // stop background task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbind the player
        if (serviceBound || bindRequested) {
            // Unbinding also covers a bind that was requested but not yet connected, which is why
            // either flag triggers it.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // unbind the audio cache
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
        }
        // remove all local broadcast receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // free references to the views
        trackTitleView = null;
        seekBar = null;
        // reset action bar state
        stopRefreshAnimation();
    }

    /**
     * A background color of -1 leaves the controls' background unchanged; the swatch color, -1
     * included, is passed on to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int swatchColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(com.cyvinia.lelepons.R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that reconciles each track's cache entry with the files on storage and with
     * the service's playback state, returning whether anything changed. doInBackground reads the
     * activity's playlist and services from a worker thread; onPostExecute redraws the list on the
     * main thread when the result is true and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio377509 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refreshNeeded = false;
            // update the cache status of each AudioItem
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both conditions are read once per pass: when the cache is reported unavailable
                // every file counts as missing, and without a network queued downloads are not
                // restarted.
                boolean writeToSdcard = CachePreferences.isCacheAvailable();
                boolean networkState = ConnectionChecker.isNetworkConnected();
                // Are we playing this playlist?
                if (activity.audioService != null) {
                    // When another playlist is playing, nowPlayingItem is the empty item, so no
                    // track here is treated as the current one.
                    boolean isPlayingThisPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // get the current audio item
                    AudioItem nowPlayingItem = (isPlayingThisPlaylist) ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    // iterate through each item
                    int trackCount = activity.playlist.getTrackCount();
                    // Cancellation is checked at each track so the cancel in onStop ends the loop
                    // early.
                    for (int index = 0; index < trackCount; index++) {
                        // Are we shutting down?
                        if (isCancelled()) {
                            break;
                        }
                        // get the audio item
                        AudioItem audioItem = activity.playlist.getItem(index);
                        // Null items are skipped.
                        if (audioItem == null) {
                            continue;
                        }
                        // get the track's uri
                        String uri = audioItem.uri;
                        // is this item currently selected?
                        boolean isNowPlayingItem =
                                audioItem.isSameItem(nowPlayingItem);
                        // check cache for this track
                        if (activity.audioCacheService.hasEntry(uri)) {
                            // get the cacheitem
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // if it's a dummy
                            if (cacheItem.persistent) {
                                // A persistent entry whose file is missing or unreachable is
                                // marked not downloaded.
                                boolean isFileAvailable = writeToSdcard &&
                                        activity.audioCacheService != null &&
                                        cacheItem.path != null &&
                                        cacheItem.path.length() > 0 &&
                                        new File(activity.audioCacheService.getCachePath(uri)).exists();
                                // does it exist?
                                if (!isFileAvailable) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    refreshNeeded = true;
                                }
                            } else {
                                CacheItem.DownloadStatus status = cacheItem.status;
                                // sync the status with the download state
                                if (status == CacheItem.DownloadStatus.DOWNLOADED) {
                                    // A DOWNLOADED entry is confirmed if its file exists and
                                    // otherwise reset to NONE; both cases ask for a redraw.
                                    boolean isFilenameValid =
                                            writeToSdcard &&
                                                    activity.audioCacheService != null &&
                                                    cacheItem.path != null &&
                                                    cacheItem.path.length() > 0 &&
                                                    new File(activity.audioCacheService.getCachePath(uri)).exists();
                                    // does the file exist on the sd card
                                    if (isFilenameValid) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        // This track doesn't exist anymore on the device or
                                        //  we can't access it, so reset the status
                                        activity.audioCacheService.setStatus(uri, CacheItem.DownloadStatus.NONE);
                                    }
                                    refreshNeeded = true;
                                }
                            }

                            // items that were queued need to be restarted
                            CacheItem.DownloadStatus status = cacheItem.status;
                            // QUEUED entries are queued again when the network is up and the track
                            // is remote and not a live stream.
                            if (networkState &&
                                    status == CacheItem.DownloadStatus.QUEUED) {
                                // restart the download if the track is remote and not a live stream
                                if (audioItem.isRemote() &&
                                        !audioItem.type.isLiveStream()) {
                                    // enqueue again
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            }
                            // Streaming and playing:
                            //  item can no longer be playing if it's not selected
                            else if ((status == CacheItem.DownloadStatus.PLAYING ||
                                    status == CacheItem.DownloadStatus.STREAMING) &&
                                    (!isPlayingThisPlaylist || !isNowPlayingItem)) {
                                // set the status to stopped
                                activity.audioCacheService.setStatus(uri, CacheItem.DownloadStatus.STOPPED);
                                // A PLAYING or STREAMING entry that is not the service's current
                                // track of this playlist is set to STOPPED.
                                refreshNeeded = true;
                            }
                        }
                        // find the appropriate status for the audioservice's state
                        if (isPlayingThisPlaylist && isNowPlayingItem) {
                            // For the current track the status follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and left as is
                            // otherwise.
                            CacheItem.DownloadStatus status;
                            if (activity.audioService.isPlaying()) {
                                status = (activity.audioService.isStreaming()) ?
                                        CacheItem.DownloadStatus.STREAMING :
                                        CacheItem.DownloadStatus.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                status = CacheItem.DownloadStatus.PAUSED;
                            } else {
                                // no matching status, so skip to the next item
                                continue;
                            }
                            activity.audioCacheService.setStatus(uri, status);
                            refreshNeeded = true;
                        }
                    }   // for each audioitem
                } else {
                    // iterate through each item
                    int trackCount = activity.playlist.getTrackCount();
                    // Without the audio service only the file checks run; playback statuses are
                    // not touched.
                    for (int index = 0; index < trackCount; index++) {
                        // Are we shutting down?
                        if (isCancelled()) {
                            break;
                        }
                        // get the audio item
                        AudioItem track = activity.playlist.getItem(index);
                        if (track == null) {
                            continue;
                        }
                        // get the track's uri
                        String uri = track.uri;
                        // is it in the cache list?
                        if (activity.audioCacheService.hasEntry(uri)) {
                            // get the cacheitem
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // if it's a dummy
                            if (cacheItem.persistent) {
                                boolean exists = writeToSdcard &&
                                        activity.audioCacheService != null &&
                                        cacheItem.path != null &&
                                        cacheItem.path.length() > 0 &&
                                        new File(activity.audioCacheService.getCachePath(uri)).exists();
                                // does it exist?
                                if (!exists) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    refreshNeeded = true;
                                }
                            } else {
                                CacheItem.DownloadStatus status = cacheItem.status;
                                // sync the status with the download state
                                if (status == CacheItem.DownloadStatus.DOWNLOADED) {
                                    boolean exists = writeToSdcard &&
                                            activity.audioCacheService != null &&
                                            cacheItem.path != null &&
                                            cacheItem.path.length() > 0 &&
                                            new File(activity.audioCacheService.getCachePath(uri)).exists();
                                    // does the file exist on the sd card
                                    if (exists) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        // This track doesn't exist anymore on the device or
                                        //  we can't access it, so reset the status
                                        activity.audioCacheService.setStatus(uri, CacheItem.DownloadStatus.NONE);
                                    }
                                    refreshNeeded = true;
                                }
                            }
                        }
                    }   // for each audioitem
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // return result
            return new Boolean(refreshNeeded);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Unboxes the Boolean returned from doInBackground; a cancelled task leaves the list
            // as it is.
            Boolean refreshNeeded = (Boolean) result;
            if (!isCancelled() && refreshNeeded) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // determine the sender's action
            String action = intent.getAction();
            if (ACTION_RINGTONE_SET.equals(action)) {
            } else if (ACTION_RINGTONE_ERROR.equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist with the stored modes, reconcile it with the service, refresh the list and icons
     * and, when the old playlist was the service's, hand the new one over; NOT_LOADED starts an
     * expansion, and ERROR with ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // determine the sender's action
            String action = intent.getAction();
            if (ACTION_PLAYLIST_MANAGER_LOADED.equals(action)) {
                // was this playlist playing?
                boolean wasPlaying = (audioService == null) ? false :
                        audioService.getPlaylist() == null ? true :
                                audioService.getPlaylist().isSamePlaylist(playlist);
                // IMPORTANT: we need to re-apply the repeat and shuffle modes after the playlist is loaded
                //  else, we won't be able to shuffle/unshuffle if we're not currently playing this playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio377509_PlaylistManager.getCurrentPlaylist();
                // did we get a new playlist?
                if (newPlaylist != null) {
                    // wasPlaying was worked out against the previous playlist: false with no
                    // service, true when the service has no playlist, otherwise whether the
                    // service held the previous one.
                    playlist = newPlaylist;
                    // update the playlist modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Merging first lets the new playlist take the service's current track and
                    // player state when the service has a playlist of its own.
                    mergeServicePlaylist(playlist);
                    // refresh adapter and scroll to last position
                    refreshPlaylistAdapter();
                    // update icons
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // persist state
                    savePlaylist();
                    // if playing, update the audioService
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // update the player
                    updatePlayerUi();
                    // Blink if the player is paused
                    if (audioService != null && isPlayingThisPlaylist()) {
                        // Blinks the elapsed time if the service is paused on this playlist after
                        // the swap.
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if (ACTION_PLAYLIST_MANAGER_NOT_LOADED.equals(action)) {
                // no saved playlist, expand it from the resources
                expandPlaylist();
            } else if (ACTION_PLAYLIST_MANAGER_EXPANDED.equals(action)) {
                // was this playlist playing?
                boolean wasPlaying = (audioService == null) ? false :
                        audioService.getPlaylist() == null ? true :
                                audioService.getPlaylist().isSamePlaylist(playlist);
                // IMPORTANT: we need to re-apply the repeat and shuffle modes after the playlist is loaded
                //  else, we won't be able to shuffle/unshuffle if we're not currently playing this playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio377509_PlaylistManager.getCurrentPlaylist();
                // did we get a new playlist?
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // update the playlist modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    // refresh adapter and scroll to last position
                    refreshPlaylistAdapter();
                    // update icons
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // if playing, update the audioService
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh animation stops even when no playlist was delivered.
                stopRefreshAnimation();
            } else if (ACTION_PLAYLIST_MANAGER_SAVED.equals(action)) {
            } else if (ACTION_PLAYLIST_MANAGER_ERROR.equals(action)) {
                // get the status
                String statusString = intent.getStringExtra("com.cyvinia.lelepons.PlaylistManager.extra.STATUS");
                // The STATUS extra must name a PlaylistStatus constant; valueOf throws otherwise.
                if (statusString != null) {
                    // get the status enum
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusString);
                    // process the status
                    switch (status) {
                        case ERROR_EXPANDING:
                            // reset the animation
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from audio service broadcasts, ignoring every one of them unless the
     * service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // IMPORTANT: only process intent if the service is for this activity
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // process the message based on its type
            String action = intent.getAction();
            if (ACTION_AUDIOSERVICE_STATE_CHANGED.equals(action)) {
                // get the state
                String value = intent.getStringExtra("com.cyvinia.lelepons.extra.STATE");
                intent.getIntExtra("com.cyvinia.lelepons.extra.PLAYER_TYPE", 0);
                // convert state to enum type
                AudioService.State state =
                        AudioService.State.valueOf(value);
                // process the state
                switch (state) {
                    // Playing refreshes all controls and stops blinking, while Paused shows the
                    // play button and starts blinking.
                    case Playing:
                        // set the proper UI elements
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // start blinking the appropriate text
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    // Stopped rewinds the bar and the label and blanks the title unless it already
                    // shows no_track. Example: a title "Song" becomes empty, while the no_track
                    // text stays.
                    case Stopped:
                        // reset the elapsed time view
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(com.cyvinia.lelepons.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the service's now-playing text and the pause button before
                    // playback starts, with the time at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                }
                // IMPORTANT: we are in a player so we MUST force the
                //  adapter to refresh the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (ACTION_AUDIOSERVICE_POSITION_CHANGED.equals(action)) {
                // Position updates are skipped while the seek bar is not cached, for example after
                // onStop; otherwise the value is applied as progress and formatted for the label.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            EXTRA_AUDIOSERVICE_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if (ACTION_AUDIOSERVICE_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        EXTRA_AUDIOSERVICE_NOW_PLAYING_TEXT);
                // An empty text becomes no_track, and a real text is blanked while the service is
                // stopped and a status other than the placeholder is showing.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // clear the text if the service is stopped and a status message has already been set
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.State.Stopped) {
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if (ACTION_AUDIOSERVICE_TRACK_CHANGED.equals(action)) {
                // nothing to do
            } else if (ACTION_AUDIOSERVICE_ERROR.equals(action)) {
                // An error message takes the title's place until the next text change.
                String error = intent.getStringExtra(EXTRA_AUDIOSERVICE_ERROR_MESSAGE);
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }
}
