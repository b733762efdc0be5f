/*
 * Exercises the audio cache service under Robolectric by sending it the same action intents the
 * app uses, with audio served from an in-process HTTP server on a free port. Each test starts the
 * service, takes the intents it started for FileDownloader, AudioCacheSaver, AudioCacheLoader or
 * AudioCacheUpdater off the shadow application, and runs them by hand. It then idles the main
 * looper so local broadcasts reach the receiver. The receiver records each action, shortened, in
 * events and the whole intent in replies, and assertions check their order together with cache
 * state and files on disk.
 */
package com.cyvinia.lelepons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The audio cache, driven by the intents the audio screens send, against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix for extra keys, so X + "FROM_URI" is the full key carried by intents to and from the
	 * service.
	 */
	private static final String X = "com.cyvinia.lelepons.extra.";
	/**
	 * Filled in setUp with (byte) i, so index 300 holds 44; the repeating pattern lets a
	 * byte-by-byte comparison catch a truncated or reordered file.
	 */
	private static final byte[] TRACK = new byte[20000];
	/**
	 * Static, so it keeps counting across tests in the same JVM; the first name handed out is
	 * test_cache_1.dat.
	 */
	private static int files;

	/**
	 * Actions with the "com.cyvinia.lelepons." prefix removed, e.g.
	 * "AudioCache.broadcast.DOWNLOADED"; replies keeps the matching intents in the same order.
	 */
	private final List<String> events = new ArrayList<>();
	private final List<Intent> replies = new ArrayList<>();
	/**
	 * Released by the /slow.mp3 handler once its first 8192 bytes are flushed, so a test can act
	 * mid-download.
	 */
	private final CountDownLatch firstChunkSent = new CountDownLatch(1);
	/**
	 * The /slow.mp3 handler waits on this before writing its second half; tearDown releases it as
	 * well.
	 */
	private final CountDownLatch rest = new CountDownLatch(1);
	private Application app;
	private HttpServer server;
	/**
	 * Every controller ever created, so tearDown destroys services that a test replaced as well as
	 * the current one.
	 */
	private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
	private BroadcastReceiver receiver;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Storage is reported mounted so downloads are allowed; one test later switches it to
		// removed and expects a refusal.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// AsyncTask work runs inline on the calling thread, so it has finished by the time the
		// call or the following idle returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		for (int i = 0; i < TRACK.length; i++) TRACK[i] = (byte) i;
		// Port 0 lets the system pick a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress(0), 0);
		// A thread pool keeps the blocking /slow.mp3 handler from holding up other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/track.mp3", ex -> send(ex, "audio/mpeg", TRACK.length, TRACK.length));
		// A text/html reply of 100 bytes, for the case where the download must end in ERROR.
		server.createContext("/page.mp3", ex -> send(ex, "text/html; charset=utf-8", 100, 100));
		// declares the whole track but the connection drops half way
		server.createContext("/broken.mp3", ex -> send(ex, "audio/mpeg", TRACK.length, 8192));
		// Declares 16384 bytes, sends the first 8192, signals, then waits for rest before sending
		// the second 8192, which repeats the start of TRACK.
		server.createContext("/slow.mp3", ex -> {
			ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
			ex.sendResponseHeaders(200, 16384);
			ex.getResponseBody().write(TRACK, 0, 8192);
			ex.getResponseBody().flush();
			firstChunkSent.countDown();
			try {
				// The await result is ignored: after ten seconds the second half is sent anyway;
				// only an interrupt ends the handler early.
				rest.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				return;
			}
			ex.getResponseBody().write(TRACK, 0, 8192);
			ex.close();
		});
		server.start();
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				events.add(intent.getAction().replace("com.cyvinia.lelepons.", ""));
				replies.add(intent);
			}
		};
		IntentFilter filter = new IntentFilter();
		// With the default category in the filter, broadcasts that carry it still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String event : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
				"ERROR", "CANCELLED", "SAVED", "LOADED"}) {
			filter.addAction("com.cyvinia.lelepons.AudioCache.broadcast." + event);
		}
		for (String event : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED"}) {
			filter.addAction("com.cyvinia.lelepons.FileDownloader.broadcast." + event);
		}
		// Registered before the service is created, so none of its broadcasts are missed.
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		service = newService();
	}

	/** LocalBroadcastManager outlives a test, so every receiver and service is taken off it. */
	@After
	public void tearDown() {
		// Releases a /slow.mp3 handler still waiting, so its thread does not stay blocked for up
		// to ten seconds.
		rest.countDown();
		server.stop(0);
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		for (ServiceController<AudioCacheService> controller : services) controller.destroy();
	}

	private AudioCacheService newService() {
		// create() runs onCreate; the controller is kept so tearDown can destroy it.
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		services.add(controller);
		return controller.get();
	}

	/**
	 * length is the declared Content-Length and sent the bytes actually written; with sent <
	 * length it throws instead of closing, so the reply is cut short.
	 */
	private static void send(HttpExchange ex, String type, int length, int sent) throws java.io.IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, length);
		ex.getResponseBody().write(TRACK, 0, sent);
		if (sent < length) throw new java.io.IOException("dropped");
		ex.close();
	}

	private String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	/** A cache file name of its own for each test, as the map registry outlives a test. */
	private static String newCacheFile() {
		// Pre-increment, so the counter's first value used is 1.
		return "test_cache_" + (++files) + ".dat";
	}

	/**
	 * An explicit intent aimed at AudioCacheService; uri is null for actions such as SAVE_CACHE
	 * and LOAD_CACHE that take no source.
	 */
	private Intent cacheIntent(String action, String uri) {
		Intent intent = new Intent("com.cyvinia.lelepons.AudioCache.action." + action, null, app,
				AudioCacheService.class);
		if (uri != null) intent.putExtra(X + "FROM_URI", uri);
		return intent;
	}

	private void idle() {
		// Runs the tasks queued on the main looper, which is how local broadcasts get delivered.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next started intent for the class; the ones for other services before it are passed over. */
	private Intent next(Class<?> cls) {
		Intent intent;
		// Each call takes one intent off the started-services queue, so intents for other classes
		// are consumed while skipping; null once the queue is empty.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (cls.getName().equals(intent.getComponent().getClassName())) return intent;
		}
		return null;
	}

	private <T extends IntentService> void run(Class<T> cls) {
		Intent intent = next(cls);
		assertNotNull(cls.getSimpleName() + " started", intent);
		// handleIntent runs the IntentService work on the test thread, then idle delivers what it
		// broadcast.
		Robolectric.buildIntentService(cls, intent).create().handleIntent();
		idle();
	}

	private void download(String uri) {
		// Every download goes through startId 1; the FileDownloader intent it starts is run at
		// once.
		service.onStartCommand(cacheIntent("DOWNLOAD", uri), 0, 1);
		run(FileDownloader.class);
	}

	private void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 times at 10 ms, about five seconds, idling each time so broadcasts
		// posted from other threads arrive.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private PendingIntent autoplay() {
		// An immutable broadcast PendingIntent; autoplaySent looks for its action among the
		// broadcasts the application sent.
		return PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
	}

	private boolean autoplaySent() {
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ("test.AUTOPLAY".equals(intent.getAction())) return true;
		}
		return false;
	}

	@Test
	public void downloadFetchesTrackIntoCacheAndSendsAutoplay() throws Exception {
		String uri = url("/track.mp3");
		Intent intent = cacheIntent("DOWNLOAD", uri);
		intent.putExtra(X + "AUTOPLAY", true);
		intent.putExtra(X + "AUTOPLAY_INTENT", autoplay());
		service.onStartCommand(intent, 0, 1);
		// Still QUEUED right after the start command, before any downloader has run.
		assertEquals(CacheItem.DownloadStatus.QUEUED, service.getCacheItem(uri).status);
		run(FileDownloader.class);

		// The downloader's DOWNLOADING must come first, its PROGRESS before its DOWNLOADED, and
		// the cache's DOWNLOADED must be last.
		assertEquals("FileDownloader.broadcast.DOWNLOADING", events.get(0));
		assertTrue(events.indexOf("FileDownloader.broadcast.PROGRESS")
				< events.indexOf("FileDownloader.broadcast.DOWNLOADED"));
		assertTrue(events.indexOf("AudioCache.broadcast.DOWNLOADING") > 0);
		assertEquals("AudioCache.broadcast.DOWNLOADED", events.get(events.size() - 1));
		String path = service.getCachePath(uri);
		// The last reply carries the cache path as TO_PATH.
		assertEquals(path, replies.get(replies.size() - 1).getStringExtra(X + "TO_PATH"));
		assertTrue(path.startsWith(new File(service.cacheMap.getDirectory()).getPath()));
		assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isInCache(uri));
		assertTrue(service.getCacheItem(uri).persistent);
		assertEquals(CacheItem.DownloadStatus.DOWNLOADED, service.getCacheItem(uri).status);
		assertTrue(autoplaySent());

		// The service leaves the foreground once the download ends.
		assertTrue(shadowOf(service).isForegroundStopped());

		// asked again, the file is already there: nothing is fetched, nothing is shown as downloading
		service.onStartCommand(cacheIntent("DOWNLOAD", uri), 0, 2);
		idle();
		assertEquals("AudioCache.broadcast.ALREADY_IN_CACHE", events.get(events.size() - 1));
		// No FileDownloader intent is queued for a track already cached.
		assertNull(next(FileDownloader.class));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void rejectedReplyOrFailedConnectionEndsInErrorWithoutFile() throws Exception {
		int closedPort;
		// The port is bound and then freed, so connecting to it is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// Wrong content type, a path with no handler (the server answers 404), a dropped body, and
		// a refused connection.
		String[] uris = {url("/page.mp3"), url("/missing.mp3"), url("/broken.mp3"),
				"http://localhost:" + closedPort + "/track.mp3"};
		for (String uri : uris) {
			// Cleared for each uri so the ERROR found belongs to this uri; events is not cleared,
			// so the DELETED check below can see any iteration.
			replies.clear();
			download(uri);
			assertTrue(uri, replies.stream().anyMatch(r -> r.getAction().endsWith("AudioCache.broadcast.ERROR")
					&& r.getStringExtra(X + "FILE").contains(uri)));
			assertFalse(replies.stream().anyMatch(r -> r.getAction().endsWith("DOWNLOADED")));
			assertEquals(CacheItem.DownloadStatus.ERROR, service.getCacheItem(uri).status);
			assertFalse(uri, new File(service.getCachePath(uri)).exists());
			assertFalse(service.isInCache(uri));
		}
		// the broken download had written half the file: it is deleted and reported
		assertTrue(events.contains("AudioCache.broadcast.DELETED"));

		// one that fails after the cache file was switched still ends the foreground
		service.setCacheFile(newCacheFile());
		service.onStartCommand(cacheIntent("DOWNLOAD", url("/gone.mp3")), 0, 2);
		Intent fetch = next(FileDownloader.class);
		// The cache file changes between queuing the fetch and running it.
		service.setCacheFile(newCacheFile());
		Robolectric.buildIntentService(FileDownloader.class, fetch).create().handleIntent();
		idle();
		assertTrue(shadowOf(service).isForegroundStopped());

		// without writable storage nothing is started
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// download returns false and starts no downloader when storage is removed.
		assertFalse(service.download(url("/track.mp3")));
		assertNull(next(FileDownloader.class));
	}

	@Test
	public void cancelDownloadEndsInCancelledAndDeletesPartialFile() throws Exception {
		String uri = url("/slow.mp3");
		service.onStartCommand(cacheIntent("DOWNLOAD", uri), 0, 1);
		// One downloader instance is kept so the same service gets both the download intent and
		// the later CANCEL.
		IntentServiceController<FileDownloader> downloader =
				Robolectric.buildIntentService(FileDownloader.class).create();
		downloader.get().onStartCommand(next(FileDownloader.class), 0, 1);
		// Waits until half the body is sent, so the cancel arrives in the middle of the transfer.
		assertTrue(firstChunkSent.await(10, TimeUnit.SECONDS));

		service.cancelDownload(uri);
		Intent cancel = next(FileDownloader.class);
		assertEquals("com.cyvinia.lelepons.FileDownloader.action.CANCEL", cancel.getAction());
		downloader.get().onStartCommand(cancel, 0, 2);
		// Lets the server finish only after the CANCEL was handed to the downloader.
		rest.countDown();

		String path = service.getCachePath(uri);
		// Polled, because the result arrives from the downloader's own thread rather than during a
		// single idle.
		await(() -> service.getCacheItem(uri).status == CacheItem.DownloadStatus.CANCELLED
				&& events.contains("AudioCache.broadcast.DELETED"));
		assertFalse(new File(path).exists());
		assertFalse(events.contains("FileDownloader.broadcast.DOWNLOADED"));
		assertFalse(service.isInCache(uri));
		downloader.destroy();
	}

	@Test
	public void deleteRemovesCachedFileAndIgnoresUnknownUri() throws Exception {
		String uri = url("/track.mp3");
		download(uri);
		String path = service.getCachePath(uri);
		assertTrue(new File(path).exists());

		service.onStartCommand(cacheIntent("DELETE", uri), 0, 2);
		idle();
		assertFalse(new File(path).exists());
		Intent deleted = replies.get(replies.size() - 1);
		assertEquals("com.cyvinia.lelepons.AudioCache.broadcast.DELETED", deleted.getAction());
		// The DELETED reply names both the source uri and the removed path.
		assertEquals(uri, deleted.getStringExtra(X + "FROM_URI"));
		assertEquals(path, deleted.getStringExtra(X + "TO_PATH"));
		assertFalse(service.isInCache(uri));

		// the service goes away before the delete ends
		download(uri);
		service.onStartCommand(cacheIntent("DELETE", uri), 0, 4);
		// Destroys the current service after it got DELETE but before idle, so the DELETED
		// broadcast comes after destroy.
		services.remove(0).destroy();
		idle();
		assertEquals("com.cyvinia.lelepons.AudioCache.broadcast.DELETED", replies.get(replies.size() - 1).getAction());
		service = newService();

		// Deleting an unknown uri sends no broadcast and creates no entry.
		int seen = events.size();
		service.onStartCommand(cacheIntent("DELETE", url("/other.mp3")), 0, 3);
		idle();
		assertEquals(seen, events.size());
		assertFalse(service.hasEntry(url("/other.mp3")));
	}

	@Test
	public void saveThenLoadBringsTheSameEntriesBack() throws Exception {
		String name = newCacheFile();
		String uri = url("/track.mp3");
		service.setCacheFile(name);
		download(uri);
		// the download changed the map, so it was saved once the download ended
		run(AudioCacheSaver.class);
		assertTrue(events.contains("AudioCache.broadcast.SAVED"));
		events.clear();
		// Changing progress alters the map, so the explicit SAVE_CACHE has something to write.
		service.setProgress(uri, 1234);
		service.onStartCommand(cacheIntent("SAVE_CACHE", null), 0, 2);
		run(AudioCacheSaver.class);
		assertTrue(events.contains("AudioCache.broadcast.SAVED"));

		// a new process: the map is read back from the file
		String path = service.getCachePath(uri);
		services.remove(0).destroy();
		// Drops the registered map for this name, so the new service has to read it back from the
		// file.
		AudioCacheService.registerMap(name, null);
		AudioCacheService fresh = newService();
		fresh.setCacheFile(name);
		run(AudioCacheLoader.class);
		assertTrue(events.contains("AudioCache.broadcast.LOADED"));
		CacheItem item = fresh.getCacheItem(uri);
		assertTrue(item.persistent);
		assertEquals(path, item.path);
		assertEquals(CacheItem.DownloadStatus.DOWNLOADED, item.status);
		assertEquals(1234, item.progress);

		// LOAD_CACHE reads the current file again over what changed in memory
		fresh.setStatus(uri, CacheItem.DownloadStatus.NONE);
		fresh.onStartCommand(cacheIntent("LOAD_CACHE", null), 0, 1);
		run(AudioCacheLoader.class);
		assertEquals(CacheItem.DownloadStatus.DOWNLOADED, fresh.getCacheItem(uri).status);

		// a change made while a save runs is not taken as saved
		shadowOf(app).clearStartedServices();
		fresh.onStartCommand(cacheIntent("SAVE_CACHE", null), 0, 2);
		// The saver's work runs directly on the test thread; the status change comes after it ran
		// but before idle delivers its result.
		Robolectric.buildIntentService(AudioCacheSaver.class).create().get().onHandleIntent(next(AudioCacheSaver.class));
		Thread.sleep(5);
		fresh.setStatus(uri, CacheItem.DownloadStatus.READY);
		idle();
		// With ONLY_IF_CHANGED a saver is still started, so the change made during the earlier
		// save counts as unsaved.
		fresh.onStartCommand(cacheIntent("SAVE_CACHE", null).putExtra(X + "ONLY_IF_CHANGED", true), 0, 3);
		assertNotNull(next(AudioCacheSaver.class));
	}

	@Test
	public void loadOfMissingOrUnreadableCacheFileSendsError() throws Exception {
		String name = newCacheFile();
		String uri = url("/track.mp3");
		download(uri);
		// No file with this name was ever written, so the loader ends in ERROR.
		service.setCacheFile(name);
		run(AudioCacheLoader.class);
		assertEquals("AudioCache.broadcast.ERROR", events.get(events.size() - 1));
		// what the service held before its first cache file is kept
		assertTrue(service.isInCache(uri));

		String bad = newCacheFile();
		// A private file holding malformed JSON, for the second ERROR case.
		try (OutputStream out = app.openFileOutput(bad, Context.MODE_PRIVATE)) {
			out.write("{not json".getBytes());
		}
		events.clear();
		service.setCacheFile(bad);
		run(AudioCacheLoader.class);
		assertEquals("AudioCache.broadcast.ERROR", events.get(events.size() - 1));
		assertFalse(events.contains("AudioCache.broadcast.LOADED"));
	}

	@Test
	public void loadAndMergeMergesAnotherCacheFileOnceAndDeletesIt() throws Exception {
		String other = newCacheFile();
		String uri = url("/old.mp3");
		// A separate map written to its own file stands in for a second cache file to merge.
		AudioCacheMap old = new AudioCacheMap(null);
		old.setPath(uri, "/cache/old.mp3");
		old.setDownloaded(uri, true);
		try (OutputStream out = app.openFileOutput(other, Context.MODE_PRIVATE)) {
			old.write(out);
		}
		String name = newCacheFile();
		service.setCacheFile(name);
		// The main cache file is loaded first; it does not exist yet.
		run(AudioCacheLoader.class);
		download(url("/track.mp3"));

		// The merge adds the old entry, keeps the downloaded track, deletes the other file and
		// drops its registered map.
		service.loadAndMerge(other);
		run(AudioCacheLoader.class);
		assertTrue(service.isInCache(uri));
		assertEquals("/cache/old.mp3", service.getCachePath(uri));
		assertTrue(service.isInCache(url("/track.mp3")));
		assertFalse(app.getFileStreamPath(other).exists());
		assertNull(AudioCacheService.getMap(other));
		assertTrue(AudioCacheService.getMap(name).isCached(uri));

		// Merging the deleted file again starts no loader.
		service.loadAndMerge(other);
		assertNull(next(AudioCacheLoader.class));
	}

	@Test
	public void downloadStartedForAnotherCacheFileIsRecordedThereByUpdater() throws Exception {
		String first = newCacheFile();
		String uri = url("/track.mp3");
		service.setCacheFile(first);
		Intent intent = cacheIntent("DOWNLOAD", uri);
		intent.putExtra(X + "AUTOPLAY", true);
		intent.putExtra(X + "AUTOPLAY_INTENT", autoplay());
		service.onStartCommand(intent, 0, 1);
		// The fetch intent is taken while the first cache file is still the current one.
		Intent fetch = next(FileDownloader.class);

		service.setCacheFile(newCacheFile());
		Robolectric.buildIntentService(FileDownloader.class, fetch).create().handleIntent();
		idle();
		// The finished download is not recorded in the map of the new current file.
		assertFalse(service.hasEntry(uri));
		run(AudioCacheUpdater.class);

		assertEquals("AudioCache.broadcast.DOWNLOADED", events.get(events.size() - 1));
		assertTrue(autoplaySent());
		String path = fetch.getStringExtra(X + "TO_PATH");
		assertTrue(AudioCacheService.getMap(first).isCached(uri));
		// A new map reads the first file back, so the check covers what was written to disk, not
		// just the registered map.
		AudioCacheMap saved = new AudioCacheMap(null);
		try (InputStream in = new FileInputStream(app.getFileStreamPath(first))) {
			saved.read(in);
		}
		assertTrue(saved.isCached(uri));
		assertEquals(path, saved.getPath(uri));
		assertEquals(CacheItem.DownloadStatus.DOWNLOADED, saved.getStatus(uri));
	}
}
