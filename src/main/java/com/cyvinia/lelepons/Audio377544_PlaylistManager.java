/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static query methods can read it
 * without an instance. The loaded or expanded playlist is held in a static field that receivers
 * read after a broadcast, and expand and save both work on it. A CANCEL intent is handled on the
 * main thread in onStartCommand, which flags the loader and expander that the worker thread checks
 * between steps.
 */
package com.cyvinia.lelepons;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio377544_PlaylistManager extends IntentService
{

    /**
     * Used as the maximum age only when a LOAD intent lacks the max-age extra; createLoadIntent
     * always supplies 0 instead.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 0x5265c00L;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance and is what SAVE and EXPAND operate on.
     */
    private static Playlist currentPlaylist;

    public Audio377544_PlaylistManager()
    {
        super("Audio377544_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in load, so a playlist built from this intent
     * is read however old it is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.cyvinia.lelepons.Audio377544.PlaylistManager.action.LOAD", null, context, Audio377544_PlaylistManager.class);
        intent.putExtra("com.cyvinia.lelepons.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.cyvinia.lelepons.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Opens the file to learn its creation date, rejects it as STALE if it is too old, and
     * otherwise reads it and sets FRESH. It returns null on a cancelled or failed open, on a stale
     * file, or on an I/O error, and only the last two set a status here.
     */
    private Playlist load(String filename, long maxAgeMillis)
    {
        loader = new Playlist.PlaylistLoader();
        if(loader == null)
            return null;
        Playlist playlist = null;
        PlaylistStatus errorStatus;
        try
        {
            // The time is taken before open, so a slow open does not count toward the file's age.
            long currentTimeMillis = System.currentTimeMillis();
            loader.open(this, filename);
            // No status is set on this path, so the status stays at whatever the caller set
            // (LOADING from onHandleIntent).
            if(loader.isCancelled() || loader.isFailed())
                return null;
            // Example: maxAgeMillis 1000 and a file dated 5000 ms before now gives 5000 > 1000, so
            // STALE; a date later than now gives a negative value, which is also STALE.
            long timeSinceCreated = currentTimeMillis - loader.date;
            if(maxAgeMillis > 0 && (timeSinceCreated < 0 || timeSinceCreated > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before the caller broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch(FileNotFoundException ex)
        {
            errorStatus = PlaylistStatus.NOT_FOUND;
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        // Reached only from the catches, with playlist still null.
        setStatus(errorStatus);
        return playlist;
    }

    /**
     * Reads the status last persisted by setStatus, or UNKNOWN when none was stored. valueOf
     * accepts the stored string because setStatus writes it with name().
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus playliststatus;
        playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextWrapper.getSharedPreferences("com.cyvinia.lelepons.Audio377544.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
    }

    public static String getActionPrefix()
    {
        return "com.cyvinia.lelepons.Audio377544.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and falls through to
     * ERROR_SAVING. So does an IOException from the write. Success sets SAVED and broadcasts
     * PLAYLIST_SAVED with the filename.
     */
    private void save(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)
                return;
            try
            {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.cyvinia.lelepons.Audio377544.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.cyvinia.lelepons.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Called before every broadcast, so the status a receiver reads from preferences matches the
     * event. commit writes synchronously, which ensures this before the caller continues.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.cyvinia.lelepons.Audio377544.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is the current status field, so callers must call setStatus first for the
     * broadcast to say which error happened.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.cyvinia.lelepons.Audio377544.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.cyvinia.lelepons.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.cyvinia.lelepons.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.cyvinia.lelepons.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextWrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextWrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here because every handler path sends its result through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // save sets SAVING before it writes, so a write in progress is not cancelled here. Loads,
        // and saves that run without that status, are marked cancelled.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if(expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancelExpand();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        String action = intent.getAction();
        if("com.cyvinia.lelepons.Audio377544.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.cyvinia.lelepons.PlaylistManager.extra.FILENAME");
            // A missing extra falls back to DEFAULT_MAX_AGE_MILLISECS; an extra of 0 disables the
            // age check.
            long maxAgeMillis = intent.getLongExtra("com.cyvinia.lelepons.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLISECS);
            if(filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = load(filename, maxAgeMillis);
            // Checked after load returns because a CANCEL from onStartCommand may have arrived
            // while it ran. This takes precedence over a successfully read playlist.
            if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if(playlist != null)
            {
                if(playlist != null)
                {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.cyvinia.lelepons.Audio377544.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // Stored before the broadcast so receivers calling getCurrentPlaylist see the
                    // new playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra("com.cyvinia.lelepons.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.cyvinia.lelepons.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
                return;
            }
            // The STATUS extra carries whatever load left: NOT_FOUND, STALE, ERROR_LOADING, or
            // still LOADING when the loader failed on open.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.cyvinia.lelepons.Audio377544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra("com.cyvinia.lelepons.PlaylistManager.extra.STATUS", status.name());
            notLoadedIntent.putExtra("com.cyvinia.lelepons.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(notLoadedIntent);
            return;
        }
        if("com.cyvinia.lelepons.Audio377544.PlaylistManager.action.EXPAND".equals(action))
        {
            // Expands the current playlist from four string-array resources named by id in the
            // intent. It can optionally save the result to the given filename afterwards.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if(playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            Playlist expandedPlaylist = null;
            // All four ids default to 0, so callers must supply real array ids.
            // Resources.getStringArray throws NotFoundException for an id that does not exist.
            int filesResId = intent.getIntExtra("com.cyvinia.lelepons.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.cyvinia.lelepons.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descResId = intent.getIntExtra("com.cyvinia.lelepons.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int typesResId = intent.getIntExtra("com.cyvinia.lelepons.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.cyvinia.lelepons.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpand = intent.getBooleanExtra("com.cyvinia.lelepons.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            // An empty filename cancels the save. A null filename leaves it on, and save then
            // reports ERROR_SAVING.
            if("".equals(filename))
                saveAfterExpand = false;
            if(!cancelled)
            {
                if(playlist != null)
                {
                    Resources res = getResources();
                    if(res != null)
                    {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if(expander != null)
                        {
                            String files[] = res.getStringArray(filesResId);
                            String titles[] = res.getStringArray(titlesResId);
                            String descs[] = res.getStringArray(descResId);
                            String types[] = res.getStringArray(typesResId);
                            expander.author = playlist.author;
                            expander.copyright = playlist.copyright;
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            // The arrays are passed in the same order they were read: files,
                            // titles, descriptions, track types.
                            expandedPlaylist = expander.expand(files, titles, descs, types).build();
                        }
                    }
                }
            } else
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            // Covers a CANCEL that arrived while expand was running, after the cancelled check
            // above had already passed.
            if(expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if(expandedPlaylist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is notified before currentPlaylist is replaced and the broadcast is
                // sent.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if(expandedPlaylist != null)
                {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.cyvinia.lelepons.Audio377544.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    // Replaced before broadcasting, and before save, so both receivers and save
                    // see the expanded playlist.
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra("com.cyvinia.lelepons.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }
                if(saveAfterExpand)
                {
                    save(expandedPlaylist, filename);
                    return;
                }
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
        } else
        {
            if("com.cyvinia.lelepons.Audio377544.PlaylistManager.action.SAVE".equals(action))
            {
                // Saves whatever currentPlaylist holds at the time this intent is processed,
                // possibly a playlist set by setCurrentPlaylist.
                setStatus(PlaylistStatus.SAVING);
                save(currentPlaylist, intent.getStringExtra("com.cyvinia.lelepons.PlaylistManager.extra.FILENAME"));
                return;
            }
            // cancelling is handled in onStartCommand
            if("com.cyvinia.lelepons.Audio377544.PlaylistManager.action.CANCEL".equals(action))
                return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so cancelling here
        // reaches a load or expand already running on the worker thread.
        if(intent != null && "com.cyvinia.lelepons.Audio377544.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if(expander != null)
                expander.cancelExpand();
            // stopSelf leads to onDestroy, which cancels the loader and expander again if they are
            // still running.
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent simply returns for it.
        return super.onStartCommand(intent, flags, startId);
    }

}
