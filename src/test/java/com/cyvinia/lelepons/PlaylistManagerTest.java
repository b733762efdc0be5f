/*
 * Drives the two playlist managers with the intents the audio screens send and checks what each
 * one reports back. setUp clears both managers' current playlist and registers one receiver that
 * collects every broadcast of either manager in arrival order, and tests read the newest one
 * through last(). Each intent is handled synchronously by run, which then idles the main looper so
 * the broadcasts reach the list before the test asserts. expandAndSave writes the saved playlist
 * file into the app's files directory, and later loads read that file or a rewritten copy of it.
 */
package com.cyvinia.lelepons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist managers, started by the intents the audio screens send.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action prefix of the 544 manager; lastAction strips it, so assertions compare short names
     * such as "broadcast.PLAYLIST_LOADED".
     */
    static final String PREFIX = "com.cyvinia.lelepons.Audio377544.PlaylistManager.";
    /**
     * Extra keys carry no screen name, so the same prefix serves both the intents sent and the
     * extras read back from broadcasts.
     */
    static final String EXTRA = "com.cyvinia.lelepons.PlaylistManager.extra.";
    /**
     * Name of the file in the app's files directory that SAVE writes and LOAD reads; setFileDate
     * edits it in place.
     */
    static final String FILE = "Audio377544_playlist.json";
    /**
     * Used as the playlist name, and the expanded or loaded playlist reports it back as its
     * folder.
     */
    static final String FOLDER = "Audio377544/playlist_844564_679314_377544";

    private Application app;
    /**
     * Only cleared where a test counts broadcasts or needs a clean start, so it otherwise grows
     * across the steps of one test.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Set only by the URL test; tearDown stops it when present.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The current playlist is set through static methods, so both are cleared here and one
        // test's playlist cannot reach the next.
        Audio377509_PlaylistManager.setCurrentPlaylist(null);
        Audio377544_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // An intent's categories must all appear in the filter, so this admits broadcasts that
        // carry the default category; ones without categories match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String m : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            // Each of the five outcomes is registered for both managers, so one receiver sees all
            // of them.
            filter.addAction(PREFIX + "broadcast." + m);
            filter.addAction("com.cyvinia.lelepons.Audio377509.PlaylistManager.broadcast." + m);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // run idles the main looper after each intent, so broadcasts posted to it are
                // delivered here before the test asserts.
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The screen's unexpanded playlist, as Audio377544.startPlaylistExpand builds it. */
    static Playlist screenPlaylist(Context context, String folder) {
        // The playlist has no tracks yet; expansion fills it. The owner class name is what a later
        // load reports as PLAYLIST_ID.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.playlistName = folder;
        expander.sortType = Playlist.SortType.AUTOMATIC;
        expander.ownerClassName = "com.cyvinia.lelepons.Audio377544";
        return expander.build();
    }

    static Intent expandIntent(Context context, boolean save) {
        // The resource arrays are parallel: the track files, titles, descriptions and types of the
        // 544 screen. With SAVE_AFTER_EXPANDING true the tests see PLAYLIST_EXPANDED followed by
        // PLAYLIST_SAVED.
        Intent intent = new Intent(PREFIX + "action.EXPAND", null, context, Audio377544_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio377544_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio377544_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio377544_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio377544_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
        return intent;
    }

    static Intent loadIntent(Context context, String filename, long maxAge) {
        Intent intent = new Intent(PREFIX + "action.LOAD", null, context, Audio377544_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        // A negative maxAge leaves the extra out so the manager's default applies; 0 is passed as
        // is, and the tests show that it lets a future-dated file load.
        if (maxAge >= 0) {
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        }
        return intent;
    }

    static void run(Intent intent) {
        // handleIntent runs the service's work on the test thread, so the manager's state is final
        // once this returns.
        Robolectric.buildIntentService(Audio377544_PlaylistManager.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Expands the 544 resources (one asset M3U) and saves them, as the screen does. */
    static Playlist expandAndSave(Context context) {
        // Expansion works on whatever playlist the manager currently holds, so that playlist must
        // be set before the intent runs.
        Audio377544_PlaylistManager.setCurrentPlaylist(screenPlaylist(context, FOLDER));
        run(expandIntent(context, true));
        return Audio377544_PlaylistManager.getCurrentPlaylist();
    }

    private Intent last() {
        // Throws if nothing has been broadcast, which makes a missing broadcast fail the test.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private String lastAction() {
        // Meaningful only for the 544 manager's broadcasts, whose actions begin with PREFIX.
        return last().getAction().substring(PREFIX.length());
    }

    private PlaylistStatus status() {
        return Audio377544_PlaylistManager.getStatus(app);
    }

    private void setFileDate(long date) throws Exception {
        File file = new File(app.getFilesDir(), FILE);
        // Replacing only the saved "date" field lets a test give the file any age without waiting.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("date", date);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void loadOfAFreshSavedPlaylistIsBroadcastAndReadable() {
        Playlist saved = expandAndSave(app);
        // Clearing both the playlist and the broadcasts means anything found after the load came
        // from the load itself.
        Audio377544_PlaylistManager.setCurrentPlaylist(null);
        broadcasts.clear();

        // A max age of one day (24 × 3,600,000 ms) covers a file that was just saved.
        run(loadIntent(app, FILE, 86400000L));

        assertEquals("broadcast.PLAYLIST_LOADED", lastAction());
        assertEquals(FILE, last().getStringExtra(EXTRA + "FILENAME"));
        assertEquals("com.cyvinia.lelepons.Audio377544", last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audio377544_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.matches(saved));
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void loadOfAMissingStaleFutureOrUnreadableFileIsNotLoaded() throws Exception {
        // No file has been saved yet, so the status is NOT_FOUND.
        run(loadIntent(app, FILE, -1));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", lastAction());
        assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));

        expandAndSave(app);
        Audio377544_PlaylistManager.setCurrentPlaylist(null);
        long now = System.currentTimeMillis();
        // the default max age is one day: 25 hours old is stale, 23 hours old is fresh
        setFileDate(now - 25 * 3600000L);
        run(loadIntent(app, FILE, -1));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", lastAction());
        assertEquals(PlaylistStatus.STALE, status());
        setFileDate(now - 23 * 3600000L);
        run(loadIntent(app, FILE, -1));
        assertEquals("broadcast.PLAYLIST_LOADED", lastAction());

        // a date in the future is stale too, unless the max age is 0 as in createLoadIntent
        setFileDate(now + 3600000L);
        run(loadIntent(app, FILE, 86400000L));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", lastAction());
        assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));
        run(Audio377544_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals("broadcast.PLAYLIST_LOADED", lastAction());

        // The file now holds M3U text instead of JSON, so loading fails even though max age 0
        // skips the age check.
        Files.write(new File(app.getFilesDir(), FILE).toPath(), "#EXTM3U".getBytes(StandardCharsets.UTF_8));
        run(loadIntent(app, FILE, 0));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", lastAction());
        assertEquals("ERROR_LOADING", last().getStringExtra(EXTRA + "STATUS"));

        // A null filename gives an ERROR action rather than PLAYLIST_NOT_LOADED, while the
        // recorded status is still ERROR_LOADING.
        run(loadIntent(app, null, 0));
        assertEquals("broadcast.ERROR", lastAction());
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void expandTurnsTheM3uAssetIntoItsTracksThenSaves() {
        Audio377544_PlaylistManager.setCurrentPlaylist(screenPlaylist(app, FOLDER));
        // Without saving, PLAYLIST_EXPANDED is the last broadcast and EXPANDED the final status.
        run(expandIntent(app, false));
        assertEquals("broadcast.PLAYLIST_EXPANDED", lastAction());
        assertEquals(PlaylistStatus.EXPANDED, status());

        Playlist expanded = expandAndSave(app);
        // The single asset M3U entry becomes its two tracks.
        assertEquals(2, expanded.getTrackCount());
        assertEquals("tone1.wav", expanded.getTrackUri(0));
        assertEquals("Tone E", expanded.getItem(1).title);
        assertTrue(expanded.getItem(1).isAsset());
        assertEquals(FOLDER, expanded.folder);
        assertEquals("com.cyvinia.lelepons.Audio377544", expanded.ownerClassName);
        assertEquals("broadcast.PLAYLIST_EXPANDED", broadcasts.get(broadcasts.size() - 2).getAction().substring(PREFIX.length()));
        assertEquals("broadcast.PLAYLIST_SAVED", lastAction());
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void expanderReadsAnM3uAtAUrlAndKeepsTheOtherTracks() throws Exception {
        // Port 0 lets the system choose a free port, which is read back when base is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/radio/list.m3u", exchange -> {
            // Duration 120 marks an ordinary remote song and -1 a live stream; the relative
            // "song.mp3" is expected back as a URL under base.
            byte[] body = ("#EXTM3U\n#EXTINF:120,Song\nsong.mp3\n"
                    + "#EXTINF:-1,Live\nhttp://127.0.0.1:9/live\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/radio/";

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.playlistName = FOLDER;
        // The arrays are parallel: files, titles, descriptions and types. The "asset" entry stays
        // one track and the "playlist" entry is replaced by its two entries, which gives 3.
        Playlist playlist = expander.expand(new String[]{"tone1.wav", base + "list.m3u"},
                new String[]{"Tone", "Radio"}, new String[]{"", "d"},
                new String[]{"asset", "playlist"}).build();

        assertEquals(3, playlist.getTrackCount());
        assertEquals("Tone", playlist.getItem(0).title);
        assertTrue(playlist.getItem(0).isAsset());
        assertEquals(base + "song.mp3", playlist.getTrackUri(1));
        assertEquals("Song", playlist.getItem(1).title);
        assertTrue(playlist.getItem(1).isRemote() && !playlist.getItem(1).type.isLiveStream());
        assertTrue(playlist.getItem(2).type.isLiveStream());

        // an M3U the server refuses can't be expanded
        expander = new Playlist.PlaylistExpander(app);
        // No context on the server covers this path, so the server refuses it and build returns
        // null.
        assertNull(expander.expand(new String[]{base + "gone.m3u"}, new String[]{""},
                new String[]{""}, new String[]{"playlist"}).build());
    }

    @Test
    public void anUnreadableM3uAssetEndsInErrorExpanding() {
        // No asset stands behind this folder, so expansion cannot read its M3U.
        Audio377544_PlaylistManager.setCurrentPlaylist(screenPlaylist(app, "Audio377544/missing"));
        run(expandIntent(app, true));
        assertEquals("broadcast.ERROR", lastAction());
        assertEquals("ERROR_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
    }

    @Test
    public void cancelStopsALoadOrAnExpansionWithTheCancelledStatus() {
        expandAndSave(app);
        Intent cancel = new Intent(PREFIX + "action.CANCEL", null, app, Audio377544_PlaylistManager.class);

        IntentServiceController<Audio377544_PlaylistManager> load =
                Robolectric.buildIntentService(Audio377544_PlaylistManager.class, loadIntent(app, FILE, 0)).create();
        // The cancel reaches the service through onStartCommand before the queued load is handled,
        // and the load then ends with CANCELLED_LOADING.
        load.get().onStartCommand(cancel, 0, 1);
        load.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("broadcast.ERROR", lastAction());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());

        broadcasts.clear();
        IntentServiceController<Audio377544_PlaylistManager> expand =
                Robolectric.buildIntentService(Audio377544_PlaylistManager.class, expandIntent(app, true)).create();
        expand.get().onStartCommand(cancel, 0, 1);
        expand.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled expansion sends exactly one broadcast, and neither PLAYLIST_EXPANDED nor
        // PLAYLIST_SAVED follows.
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());

        // the 509 manager alike
        String prefix509 = "com.cyvinia.lelepons.Audio377509.PlaylistManager.action.";
        Audio377509_PlaylistManager.setCurrentPlaylist(screenPlaylist(app, FOLDER));
        // The 509 intents name no component and the test checks only the stored status through
        // readStatus, so it does not idle the looper.
        IntentServiceController<Audio377509_PlaylistManager> expand509 = Robolectric.buildIntentService(
                Audio377509_PlaylistManager.class, new Intent(prefix509 + "EXPAND")).create();
        expand509.get().onStartCommand(new Intent(prefix509 + "CANCEL"), 0, 1);
        expand509.handleIntent();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio377509_PlaylistManager.readStatus(app));
    }

    @Test
    public void saveThenLoadBringsBackTheTracksOrderAndModes() {
        Playlist playlist = expandAndSave(app);
        // Shuffle, repeat, a current index and a new shuffled order are set before saving, so the
        // load below can show that each one survives.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(1);
        playlist.reshuffle();
        // the screen hands its playlist to the manager, then starts SAVE
        Audio377544_PlaylistManager.setCurrentPlaylist(playlist);
        // SAVE writes the manager's current playlist, which is why the playlist is handed over
        // first.
        run(new Intent(PREFIX + "action.SAVE", null, app, Audio377544_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE));
        assertEquals("broadcast.PLAYLIST_SAVED", lastAction());
        Audio377544_PlaylistManager.setCurrentPlaylist(null);

        // Max age 0 makes the file's date irrelevant here.
        run(loadIntent(app, FILE, 0));

        Playlist loaded = Audio377544_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.matches(playlist));
        assertTrue(loaded.hasSameOrder(playlist));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(FOLDER, loaded.folder);

        // with nothing to save the manager reports ERROR_SAVING
        Audio377544_PlaylistManager.setCurrentPlaylist(null);
        run(new Intent(PREFIX + "action.SAVE", null, app, Audio377544_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE));
        assertEquals("ERROR_SAVING", last().getStringExtra(EXTRA + "STATUS"));
    }
}
