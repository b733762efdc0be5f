/*
 * Robolectric tests that drive the player service directly: each test binds to it, gives it a
 * playlist, sends it action intents through onStartCommand, and then checks both the service's
 * state and the local broadcasts it sent. setUp registers one receiver for the five broadcast
 * actions. The receiver records a short name per broadcast in events and keeps the whole intent in
 * broadcasts, so a test can compare the order of broadcasts as one string and still read their
 * extras. Every command is followed by idling the main looper, so that queued work and broadcasts
 * are delivered before anything is asserted. endTrack advances the clock by one track's length so
 * that completion handling runs.
 */
package com.cyvinia.lelepons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The player service, bound and sent the intents the audio screens send.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Extra key that carries the track index in play intents; send adds it, and so does the
     * playlist handover test.
     */
    static final String TRACK_INDEX = "com.cyvinia.lelepons.extra.TRACK_INDEX";
    /**
     * Class name of the screen that owns the resource playlist; the tests expect it both as the
     * notification's target and as the handed-over playlist's id.
     */
    static final String OWNER = "com.cyvinia.lelepons.Audio377509";

    private Application app;
    // each broadcast as its action's last word, with the state for STATE_CHANGED
    private final List<String> events = new ArrayList<>();
    /**
     * The full received intents, kept so that lastText and the error test can read their extras.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every data source reports a 1000 ms duration and a 0 ms preparation delay, which is why
        // getDuration is 1000 and endTrack idles for 1000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        // One action per broadcast the service can send; each is prefixed so that, for example,
        // "TRACK_CHANGED" becomes "com.cyvinia.lelepons.broadcast.TRACK_CHANGED".
        for (String a : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.cyvinia.lelepons.broadcast." + a);
        }
        // A filter matches an intent only if it holds all of that intent's categories, so this
        // lets broadcasts carrying the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Keeps the text after the last dot, e.g. "com.cyvinia.lelepons.broadcast.ERROR"
                // gives "ERROR".
                String name = action.substring(action.lastIndexOf('.') + 1);
                // A state change is recorded by its state extra instead of its name, so a play
                // reads as "Preparing" then "Playing".
                events.add(name.equals("STATE_CHANGED") ? intent.getStringExtra("com.cyvinia.lelepons.extra.STATE") : name);
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Audio377509's playlist, built at once from its resources as its onCreate does. */
    private Playlist screenPlaylist() {
        // Builds the playlist from the screen's four parallel resource arrays; index 0 is titled
        // "Tone A", and index 1 is "tone2.wav", titled "Tone E".
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.playlistName = "Audio377509/playlist_844564_679314_377509";
        Playlist.PlaylistExpander resourceExpander = expander.fromResources(app,
                R.array.Audio377509_track_files, R.array.Audio377509_track_titles,
                R.array.Audio377509_track_descriptions, R.array.Audio377509_track_types);
        // The notification's content intent reopens this class, as
        // playStartsTheTrackPreparingThenPlaying checks.
        resourceExpander.ownerClassName = OWNER;
        return resourceExpander.build();
    }

    /** Creates the service and binds to it as the screens' playerConnection does. */
    private AudioService bind() {
        // onBind is called by hand with the START intent, and the test then works with the
        // instance the binder refers to.
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        ServiceBinder<?> binder = (ServiceBinder<?>) created.onBind(
                new Intent("com.cyvinia.lelepons.audio.action.START", null, app, AudioService.class));
        idle();
        return (AudioService) binder.serviceReference.get();
    }

    /**
     * Starts from position 0 with auto-resume off, after the playlist has been set on a freshly
     * bound service.
     */
    private AudioService bindWith(Playlist playlist) {
        AudioService service = bind();
        service.setPlaylist(playlist);
        service.startPosition = 0;
        service.setAutoResume(false);
        return service;
    }

    private void send(AudioService service, String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // Passing -1 sends no index at all, which is how pause, stop, next and previous are sent.
        if (trackIndex != -1) {
            intent.putExtra(TRACK_INDEX, trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // lets the playing track run to its end (the tracks last 1000 ms)
    private static void endTrack() {
        // Advances the main looper's clock by the 1000 ms duration set in setUp, so the playing
        // track reaches its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    private String lastText() {
        // Scans from the newest broadcast back and returns the first now-playing text it finds, or
        // null if no broadcast carried one.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            String text = broadcasts.get(i).getStringExtra("com.cyvinia.lelepons.extra.NOW_PLAYING_TEXT");
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    @Test
    public void playStartsTheTrackPreparingThenPlaying() {
        AudioService service = bindWith(screenPlaylist());

        send(service, service.getPlayAction(), 1);

        // Starting a track first announces its text and the track change, then moves through
        // Preparing to Playing.
        assertEquals("[NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, Preparing, Playing]", events.toString());
        assertEquals("Tone E", lastText());
        assertTrue(service.isPlaying() && service.isTrackLoaded());
        assertEquals(1000, service.getDuration());
        assertEquals("tone2.wav", service.getCurrentItem().uri);
        assertFalse(service.isStreaming());
        // the notification reopens the screen that owns the playlist
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OWNER, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseStopNextAndPreviousActAndAreBroadcast() {
        Playlist playlist = screenPlaylist();
        AudioService service = bindWith(playlist);
        send(service, service.getPlayAction(), 0);
        // Clears what the first play broadcast, so only the pause and resume are checked below.
        events.clear();

        send(service, service.getPauseAction(), -1);
        assertEquals(AudioService.State.Paused, service.getState());
        // the play button resumes the paused track where it is
        send(service, service.getPlayAction(), 0);
        assertEquals("[Paused, Playing]", events.toString());

        // Next moves from index 0 to 1 and broadcasts the new title; previous returns to index 0
        // and keeps playing.
        send(service, service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Tone E", lastText());
        send(service, service.getPreviousAction(), -1);
        assertEquals("Tone A", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        send(service, service.getStopAction(), -1);
        // Stopping unloads the track, reports position -1, broadcasts "Stopped" last and leaves
        // the foreground.
        assertTrue(service.isStopped() && !service.isTrackLoaded());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("Stopped", events.get(events.size() - 1));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aRemoteTrackPlaysItsCachedFileOrElseItsUrl() throws Exception {
        String url = "http://localhost/tracks/song.mp3";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        Playlist playlist = expander.expand(new String[]{url}, new String[]{"Song"}, new String[]{""},
                new String[]{"url"}).build();

        AudioService service = bindWith(playlist);
        send(service, service.getPlayAction(), 0);
        // Without a cache service to bind, the remote URL is streamed.
        assertTrue(service.isPlaying() && service.isStreaming());

        // the cache service holds a downloaded copy
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        File file = new File(app.getFilesDir(), "song.mp3");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // Maps the URL to a local three-byte file and marks it downloaded, so the cache can answer
        // for it.
        cache.cacheMap.setPath(url, file.getAbsolutePath());
        cache.setDownloaded(url, true);
        // Makes bindService calls for AudioCacheService connect to this cache instance; a newly
        // bound player then finds the copy.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), new ServiceBinder<>(cache));
        service = bindWith(playlist);
        send(service, service.getPlayAction(), 0);

        assertTrue(service.isPlaying());
        // The second player plays the cached file instead of streaming.
        assertFalse(service.isStreaming());
    }

    @Test
    public void aTrackThatCantBeOpenedSendsError() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.playlistName = "Audio377509/playlist_844564_679314_377509";
        // A one-track asset playlist whose file doesn't exist.
        AudioService service = bindWith(expander.expand(new String[]{"missing.wav"},
                new String[]{"Missing"}, new String[]{""}, new String[]{"asset"}).build());

        send(service, service.getPlayAction(), 0);
        // The failure ends with an ERROR broadcast whose message names the track's title, and the
        // service is left stopped.
        assertEquals("ERROR", events.get(events.size() - 1));
        assertEquals("Unable to play Missing",
                broadcasts.get(broadcasts.size() - 1).getStringExtra("com.cyvinia.lelepons.extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());

        // an index past the end
        events.clear();
        // Index 5 is past the end of the one-track list, so only ERROR is broadcast, with no state
        // change before it.
        send(service, service.getPlayAction(), 5);
        assertEquals("[ERROR]", events.toString());
    }

    @Test
    public void theEndOfATrackMovesOnByTheRepeatMode() {
        Playlist playlist = screenPlaylist();
        AudioService service = bindWith(playlist);

        // off: the last track ends the playlist
        send(service, service.getPlayAction(), 1);
        endTrack();
        // Repeat is off by default here, so ending the last track (index 1) stops playback.
        assertTrue(service.isStopped());

        // all tracks: from the last back to the first
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service, service.getPlayAction(), 1);
        endTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // one track: the same track again
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        events.clear();
        // In ONE_TRACK mode, ending index 0 restarts it and broadcasts the full start sequence
        // again.
        endTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("[NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, Preparing, Playing]", events.toString());
    }

    @Test
    public void shuffleFollowsTheShuffledOrderAndStopsAfterItsLastTrack() {
        Playlist playlist = screenPlaylist();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        // the shuffled order starts with the current track, so here it is 1, 0
        playlist.reshuffle();
        AudioService service = bindWith(playlist);

        send(service, service.getPlayAction(), 1);
        endTrack();
        // In the shuffled order 1, 0, the end of track 1 moves to track 0, and the end of track 0
        // stops playback because the order is exhausted.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        endTrack();
        assertTrue(service.isStopped());
    }

    @Test
    public void playForAPlaylistItDoesntHoldStartsOnceTheManagerHandsItOver() throws Exception {
        // the 509 screen has saved its playlist
        Audio377509_PlaylistManager.setCurrentPlaylist(screenPlaylist());
        // Runs the manager's SAVE intent, which writes the current playlist to the file that LOAD
        // reads back below.
        Robolectric.buildIntentService(Audio377509_PlaylistManager.class,
                new Intent("com.cyvinia.lelepons.Audio377509.PlaylistManager.action.SAVE", null, app,
                        Audio377509_PlaylistManager.class)
                        .putExtra("com.cyvinia.lelepons.PlaylistManager.extra.FILENAME", "Audio377509_playlist.json"))
                .create().handleIntent();
        // This service is given no playlist, so the play request has to wait for one.
        AudioService service = bind();

        // the download-and-play intent of the screen's context menu
        Intent play = new Intent("com.cyvinia.lelepons.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(TRACK_INDEX, 1);
        play.putExtra("com.cyvinia.lelepons.extra.PLAYLIST_ID", OWNER);
        play.putExtra("com.cyvinia.lelepons.extra.TITLE", "Tone E");
        // The pending intent starts the manager's LOAD for the saved file; the service fires it
        // when it doesn't hold the requested playlist.
        play.putExtra("com.cyvinia.lelepons.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio377509_PlaylistManager.createLoadIntent(app, "Audio377509_playlist.json"),
                PendingIntent.FLAG_IMMUTABLE));
        // Clears earlier starts so that the next started service is the LOAD intent.
        shadowOf(app).clearStartedServices();
        service.onStartCommand(play, 0, 1);
        idle();
        // Nothing plays until the manager hands the playlist over.
        assertTrue(service.isStopped());
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals("com.cyvinia.lelepons.Audio377509.PlaylistManager.action.LOAD", load.getAction());

        // Handling LOAD delivers the saved playlist, and the service then starts track 1 from it.
        Robolectric.buildIntentService(Audio377509_PlaylistManager.class, load).create().handleIntent();
        idle();
        assertTrue(service.isPlaying());
        assertEquals(OWNER, service.getPlaylist().id);
        assertEquals("tone2.wav", service.getCurrentItem().uri);

        // an expansion hands over the expanded playlist
        send(service, service.getStopAction(), -1);
        events.clear();
        // A different playlist id with no load intent, so the playlist arrives only when
        // expandAndSave expands and saves one.
        play.putExtra("com.cyvinia.lelepons.extra.PLAYLIST_ID", "com.cyvinia.lelepons.Audio377544");
        play.removeExtra("com.cyvinia.lelepons.extra.PLAYLIST_LOAD_INTENT");
        service.onStartCommand(play, 0, 1);
        PlaylistManagerTest.expandAndSave(app);
        idle();
        // The text is announced twice before the track starts, once for the request and once after
        // the handover, and the handed-over playlist has two tracks.
        assertEquals("[NOW_PLAYING_TEXT_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, Preparing, Playing]",
                events.toString());
        assertEquals(2, service.getPlaylist().getTrackCount());
    }
}
