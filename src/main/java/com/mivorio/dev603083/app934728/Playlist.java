package com.mivorio.dev603083.app934728;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An ordered list of tracks with a current position and the play modes. Screens build one with
 * a PlaylistExpander; the playlist managers expand, save and load it (PlaylistExpander,
 * PlaylistLoader) and AudioService plays it.
 */
public class Playlist {
    enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    enum ExpandMode {AUTOMATIC}

    enum AdvanceReason {MANUAL}

    /**
     * The storage key, for example "Audio498380/playlist_934728_603083_498380".
     */
    String id;
    /**
     * The storage key after the "/".
     */
    String name;
    /**
     * The asset folder: the storage key before the "/".
     */
    String folder;
    // Settings the managers copy from one playlist to its expansion; nothing else reads them.
    String dataSource;
    String sourceUrl;
    String type;
    /**
     * Class name of the screen that owns the list; AudioService's notification opens it.
     */
    String ownerName;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 while no item is current. The index is not adjusted by anything that changes the items
     * except shuffle.
     */
    private int currentIndex = -1;

    /**
     * True when any track type is "m3u" or "pls": such a list has to be expanded (downloaded) by
     * the playlist manager instead of being built on the main thread.
     */
    static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // Only the types array is read. The comparison is exact and case-sensitive, as in
        // addTracks, so "M3U" is not expandable.
        for (String type : context.getResources().getStringArray(typesArrayRes)) {
            if (isRemoteList(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nothing is cached across playlists, so there is nothing to reset.
     */
    static void resetState() {
    }

    private static boolean isRemoteList(String type) {
        // Both isExpandable and addTracks use this single test, so they agree on which rows need a
        // download.
        return "m3u".equals(type) || "pls".equals(type);
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        // Out-of-range indexes, including -1, give null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // Invalid indexes are ignored and the current index stays as it was.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Position of this very item object, -1 if absent.
     */
    int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /**
     * Position of the first item with this URI, -1 if absent.
     */
    int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            String itemUri = items.get(i).uri;
            // Items with a null URI never match, and a null argument finds nothing.
            if (itemUri != null && itemUri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the previous item; from the first (or none) it wraps to the last.
     */
    void previous() {
        if (!items.isEmpty()) {
            // From -1 this selects the last item; a one-item list stays at 0.
            currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
        }
    }

    /**
     * Moves to the next item; after the last it wraps to the first.
     */
    void advance(AdvanceReason reason) {
        if (!items.isEmpty()) {
            // From -1 this selects index 0; a one-item list stays at 0. The repeat and shuffle
            // modes are not read here.
            currentIndex = currentIndex + 1 < items.size() ? currentIndex + 1 : 0;
        }
    }

    /**
     * Puts the items in random order; the current item stays the current one.
     */
    void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            // With no current item the index stays -1.
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * Same tracks in the same order.
     */
    boolean isSameContent(Playlist other) {
        // Two empty lists have the same content.
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same list (same id), possibly another copy of it.
     */
    boolean isSameAs(Playlist other) {
        // Two playlists without an id are never the same, even when both refer to one object.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The very same object.
     */
    boolean matches(Object other) {
        return this == other;
    }

    /**
     * Builds playlists from the track resource arrays. An "m3u" or "pls" row is downloaded and
     * replaced by its entries, so addTracks with such rows must run off the main thread (the
     * managers' worker thread).
     */
    static class PlaylistExpander {
        /**
         * PENDING until addTracks runs. CANCELLED is final: a cancelled expander ignores later
         * addTracks calls and never becomes DONE.
         */
        private enum State {PENDING, RUNNING, DONE, CANCELLED}

        String storageKey;
        String ownerName;
        String folder;
        String dataSource;
        String sourceUrl;
        String type;
        ExpandMode expandMode = ExpandMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;

        private String id;
        private String name;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile, so a cancel() from another thread is seen by the loop in addTracks.
         */
        private volatile State state = State.PENDING;

        /**
         * For the screens, which then set storageKey.
         */
        PlaylistExpander(Context context) {
        }

        /**
         * For the managers, which expand an existing playlist.
         */
        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /**
         * Adds one item per row. An "m3u" or "pls" row becomes one live stream per entry of the
         * downloaded list; if the download fails the row stays as one live stream.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == State.CANCELLED) {
                return this;
            }
            state = State.RUNNING;
            // Cancellation is checked only before each row. A row whose list is downloading
            // finishes first, and items added so far are kept.
            for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
                String file = files[i];
                // Shorter title, description or type arrays give "" for the missing columns.
                // Entries beyond files.length are ignored.
                String title = i < titles.length ? titles[i] : "";
                String description = i < descriptions.length ? descriptions[i] : "";
                String trackType = i < types.length ? types[i] : "";
                if (isRemoteList(trackType)) {
                    List<AudioItem> entries;
                    try {
                        entries = readRemoteList(file, trackType, title, description);
                    } catch (IOException e) {
                        // A failed download is logged and treated like an empty list.
                        e.printStackTrace();
                        entries = null;
                    }
                    if (entries == null || entries.isEmpty()) {
                        // The list URL itself becomes the stream, so a row is never dropped.
                        items.add(new AudioItem(file, title, description, AudioItem.Source.STREAM));
                    } else {
                        items.addAll(entries);
                    }
                } else {
                    items.add(new AudioItem(file, title, description, AudioItem.Source.of(trackType)));
                }
            }
            if (state != State.CANCELLED) {
                state = State.DONE;
            }
            return this;
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            // Manager-built expanders keep their given id and name; screen-built ones derive them
            // from storageKey. "Audio498380/playlist_934728_603083_498380" gives the name
            // "playlist_934728_603083_498380" and the folder "Audio498380". Without a "/", the
            // whole key is the name and the folder stays null unless it was set.
            playlist.id = id != null ? id : storageKey;
            int slash = storageKey != null ? storageKey.indexOf('/') : -1;
            playlist.name = name != null ? name : (slash >= 0 ? storageKey.substring(slash + 1) : storageKey);
            playlist.folder = folder != null ? folder : (slash >= 0 ? storageKey.substring(0, slash) : null);
            playlist.dataSource = dataSource;
            playlist.sourceUrl = sourceUrl;
            playlist.type = type;
            playlist.ownerName = ownerName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The list is copied, but the AudioItem objects are shared with the expander. The
            // built playlist starts with currentIndex -1.
            playlist.items.addAll(items);
            return playlist;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        /**
         * Downloads an m3u list (one URL per line, "#" lines are comments) or a pls list (the
         * "FileN=" lines) and returns one live stream per entry, with the row's description. An
         * entry's title is its "#EXTINF:" (m3u) or "TitleN=" (pls) title when present, else the
         * row's title.
         */
        private static List<AudioItem> readRemoteList(String url, String listType, String title, String description)
                throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            // Both timeouts apply to every list download; a timeout surfaces as an IOException
            // that addTracks handles.
            connection.setReadTimeout(15000);
            List<AudioItem> entries = new ArrayList<>();
            Map<String, String> plsTitles = new HashMap<>();
            Map<String, AudioItem> plsEntries = new HashMap<>();
            try {
                int code = connection.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                // Always decoded as UTF-8, whatever charset the response declares.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                try {
                    String line;
                    String entryTitle = null;
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        if ("m3u".equals(listType)) {
                            // "#EXTINF:-1,Station One" gives "Station One". The title is used by
                            // the next URL line and then cleared; a second #EXTINF before that
                            // line replaces it. An #EXTINF without a comma is skipped as a
                            // comment.
                            if (line.regionMatches(true, 0, "#EXTINF:", 0, 8) && line.indexOf(',') > 0) {
                                entryTitle = line.substring(line.indexOf(',') + 1).trim();
                            } else if (line.length() > 0 && !line.startsWith("#")) {
                                boolean titled = entryTitle != null && entryTitle.length() > 0;
                                entries.add(new AudioItem(line, titled ? entryTitle : title, description,
                                        AudioItem.Source.STREAM));
                                entryTitle = null;
                            }
                        } else if (line.indexOf('=') > 0) {
                            String key = line.substring(0, line.indexOf('=')).trim();
                            String value = line.substring(line.indexOf('=') + 1).trim();
                            // The prefix match ignores case, and the rest of the key links an
                            // entry to its title: "File2=..." and "Title2=Two" share the suffix
                            // "2". Other keys such as "Length2" are ignored.
                            if (key.regionMatches(true, 0, "File", 0, 4) && value.length() > 0) {
                                AudioItem entry = new AudioItem(value, title, description, AudioItem.Source.STREAM);
                                plsEntries.put(key.substring(4), entry);
                                entries.add(entry);
                            } else if (key.regionMatches(true, 0, "Title", 0, 5) && value.length() > 0) {
                                plsTitles.put(key.substring(5), value);
                            }
                        }
                    }
                } finally {
                    reader.close();
                }
            } finally {
                connection.disconnect();
            }
            // Titles are applied only after the whole file is read, so TitleN may come before or
            // after FileN. Entries keep the order of their FileN lines.
            for (Map.Entry<String, AudioItem> entry : plsEntries.entrySet()) {
                String entryTitle = plsTitles.get(entry.getKey());
                if (entryTitle != null) {
                    entry.getValue().title = entryTitle;
                }
            }
            return entries;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files directory. Every failure is thrown
     * as an IOException (FileNotFoundException when the file is missing), so the manager always
     * leaves its LOADING or SAVING status.
     */
    static class PlaylistLoader {
        enum LoadState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * Package-visible and volatile so the manager can set CANCELLED from another thread. load
         * checks it before starting and again at the end.
         */
        volatile LoadState state = LoadState.PENDING;
        /**
         * Modification time of the file read by load, in milliseconds.
         */
        long lastModified;

        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        void load(Context context, String filename) throws IOException {
            // A loader cancelled before loading does nothing and throws nothing, and the stored
            // playlist is kept.
            if (state == LoadState.CANCELLED) {
                return;
            }
            state = LoadState.RUNNING;
            try {
                File file = context.getFileStreamPath(filename);
                if (!file.exists()) {
                    throw new FileNotFoundException(file.getPath());
                }
                Playlist loaded = fromJson(new JSONObject(readText(file)));
                // Both are set only after a full parse, so a failed load keeps the previous
                // playlist and time.
                lastModified = file.lastModified();
                playlist = loaded;
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException("Unreadable playlist " + filename, e);
            }
            // A cancel during the read keeps CANCELLED, although the new playlist and time are
            // already stored.
            if (state != LoadState.CANCELLED) {
                state = LoadState.DONE;
            }
        }

        /**
         * The playlist read by load.
         */
        Playlist readPlaylist(Context context) {
            return playlist;
        }

        void save(Context context, String filename) throws IOException {
            // save does not look at CANCELLED.
            state = LoadState.RUNNING;
            try {
                if (playlist == null) {
                    throw new IOException("No playlist to save to " + filename);
                }
                // The data is encoded before the file is opened, so a JSONException leaves the
                // existing file untouched.
                byte[] data = toJson(playlist).toString().getBytes("UTF-8");
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Unable to write playlist " + filename, e);
            }
            state = LoadState.DONE;
        }

        boolean isPending() {
            return state == LoadState.PENDING;
        }

        boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean isFailed() {
            return state == LoadState.FAILED;
        }

        private static String readText(File file) throws IOException {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // JSONObject.put with a null value removes the key, so null texts are simply absent
            // from the file.
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("dataSource", playlist.dataSource);
            json.put("sourceUrl", playlist.sourceUrl);
            json.put("type", playlist.type);
            json.put("ownerName", playlist.ownerName);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            // Restored through setCurrentIndex, so it only takes effect when it is still valid for
            // the stored items.
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject jsonItem = new JSONObject();
                jsonItem.put("title", item.title);
                jsonItem.put("description", item.description);
                jsonItem.put("uri", item.uri);
                jsonItem.put("artist", item.artist);
                jsonItem.put("album", item.album);
                jsonItem.put("year", item.year);
                jsonItem.put("source", item.source.name());
                items.put(jsonItem);
            }
            json.put("items", items);
            return json;
        }

        /**
         * Absent texts (null when saved) come back as null; a missing items array, mode or
         * source, or an unknown mode or source name, throws.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.folder = json.optString("folder", null);
            playlist.dataSource = json.optString("dataSource", null);
            playlist.sourceUrl = json.optString("sourceUrl", null);
            playlist.type = json.optString("type", null);
            playlist.ownerName = json.optString("ownerName", null);
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject jsonItem = items.getJSONObject(i);
                AudioItem item = new AudioItem(jsonItem.optString("uri", null), jsonItem.optString("title", null),
                        jsonItem.optString("description", null), AudioItem.Source.valueOf(jsonItem.getString("source")));
                // A missing artist, album or year comes back as "" rather than null, unlike the
                // other texts.
                item.artist = jsonItem.optString("artist", "");
                item.album = jsonItem.optString("album", "");
                item.year = jsonItem.optString("year", "");
                playlist.items.add(item);
            }
            // Set after the items are added, because setCurrentIndex checks the index against
            // them. An out-of-range saved index leaves -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }
    }
}
