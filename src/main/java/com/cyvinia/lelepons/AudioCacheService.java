/*
 * Keeps an in-memory map of audio download records for one named cache file at a time and
 * coordinates the helper services that download, load, save and update those records. Requests
 * arrive as start-command actions or as direct calls through the binder. Downloads go to
 * FileDownloader, map loading and saving go to AudioCacheLoader and AudioCacheSaver, and records
 * for a cache file other than the current one go to AudioCacheUpdater. Four inner receivers,
 * registered in onCreate, take the helpers' local result broadcasts, update the map, the pending
 * set and the active-download count, and re-broadcast the outcome under AudioCache actions. A
 * static registry holds maps by file name, and time stamps decide whether the map is saved when
 * the last download ends or the service is destroyed.
 */
package com.cyvinia.lelepons;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.collection.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Map for currentFile. setCurrentCache and the merge branch of the loader receiver replace it,
     * and onDestroy sets it to null, which is why the public accessors check it first.
     */
    AudioCacheMap cacheMap;
    private AudioCacheApi.StatusListener listener;
    /**
     * URIs whose download was started here or reported DOWNLOADING for the current map. It is null
     * rather than empty when nothing is pending, so callers test membership through isPending.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads started by startDownload whose end event has not arrived yet. Each end
     * handler clamps it at zero. When it reaches zero, the map is saved if changed and the service
     * leaves the foreground.
     */
    private int activeCount;
    /**
     * Built lazily by getNotificationBuilder and reused, so the foreground notification and later
     * progress updates share one builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    private NotificationManager notificationManager;
    /**
     * Set in onCreate. Every incoming helper result and every outgoing AudioCache broadcast goes
     * through it, so none of them leave the app process.
     */
    LocalBroadcastManager broadcastManager;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file whose save is running, or "" when none. startSaver ignores a second request
     * for the same name, and the saver receiver acts only on results whose name matches it.
     */
    private String savingFile;
    /**
     * lastChangeTime and lastSaveTime together drive hasChanged(). A status change after the start
     * of the last save that a SAVED broadcast confirmed marks the map dirty.
     */
    private long lastChangeTime;
    /**
     * Set from saveStartTime, not from the time SAVED arrives. A change made while the save was
     * still running therefore still counts as unsaved.
     */
    private long lastSaveTime;
    /**
     * Stamped when a saver is started. It becomes lastSaveTime only if that save's SAVED broadcast
     * matches savingFile.
     */
    private long saveStartTime;


    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * File whose plain load is running, or "" when none. startLoader uses it to drop duplicate
     * requests, and loader results compare against it.
     */
    private String loadingFile;
    /**
     * A file to load once the current save ends. Every saver outcome starts a loader for it if it
     * is non-empty, then clears it.
     */
    private String pendingFile;
    /**
     * Name the current map belongs to, or "" when none is chosen. startDownload and cancelDownload
     * tag requests with it, so that later results can be matched against it.
     */
    private String currentFile = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Gets delete results from the map. Success becomes a DELETED broadcast; failure becomes an
     * ERROR broadcast that names the path. setCurrentCache and the merge branch attach it to each
     * map they make current.
     */
    private AudioCacheMap.DeleteCallback mapListener = new AudioCacheMap.DeleteCallback()
    {
        @Override
        public final void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted) {
                notifyDeleted(key, path);
                return;
            }
            notifyErrorFor(key, getString(R.string.unable_to_delete_file, path));
        }

    };

    /**
     * Attached to the current map. Each status change stamps lastChangeTime, which is what makes
     * hasChanged true. It then broadcasts STATUS_CHANGE with the key, and finally forwards the
     * change to listener when one is set.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener()
    {
        @Override
        public final void onStatusChanged(String key, CacheItem.DownloadStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent msg = new Intent();
            msg.setAction("com.cyvinia.lelepons.AudioCache.broadcast.STATUS_CHANGE");
            msg.addCategory(Intent.CATEGORY_DEFAULT);
            // The enum constant's name is sent, so a receiver can turn it back with
            // CacheItem.DownloadStatus.valueOf.
            msg.putExtra("com.cyvinia.lelepons.extra.STATUS", status.name());
            msg.putExtra("com.cyvinia.lelepons.extra.FILE", key);
            broadcastManager.sendBroadcast(msg);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Static, so it outlives service instances. It is created lazily on the first registerMap call
     * with a non-empty name, and it maps cache-file names to their maps.
     */
    private static Map<String, AudioCacheMap> mapRegistry;


    /**
     * Null or empty names are ignored. A null map removes the entry instead of storing it, because
     * ConcurrentHashMap rejects null values.
     */
    public static void registerMap(String currentFile, AudioCacheMap cacheMap)
    {
        if (currentFile != null && currentFile.length() > 0) {
            if (mapRegistry == null) mapRegistry = new ConcurrentHashMap<>();
            if (mapRegistry != null) {
                if (cacheMap != null) mapRegistry.put(currentFile, cacheMap);
                else mapRegistry.remove(currentFile);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is stored under the name.
     */
    public static AudioCacheMap getMap(String currentFile)
    {
        AudioCacheMap map = null;
        if (currentFile != null && currentFile.length() > 0) {
            if (mapRegistry != null) map = mapRegistry.get(currentFile);
        }
        return map;
    }

    /**
     * Called when the active count drops to zero and from onDestroy. It saves the current map
     * under currentFile only when hasChanged reports a change since the last confirmed save.
     */
    private void saveIfChanged()
    {
        if (hasChanged()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Sets "notfound_" plus the file name in the "AudioCacheService" preferences. loadAndMerge
     * reads the same key and never starts a merge load for a flagged file. apply writes
     * asynchronously.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is created here, before onCreate, so cacheMap is never null while the service runs.
     * Both time stamps start at 0, so hasChanged stays false until the first status change.
     */
    public AudioCacheService()
    {
        super();
        cacheMap = new AudioCacheMap(mapListener);
        pendingDownloads = null;
        notificationBuilder = null;
        activeCount = 0;

        pendingFile = "";
        lastSaveTime = 0L;
        lastChangeTime = 0L;
    }

    /**
     * Only the name travels in the intent, so the map is registered under that name before the
     * saver is started. A request for a different name while a save runs replaces savingFile, and
     * the earlier save's result then no longer matches.
     */
    private void startSaver(String name, AudioCacheMap map)
    {
        if (name != null && name.length() > 0 && map != null) {
            if (!name.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerMap(name, map);
                intent.putExtra("com.cyvinia.lelepons.extra.FILENAME", name);
                savingFile = name;
                saveStartTime = System.currentTimeMillis();
                // ContextCompat starts the saver as a foreground service on API 26 and later, and
                // as a plain service before that.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Uses the registered map for the name if there is one, otherwise starts a new map and loads
     * the file into it. With mapChanged set, entries of the map held so far are merged into the
     * registered or the new one, so nothing in memory is lost on the switch.
     */
    private void setCurrentCache(String name, boolean mapChanged)
    {
        // With no registered map, a fresh map is made, registered and filled by a loader. For
        // example, the first setCacheFile("a") passes mapChanged true, so items added before any
        // file was chosen are merged into the new map for "a".
        AudioCacheMap map = getMap(name);
        if (map == null) {
            AudioCacheMap held = cacheMap;
            cacheMap = new AudioCacheMap(mapListener);
            if (mapChanged && held != null) cacheMap.merge(held);
            cacheMap.statusListener = statusListener;
            registerMap(name, cacheMap);
            startLoader(name);
        }
        else {
            // A registered map may have been created elsewhere, so both listeners are attached
            // before it becomes current.
            map.deleteCallback = mapListener;
            map.statusListener = statusListener;
            if (mapChanged && cacheMap != null) {
                // The identity check keeps a map that is already current from being merged into
                // itself.
                if (map != cacheMap) map.merge(cacheMap);
            }
            cacheMap = map;
        }
        currentFile = name;
    }

    /**
     * The name must not be null. Choosing the current name again does nothing. On the first
     * choice, entries held so far are merged into the new map. On a switch, the old map is
     * registered and saved under the old name first, and the switch then happens without merging,
     * so the old entries stay with the old file.
     */
    public final void setCacheFile(String name)
    {
        if (name.length() > 0) {
            if (cacheMap != null) {
                if (name.equals(currentFile)) return;
                if (currentFile == null || currentFile.length() <= 0) {
                    setCurrentCache(name, true);
                    return;
                }
                else {
                    registerMap(currentFile, cacheMap);
                    // saveCache uses cacheMap, so this call has to run before setCurrentCache
                    // replaces the map.
                    saveCache(currentFile);
                }
            }
            setCurrentCache(name, false);
        }
    }

    /**
     * Creates the notification channel and registers the four result receivers. Each receiver is
     * guarded by a null check, so a receiver that already exists is not registered twice.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        NotificationChannel channel;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id "audio_cache" must match the one
        // passed to the builder in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // The listener has to be attached before any status change, or changes would neither stamp
        // lastChangeTime nor be broadcast.
        cacheMap.statusListener = statusListener;

        // Takes all five FileDownloader outcomes, including downloads tagged with another cache
        // file.
        if (downloaderReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.cyvinia.lelepons.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cyvinia.lelepons.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cyvinia.lelepons.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cyvinia.lelepons.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cyvinia.lelepons.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);

        }

        if (saverReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.cyvinia.lelepons.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cyvinia.lelepons.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cyvinia.lelepons.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clears any save name left over, so the first startSaver call is not mistaken for
                // a duplicate.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyvinia.lelepons.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cyvinia.lelepons.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cyvinia.lelepons.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cyvinia.lelepons.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyvinia.lelepons.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cyvinia.lelepons.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cyvinia.lelepons.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * The action must be present, because cmd.equals is called on it directly. Returning
     * START_NOT_STICKY means the system does not restart the service with a null intent after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String cmd;
        cmd = intent.getAction();
        if (cmd.equals("com.cyvinia.lelepons.AudioCache.action.START")) {
            // Nothing to do
        }
        else if (cmd.equals("com.cyvinia.lelepons.AudioCache.action.SAVE_CACHE")) {
            String name = intent.getStringExtra("com.cyvinia.lelepons.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile. If both are empty, startSaver
            // ignores the request.
            if (name == null || name.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    name = currentFile;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.cyvinia.lelepons.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when a status changed after the start
            // of the last confirmed save. Otherwise it runs unconditionally.
            if (!onlyIfChanged || hasChanged()) {
                saveCache(name);
            }
        }
        else if (cmd.equals("com.cyvinia.lelepons.AudioCache.action.LOAD_CACHE")) {
            String name = intent.getStringExtra("com.cyvinia.lelepons.extra.FILENAME");
            if (name == null || name.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    name = currentFile;
                }
            }
            // startLoader ignores the request when the same file is already loading, or when no
            // name could be found.
            startLoader(name);
        }
        else if (cmd.equals("com.cyvinia.lelepons.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        }
        else if (cmd.equals("com.cyvinia.lelepons.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.cyvinia.lelepons.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cyvinia.lelepons.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.cyvinia.lelepons.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.cyvinia.lelepons.extra.AUTOPLAY_INTENT");
            // The boolean result is discarded here. Outcomes reach the app only through
            // broadcasts.
            startDownload(uri, overwrite, autoPlay, autoPlayIntent);
        }
        else if (cmd.equals("com.cyvinia.lelepons.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.cyvinia.lelepons.extra.FROM_URI");
            deleteCache(uri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Receivers are unregistered first, so helper results that arrive later are no longer handled.
     * The map is then saved if changed, and its listeners are detached, because the registry can
     * keep the map alive after this service is gone.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This must run before cacheMap is set to null, since startSaver needs the map.
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // A new binder wrapping this service is returned for each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }


    /**
     * Handles the saver's outcomes. Only a result for savingFile counts, so results of a
     * superseded save are dropped. Every counted outcome clears savingFile and starts any pending
     * load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String cmd = intent.getAction();
            if ("com.cyvinia.lelepons.AudioCacheSaver.broadcast.SAVED".equals(cmd)) {
                String key = intent.getStringExtra("com.cyvinia.lelepons.extra.FILENAME");
                if (key != null && key.equals(savingFile)) {
                    // Example: a save starts at 1000, a status changes at 1500, and SAVED arrives
                    // at 2000. lastSaveTime becomes 1000, 1500 > 1000, so hasChanged stays true
                    // and the later change is saved again.
                    lastSaveTime = saveStartTime;
                    Intent msg = new Intent();
                    msg.setAction("com.cyvinia.lelepons.AudioCache.broadcast.SAVED");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra("com.cyvinia.lelepons.extra.FILENAME", key);
                    broadcastManager.sendBroadcast(msg);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.cyvinia.lelepons.AudioCacheSaver.broadcast.CANCELLED".equals(cmd)) {
                String key = intent.getStringExtra("com.cyvinia.lelepons.extra.FILENAME");
                if (key != null && key.equals(savingFile)) {
                    notifyCancelled(key);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.cyvinia.lelepons.AudioCacheSaver.broadcast.ERROR".equals(cmd)) {
                String key = intent.getStringExtra("com.cyvinia.lelepons.extra.FILENAME");
                if (key != null && key.equals(savingFile)) {
                    // A failed save is reported as a generic ERROR with an empty FILE extra.
                    notifyError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load. Plain loads come for the current file through startLoader.
     * MERGE_AND_DELETE loads come from loadAndMerge, and their map is folded into the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String cmd = intent.getAction();
            if ("com.cyvinia.lelepons.AudioCacheLoader.broadcast.LOADED".equals(cmd)) {
                String key = intent.getStringExtra("com.cyvinia.lelepons.extra.FILENAME");
                if (key != null && key.length() > 0) {
                    // The map registered under the loaded name takes the current entries, becomes
                    // the current map, and is registered under currentFile. The source file is
                    // deleted and flagged as not found. If no map is registered under that name,
                    // nothing changes and no LOADED is sent.
                    if (intent.getBooleanExtra("com.cyvinia.lelepons.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        if (key.length() > 0) {
                            // A merge of the current file into itself is skipped, matching the
                            // check in loadAndMerge.
                            if (!key.equals(currentFile)) {
                                AudioCacheMap map = getMap(key);
                                if (map != null) {
                                    map.deleteCallback = mapListener;
                                    map.statusListener = statusListener;
                                    if (map != cacheMap && cacheMap != null) {
                                        map.merge(cacheMap);
                                    }
                                    cacheMap = map;
                                    // Example: with currentFile "b" and key "a", the map for "a"
                                    // takes the entries of "b"'s map and is registered as "b".
                                    // After the remove below, "a" has no registry entry.
                                    registerMap(currentFile, cacheMap);
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory. The delete runs asynchronously, and only
                                    // when the file exists.
                                    File f = getFileStreamPath(key);
                                    String path = f.getAbsolutePath();
                                    if (f.exists()) {
                                        new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {

                                            @Override
                                            public void onResult(boolean success)
                                            {
                                                // The result of deleting the merged file is ignored
                                            }
                                        }).execute(path);
                                    }
                                    // Flagging the key stops loadAndMerge from loading the deleted
                                    // file again.
                                    markNotFound(AudioCacheService.this, key);
                                    if (mapRegistry != null) {
                                        mapRegistry.remove(key);
                                    }
                                    merged = true;
                                }
                            }
                        }

                        if (merged) {
                            // The merged map exists only in memory, so the change stamp makes the
                            // next saveIfChanged write it under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(key);
                        }
                    }
                    else if (key.equals(currentFile)) {
                        // With mapChanged true, the registered map for the key replaces the
                        // current one, with the in-memory entries merged in. If none is
                        // registered, a fresh map is made and another load is started.
                        setCurrentCache(key, true);
                        if (key.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        notifyLoaded(key);
                        loadingFile = "";
                    }
                    else if (key.equals(loadingFile)) {
                        loadingFile = "";
                    }
                }
            }
            else if ("com.cyvinia.lelepons.AudioCacheLoader.broadcast.CANCELLED".equals(cmd)) {
                String key = intent.getStringExtra("com.cyvinia.lelepons.extra.FILENAME");
                if (key != null && key.equals(loadingFile)) {
                    notifyCancelled(key);
                    loadingFile = "";
                }
            }
            else if ("com.cyvinia.lelepons.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(cmd)) {
                String key = intent.getStringExtra("com.cyvinia.lelepons.extra.FILENAME");
                // A missing merge source is only flagged, so loadAndMerge skips it from then on.
                // Only a plain load that is still running reports an error.
                if (intent.getBooleanExtra("com.cyvinia.lelepons.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, key);
                }
                else if (key != null && key.equals(loadingFile)) {
                    notifyError();
                    loadingFile = "";
                }
            }
            else if ("com.cyvinia.lelepons.AudioCacheLoader.broadcast.ERROR".equals(cmd)) {
                String key = intent.getStringExtra("com.cyvinia.lelepons.extra.FILENAME");
                // Errors from merge loads are not broadcast. Only the plain load in progress
                // reports one.
                if (!intent.getBooleanExtra("com.cyvinia.lelepons.extra.MERGE_AND_DELETE", false)) {
                    if (key != null && key.equals(loadingFile)) {
                        notifyError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    final void notifyCancelled(String key)
    {
        Intent msg = new Intent();
        msg.setAction("com.cyvinia.lelepons.AudioCache.broadcast.CANCELLED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.cyvinia.lelepons.extra.FILENAME", key);
        broadcastManager.sendBroadcast(msg);
    }

    /**
     * One ongoing, low-key builder on the "audio_cache" channel. startDownload uses it for the
     * foreground notification and progress updates reuse it under the same id, so progress
     * replaces that notification in place.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is dropped once it is empty, which is why isPending checks for null.
     */
    private void removePending(String uri)
    {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.size() == 0) pendingDownloads = null;
        }
    }

    /**
     * Adding a URI that is already present leaves the set unchanged.
     */
    private void addPending(String uri)
    {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Null URIs and a missing set both give false.
     */
    final boolean isPending(String uri)
    {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Handles results of records that AudioCacheUpdater wrote into a cache file other than the
     * current one, after the downloader receiver forwarded them. Every URI that is still pending
     * is counted down, whatever the outcome.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String cmd = intent.getAction();
            if ("com.cyvinia.lelepons.AudioCacheUpdater.broadcast.SAVED".equals(cmd)) {
                String uri = intent.getStringExtra("com.cyvinia.lelepons.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.cyvinia.lelepons.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.cyvinia.lelepons.extra.AUTOPLAY", false);
                    // The auto-play intent comes back in the updater's result. A cancelled
                    // PendingIntent is skipped silently.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyvinia.lelepons.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ce) {
                                // ignored
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches. Only a URI still pending here
                    // counts down the active downloads.
                    if (isPending(uri)) {
                        removePending(uri);
                        notifyDownloaded(uri, path);
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else notifyDownloaded(uri, path);

                }
            }
            else if ("com.cyvinia.lelepons.AudioCacheUpdater.broadcast.CANCELLED".equals(cmd)) {
                String uri = intent.getStringExtra("com.cyvinia.lelepons.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        removePending(uri);
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.cyvinia.lelepons.AudioCacheUpdater.broadcast.ERROR".equals(cmd)) {
                String uri = intent.getStringExtra("com.cyvinia.lelepons.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        removePending(uri);
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * keyMatch is true when the download was tagged with the current file. Otherwise an event is
     * applied to the map only when the current map already has an entry for the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String cmd = intent.getAction();
            String key = intent.getStringExtra("com.cyvinia.lelepons.extra.AUDIO_CACHE_FILENAME");
            boolean keyMatch = key != null && key.equals(currentFile);
            if ("com.cyvinia.lelepons.FileDownloader.broadcast.DOWNLOADING".equals(cmd)) {
                String uri = intent.getStringExtra("com.cyvinia.lelepons.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Marking the URI pending here lets later end events count it down, even for a
                    // download this instance did not start.
                    if (keyMatch || cacheMap.hasEntry(uri)) {
                        String path = intent.getStringExtra("com.cyvinia.lelepons.extra.TO_PATH");
                        cacheMap.setStatus(uri, CacheItem.DownloadStatus.DOWNLOADING);
                        addPending(uri);
                        Intent msg = new Intent();
                        msg.setAction("com.cyvinia.lelepons.AudioCache.broadcast.DOWNLOADING");
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        msg.putExtra("com.cyvinia.lelepons.extra.FROM_URI", uri);
                        msg.putExtra("com.cyvinia.lelepons.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(msg);
                    }
                }
            }
            if ("com.cyvinia.lelepons.FileDownloader.broadcast.DOWNLOADED".equals(cmd)) {
                String uri = intent.getStringExtra("com.cyvinia.lelepons.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (keyMatch || cacheMap.hasEntry(uri)) {
                        String path = intent.getStringExtra("com.cyvinia.lelepons.extra.TO_PATH");
                        // The item is flagged as downloaded and its status set, before auto-play
                        // and the DOWNLOADED broadcast.
                        cacheMap.setDownloaded(uri, true);
                        cacheMap.setStatus(uri, CacheItem.DownloadStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.cyvinia.lelepons.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyvinia.lelepons.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ce) {
                                    // ignored
                                }
                            }
                        }
                        // countDown is read before removePending clears the membership that
                        // isPending tests.
                        boolean countDown = keyMatch || isPending(uri);
                        removePending(uri);
                        notifyDownloaded(uri, path);
                        if (countDown) {
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs even when the current map also has an entry for the URI, so both
                    // the current map and the tagged file record the download.
                    if (!keyMatch) {
                        // The download belongs to another cache file, let the updater record it there
                        String path = intent.getStringExtra("com.cyvinia.lelepons.extra.TO_PATH");
                        if (key != null && !key.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
                            Intent setDownloadedIntent = new Intent("com.cyvinia.lelepons.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                            // All the downloader's extras are copied, including AUTOPLAY and
                            // AUTOPLAY_INTENT. The three extras set next override the matching
                            // keys.
                            if (intent != null) setDownloadedIntent.putExtras(intent.getExtras());
                            setDownloadedIntent.putExtra("com.cyvinia.lelepons.extra.AUDIO_CACHE_FILENAME", key);
                            setDownloadedIntent.putExtra("com.cyvinia.lelepons.extra.KEY", uri);
                            setDownloadedIntent.putExtra("com.cyvinia.lelepons.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, setDownloadedIntent);
                        }
                    }
                }
            }
            else if ("com.cyvinia.lelepons.FileDownloader.broadcast.PROGRESS".equals(cmd)) {
                String uri = intent.getStringExtra("com.cyvinia.lelepons.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (keyMatch || cacheMap.hasEntry(uri)) {
                        long current = intent.getLongExtra("com.cyvinia.lelepons.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.cyvinia.lelepons.extra.TOTAL_BYTES", 0L);
                        String path = intent.getStringExtra("com.cyvinia.lelepons.extra.TO_PATH");
                        // Shows only the last path segment. For example, "/data/x/song.mp3"
                        // becomes "song.mp3". A path with '\' separators is split at the last one
                        // of those.
                        String fileName = "";
                        if (path != null) {
                            fileName = path;
                            int n = fileName.lastIndexOf('/');
                            if (n < 0) n = fileName.lastIndexOf('\\');
                            if (n >= 0) fileName = fileName.substring(n + 1);
                        }
                        Notification note = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) current, false)
                                .build();
                        // Uses the same id as the foreground notification from startDownload, so
                        // the existing notification is updated rather than a new one added.
                        notificationManager.notify(R.id.audio_download_notification, note);
                    }
                }
            }
            else if ("com.cyvinia.lelepons.FileDownloader.broadcast.CANCELLED".equals(cmd)) {
                String uri = intent.getStringExtra("com.cyvinia.lelepons.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // The status is set only for a known entry, but the count-down below runs on
                    // its own test, so a cancel tagged with the current file counts down even
                    // without an entry.
                    if (keyMatch || cacheMap.hasEntry(uri)) {
                        cacheMap.setStatus(uri, CacheItem.DownloadStatus.CANCELLED);
                    }
                    // A download started for a cache file selected before is counted down too.
                    boolean countDown = keyMatch || isPending(uri);
                    if (countDown) {
                        removePending(uri);
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.cyvinia.lelepons.FileDownloader.broadcast.ERROR".equals(cmd)) {
                String uri = intent.getStringExtra("com.cyvinia.lelepons.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (keyMatch || cacheMap.hasEntry(uri)) {
                        cacheMap.setStatus(uri, CacheItem.DownloadStatus.ERROR);
                        // The downloader's message is sent in the FILE extra. Without one,
                        // notifyError sends an empty FILE.
                        String message = intent.getStringExtra("com.cyvinia.lelepons.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent msg = new Intent();
                            msg.setAction("com.cyvinia.lelepons.AudioCache.broadcast.ERROR");
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            msg.putExtra("com.cyvinia.lelepons.extra.FILE", message);
                            broadcastManager.sendBroadcast(msg);
                        }
                        else {
                            notifyError();
                        }
                    }
                    boolean countDown = keyMatch || isPending(uri);
                    if (countDown) {
                        removePending(uri);
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * A generic error with an empty FILE extra and no message.
     */
    final void notifyError()
    {
        Intent msg = new Intent();
        msg.setAction("com.cyvinia.lelepons.AudioCache.broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.cyvinia.lelepons.extra.FILE", "");
        broadcastManager.sendBroadcast(msg);
    }

    /**
     * Used for delete failures. It carries both the affected key and a readable message.
     */
    final void notifyErrorFor(String key, String message)
    {
        Intent msg = new Intent();
        msg.setAction("com.cyvinia.lelepons.AudioCache.broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.cyvinia.lelepons.extra.ERROR_MESSAGE", message);
        msg.putExtra("com.cyvinia.lelepons.extra.FILE", key);
        broadcastManager.sendBroadcast(msg);
    }

    final void notifyDeleted(String uri, String path)
    {
        Intent msg = new Intent();
        msg.setAction("com.cyvinia.lelepons.AudioCache.broadcast.DELETED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.cyvinia.lelepons.extra.FROM_URI", uri);
        msg.putExtra("com.cyvinia.lelepons.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(msg);

    }

    final void notifyDownloaded(String fromUri, String path)
    {
        Intent msg = new Intent();
        msg.setAction("com.cyvinia.lelepons.AudioCache.broadcast.DOWNLOADED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.cyvinia.lelepons.extra.FROM_URI", fromUri);
        msg.putExtra("com.cyvinia.lelepons.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(msg);
    }

    /**
     * Always saves the current map, whatever the name. setCacheFile relies on this by saving
     * before it switches maps.
     */
    private void saveCache(String name)
    {
        startSaver(name, cacheMap);
    }

    /**
     * Requests for a file already loading are dropped. The loader is started as a plain service,
     * and a matching pendingFile is cleared so it is not loaded twice.
     */
    final void startLoader(String name)
    {
        if (name != null && name.length() > 0) {
            if (!name.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.cyvinia.lelepons.extra.FILENAME", name);
                loadingFile = name;
                startService(intent);
                if (name.equals(pendingFile)) pendingFile = "";
            }
        }
    }

    final void notifyLoaded(String key)
    {
        Intent msg = new Intent();
        msg.setAction("com.cyvinia.lelepons.AudioCache.broadcast.LOADED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.cyvinia.lelepons.extra.FILENAME", key);
        broadcastManager.sendBroadcast(msg);
    }

    // True when the cache changed after the last successful save
    private boolean hasChanged()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Returns true when the URI is already pending, when a cached file still exists (sending
     * ALREADY_IN_CACHE instead of downloading), or when a download was started. Returns false for
     * an empty URI, a null map, or when CachePreferences reports no cache available.
     */
    @Override
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isPending(uri)) return true;
        Notification note = getNotificationBuilder().setContentText("").build();
        if (cacheMap != null) {
            if (uri == null || uri.length() <= 0) return false;
            if (!overwrite && cacheMap.isCached(uri)) {
                String cachedPath = cacheMap.getPath(uri);
                // A record that is cached but whose file is gone falls through and is downloaded
                // again.
                if (new File(cachedPath).exists()) {
                    cacheMap.setStatus(uri, CacheItem.DownloadStatus.READY);
                    Intent msg = new Intent();
                    msg.setAction("com.cyvinia.lelepons.AudioCache.broadcast.ALREADY_IN_CACHE");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra("com.cyvinia.lelepons.extra.FROM_URI", uri);
                    msg.putExtra("com.cyvinia.lelepons.extra.TO_PATH", cachedPath);
                    broadcastManager.sendBroadcast(msg);
                    return true;
                }
            }
            if (CachePreferences.isCacheAvailable()) {
                cacheMap.setStatus(uri, CacheItem.DownloadStatus.QUEUED);
                String base = cacheMap.getDirectory();
                // The result of mkdirs is ignored. An existing directory is fine here.
                new File(base).mkdirs();
                String path = cacheMap.createPath(uri);
                cacheMap.setPath(uri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.cyvinia.lelepons.extra.FROM_URI", uri);
                intent.putExtra("com.cyvinia.lelepons.extra.TO_PATH", cacheMap.getPath(uri));
                intent.putExtra("com.cyvinia.lelepons.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.cyvinia.lelepons.extra.AUTOPLAY", autoplay);
                // The tag lets the downloader receiver match results to this file even after the
                // current file has changed.
                intent.putExtra("com.cyvinia.lelepons.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.cyvinia.lelepons.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.cyvinia.lelepons.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The downloader always gets false here. The overwrite argument only decides
                // whether the cache check above is skipped.
                intent.putExtra("com.cyvinia.lelepons.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.cyvinia.lelepons.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                // Counted and shown in the foreground only once a download is started; its end
                // event counts it down.
                activeCount++;
                // The service enters the foreground before the downloader starts, and it leaves
                // the foreground when the last counted download ends.
                startForeground(R.id.audio_download_notification, note);
                startService(intent);
                addPending(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The downloader reports back with a CANCELLED
     * broadcast, which the downloader receiver then counts down.
     */
    public final void cancelDownload(String key)
    {
        if (cacheMap != null) {
            if (key == null || key.length() <= 0) return;
            CacheItem.DownloadStatus status = cacheMap.getStatus(key);
            if (status == CacheItem.DownloadStatus.QUEUED || status == CacheItem.DownloadStatus.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.cyvinia.lelepons.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.cyvinia.lelepons.extra.FROM_URI", key);
                cancelIntent.putExtra("com.cyvinia.lelepons.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.cyvinia.lelepons.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancelIntent);
            }
        }

    }

    public final CacheItem getCacheItem(String key)
    {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        // With no map, an empty item is returned instead of null.
        return CacheItem.empty();
    }

    public final boolean download(String uri)
    {
        return startDownload(uri, false, false, null);
    }

    /**
     * Returns true whenever the URI is cached in the current map, even before the asynchronous
     * delete finishes. The outcome arrives later as DELETED or ERROR. A file that is already
     * missing just has its flags reset, with no broadcast.
     */
    public final boolean deleteCache(String uri)
    {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (CachePreferences.isCacheAvailable()) {
                if (cacheMap.isCached(uri)) {
                    String path = cacheMap.getPath(uri);
                    if (path != null && path.length() > 0) {
                        File f = new File(path);
                        if (f.exists()) {
                            // The map is captured here, so the callback updates the map the file
                            // belonged to even if the current map changes before the delete
                            // finishes.
                            final AudioCacheMap map = cacheMap;
                            FileDeleteTask task = new FileDeleteTask(deleted -> {
                                if (deleted) {
                                    map.setDownloaded(uri, false);
                                    map.setStatus(uri, CacheItem.DownloadStatus.READY);
                                    notifyDeleted(uri, path);
                                }
                                else {
                                    notifyErrorFor(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            });
                            task.execute(path);
                        }
                        else {
                            cacheMap.setDownloaded(uri, false);
                            cacheMap.setStatus(uri, CacheItem.DownloadStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * These accessors forward to the current map. Each one returns false, "" or does nothing once
     * onDestroy has cleared the map.
     */
    public final boolean hasEntry(String key)
    {
        if (cacheMap != null) {
            return cacheMap.hasEntry(key);
        }
        return false;
    }

    public final boolean isInCache(String key)
    {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    public final String getCachePath(String key)
    {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    public final void setStatus(String key, CacheItem.DownloadStatus status)
    {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setDownloaded(String key, boolean downloaded)
    {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    public final void setProgress(String key, int progress)
    {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * The key must not be null. Files flagged as not found, and the current file, are skipped. The
     * loader is started directly rather than through startLoader, so loadingFile is untouched and
     * a plain load in progress keeps its own results. The merge branches of the loader receiver
     * handle the outcome.
     */
    public final void loadAndMerge(String key)
    {
        if (key.length() > 0) {
            boolean notFound = false;
            if (key.length() > 0) {
                SharedPreferences preferences = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + key, false);
                }
            }
            if (!notFound) {
                if (!key.equals(currentFile)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.cyvinia.lelepons.extra.FILENAME", key);
                    intent.putExtra("com.cyvinia.lelepons.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

}
