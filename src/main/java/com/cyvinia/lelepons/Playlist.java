package com.cyvinia.lelepons;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one audio screen with the play order, the current track and the shuffle and
 * repeat modes. The id is the owner screen's class name; name and folder are the asset folder of
 * the playlist.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /**
     * AUTOMATIC keeps the tracks in the order the resources give them.
     */
    public enum SortType {AUTOMATIC}

    /**
     * MANUAL is a move the user asked for; AUTOMATIC is the move at the end of a track, which
     * follows the repeat mode.
     */
    public enum MoveType {MANUAL, AUTOMATIC}

    /**
     * Application context kept by the expanders built from a context, so that an expander built
     * by the playlist manager from an id and a name can still read the asset M3U files.
     */
    private static Context appContext;
    /**
     * Shared by every playlist for reshuffle().
     */
    private static final Random random = new Random();

    String id;
    String name;
    String folder;
    String author;
    String copyright;
    String description;
    String imageUrl;
    String ownerClassName;
    AudioService.State playerState = AudioService.State.Stopped;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    private final List<AudioItem> items;
    // play order: order[n] is the index of the n-th track to play
    private int[] order;
    /**
     * -1 means no current track. setCurrentIndex ignores out-of-range values.
     */
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * True when one of the track kinds is an M3U playlist, which the manager expands.
     */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        // Extra entries in the longer array are ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if ("playlist".equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a playlist is handed over to the service. Playback runs on the main thread, as
     * the callers do, so there is nothing to hold back.
     */
    static void beginUpdate() {
    }

    int getTrackCount() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    boolean isCurrentIndex(int index) {
        // -1 never counts as current.
        return index != -1 && index == currentIndex;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same playlist: the same id, whatever the tracks.
     */
    boolean isSamePlaylist(Playlist other) {
        // A null id matches nothing, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same object, or the same playlist with the same tracks in the same places and the same
     * current track.
     */
    boolean matches(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Playlist) || !isSamePlaylist((Playlist) o)) {
            return false;
        }
        Playlist other = (Playlist) o;
        if (other.items.size() != items.size() || other.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameItem(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * A new random play order; the current track, if any, comes first so that the others all
     * follow it.
     */
    void reshuffle() {
        // Fisher-Yates shuffle: each position i swaps with a random one in 0..i, so every order is
        // equally likely.
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        // For example, order {2,0,1} with current track 1 gives pos 2, and becomes {1,0,2}. With
        // no current track pos is -1 and the order stays as shuffled.
        int pos = orderPosition();
        if (pos > 0) {
            order[pos] = order[0];
            order[0] = currentIndex;
        }
    }

    private int orderPosition() {
        for (int n = 0; n < order.length; n++) {
            if (order[n] == currentIndex) {
                return n;
            }
        }
        // -1 when no track is current.
        return -1;
    }

    // the n-th track in playing order: the shuffled order or the plain one
    private int trackAt(int n) {
        // In SEQUENTIAL mode the n-th track is track n, and order is not used.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order[n] : n;
    }

    private int playingPosition() {
        // -1 when no track is current.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? orderPosition() : currentIndex;
    }

    /**
     * Steps back one track in playing order, from the first to the last. Returns false for an
     * empty playlist.
     */
    boolean movePrevious() {
        if (items.isEmpty()) {
            return false;
        }
        int pos = playingPosition();
        // From the first track, or with none current, goes to the last in playing order.
        currentIndex = trackAt((pos <= 0) ? items.size() - 1 : pos - 1);
        return true;
    }

    /**
     * Steps on one track in playing order. A manual move wraps from the last track to the first.
     * At the end of a track the repeat mode decides: ONE_TRACK stays, ALL_TRACKS wraps and OFF
     * returns false after the last track.
     */
    boolean moveNext(MoveType moveType) {
        if (items.isEmpty()) {
            return false;
        }
        int pos = playingPosition();
        // With no current track the repeat mode is not applied, and pos -1 moves to the first
        // track.
        if (moveType == MoveType.AUTOMATIC && pos != -1) {
            if (repeatMode == RepeatMode.ONE_TRACK) {
                return true;
            }
            if (repeatMode == RepeatMode.OFF && pos == items.size() - 1) {
                return false;
            }
        }
        // For example, with 3 tracks pos 2 gives (2 + 1) % 3 = 0, the first in playing order. pos
        // -1 also gives 0.
        currentIndex = trackAt((pos + 1) % items.size());
        return true;
    }

    /**
     * Builds a playlist from the track arrays. Tracks of kind playlist are M3U files, an asset
     * under the playlist folder or a url, and are replaced by their entries; the others stay as
     * given. build() gives null when an M3U could not be read.
     */
    public static class PlaylistExpander {
        String playlistName;
        SortType sortType = SortType.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        String author;
        String copyright;
        String description;
        String imageUrl;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
        private volatile HttpURLConnection connection;

        PlaylistExpander(Context context) {
            // Replaces the context shared by every expander.
            appContext = context.getApplicationContext();
        }

        /**
         * Rebuilds the playlist with the given id (the owner class) and name (its folder).
         */
        PlaylistExpander(String id, String name) {
            // Builds no context of its own. Asset M3U files are read through the one kept by an
            // earlier expander, and fail when there is none.
            ownerClassName = id;
            playlistName = name;
        }

        PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                                       int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                String[] types) {
            state = PlaylistLoader.LoadState.LOADING;
            // Stops between tracks once cancelled. The tracks added so far stay in items.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // titles, descriptions and types need at least as many entries as files. An
                // unknown type name throws IllegalArgumentException.
                AudioItem.Type type = AudioItem.Type.valueOf(types[i].toUpperCase(java.util.Locale.US));
                if (type != AudioItem.Type.PLAYLIST) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                } else if (!readM3u(files[i], descriptions[i])) {
                    // A cancel stays CANCELLED rather than turning into FAILED.
                    if (!isCancelled()) {
                        state = PlaylistLoader.LoadState.FAILED;
                    }
                    return this;
                }
            }
            if (!isCancelled()) {
                state = PlaylistLoader.LoadState.LOADED;
            }
            return this;
        }

        /**
         * Adds the entries of an M3U file. #EXTINF gives an entry's title, and a length of -1
         * marks a live stream. Relative entries are assets next to an asset M3U, or urls next to
         * a remote one.
         */
        private boolean readM3u(String file, String description) {
            boolean remote = file.startsWith("http://") || file.startsWith("https://");
            // Everything up to the last slash. Empty when the file has no folder part.
            String base = file.substring(0, file.lastIndexOf('/') + 1);
            try {
                InputStream in;
                if (remote) {
                    // Kept in the field so cancelExpand() can disconnect it from another thread
                    // and end a blocked read.
                    connection = (HttpURLConnection) new URL(file).openConnection();
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return false;
                    }
                    in = connection.getInputStream();
                } else {
                    if (appContext == null) {
                        return false;
                    }
                    // An asset M3U is opened under the playlist folder when a name is set.
                    String path = (playlistName != null && !"".equals(playlistName)) ?
                            playlistName + "/" + file : file;
                    in = appContext.getAssets().open(path);
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8));
                try {
                    String title = null;
                    boolean live = false;
                    String line;
                    // A cancel ends the read early. The entries read so far stay, and the method
                    // still returns true.
                    while ((line = reader.readLine()) != null && !isCancelled()) {
                        line = line.trim();
                        if (line.startsWith("#EXTINF:")) {
                            int comma = line.indexOf(',');
                            // "#EXTINF:" is 8 characters, so the length runs from there to the
                            // first comma. For example, "#EXTINF:-1,Radio" gives length -1 and
                            // title Radio.
                            String length = line.substring(8, (comma < 0) ? line.length() : comma).trim();
                            // Any negative length marks a live stream.
                            live = length.startsWith("-");
                            title = (comma < 0) ? null : line.substring(comma + 1).trim();
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            AudioItem.Type type;
                            String uri = line;
                            if (line.startsWith("http://") || line.startsWith("https://")) {
                                type = live ? AudioItem.Type.STREAM : AudioItem.Type.URL;
                            } else if (remote) {
                                // Resolved against the M3U url, so a.mp3 next to .../list/p.m3u
                                // becomes .../list/a.mp3.
                                uri = new URL(new URL(file), line).toString();
                                type = live ? AudioItem.Type.STREAM : AudioItem.Type.URL;
                            } else {
                                // Uses the folder of file as given, without the playlist folder
                                // prefix used to open it.
                                uri = base + line;
                                type = AudioItem.Type.ASSET;
                            }
                            if (title == null || title.length() == 0) {
                                // Without a title, the last path segment of the uri is used.
                                title = uri.substring(uri.lastIndexOf('/') + 1);
                            }
                            items.add(new AudioItem(uri, title, description, type));
                            // An #EXTINF line applies to the next entry only.
                            title = null;
                            live = false;
                        }
                    }
                } finally {
                    reader.close();
                }
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                // Clearing the field keeps cancelExpand() from disconnecting a finished
                // connection.
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
            }
        }

        /**
         * Stops an expansion between two tracks, or a remote M3U while it is read.
         */
        void cancelExpand() {
            // Set first so the loops see the cancel. The open connection is then closed to end a
            // read waiting on the network.
            state = PlaylistLoader.LoadState.CANCELLED;
            // Read once into a local, as readM3u may clear the field meanwhile.
            HttpURLConnection active = connection;
            if (active != null) {
                active.disconnect();
            }
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoadState.LOADING;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        Playlist build() {
            // A cancelled expansion still builds, holding the tracks added before the cancel.
            if (state == PlaylistLoader.LoadState.FAILED) {
                return null;
            }
            // A copy, so later additions to the expander leave this playlist unchanged.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = ownerClassName;
            playlist.ownerClassName = ownerClassName;
            playlist.name = playlistName;
            playlist.folder = playlistName;
            playlist.author = author;
            playlist.copyright = copyright;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // No track is current yet, so the order is simply random.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.reshuffle();
            }
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files folder. open() reads the file
     * and its date, read() builds the playlist, write() saves one with the current date.
     */
    public static class PlaylistLoader {
        /**
         * Also used for the state of PlaylistExpander.
         */
        public enum LoadState {PENDING, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED}

        volatile LoadState state = LoadState.PENDING;
        long date;
        private JSONObject json;
        private final Playlist playlist;

        PlaylistLoader() {
            playlist = null;
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException; a file that is not a saved playlist throws
         * IOException.
         */
        void open(Context context, String filename) throws IOException {
            state = LoadState.LOADING;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    // A cancel stops the read. open() then returns with state CANCELLED and no
                    // json.
                    while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    return;
                }
                // The file must be one JSON object with a numeric date, or open() fails.
                json = new JSONObject(bytes.toString("UTF-8"));
                date = json.getLong("date");
                state = LoadState.LOADED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                // Wrapped so callers handle a single exception type.
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        /**
         * Call only after open() has loaded the file.
         */
        Playlist read(Context context) throws IOException {
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // Every track field must be present, or the whole read fails.
                    AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"),
                            track.getString("description"), AudioItem.Type.valueOf(track.getString("type")));
                    item.artist = track.getString("artist");
                    item.album = track.getString("album");
                    item.year = track.getString("year");
                    items.add(item);
                }
                Playlist loaded = new Playlist(items);
                // A missing key comes back as null.
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.folder = json.optString("folder", null);
                loaded.author = json.optString("author", null);
                loaded.copyright = json.optString("copyright", null);
                loaded.description = json.optString("description", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.ownerClassName = json.optString("ownerClassName", null);
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray order = json.getJSONArray("order");
                // Saved entries beyond the track count are dropped. Missing ones keep the plain
                // order set in the constructor.
                for (int i = 0; i < order.length() && i < loaded.order.length; i++) {
                    loaded.order[i] = order.getInt(i);
                }
                loaded.currentIndex = json.getInt("currentIndex");
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        void write(Context context, String filename) throws IOException {
            state = LoadState.SAVING;
            try {
                JSONObject root = new JSONObject();
                // The date that open() reads back.
                root.put("date", System.currentTimeMillis());
                root.put("id", playlist.id);
                root.put("name", playlist.name);
                root.put("folder", playlist.folder);
                root.put("author", playlist.author);
                root.put("copyright", playlist.copyright);
                root.put("description", playlist.description);
                root.put("imageUrl", playlist.imageUrl);
                root.put("ownerClassName", playlist.ownerClassName);
                root.put("shuffleMode", playlist.shuffleMode.name());
                root.put("repeatMode", playlist.repeatMode.name());
                root.put("currentIndex", playlist.currentIndex);
                JSONArray order = new JSONArray();
                for (int n : playlist.order) {
                    order.put(n);
                }
                root.put("order", order);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("type", item.type.name());
                    tracks.put(track);
                }
                root.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(root.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                state = LoadState.SAVED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean isFailed() {
            return state == LoadState.FAILED;
        }

        boolean isLoading() {
            return state == LoadState.LOADING;
        }

        boolean isSaving() {
            return state == LoadState.SAVING;
        }
    }
}
