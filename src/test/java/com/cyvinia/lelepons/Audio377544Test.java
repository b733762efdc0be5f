/*
 * Drives the Audio377544 screen, whose playlist comes from a playlist manager service that loads a
 * saved copy or expands the playlist and saves it. step() drains the started-service queue and
 * runs each intent: manager intents are handled synchronously and recorded by action, player
 * intents go to the bound AudioService, and all others are kept for sentTo to inspect. deliver()
 * repeats step() until nothing new is queued, so chains such as LOAD, then a failure, then EXPAND
 * complete within one call. Each screen's controller is kept so tearDown can close every screen
 * and then destroy the services, leaving LocalBroadcastManager clear for the next test.
 */
package com.cyvinia.lelepons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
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
 * The Audio377544 screen, started from the launcher, with its playlist manager run and the player
 * and cache services bound. Its list is expandable: it loads, or expands and saves, through the
 * manager.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio377544Test {
    private static final String NL = System.getProperty("line.separator");
    /**
     * Prefix of the manager's actions and broadcasts; step strips it so managerActions holds
     * entries like "action.LOAD".
     */
    private static final String MANAGER = "com.cyvinia.lelepons.Audio377544.PlaylistManager.";
    private Application app;
    /**
     * Controllers are kept so tearDown can destroy both services.
     */
    private ServiceController<AudioService> playerController;
    private ServiceController<AudioCacheService> cacheController;
    private AudioService player;
    private AudioCacheService cache;
    /**
     * Every launched screen, so close() can take each through its stop and destroy lifecycle.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /** The manager actions run so far, and the intents for services other than the two run here. */
    private final List<String> managerActions = new ArrayList<>();
    /**
     * Intents for services other than the manager and player, in the order sent; sentTo removes
     * them as they are matched.
     */
    private final List<Intent> others = new ArrayList<>();
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Set by serve and stopped in tearDown, so a test starts at most one server.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Storage is mounted by default; single tests unmount it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        // The manager's current playlist is set through a static method, so it is cleared so that
        // one test's playlist is not seen by the next.
        Audio377544_PlaylistManager.setCurrentPlaylist(null);
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        ComponentName cacheName = new ComponentName(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, AudioCacheService.class), cacheName, cache.onBind(new Intent()));
        // Both ways of binding the cache return a binder from this one service instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(
                "com.cyvinia.lelepons.AudioCache.action.START", null, app, AudioCacheService.class),
                cacheName, cache.onBind(new Intent()));
        playerController = Robolectric.buildService(AudioService.class).create();
        player = playerController.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(
                "com.cyvinia.lelepons.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), player.onBind(new Intent()));
        idle();
    }

    /** LocalBroadcastManager outlives a test: the screens and services leave it. */
    @After
    public void tearDown() {
        // Screens close first, while the services they are bound to still exist.
        close();
        playerController.destroy();
        cacheController.destroy();
        if (server != null) {
            server.stop(0);
        }
    }

    /** Closes the open screens, as leaving them does. */
    private void close() {
        for (ActivityController<?> screen : screens) {
            // Runs the same lifecycle as a user leaving each screen.
            screen.pause().stop().destroy();
        }
        screens.clear();
        // Runs whatever the closing screens sent, such as intents to the manager or player.
        deliver();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen as the launcher's second entry does. */
    private Audio377544 launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Index 1 is the launcher's second entry.
        shadowOf((ListView) main.findViewById(R.id.screen_list)).performItemClick(1);
        ActivityController<Audio377544> controller =
                Robolectric.buildActivity(Audio377544.class, shadowOf(main).getNextStartedActivity());
        screens.add(controller);
        // setup() runs create, start and resume; the idle then lets the bindings and the first
        // manager intent be queued.
        controller.setup();
        idle();
        return controller.get();
    }

    /** Opens the screen and lets its manager list the tracks. */
    private Audio377544 listed() {
        Audio377544 screen = launch();
        // Runs the manager's LOAD, and an EXPAND if the load fails, so the screen is listed.
        deliver();
        return screen;
    }

    /**
     * Runs the intents sent so far, as the system would: the manager's are handled, the player's
     * started. Returns whether there was one.
     */
    private boolean step() {
        // Collects the whole queue first, so intents sent while these are handled wait for the
        // next step.
        List<Intent> intents = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            intents.add(intent);
        }
        for (Intent intent : intents) {
            String name = intent.getComponent().getClassName();
            if (name.equals(Audio377544_PlaylistManager.class.getName())) {
                managerActions.add(intent.getAction().substring(MANAGER.length()));
                // The manager is an IntentService; each intent is handled synchronously in a fresh
                // instance.
                Robolectric.buildIntentService(Audio377544_PlaylistManager.class, intent).create().handleIntent();
            } else if (name.equals(AudioService.class.getName())) {
                player.onStartCommand(intent, 0, 1);
            } else {
                others.add(intent);
            }
            // Idling after each intent lets its broadcasts reach the screen before the next intent
            // runs.
            idle();
        }
        // True when any intent ran; handling may have queued more, which is why deliver loops.
        return !intents.isEmpty();
    }

    private void deliver() {
        // Repeats until a step finds the queue empty.
        while (step()) {
        }
    }

    private Intent sentTo(Class<?> service) {
        // Delivers first, so intents still queued are sorted into others before the search.
        deliver();
        for (Intent intent : others) {
            if (service.getName().equals(intent.getComponent().getClassName())) {
                // Removing the match means a later call finds the next intent for that service;
                // returning at once ends the iteration right after the removal.
                others.remove(intent);
                return intent;
            }
        }
        return null;
    }

    private static View row(Audio377544 screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Each lookup measures and lays out the list again, so rows added by a new playlist become
        // children.
        list.measure(0, 0);
        list.layout(0, 0, 360, 640);
        return list.getChildAt(position);
    }

    private static int rows(Audio377544 screen) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // Before the first load there is no adapter, counted as 0 rows.
        return (adapter == null) ? 0 : adapter.getItemCount();
    }

    private static String rowTitle(Audio377544 screen, int position) {
        return ((TextView) row(screen, position).findViewById(R.id.audio_row_title)).getText().toString();
    }

    private static String text(Audio377544 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static MenuItem refresh(Audio377544 screen) {
        // Its expanded action view serves as the spinner shown while the manager expands.
        return shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
    }

    /** A playlist of this screen, handed over as its playlist manager does after a load. */
    private void give(AudioItem... items) {
        Playlist playlist = new Playlist(new ArrayList<>(Arrays.asList(items)));
        playlist.id = playlist.ownerClassName = Audio377544.class.getName();
        playlist.folder = "Audio377544/playlist_844564_679314_377544";
        Audio377544_PlaylistManager.setCurrentPlaylist(playlist);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(MANAGER + "broadcast.PLAYLIST_LOADED"));
        idle();
        // Runs anything the screen sent in response to the new playlist.
        deliver();
    }

    private static AudioItem item(String uri, String title, AudioItem.Type type) {
        return new AudioItem(uri, title, "", type);
    }

    /** Long-presses a row and picks the entry of the given group; null when the menu lacks it. */
    private MenuItem pick(Audio377544 screen, int position, int group) {
        MenuItem item = menuEntry(screen, position, group);
        // Unlike the other screen's test, a missing entry is not a failure here: nothing is
        // selected and null is returned.
        if (item != null) {
            screen.onContextItemSelected(item);
            idle();
        }
        return item;
    }

    private static MenuItem menuEntry(Audio377544 screen, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static List<Integer> groups(Audio377544 screen, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // All group ids of the row's menu, in menu order, so tests can check which actions are
        // offered.
        row(screen, position).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    private static String sharedText(Audio377544 screen) {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The write-settings request the screen started, if any. */
    private static Intent settingsRequest(Audio377544 screen) {
        // Pops started-for-result intents until one has the write-settings action; any other
        // intent found on the way is consumed.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(screen).getNextStartedActivityForResult()) != null; ) {
            if ("android.settings.action.MANAGE_WRITE_SETTINGS".equals(next.intent.getAction())) {
                return next.intent;
            }
        }
        return null;
    }

    private static String dialogText(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    /** Waits for the screen's track info lookup, if still running, and lets its result in. */
    private static void awaitTrackInfo(Audio377544 screen) throws Exception {
        // Null when no lookup is running, for example when the result was already delivered or no
        // lookup was started.
        TrackInfoTask<?, ?> task = screen.trackInfoTask;
        if (task != null) {
            task.get(10, TimeUnit.SECONDS);
        }
        idle();
        // A second idle runs work posted while the first one ran.
        idle();
    }

    /** Serves one reply at every path and counts the requests. */
    private String serve(String type, String body) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Each test picks the content type: text/html for a status page, audio/mpeg for a
            // download.
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Returns the base url with the chosen port; tests append their own path.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * With no saved copy, the first step runs only LOAD and the spinner is on. The load fails, so
     * the screen has the manager expand, which lists both tones, sets the status to SAVED and
     * writes Audio377544_playlist.json. A second screen then loads that copy and no EXPAND runs.
     */
    @Test
    public void listsItsTracksByExpandingAndSavingThenFromTheSavedCopy() {
        Audio377544 screen = launch();
        // no saved copy: the load fails and the screen has the manager expand, with the spinner on
        assertTrue(step());
        assertEquals(Arrays.asList("action.LOAD"), managerActions);
        assertTrue(refresh(screen).isActionViewExpanded());
        deliver();
        assertEquals("action.EXPAND", managerActions.get(1));
        assertFalse(refresh(screen).isActionViewExpanded());
        assertEquals(2, rows(screen));
        assertEquals("Tone A", rowTitle(screen, 0));
        assertEquals("Tone E", rowTitle(screen, 1));
        assertEquals(PlaylistStatus.SAVED, Audio377544_PlaylistManager.getStatus(app));
        assertTrue(new File(app.getFilesDir(), "Audio377544_playlist.json").exists());
        // a new screen loads the fresh saved copy and expands nothing
        close();
        managerActions.clear();
        Audio377544 again = listed();
        assertEquals("action.LOAD", managerActions.get(0));
        assertFalse(managerActions.contains("action.EXPAND"));
        assertEquals(2, rows(again));
        assertEquals("Tone E", rowTitle(again, 1));
        assertFalse(refresh(again).isActionViewExpanded());
    }

    /**
     * Seeking to 5000 ms shows "0:05". While paused, the current time toggles within 500 ms, and
     * after play it is visible again.
     */
    @Test
    public void tappingATrackPlaysItAndTheControlsFollowTheService() {
        Audio377544 screen = listed();
        row(screen, 0).performClick();
        deliver();
        assertTrue(player.isPlaying());
        assertEquals("Tone A", text(screen, R.id.track_title));
        assertEquals("1:05", text(screen, R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        idle();
        assertEquals(5000, player.getCurrentPosition());
        assertEquals("0:05", text(screen, R.id.time_current));
        // pause: play shows and the time blinks
        screen.findViewById(R.id.pause).performClick();
        deliver();
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown != time.getVisibility());
        screen.findViewById(R.id.play).performClick();
        deliver();
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        screen.findViewById(R.id.next).performClick();
        deliver();
        assertEquals("Tone E", text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        deliver();
        assertEquals("Tone A", text(screen, R.id.track_title));
    }

    /**
     * Repeat all is set from the menu and row 0 starts. Idling 66 s, past the 65 s duration, lets
     * the first track end after the screen has closed. The player then holds index 1, and a new
     * screen marks that row and reads shuffle and repeat all back into its menu.
     */
    @Test
    public void shuffleAndRepeatCycleReachTheServiceAndSurviveARestart() {
        Audio377544 screen = listed();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        row(screen, 0).performClick();
        deliver();
        // the first track ends after the screen is left; a new screen reads the modes back and
        // marks the track that plays now
        close();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(66));
        deliver();
        Audio377544 again = listed();
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertTrue(player.isPlaying());
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, row(again, 1).findViewById(R.id.audio_row_current).getVisibility());
    }

    /**
     * Refresh turns the spinner on and sends EXPAND; once the manager is done, the spinner stops
     * and both rows remain.
     */
    @Test
    public void menuSharesStopsGoesToTheCurrentTrackAndRefreshExpandsAgain() {
        Audio377544 screen = listed();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to " + screen.getString(R.string.app_name), sharedText(screen));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        row(screen, 1).performClick();
        deliver();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone E", sharedText(screen));
        shadowOf(screen).clickMenuItem(R.id.stop);
        deliver();
        assertTrue(player.isStopped());
        // refresh: the spinner runs while the manager expands again
        managerActions.clear();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh(screen).isActionViewExpanded());
        deliver();
        assertEquals("action.EXPAND", managerActions.get(0));
        assertFalse(refresh(screen).isActionViewExpanded());
        assertEquals(2, rows(screen));
    }

    /**
     * An ERROR broadcast whose STATUS extra is ERROR_EXPANDING turns the spinner off.
     */
    @Test
    public void aFailedExpansionStopsTheSpinner() {
        Audio377544 screen = listed();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh(screen).isActionViewExpanded());
        Intent error = new Intent(MANAGER + "broadcast.ERROR");
        error.putExtra("com.cyvinia.lelepons.PlaylistManager.extra.STATUS", PlaylistStatus.ERROR_EXPANDING.name());
        LocalBroadcastManager.getInstance(app).sendBroadcast(error);
        idle();
        assertFalse(refresh(screen).isActionViewExpanded());
    }

    @Test
    public void trackInfoShowsAStreamsShoutcastStatus() throws Exception {
        String url = serve("text/html", "<html><body>5,1,10,100,4,128,Some Song</body></html>");
        Audio377544 screen = listed();
        give(item(url + "/;stream.mp3", "Radio", AudioItem.Type.STREAM));
        pick(screen, 0, 6);
        awaitTrackInfo(screen);
        assertEquals("Radio" + NL + NL + "Some Song", dialogText(R.id.title_text));
        assertEquals("Online" + NL + "Listeners: 5 (4 unique)" + NL + "Peak listeners: 10" + NL
                + "Max listeners: 100" + NL + "Bitrate: 128 kbps", dialogText(R.id.shoutcast_text));
        assertNull(dialogText(R.id.artist_text));
        // The screen clears its task reference once the result is in.
        assertNull(screen.trackInfoTask);
    }

    @Test
    public void aStreamThatAnswersBadlyIsRememberedAndTheUserTold() throws Exception {
        String url = serve("text/html", "<html><body>no status here</body></html>");
        Audio377544 screen = listed();
        give(item(url + "/", "Radio", AudioItem.Type.STREAM));
        pick(screen, 0, 6);
        awaitTrackInfo(screen);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Dialog 3, the progress dialog this screen builds in onCreateDialog(3), is gone after the
        // failure.
        assertNull(shadowOf(screen).getDialogById(3));
        // asked again: no request, the title alone
        pick(screen, 0, 6);
        idle();
        // Still 1: the remembered bad reply is not requested again.
        assertEquals(1, requests.get());
        assertEquals("Radio", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));
    }

    @Test
    public void ringtoneAsksWriteSettingsThenStorageThenSetsTheSound() {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // The same op as in the other test, set here by its int code rather than its string name.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        Audio377544 screen = listed();
        // Group 3 on row 1 is the alarm sound for Tone E.
        pick(screen, 1, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = settingsRequest(screen);
        assertNotNull(settings);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // -1 is Activity.RESULT_OK.
        shadowOf(screen).receiveResult(settings, -1, null);
        // Request code 3 belongs to the alarm action, matching group 3.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 0 is PackageManager.PERMISSION_GRANTED.
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        Intent set = sentTo(SetRingtoneService.class);
        // 4 is RingtoneManager.TYPE_ALARM; the item sent is the row's track.
        assertEquals(4, set.getIntExtra("com.cyvinia.lelepons.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Tone E", ((AudioItem) set.getParcelableExtra("com.cyvinia.lelepons.SetRingtoneService.AUDIO_ITEM")).title);
        // with both granted, a notification sound is set at once
        pick(screen, 0, 2);
        // With both permissions held, nothing is asked. Group 2 sends type 2,
        // RingtoneManager.TYPE_NOTIFICATION.
        assertEquals(2, sentTo(SetRingtoneService.class).getIntExtra("com.cyvinia.lelepons.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    /**
     * Each refusal leaves nothing sent: a negative answer in the write-settings dialog starts no
     * settings screen, and a storage denial (-1 is PERMISSION_DENIED) sends nothing. Unmounted
     * storage and a live stream each show their toast, naming the alarm or notification sound.
     */
    @Test
    public void ringtoneRefusalsLiveStreamsAndMissingStorageSetNothing() {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        Audio377544 screen = listed();
        // write settings refused
        pick(screen, 0, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(settingsRequest(screen));
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // storage refused
        pick(screen, 0, 3);
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        assertNull(sentTo(SetRingtoneService.class));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pick(screen, 0, 3);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage,
                screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        give(item("http://127.0.0.1:1/", "Radio", AudioItem.Type.STREAM));
        pick(screen, 0, 2);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream,
                screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        assertNull(sentTo(SetRingtoneService.class));
    }

    /**
     * The shared text shows empty fields left out, an empty title replaced by the uri, and a
     * stream's uri after its title.
     */
    @Test
    public void sharedTextLeavesOutEmptyFieldsAndFallsBackToTheUri() {
        Audio377544 screen = listed();
        AudioItem song = item("http://127.0.0.1:1/song.mp3", "Song", AudioItem.Type.URL);
        song.album = "Album";
        song.year = "1999";
        AudioItem artist = item("http://127.0.0.1:1/b.mp3", "B", AudioItem.Type.URL);
        artist.artist = "Artist";
        artist.year = "2001";
        AudioItem untitled = item("http://127.0.0.1:1/c.mp3", "", AudioItem.Type.URL);
        AudioItem radio = item("http://127.0.0.1:1/", "Radio", AudioItem.Type.STREAM);
        give(song, artist, untitled, radio);
        pick(screen, 0, 4);
        assertEquals("Listening to Song (Album, 1999)", sharedText(screen));
        pick(screen, 1, 4);
        assertEquals("Listening to B (Artist, 2001)", sharedText(screen));
        pick(screen, 2, 4);
        assertEquals("Listening to http://127.0.0.1:1/c.mp3", sharedText(screen));
        pick(screen, 3, 4);
        assertEquals("Listening to Radio http://127.0.0.1:1/", sharedText(screen));
        // a menu entry for a track no longer in the list
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // An item added to a bare builder carries no row menu info, so the screen cannot find its
        // track and shows the error toast.
        screen.onContextItemSelected(menu.add(4, 9, 0, "Share"));
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void remoteTrackDownloadsCancelsDeletesAndSkipsToStartThroughTheCache() throws Exception {
        String url = serve("audio/mpeg", "not really audio") + "/song.mp3";
        Audio377544 screen = listed();
        give(item(url, "Song", AudioItem.Type.URL));
        // Before any download, download and play (11), download only (12) and play (14) are
        // offered.
        assertTrue(groups(screen, 0).containsAll(Arrays.asList(11, 12, 14)));
        pick(screen, 0, 12);
        Intent download = sentTo(FileDownloader.class);
        assertEquals(url, download.getStringExtra("com.cyvinia.lelepons.extra.FROM_URI"));
        // queued: cancel is offered instead
        assertTrue(groups(screen, 0).contains(13));
        assertFalse(groups(screen, 0).contains(12));
        pick(screen, 0, 13);
        assertEquals("com.cyvinia.lelepons.FileDownloader.action.CANCEL", sentTo(FileDownloader.class).getAction());
        // downloaded: delete is offered and removes the file
        Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent();
        idle();
        assertTrue(cache.isInCache(url));
        File file = new File(cache.getCachePath(url));
        assertTrue(file.exists());
        pick(screen, 0, 19);
        // Deletion finishes off the main thread; the test polls for up to 500 × 10 ms = 5 s.
        for (int i = 0; i < 500 && file.exists(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertFalse(file.exists());
        // download and play: the download carries the player's intent for this track
        pick(screen, 0, 11);
        Intent play = shadowOf((PendingIntent) sentTo(FileDownloader.class)
                .getParcelableExtra("com.cyvinia.lelepons.extra.AUTOPLAY_INTENT")).getSavedIntent();
        assertEquals("com.cyvinia.lelepons.audio.action.PLAY", play.getAction());
        // The play intent names the screen's class as its playlist id, the same value give() uses.
        assertEquals(Audio377544.class.getName(), play.getStringExtra("com.cyvinia.lelepons.extra.PLAYLIST_ID"));
    }

    /**
     * Both tracks are downloaded, then b's file is deleted behind the cache's back. Restarting and
     * resuming the screen drops b's entry within the polling time and keeps a's.
     */
    @Test
    public void aScreenComingBackKeepsCachedTracksWhoseFileIsThereAndDropsTheOthers() throws Exception {
        String url = serve("audio/mpeg", "not really audio");
        Audio377544 screen = listed();
        give(item(url + "/a.mp3", "A", AudioItem.Type.URL), item(url + "/b.mp3", "B", AudioItem.Type.URL));
        for (int position = 0; position < 2; position++) {
            pick(screen, position, 12);
            Robolectric.buildIntentService(FileDownloader.class, sentTo(FileDownloader.class)).create().handleIntent();
            idle();
        }
        assertTrue(cache.isInCache(url + "/a.mp3"));
        assertTrue(new File(cache.getCachePath(url + "/b.mp3")).delete());
        screens.get(0).pause().stop().restart().resume();
        for (int i = 0; i < 500 && cache.isInCache(url + "/b.mp3"); i++) {
            Thread.sleep(10);
            idle();
        }
        assertFalse(cache.isInCache(url + "/b.mp3"));
        assertTrue(cache.isInCache(url + "/a.mp3"));
    }

    /**
     * While row 0 plays, play (14) is not offered. Pause (16), resume (15), skip to start (18) and
     * stop (17) act on the player; skip to start is checked right after pick's idle, with no
     * deliver. After the stop, play is the last entry again.
     */
    @Test
    public void longPressOnThePlayingTrackPausesResumesSkipsToStartAndStops() {
        Audio377544 screen = listed();
        row(screen, 0).performClick();
        deliver();
        assertFalse(groups(screen, 0).contains(14));
        pick(screen, 0, 16);
        deliver();
        assertTrue(player.isPaused());
        pick(screen, 0, 15);
        deliver();
        assertTrue(player.isPlaying());
        player.seekTo(5000);
        idle();
        pick(screen, 0, 18);
        assertEquals(0, player.getCurrentPosition());
        pick(screen, 0, 17);
        deliver();
        assertTrue(player.isStopped());
        assertEquals(Arrays.asList(14), groups(screen, 0).subList(groups(screen, 0).size() - 1, groups(screen, 0).size()));
    }

    @Test
    public void trackInfoShowsAnAssetsTagsOrItsTitleAloneWhenItCantBeOpened() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        Audio377544 screen = listed();
        ShadowMediaMetadataRetriever.addMetadata("asset@" + screen.getAssets()
                        .openFd("Audio377544/playlist_844564_679314_377544/tone2.wav").getStartOffset(),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        List<Runnable> lookups = new ArrayList<>();
        // Lookups are collected instead of run, so the screen can be recreated while one is still
        // pending.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        pick(screen, 1, 6);
        // turned while the lookup runs: the platform prepares the restored progress dialog before
        // the saved playlist is read again (the host keeps no managed dialogs, so that call is made here)
        screen = (Audio377544) screens.get(0).recreate().get();
        screen.onPrepareDialog(3, screen.onCreateDialog(3));
        // The pending lookup runs only after the recreation, and its result must reach the new
        // screen.
        lookups.forEach(Runnable::run);
        awaitTrackInfo(screen);
        assertEquals("Tone E", dialogText(R.id.title_text));
        assertEquals("2024", dialogText(R.id.year_text));
        assertNull(dialogText(R.id.artist_text));
        assertNull(screen.trackInfoTask);
        close();
        screen = listed();
        AudioItem missing = new AudioItem("missing.wav", "Missing", "Not shipped", AudioItem.Type.ASSET);
        give(missing);
        pick(screen, 0, 6);
        assertEquals("Missing", dialogText(R.id.title_text));
        assertEquals("Not shipped", dialogText(R.id.description_text));
        // A missing asset gets no lookup, so no item is left waiting for one.
        assertNull(screen.pendingTrackItem);
    }

    /**
     * The notification's content intent opens this screen and carries fromNotification set to
     * true.
     */
    @Test
    public void theNotificationReopensTheScreenThatOwnsThePlayingPlaylist() {
        Audio377544 screen = listed();
        row(screen, 0).performClick();
        deliver();
        Notification notification = shadowOf(player).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio377544.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }
}
