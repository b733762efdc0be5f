/*
 * Plays a playlist's tracks through one MediaPlayer at a time, driven by the actions in
 * onStartCommand and by the player's prepared, completion and error callbacks. A PLAY for a
 * playlist not held is parked until a playlist manager calls onPlaylistLoaded or
 * onPlaylistExpanded, which post takePlaylist to the main thread. Every new track starts through
 * playTrack, which picks the data source and prepares asynchronously so onPrepared can start it.
 * setState mirrors each state into the playlist, broadcasts it and moves the service into or out
 * of the foreground; the bound cache service, once connected, supplies cached copies.
 */
package com.cyvinia.lelepons;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: an asset from the playlist folder, a remote
 * file the audio cache holds from its cached copy, anything else from its url. Activities bind to
 * it for its state and send it the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; it reports
 * through local broadcasts and keeps a notification while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing runs from prepareAsync until onPrepared or onError; only Playing and Stopped
     * change the foreground notification.
     */
    public enum State {Playing, Paused, Stopped, Preparing}

    private static final String ACTION_PLAY = "com.cyvinia.lelepons.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.cyvinia.lelepons.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.cyvinia.lelepons.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.cyvinia.lelepons.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.cyvinia.lelepons.audio.action.NEXT";
    /**
     * Channel created in onCreate on API 26 and up, where notifications need one, and used by
     * buildNotification.
     */
    private static final String CHANNEL_ID = "audio_player";

    /**
     * The running instance, for the playlist managers' hand-over calls.
     */
    private static volatile AudioService instance;

    /**
     * Position in ms the next track starts at; used once, then reset.
     */
    int startPosition;
    /**
     * Set by a pause: a PLAY for the paused track resumes it instead of starting it again.
     */
    private boolean autoResume;
    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    /**
     * Set in onPrepared and cleared by releasePlayer, so the position, duration and seek calls
     * below never reach a player that isn't prepared or was released.
     */
    private boolean trackLoaded;
    /**
     * Chosen in playTrack by the data source picked: false for an asset or an existing cached
     * file, true for the url.
     */
    private boolean streaming;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    // a PLAY that waits for the manager to hand over its playlist
    private String pendingPlaylistId;
    /**
     * -1 plays the handed-over playlist's current track, or track 0 when it has none.
     */
    private int pendingTrackIndex = -1;
    private Handler handler;
    private LocalBroadcastManager broadcaster;
    private AudioCacheService audioCacheService;
    /**
     * audioCacheService is null until the bind completes and again after a disconnect, so
     * playTrack checks it before asking the cache.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof ServiceBinder) {
                // Only a ServiceBinder is unwrapped; any other binder leaves audioCacheService
                // null.
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    /**
     * Called by a playlist manager's worker thread once it loaded a playlist.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called by a playlist manager's worker thread once it expanded a playlist.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Posting to the main-thread handler makes takePlaylist run on the same thread as the action
     * handling and player callbacks; with no running service or a null playlist nothing is posted.
     */
    private static void handOver(final Playlist playlist) {
        // Read once into a local so a concurrent onDestroy clearing the field can't leave a null
        // between the check and the post.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(playlist);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Binding with BIND_AUTO_CREATE creates the cache service if needed; it stays bound until
        // onDestroy unbinds it.
        bindService(new Intent("com.cyvinia.lelepons.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Published last, after handler is set, because handOver posts through that handler.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service, which clients unwrap to call
        // the package-level methods below.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as no action, so the service just returns.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // PREVIOUS and NEXT play only when the playlist reports a move; otherwise the current
            // track keeps its state.
            if (playlist != null && playlist.movePrevious()) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.moveNext(Playlist.MoveType.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        // Not sticky: after the system kills the service it isn't restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared only when it still points here, so a newer instance stays registered for
        // hand-overs.
        if (instance == this) {
            instance = null;
        }
        releasePlayer();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * TRACK_INDEX -1 plays the current track, or the first one. A PLAYLIST_ID the service does not
     * hold sends the PLAYLIST_LOAD_INTENT; the track starts once the manager hands the playlist over.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra("com.cyvinia.lelepons.extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra("com.cyvinia.lelepons.extra.PLAYLIST_ID");
        // Example: holding playlist a, a PLAY with PLAYLIST_ID b is parked until b is handed over;
        // a PLAY with a or with no id goes on below.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            String title = intent.getStringExtra("com.cyvinia.lelepons.extra.TITLE");
            if (title != null) {
                // The title shows as the now playing text while the playlist loads.
                setNowPlayingText(title);
            }
            PendingIntent loadIntent = intent.getParcelableExtra(
                    "com.cyvinia.lelepons.extra.PLAYLIST_LOAD_INTENT");
            // With no load intent the request only waits for a hand-over; a cancelled one reports
            // that there is no playlist.
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    sendError(getString(R.string.error_no_playlist));
                }
            }
            return;
        }
        if (playlist == null) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        // a PLAY for the playlist held replaces one still waiting for its playlist
        pendingPlaylistId = null;
        // Example: PLAY with index -1 takes the playlist's current index; if that is also -1,
        // moveNext(MANUAL) picks a first track, and if it can't, -1 goes on to playTrack.
        if (index == -1) {
            index = playlist.getCurrentIndex();
        }
        if (index == -1 && playlist.moveNext(Playlist.MoveType.MANUAL)) {
            index = playlist.getCurrentIndex();
        }
        // Resumes in place only after pause(), on the same index and with a matching item, so a
        // reloaded playlist whose track there changed starts that track anew.
        if (state == State.Paused && autoResume && playlist.isCurrentIndex(index)
                && AudioItem.same(currentItem, playlist.getItem(index))) {
            player.start();
            setState(State.Playing);
            return;
        }
        playTrack(index);
    }

    /**
     * Opens the track and prepares it; playback starts in onPrepared.
     */
    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            sendError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        playlist.setCurrentIndex(index);
        // The old player goes before a new one is made, so at most one MediaPlayer is held.
        releasePlayer();
        currentItem = item;
        // Cleared because a pause of the previous track must not count for this one.
        autoResume = false;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Only remote tracks are looked up, and only while the cache is bound; a listed path
            // whose file is gone falls through to playing the url.
            String cachePath = (item.isRemote() && audioCacheService != null
                    && audioCacheService.isInCache(item.uri)) ? audioCacheService.getCachePath(item.uri) : null;
            if (item.isAsset()) {
                String path = item.uri;
                // Example: folder music and uri a.mp3 open the asset music/a.mp3; a null or empty
                // folder leaves the uri as is.
                if (playlist.folder != null && !"".equals(playlist.folder)) {
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer has taken the byte range by now, so the descriptor can be closed at
                // once.
                afd.close();
                streaming = false;
            } else if (cachePath != null && new File(cachePath).exists()) {
                player.setDataSource(cachePath);
                streaming = false;
            } else {
                player.setDataSource(item.uri);
                streaming = true;
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            releasePlayer();
            setState(State.Stopped);
            sendError(getString(R.string.unable_to_play_track, textOf(item)));
            return;
        }
        // Listeners get the new text and TRACK_CHANGED before the Preparing state.
        setNowPlayingText(textOf(item));
        send(new Intent("com.cyvinia.lelepons.broadcast.TRACK_CHANGED"));
        setState(State.Preparing);
        // Preparing doesn't block the main thread; a url may take a while, and onPrepared or
        // onError follows.
        player.prepareAsync();
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            autoResume = true;
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        trackLoaded = false;
    }

    // the pending PLAY starts once the manager hands over the playlist it waits for
    private void takePlaylist(Playlist newPlaylist) {
        // A playlist no parked PLAY waits for is ignored, and the held one stays.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(newPlaylist.id)) {
            pendingPlaylistId = null;
            playlist = newPlaylist;
            int index = pendingTrackIndex;
            // Example: pending index -1 with a playlist whose current index is -1 plays track 0;
            // an explicit index is used as given.
            playTrack((index == -1) ? Math.max(newPlaylist.getCurrentIndex(), 0) : index);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        trackLoaded = true;
        // A start position is used by only one track; resetting it keeps the next track from
        // jumping there too.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(State.Playing);
    }

    /**
     * At the end of a track the playlist moves on by its repeat and shuffle modes; past the last
     * track with repeat off the player stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC marks the move as the end of a track, unlike the MANUAL moves of the PLAY and
        // NEXT actions.
        if (playlist != null && playlist.moveNext(Playlist.MoveType.AUTOMATIC)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The text is taken before stop, which releases the player but keeps currentItem.
        String text = (currentItem != null) ? textOf(currentItem) : "";
        stop();
        sendError(getString(R.string.unable_to_play_track, text));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private static String textOf(AudioItem item) {
        // Empty or null titles fall back to the uri.
        return (item.title != null && item.title.length() > 0) ? item.title : item.uri;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the state too, so it stays in step with the service.
            playlist.playerState = newState;
        }
        Intent intent = new Intent("com.cyvinia.lelepons.broadcast.STATE_CHANGED");
        intent.putExtra("com.cyvinia.lelepons.extra.STATE", newState.name());
        send(intent);
        // Paused and Preparing leave the foreground state as it is; Playing posts the notification
        // anew with the current text.
        if (newState == State.Playing) {
            startForeground(R.id.audio_player_notification, buildNotification());
        } else if (newState == State.Stopped) {
            stopForeground(true);
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent("com.cyvinia.lelepons.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.cyvinia.lelepons.extra.NOW_PLAYING_TEXT", text);
        send(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent("com.cyvinia.lelepons.broadcast.ERROR");
        intent.putExtra("com.cyvinia.lelepons.extra.ERROR_MESSAGE", message);
        send(intent);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Tapping the notification opens the screen that owns the playlist.
     */
    private Notification buildNotification() {
        Intent intent = new Intent();
        if (playlist != null && playlist.ownerClassName != null) {
            intent.setClassName(this, playlist.ownerClassName);
        }
        intent.putExtra("fromNotification", true);
        // NEW_TASK lets a service start an activity; SINGLE_TOP reuses the screen when it is
        // already on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // UPDATE_CURRENT refreshes the extras of a matching pending intent; a mutability flag is
        // required from API 31.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    /**
     * The action getters let bound clients build intents for onStartCommand without the private
     * constants.
     */
    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    State getState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Swaps the playlist directly, without touching the player, state or a parked PLAY.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Lets a client decide whether the next PLAY of the paused track resumes or restarts it,
     * through the check in play.
     */
    void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    boolean isTrackLoaded() {
        return trackLoaded;
    }

    /**
     * True while the track plays from its url rather than an asset or a cached file.
     */
    boolean isStreaming() {
        return streaming;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * -1 when no track is loaded.
     */
    int getCurrentPosition() {
        return trackLoaded ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return trackLoaded ? player.getDuration() : -1;
    }

    /**
     * Only a prepared track seeks; the POSITION_CHANGED broadcast carries the requested position.
     */
    void seekTo(int position) {
        if (trackLoaded) {
            player.seekTo(position);
            Intent intent = new Intent("com.cyvinia.lelepons.broadcast.POSITION_CHANGED");
            intent.putExtra("com.cyvinia.lelepons.extra.SEEK_POSITION", position);
            send(intent);
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        // With no playlist repeat reads OFF and setRepeatMode does nothing.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        // With no playlist the shuffle mode reads SEQUENTIAL.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
