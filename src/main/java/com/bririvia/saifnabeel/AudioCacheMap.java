/*
 * Keeps per-URI cache records in an access-ordered LinkedHashMap, so iteration runs from least to
 * most recently used, and bounds their number by capacity. Every mutator goes through item(),
 * which creates a missing entry. setState and merge then call trim, which evicts the eldest
 * entries, deletes their files and tells the RemovalCallback, all outside the lock. Reads return
 * copies or single fields under the same monitor. writeTo and readFrom convert the whole map to
 * and from a JSON array of objects.
 */
package com.bririvia.saifnabeel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Remote audio URIs mapped to their cache items, least recently used first. Past the capacity the
 * least recently used item is dropped and its file deleted. Saved as JSON.
 */
public class AudioCacheMap {
    public interface RemovalCallback {
        void onItemRemoved(String key, String filePath, boolean deleted);
    }

    /**
     * With capacity 0, the next setState or merge evicts every entry.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int capacity;
    /**
     * The true flag makes get and put move an entry to the end, so the first entry is the least
     * recently used; getState, isCached and getFilePath count as uses, while containsKey and
     * iteration do not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Both callbacks are volatile because trim and setState read them outside the monitor; each is
     * copied to a local first, so a concurrent reset cannot null it between the check and the
     * call.
     */
    public volatile RemovalCallback removalCallback;
    public volatile AudioCacheApi.StatusListener statusListener;

    public AudioCacheMap(int capacity, RemovalCallback removalCallback) {
        this.capacity = capacity;
        this.removalCallback = removalCallback;
    }

    /** The app's cache directory on Android (java.io.tmpdir), folder audio. */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    public String generateFilePath(String key) {
        // Example: a key whose hashCode is 255 gives "ff-" plus a random UUID; a negative hash
        // gives eight hex digits. The UUID keeps two downloads of one key from sharing a file,
        // since the hash prefix alone is not unique.
        String name = Integer.toHexString(key.hashCode()) + "-" + UUID.randomUUID();
        return new File(getDirectory(), name).getPath();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A copy keeps callers from changing the stored item outside the lock; an unknown key
        // yields a fresh READY item, never null.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        // Unlike getItem, this returns null for an unknown key, so callers can tell "absent" from
        // READY.
        return item != null ? item.state : null;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filePath : "";
    }

    /** The key whose item has this file path, or "" for none. */
    public synchronized String getKey(String filePath) {
        // A linear scan in least-recently-used order, so if two items shared a path the eldest key
        // would be returned.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().filePath.equals(filePath)) {
                return entry.getKey();
            }
        }
        return "";
    }

    public void setState(String key, CacheItem.CacheState state) {
        // The listener and trim run after the lock is released, so a slow listener or a file
        // deletion does not hold up other threads using the map.
        synchronized (this) {
            item(key).state = state;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
        // Trim comes last because item() may just have added an entry that takes the map past
        // capacity.
        trim();
    }

    public void setState(String key, int size, CacheItem.CacheState state) {
        synchronized (this) {
            // The size is stored before setState, so the listener already sees it when it is told
            // of the new state.
            item(key).size = size;
        }
        setState(key, state);
    }

    /**
     * This setter and the next two never trim, so an entry they create can leave the map above
     * capacity until the next setState or merge.
     */
    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setFilePath(String key, String filePath) {
        item(key).filePath = filePath;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    /** Takes in the other map's items; for a key in both, a cached item wins over one that is not. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> taken;
        synchronized (other) {
            // Snapshotting other under its own lock and releasing it before locking this means the
            // two monitors are never held together, so a.merge(b) and b.merge(a) running at once
            // cannot deadlock.
            taken = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : taken.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || (!mine.cached && entry.getValue().cached)) {
                    // Example: absent here becomes copied in; uncached here and cached there
                    // becomes replaced; both cached keeps this map's item. Copies stop the two
                    // maps from sharing mutable items.
                    items.put(entry.getKey(), entry.getValue().copy());
                }
            }
        }
        trim();
    }

    /**
     * The caller must hold this map's lock; readFrom is the exception, since its map is not yet
     * shared.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Drops least recently used items past the capacity, deleting their files. */
    private void trim() {
        // The lock is taken once per eviction and dropped before file I/O and the callback; the
        // size is checked again each round because other threads may add entries meanwhile.
        while (true) {
            Map.Entry<String, CacheItem> eldest;
            synchronized (this) {
                if (items.size() <= capacity) {
                    return;
                }
                eldest = items.entrySet().iterator().next();
                items.remove(eldest.getKey());
            }
            String path = eldest.getValue().filePath;
            // Deletion counts as done when there is nothing to delete, either an empty path or a
            // file already gone; only an existing file that fails to delete reports false.
            boolean deleted = path.isEmpty() || !new File(path).exists() || new File(path).delete();
            RemovalCallback callback = removalCallback;
            if (callback != null) {
                callback.onItemRemoved(eldest.getKey(), path, deleted);
            }
        }
    }

    /** Writes the map to a file next to the given one, then moves it in place. */
    public void writeTo(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                // The array keeps the least-recently-used order, and readFrom re-adds entries in
                // that order, so recency survives a save and load.
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject().put("key", entry.getKey())
                            .put("state", item.state.name()).put("size", item.size)
                            .put("progress", item.progress).put("path", item.filePath)
                            .put("cached", item.cached));
                }
            }
        } catch (JSONException e) {
            // Wrapping lets callers handle a single exception type.
            throw new IOException(e);
        }
        // The target keeps its old contents until the rename succeeds; if the write throws, only
        // the .tmp sibling is left behind.
        File temporary = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temporary)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!temporary.renameTo(file)) {
            throw new IOException("Cannot replace " + file);
        }
    }

    /** Throws FileNotFoundException when there is no such file, IOException on a bad one. */
    public static AudioCacheMap readFrom(File file, int capacity) throws IOException {
        if (!file.exists()) {
            // Checking existence first lets callers tell a missing file from a malformed one.
            throw new FileNotFoundException(file.getPath());
        }
        // item() does not trim, so every saved entry loads even past capacity until the next
        // setState or merge; no RemovalCallback is set.
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = map.item(json.getString("key"));
                // valueOf throws IllegalArgumentException for an unknown state name, which is why
                // that exception is caught with JSONException.
                item.state = CacheItem.CacheState.valueOf(json.getString("state"));
                item.size = json.getInt("size");
                item.progress = json.getInt("progress");
                item.filePath = json.getString("path");
                item.cached = json.getBoolean("cached");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad cache file " + file, e);
        }
        return map;
    }
}
