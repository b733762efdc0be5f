package com.cyvinia.lelepons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Audio377509 screen, started from the launcher, with the player and cache services bound.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio377509Test {
    private Application app;
    private AudioService player;
    private AudioCacheService cache;
    private final AtomicInteger requests = new AtomicInteger();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        // the screen binds both services, the player binds the cache
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        ComponentName cacheName = new ComponentName(app, AudioCacheService.class);
        IBinder cacheBinder = cache.onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, AudioCacheService.class), cacheName, cacheBinder);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(
                "com.cyvinia.lelepons.AudioCache.action.START", null, app, AudioCacheService.class), cacheName, cacheBinder);
        player = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(
                "com.cyvinia.lelepons.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), player.onBind(new Intent()));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen as the launcher's first entry does. */
    private Audio377509 launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf((ListView) main.findViewById(R.id.screen_list)).performItemClick(0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        Audio377509 screen = Robolectric.buildActivity(Audio377509.class, intent).setup().get();
        idle();
        return screen;
    }

    private static RecyclerView list(Audio377509 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static String text(Audio377509 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Delivers the intents the screen sent to the player, as the system would. */
    private void toPlayer() {
        for (Intent intent : started()) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                player.onStartCommand(intent, 0, 1);
            }
        }
        idle();
    }

    private List<Intent> started() {
        List<Intent> intents = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            intents.add(intent);
        }
        return intents;
    }

    private Intent startedTo(Class<?> service) {
        for (Intent intent : started()) {
            if (service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** A playlist of this screen, handed over as its playlist manager does after a load. */
    private void give(AudioItem... items) {
        Playlist playlist = new Playlist(new ArrayList<>(Arrays.asList(items)));
        playlist.id = playlist.ownerClassName = Audio377509.class.getName();
        playlist.folder = "Audio377509/playlist_844564_679314_377509";
        Audio377509_PlaylistManager.setCurrentPlaylist(playlist);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
                "com.cyvinia.lelepons.Audio377509.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        idle();
    }

    /** Long-presses a row and picks the entry of the given group; null when the menu lacks it. */
    private MenuItem pick(Audio377509 screen, int row, int group) {
        MenuItem item = menuEntry(screen, row, group);
        if (item != null) {
            screen.onContextItemSelected(item);
            idle();
        }
        return item;
    }

    private MenuItem menuEntry(Audio377509 screen, int row, int group) {
        list(screen).measure(0, 0);
        list(screen).layout(0, 0, 360, 640);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list(screen).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static String dialogText(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    /** Waits for the screen's track info lookup and lets its result reach the screen. */
    private static void awaitTrackInfo(Audio377509 screen) throws Exception {
        screen.metadataTask.get(10, TimeUnit.SECONDS);
        idle();
        idle();
    }

    private static String sharedText(Audio377509 screen) {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static AudioItem item(String uri, String title, AudioItem.Type type) {
        return new AudioItem(uri, title, "", type);
    }

    /** Serves a Shoutcast status page at /7.html and counts the requests. */
    private HttpServer serve(int status, String body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void listsItsTracksFromTheResources() {
        Audio377509 screen = launch();
        RecyclerView list = list(screen);
        assertEquals(2, list.getAdapter().getItemCount());
        View row = list.getChildAt(1);
        assertEquals("Tone E", ((TextView) row.findViewById(R.id.audio_row_title)).getText().toString());
        assertEquals("A short tone at 660 Hz",
                ((TextView) row.findViewById(R.id.audio_row_description)).getText().toString());
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollowTheService() {
        Audio377509 screen = launch();
        list(screen).getChildAt(0).performClick();
        toPlayer();
        assertTrue(player.isPlaying());
        assertEquals("Tone A", text(screen, R.id.track_title));
        assertEquals("1:05", text(screen, R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(65000, seekBar.getMax());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // the current row is marked
        assertEquals(View.VISIBLE, list(screen).getChildAt(0).findViewById(R.id.audio_row_current).getVisibility());
        assertEquals(View.INVISIBLE, list(screen).getChildAt(1).findViewById(R.id.audio_row_current).getVisibility());
        // seeking
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30000, player.getCurrentPosition());
        assertEquals("0:30", text(screen, R.id.time_current));
        // pause: play shows and the time blinks
        screen.findViewById(R.id.pause).performClick();
        toPlayer();
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        // play resumes, next and previous move
        screen.findViewById(R.id.play).performClick();
        toPlayer();
        assertTrue(player.isPlaying());
        assertTrue(player.getCurrentPosition() >= 30000);
        screen.findViewById(R.id.next).performClick();
        toPlayer();
        assertEquals("Tone E", text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        toPlayer();
        assertEquals("Tone A", player.getNowPlayingText());
    }

    @Test
    public void shuffleAndRepeatCycleReachTheServiceAndSurviveARestart() {
        Audio377509 screen = launch();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        // a new screen reads the modes back
        Menu menu = shadowOf(launch()).getOptionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void menuSharesTheTrackStopsAndGoesToTheCurrentTrack() {
        Audio377509 screen = launch();
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to " + screen.getString(R.string.app_name), sharedText(screen));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        list(screen).getChildAt(1).performClick();
        toPlayer();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone E", sharedText(screen));
        shadowOf(screen).clickMenuItem(R.id.stop);
        toPlayer();
        assertTrue(player.isStopped());
    }

    @Test
    public void timeFormatterWritesMinutesOrHours() {
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:09", TimeFormatter.format(3609000));
    }

    @Test
    public void streamMetadataParsesTheSevenFieldsOf7Html() {
        StreamMetadata metadata = StreamMetadata.parse(
                "<html><body>12,1,40,100,9,128,Artist - Song, Part 2</body></html>");
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(40, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Artist - Song, Part 2", metadata.getSongTitle());
        // too few fields, or a number that isn't one
        assertNull(StreamMetadata.parse("<html><body>12,1,40</body></html>"));
        assertNull(StreamMetadata.parse("<html><body>x,1,40,100,9,128,Song</body></html>"));
    }
}
