package com.cyvinia.lelepons;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries, one per track uri. The map is read by the saver on another thread, hence the
 * concurrent map. A download that ends cancelled or failed has its partial file deleted here, and
 * the outcome goes to the delete callback.
 */
public class AudioCacheMap
{
    public interface DeleteCallback
    {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /** A shared placeholder; AudioCacheService never attaches its listeners to it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    AudioCacheApi.StatusListener statusListener;
    DeleteCallback deleteCallback;

    public AudioCacheMap(DeleteCallback deleteCallback)
    {
        this.deleteCallback = deleteCallback;
    }

    private CacheItem itemFor(String key)
    {
        // computeIfAbsent creates the entry atomically, so two threads setting the same key share
        // one item.
        return items.computeIfAbsent(key, k -> new CacheItem());
    }

    public boolean hasEntry(String key)
    {
        return items.containsKey(key);
    }

    public CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        // An unknown key reads as CacheItem.empty() and adds no entry, unlike the setters.
        return (item != null) ? item : CacheItem.empty();
    }

    /** True when the entry holds a finished download. */
    public boolean isCached(String key)
    {
        return getItem(key).persistent;
    }

    public CacheItem.DownloadStatus getStatus(String key)
    {
        return getItem(key).status;
    }

    public String getPath(String key)
    {
        return getItem(key).path;
    }

    public void setPath(String key, String path)
    {
        itemFor(key).path = path;
    }

    public void setDownloaded(String key, boolean downloaded)
    {
        itemFor(key).persistent = downloaded;
    }

    public void setProgress(String key, int progress)
    {
        itemFor(key).progress = progress;
    }

    /** Tells the status listener only of a real change. */
    public void setStatus(String key, CacheItem.DownloadStatus status)
    {
        CacheItem item = itemFor(key);
        // Setting the same status again does nothing: nothing is deleted and the listener is not
        // called.
        if (item.status == status) return;
        item.status = status;
        // Only an unfinished download whose file exists is deleted. A finished one keeps its file
        // even if later marked cancelled or failed.
        if ((status == CacheItem.DownloadStatus.CANCELLED || status == CacheItem.DownloadStatus.ERROR)
                && !item.persistent && item.path.length() > 0 && new File(item.path).exists()) {
            // The path is copied because item.path can change before the delete result comes back.
            String path = item.path;
            new FileDeleteTask(deleted -> {
                if (deleteCallback != null) deleteCallback.onDeleteResult(key, path, deleted);
            }).execute(path);
        }
        // The listener hears of the change at once, before the delete has finished.
        if (statusListener != null) statusListener.onStatusChanged(key, status);
    }

    /** Entries of the other map replace the ones held here under the same uri. */
    public void merge(AudioCacheMap other)
    {
        // Items are shared, not copied, so later changes through either map show in both.
        items.putAll(other.items);
    }

    /** The cache folder in the app's own part of shared storage. */
    public String getDirectory()
    {
        // The path is resolved against the external storage root and names the app's package
        // folder.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.cyvinia.lelepons/files/audio_cache").getAbsolutePath();
    }

    /**
     * A file name in the cache folder for the uri: its last path segment, prefixed with the uri's
     * hash so that two tracks with the same file name don't share a file.
     */
    public String createPath(String uri)
    {
        String name = Uri.parse(uri).getLastPathSegment();
        // A uri with no path segment, such as a bare host, gets the file name audio.
        if (name == null || name.length() == 0) name = "audio";
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getAbsolutePath();
    }

    /** Writes the entries as one JSON object keyed by uri. */
    public void write(OutputStream out) throws IOException, JSONException
    {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject value = new JSONObject();
            value.put("status", item.status.name());
            value.put("path", item.path);
            value.put("persistent", item.persistent);
            value.put("progress", item.progress);
            json.put(entry.getKey(), value);
        }
        // UTF-8 matches what read() decodes.
        out.write(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Adds the entries written by write(); nothing is added when the input can't be read. */
    public void read(InputStream in) throws IOException, JSONException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) bytes.write(buffer, 0, n);
        // The whole stream is buffered first. Text that is not a JSON object throws JSONException.
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        // Parsing into a separate map first keeps a bad entry from adding the ones read before it.
        Map<String, CacheItem> read = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject value = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            // An unknown status name throws IllegalArgumentException, which the loader and the
            // updater catch.
            item.status = CacheItem.DownloadStatus.valueOf(value.getString("status"));
            item.path = value.getString("path");
            item.persistent = value.getBoolean("persistent");
            item.progress = value.getInt("progress");
            read.put(key, item);
        }
        // Entries that were read replace the ones held under the same uri.
        items.putAll(read);
    }
}
