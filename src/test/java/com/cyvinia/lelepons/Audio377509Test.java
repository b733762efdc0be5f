/*
 * Drives the Audio377509 screen end to end under Robolectric: it is opened from the launcher list,
 * its tracks are played, and its menus, track info dialog, ringtone flow, cache entries and the
 * player notification are exercised. setUp creates one AudioService and one AudioCacheService and
 * registers their binders with the shadow application, so the screen's bindService calls reach the
 * instances held in the fields. Started-service intents are only queued, so helpers drain that
 * queue and hand the player's intents to onStartCommand. Other playlists are injected by setting
 * the manager's current playlist and broadcasting PLAYLIST_LOADED. Row actions are reached by
 * context-menu group id from a laid-out row.
 */
package com.cyvinia.lelepons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.media.MediaMetadataRetriever;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
    /**
     * Counts requests across every server that serve starts in one test. One test expects 2 after
     * three lookups, because the third stream points at a port where nothing listens.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * The expected dialog texts join their lines with the JVM's line separator, so the tests build
     * them the same way.
     */
    private static final String NL = System.getProperty("line.separator");

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every data source reports a 65000 ms duration with no preparation delay. That duration
        // is what later shows as "1:05": 65000 / 1000 = 65 s, which is 1 minute and 5 seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        // the screen binds both services, the player binds the cache
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Both the plain intent and the START-action intent for the cache resolve to the same
        // component and binder, so either way of binding reaches this one service.
        ComponentName cacheName = new ComponentName(app, AudioCacheService.class);
        IBinder cacheBinder = cache.onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, AudioCacheService.class), cacheName, cacheBinder);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(
                "com.cyvinia.lelepons.AudioCache.action.START", null, app, AudioCacheService.class), cacheName, cacheBinder);
        // The player is registered only under its START action, matching the intent the screen
        // binds with.
        player = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(
                "com.cyvinia.lelepons.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), player.onBind(new Intent()));
        // Runs whatever service creation and binding posted to the main looper before any screen
        // exists.
        idle();
    }

    /**
     * Posted work, including LocalBroadcastManager deliveries and service connections, runs only
     * when the paused main looper is idled, so almost every step in these tests ends with this
     * call.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen as the launcher's first entry does. */
    private Audio377509 launch() {
        // setup() runs create, start and resume, so the launcher list is populated before its
        // first entry is clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf((ListView) main.findViewById(R.id.screen_list)).performItemClick(0);
        // The click only records the intent it would start; the screen is then built from that
        // exact intent so it receives the same extras.
        Intent intent = shadowOf(main).getNextStartedActivity();
        Audio377509 screen = Robolectric.buildActivity(Audio377509.class, intent).setup().get();
        // Lets the screen's service bindings and playlist load finish before the test looks at it.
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
        // Only intents addressed to AudioService are run. started() has already emptied the queue,
        // so intents for any other service are dropped here.
        for (Intent intent : started()) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                // Flags 0 and start id 1 are fixed; each delivered intent is handled as if the
                // system had started the service with it.
                player.onStartCommand(intent, 0, 1);
            }
        }
        idle();
    }

    private List<Intent> started() {
        List<Intent> intents = new ArrayList<>();
        Intent intent;
        // Each call pops one intent, so the loop empties the queue and a later check sees only
        // intents sent after this one.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            intents.add(intent);
        }
        return intents;
    }

    /**
     * Drains the whole queue and returns the first intent for the given service, discarding the
     * others. Returns null when none was sent.
     */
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
        // Arrays.asList gives a fixed-size list, so the items are copied into a growable list.
        Playlist playlist = new Playlist(new ArrayList<>(Arrays.asList(items)));
        // Chained assignment: both the id and the owner class name become the screen's class name.
        playlist.id = playlist.ownerClassName = Audio377509.class.getName();
        // Matches the asset folder that the screen's bundled tracks come from; one test below
        // opens tone2.wav under it.
        playlist.folder = "Audio377509/playlist_844564_679314_377509";
        Audio377509_PlaylistManager.setCurrentPlaylist(playlist);
        // The screen rereads the manager's current playlist when this broadcast arrives; the idle
        // that follows delivers it, because LocalBroadcastManager posts to the main looper.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
                "com.cyvinia.lelepons.Audio377509.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        idle();
    }

    /** Long-presses a row and picks the entry of the given group. */
    private void pick(Audio377509 screen, int row, int group) {
        // Fails here, at the pick, when the row's menu has no entry of that group, rather than
        // later with a null.
        MenuItem item = menuEntry(screen, row, group);
        assertNotNull(item);
        screen.onContextItemSelected(item);
    }

    /** The entry of the given group in a row's context menu; null when the menu lacks it. */
    private MenuItem menuEntry(Audio377509 screen, int row, int group) {
        // Measuring and laying out the list in a 360 by 640 box makes its rows children, so
        // getChildAt can return them.
        list(screen).measure(0, 0);
        list(screen).layout(0, 0, 360, 640);
        // Filling a ContextMenuBuilder from the row yields the entries a long press would show,
        // without any real gesture.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list(screen).getChildAt(row).createContextMenu(menu);
        // Returns the first entry with a matching group id. The tests use the group ids as action
        // codes: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info, and 11 to
        // 19 for the cache and player actions.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static String dialogText(int id) {
        // Reads from whichever dialog was shown last.
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        // Returns null for a field the dialog hides, so assertNull checks that the dialog left
        // that field out.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    /** Waits for the screen's track info lookup and lets its result reach the screen. */
    private static void awaitTrackInfo(Audio377509 screen) throws Exception {
        // the lookup ends on the main looper, so it is still running until the next idle
        screen.metadataTask.get(10, TimeUnit.SECONDS);
        idle();
    }

    private static String sharedText(Audio377509 screen) {
        // Pops the next started activity, so each call checks a different share.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static AudioItem item(String uri, String title, AudioItem.Type type) {
        // The description is always empty for items built here.
        return new AudioItem(uri, title, "", type);
    }

    /** Serves a Shoutcast status page at /7.html and counts the requests. */
    private HttpServer serve(int status, String body) throws IOException {
        // Port 0 lets the system pick a free port on the loopback address; url() reads it back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every request at any path is counted, because the context is registered at "/".
            requests.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is the byte count of the UTF-8 body, not its character count.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app op for this uid and package. The tests switch it between
        // MODE_ERRORED and MODE_ALLOWED to refuse or grant that permission.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** The platform's media store, as far as the ringtone service uses it. */
    public static class MediaProvider extends ContentProvider {
        /**
         * The last inserted row, kept static so the test can read what the ringtone service wrote
         * through the resolver.
         */
        static ContentValues values;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues contentValues) {
            values = contentValues;
            // Every insert answers with id 7 appended to the table's uri. The ringtone test
            // expects that id as the default ringtone.
            return ContentUris.withAppendedId(uri, 7);
        }

        @Override
        public String getType(Uri uri) {
            return "audio/x-wav";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // No queries are answered; null stands for no results.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues contentValues, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    private static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The screen's bundled playlist has two rows. Before anything plays, the track title shows the
     * no_track string.
     */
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

    /**
     * A tap only queues a PLAY intent; toPlayer hands it to the service, after which the screen
     * mirrors the player's state.
     */
    @Test
    public void tappingATrackPlaysItAndTheControlsFollowTheService() {
        Audio377509 screen = launch();
        list(screen).getChildAt(0).performClick();
        toPlayer();
        assertTrue(player.isPlaying());
        assertEquals("Tone A", text(screen, R.id.track_title));
        assertEquals("1:05", text(screen, R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The seek bar's maximum is the duration in milliseconds, 65000.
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
        // Just after pausing, the current time is hidden. Half a second of looper time later it
        // shows again, which is how the blink is checked.
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        // play resumes, next and previous move
        screen.findViewById(R.id.play).performClick();
        toPlayer();
        assertTrue(player.isPlaying());
        // The check uses >= because playback resumes from 30000 ms and may already have moved on.
        assertTrue(player.getCurrentPosition() >= 30000);
        screen.findViewById(R.id.next).performClick();
        toPlayer();
        assertEquals("Tone E", text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        toPlayer();
        assertEquals("Tone A", player.getNowPlayingText());
    }

    /**
     * Each tap on the repeat indicator moves OFF, ONE_TRACK, ALL_TRACKS and back to OFF. The modes
     * live in the player, so a second screen built later reads them back into its options menu.
     */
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

    /**
     * This screen's menu has no refresh entry. With nothing playing, the shared text names the
     * app; once row 1 plays, it names "Tone E".
     */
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

    /**
     * The status body is parsed field by field: "5,1,10,100,4,128,Some Song" gives 5 listeners,
     * status 1 shown as Online, a peak of 10, a maximum of 100, 4 unique listeners, 128 kbps, and
     * the song title. The title and song are separated by a blank line, and a stream shows no
     * artist.
     */
    @Test
    public void trackInfoShowsAStreamsShoutcastStatus() throws Exception {
        HttpServer server = serve(200, "<html><body>5,1,10,100,4,128,Some Song</body></html>");
        Audio377509 screen = launch();
        give(item(url(server, "/;stream.mp3"), "Radio", AudioItem.Type.STREAM));
        // Group 6 opens the track info dialog for the row.
        pick(screen, 0, 6);
        awaitTrackInfo(screen);
        server.stop(0);
        assertEquals("Radio" + NL + NL + "Some Song", dialogText(R.id.title_text));
        assertEquals("Online" + NL + "Listeners: 5 (4 unique)" + NL + "Peak listeners: 10" + NL
                + "Max listeners: 100" + NL + "Bitrate: 128 kbps", dialogText(R.id.shoutcast_text));
        assertNull(dialogText(R.id.artist_text));
    }

    @Test
    public void trackInfoShowsAnAssetsOrRemoteFilesArtistAlbumAndYear() throws Exception {
        // Shadow data sources for file descriptors are keyed by "asset@" plus the start offset, so
        // metadata can be registered for one asset inside the app's assets.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        Audio377509 screen = launch();
        // Only the artist is registered for tone2.wav, the second row's asset.
        ShadowMediaMetadataRetriever.addMetadata("asset@" + screen.getAssets()
                        .openFd("Audio377509/playlist_844564_679314_377509/tone2.wav").getStartOffset(),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tester");
        pick(screen, 1, 6);
        awaitTrackInfo(screen);
        assertEquals("Tone E", dialogText(R.id.title_text));
        assertEquals("Tester", dialogText(R.id.artist_text));
        assertEquals("A short tone at 660 Hz", dialogText(R.id.description_text));
        String remote = "http://127.0.0.1:1/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // a new screen, as Robolectric prepares a dialog only when it creates it
        screen = launch();
        // For a URL track the lookup is keyed by the uri itself; only album and year were
        // registered, so the artist stays hidden.
        give(item(remote, "Song", AudioItem.Type.URL));
        pick(screen, 0, 6);
        awaitTrackInfo(screen);
        assertEquals("Album", dialogText(R.id.album_text));
        assertEquals("1999", dialogText(R.id.year_text));
        assertNull(dialogText(R.id.artist_text));
    }

    /**
     * Three failing streams are tried: a status page without status fields, an HTTP 404, and a
     * port with no server. Only the first two reach a server, hence the 2 requests.
     */
    @Test
    public void aStreamThatAnswersBadlyIsRememberedAndTheUserTold() throws Exception {
        HttpServer server = serve(200, "<html><body>no status here</body></html>");
        HttpServer failing = serve(404, "");
        Audio377509 screen = launch();
        give(item(url(server, "/"), "Radio", AudioItem.Type.STREAM),
                item(url(failing, "/"), "Other", AudioItem.Type.STREAM),
                item("http://127.0.0.1:1/", "Gone", AudioItem.Type.STREAM));
        for (int row = 0; row < 3; row++) {
            pick(screen, row, 6);
            awaitTrackInfo(screen);
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            // The progress dialog is still the latest dialog, so no info dialog was shown for a
            // failure.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        }
        assertEquals(2, requests.get());
        // the last bad reply (HTTP 404) is not asked again: the title alone is shown
        ShadowToast.reset();
        pick(screen, 1, 6);
        idle();
        assertEquals(2, requests.get());
        assertEquals("Other", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));
        assertNull(ShadowToast.getLatestToast());
        // an unreachable server is no bad reply: it is asked again
        pick(screen, 2, 6);
        // A lookup task exists again, which shows that the unreachable stream was not remembered
        // as a bad reply.
        assertNotNull(screen.metadataTask);
        awaitTrackInfo(screen);
        server.stop(0);
        failing.stop(0);
    }

    /**
     * An asset that is not in the app's assets gets a dialog built from the item's own fields, and
     * no lookup task is started.
     */
    @Test
    public void trackInfoForAMissingAssetShowsTheTitleAlone() {
        Audio377509 screen = launch();
        AudioItem missing = new AudioItem("missing.wav", "Missing", "Not shipped", AudioItem.Type.ASSET);
        give(missing);
        pick(screen, 0, 6);
        idle();
        assertEquals("Missing", dialogText(R.id.title_text));
        assertEquals("Not shipped", dialogText(R.id.description_text));
        assertNull(screen.metadataTask);
    }

    @Test
    public void ringtoneAsksWriteSettingsThenStorageThenSetsTheSound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With the write-settings op refused, picking a ringtone first shows an explanation dialog
        // whose positive button opens the system settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        // Registers MediaProvider under the "media" authority, so the service's MediaStore insert
        // reaches it.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        List<String> replies = new ArrayList<>();
        // Collects each RINGTONE_SET broadcast; the test expects exactly one.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction());
            }
        }, new IntentFilter("com.cyvinia.lelepons.SetRingtoneService.RINGTONE_SET"));
        Audio377509 screen = launch();
        pick(screen, 0, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Returning from settings with the op now allowed moves the flow on to asking for storage.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(STORAGE);
        // Request code 1 belongs to the ringtone action picked from group 1.
        screen.onRequestPermissionsResult(1, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // SetRingtoneService is run synchronously with the very intent the screen started, since
        // started services are only queued here.
        Robolectric.buildIntentService(SetRingtoneService.class, startedTo(SetRingtoneService.class))
                .create().handleIntent();
        idle();
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "tone1.wav");
        // The copy in the public ringtones directory must have the asset's full length.
        assertEquals(screen.getAssets().openFd("Audio377509/playlist_844564_679314_377509/tone1.wav").getLength(),
                copy.length());
        assertEquals(copy.getPath(), MediaProvider.values.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(MediaProvider.values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The default ringtone uri ends in id 7, the id MediaProvider.insert returns.
        assertEquals(7, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)));
        assertEquals(Arrays.asList("com.cyvinia.lelepons.SetRingtoneService.RINGTONE_SET"), replies);
    }

    /**
     * Each refusal path is checked in turn and none starts the ringtone service: a negative answer
     * in the write-settings dialog, a denied storage request (code 2, the notification sound), a
     * live stream (group 3, alarm sound), and storage that is not mounted.
     */
    @Test
    public void soundsAreNotSetWhenRefusedOrForAStreamOrWithoutStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        Audio377509 screen = launch();
        // write settings refused
        pick(screen, 0, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
        // storage refused
        writeSettings(AppOpsManager.MODE_ALLOWED);
        pick(screen, 0, 2);
        screen.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(startedTo(SetRingtoneService.class));
        // a live stream
        shadowOf(app).grantPermissions(STORAGE);
        give(item("http://127.0.0.1:1/", "Radio", AudioItem.Type.STREAM));
        pick(screen, 0, 3);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // no storage
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(screen, 0, 2);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage,
                screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        assertNull(startedTo(SetRingtoneService.class));
    }

    /**
     * The menu entries are built while row 1 exists, and then the playlist is replaced by a single
     * track. Acting on them afterwards only shows the could-not-get-item toast: no share activity
     * is started and no ringtone service is queued.
     */
    @Test
    public void aMenuEntryForATrackNoLongerThereIsRefused() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(STORAGE);
        Audio377509 screen = launch();
        MenuItem share = menuEntry(screen, 1, 4);
        MenuItem ringtone = menuEntry(screen, 1, 1);
        give(item("http://127.0.0.1:1/a.mp3", "Only", AudioItem.Type.URL));
        screen.onContextItemSelected(share);
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        screen.onContextItemSelected(ringtone);
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNull(startedTo(SetRingtoneService.class));
    }

    /**
     * Artist, album and year go in parentheses with empty ones left out: "Song (A, 1999)" and
     * "Song (B)". An empty title falls back to the uri, and a stream adds its uri after the title.
     */
    @Test
    public void theSharedTextLeavesOutEmptyFields() {
        Audio377509 screen = launch();
        AudioItem artistAndYear = item("a.mp3", "Song", AudioItem.Type.URL);
        artistAndYear.artist = "A";
        artistAndYear.year = "1999";
        AudioItem albumOnly = item("b.mp3", "Song", AudioItem.Type.URL);
        albumOnly.album = "B";
        give(artistAndYear, albumOnly, item("http://host/c.mp3", "", AudioItem.Type.URL),
                item("http://host:8000/", "Radio", AudioItem.Type.STREAM));
        String[] expected = {"Song (A, 1999)", "Song (B)", "http://host/c.mp3", "Radio http://host:8000/"};
        for (int row = 0; row < expected.length; row++) {
            pick(screen, row, 4);
            assertEquals("Listening to " + expected[row], sharedText(screen));
        }
    }

    @Test
    public void remoteTracksAreDownloadedCancelledDeletedAndSkippedToStartThroughTheCache() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio377509 screen = launch();
        String uri = "http://127.0.0.1:1/song.mp3";
        give(item(uri, "Song", AudioItem.Type.URL), item("http://127.0.0.1:1/later.mp3", "Later", AudioItem.Type.URL));
        // Cancel (13) and delete (19) are not offered before any download.
        assertNull(menuEntry(screen, 0, 13));
        assertNull(menuEntry(screen, 0, 19));
        // download and play
        pick(screen, 0, 11);
        Intent fetch = startedTo(FileDownloader.class);
        assertEquals(uri, fetch.getStringExtra("com.cyvinia.lelepons.extra.FROM_URI"));
        PendingIntent autoplay = fetch.getParcelableExtra("com.cyvinia.lelepons.extra.AUTOPLAY_INTENT");
        Intent play = shadowOf(autoplay).getSavedIntent();
        assertEquals("com.cyvinia.lelepons.audio.action.PLAY", play.getAction());
        assertEquals(0, play.getIntExtra("com.cyvinia.lelepons.extra.TRACK_INDEX", -1));
        // download only
        pick(screen, 1, 12);
        fetch = startedTo(FileDownloader.class);
        assertEquals("http://127.0.0.1:1/later.mp3", fetch.getStringExtra("com.cyvinia.lelepons.extra.FROM_URI"));
        assertFalse(fetch.getBooleanExtra("com.cyvinia.lelepons.extra.AUTOPLAY", true));
        // a queued download can be cancelled, not started again
        assertNull(menuEntry(screen, 0, 11));
        pick(screen, 0, 13);
        assertEquals("com.cyvinia.lelepons.FileDownloader.action.CANCEL", startedTo(FileDownloader.class).getAction());
        // a finished one can be deleted
        File file = new File(cache.getCachePath(uri));
        // A fake three-byte file marked as downloaded makes the cache entry deletable.
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        cache.setDownloaded(uri, true);
        pick(screen, 0, 19);
        // Deletion finishes off the main thread, so the test polls for up to 100 × 20 ms = 2 s.
        for (int i = 0; i < 100 && cache.isInCache(uri); i++) {
            Thread.sleep(20);
            idle();
        }
        assertFalse(file.exists());
        assertFalse(cache.isInCache(uri));
        // skip to start for the track the player holds
        pick(screen, 0, 14);
        toPlayer();
        player.seekTo(20000);
        cache.setProgress(uri, 20000);
        pick(screen, 0, 18);
        idle();
        // Below 1000 ms rather than exactly 0, to allow for playback time that passes before the
        // check.
        assertTrue(player.getCurrentPosition() < 1000);
        assertEquals(0, cache.getCacheItem(uri).progress);
    }

    /**
     * The foreground notification's content intent targets this screen, and a screen built from it
     * shows the track that is playing and the pause button.
     */
    @Test
    public void thePlayerNotificationReopensTheScreenOfThePlayingPlaylist() {
        Audio377509 screen = launch();
        list(screen).getChildAt(1).performClick();
        toPlayer();
        Notification notification = shadowOf(player).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio377509.class.getName(), open.getComponent().getClassName());
        Audio377509 reopened = Robolectric.buildActivity(Audio377509.class, open).setup().get();
        idle();
        assertEquals("Tone E", text(reopened, R.id.track_title));
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.pause).getVisibility());
    }

    /**
     * Fields after the sixth are joined back with commas, so the title keeps its comma. A first
     * field that is not a number makes parse return null.
     */
    @Test
    public void streamMetadataKeepsACommaInTheTitleAndRefusesAFieldThatIsNoNumber() {
        assertEquals("Artist - Song, Part 2", StreamMetadata.parse(
                "<html><body>12,1,40,100,9,128,Artist - Song, Part 2</body></html>").getSongTitle());
        assertNull(StreamMetadata.parse("<html><body>x,1,40,100,9,128,Song</body></html>"));
    }
}
