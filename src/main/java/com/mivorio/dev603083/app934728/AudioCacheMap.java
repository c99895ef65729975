package com.mivorio.dev603083.app934728;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by source URI. Stored as JSON:
 * {uri: {state, downloaded, path, progress}}. The methods are synchronized because the
 * loader, saver and updater services use maps on their worker threads.
 */
public class AudioCacheMap {
    /**
     * Told after an item was removed and deleting its file was attempted.
     */
    interface MapRemovalListener {
        void onRemoved(String fromUri, String toPath, boolean deleted);
    }

    /**
     * One shared instance: anything written to it is seen by every holder of EMPTY.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    MapRemovalListener removalListener;
    CacheController.StatusCallback statusCallback;

    private final Map<String, CacheItem> items = new HashMap<>();

    AudioCacheMap(MapRemovalListener removalListener) {
        this.removalListener = removalListener;
    }

    synchronized boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * Sets the state of an item, creating it when missing. The status callback is told only
     * when the state actually changes.
     */
    void setState(String key, CacheItem.CacheState state) {
        boolean changed = false;
        synchronized (this) {
            CacheItem item = getOrCreate(key);
            // A null key creates nothing and reports no change.
            if (item != null && item.state != state) {
                item.state = state;
                changed = true;
            }
        }
        // The callback runs outside the lock, so it can call back into the map without this
        // monitor being held; the field is read once so it cannot turn null between the check and
        // the call.
        CacheController.StatusCallback callback = statusCallback;
        if (changed && callback != null) {
            callback.onStatusChanged(key, state);
        }
    }

    synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        CacheItem item = getOrCreate(key);
        if (item != null) {
            item.downloaded = downloaded;
        }
    }

    /**
     * True when the item is marked downloaded and has a path.
     */
    synchronized boolean isCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // An item marked downloaded but with an empty path counts as not cached.
        return item != null && item.downloaded && item.path != null && item.path.length() > 0;
    }

    /**
     * The path of the item; a key that is not in the map is returned unchanged.
     */
    synchronized String getPath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.path : key;
    }

    synchronized void setPath(String key, String path) {
        CacheItem item = getOrCreate(key);
        if (item != null) {
            // Null is stored as "", so isCached and writeTo always find a string.
            item.path = path != null ? path : "";
        }
    }

    /**
     * The file a download of uri is written to: the cache directory, the hex hash of the URI and
     * the file name guessed from the URI, e.g. ".../Music/1a2b3c_episode1.ogg".
     */
    String createPath(String uri) {
        // uri must not be null. The hash prefix keeps two URIs that end in the same file name in
        // different files.
        return getDirectory() + "/" + Integer.toHexString(uri.hashCode()) + "_"
                + URLUtil.guessFileName(uri, null, null);
    }

    /**
     * The app's external music directory, or files/audio when there is no external storage.
     */
    String getDirectory() {
        // appContext must already be set. getExternalFilesDir returns null when external storage
        // is not available.
        File dir = AppInfo.appContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (dir == null) {
            dir = new File(AppInfo.appContext.getFilesDir(), "audio");
        }
        return dir.getAbsolutePath();
    }

    synchronized void setProgress(String key, int progress) {
        CacheItem item = getOrCreate(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    /**
     * The item for the key, or a new empty item when there is none.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // A key not in the map is not added, and the returned item is not stored.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Adds all items of other; where both maps have a key, other's item wins.
     */
    void merge(AudioCacheMap other) {
        // Items are copied under other's lock and added under this lock, so the two locks are
        // never held together and merges in both directions at once cannot deadlock. Both maps
        // then share the same CacheItem objects.
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new HashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    /**
     * Adds the items stored in file. Throws FileNotFoundException when the file does not exist.
     */
    void readFrom(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        String text;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Bytes are decoded as UTF-8, the encoding writeTo uses.
            text = out.toString("UTF-8");
        } finally {
            in.close();
        }
        try {
            JSONObject json = new JSONObject(text);
            // Entries are collected first and added only after the whole file parsed, so an
            // invalid entry leaves the map unchanged.
            Map<String, CacheItem> read = new HashMap<>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // An entry that is not a JSON object throws JSONException and the file is reported
                // as invalid.
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                // A state name that is not a CacheState makes valueOf throw
                // IllegalArgumentException, reported as an invalid file.
                item.state = CacheItem.CacheState.valueOf(entry.optString("state", CacheItem.CacheState.NONE.name()));
                item.downloaded = entry.optBoolean("downloaded", false);
                item.path = entry.optString("path", "");
                item.progress = entry.optInt("progress", 0);
                read.put(key, item);
            }
            synchronized (this) {
                // Keys already in the map are overwritten by the file's items; keys only in the
                // map remain.
                items.putAll(read);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Invalid cache file " + file, e);
        }
    }

    /**
     * Writes all items to file as JSON.
     */
    void writeTo(File file) throws IOException {
        String text;
        try {
            JSONObject json = new JSONObject();
            // The lock is held only while the JSON is built; the file is written after it is
            // released.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                    CacheItem item = e.getValue();
                    JSONObject entry = new JSONObject();
                    entry.put("state", item.state.name());
                    entry.put("downloaded", item.downloaded);
                    entry.put("path", item.path);
                    entry.put("progress", item.progress);
                    json.put(e.getKey(), entry);
                }
            }
            text = json.toString();
        } catch (JSONException e) {
            throw new IOException("Unable to write cache file " + file, e);
        }
        // The file is replaced, not appended to.
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Callers hold this map's lock. A null key returns null and adds nothing.
     */
    private CacheItem getOrCreate(String key) {
        if (key == null) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
