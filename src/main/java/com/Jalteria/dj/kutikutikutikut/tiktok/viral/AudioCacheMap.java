/*
 * Holds per-uri download state for cached tracks in an access-ordered LinkedHashMap, so each
 * lookup through get or item moves an entry to the most recently used end. Each setter changes an
 * entry under the map's lock, creating it if absent, and then calls evict. evict trims the eldest
 * entries past the capacity and deletes their files outside the lock. Listeners are read from
 * volatile fields and called outside the lock. read and write convert the whole map to and from a
 * JSON object keyed by uri, and getPath joins the shared static directory with an entry's file
 * name.
 */
package com.Jalteria.dj.kutikutikutikut.tiktok.viral;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached tracks, uri to CacheItem, in least recently used order. Past its capacity the least
 * recently used entry is evicted and its cached file deleted. Read from and written to a JSON file
 * in the app's files folder.
 */
public class AudioCacheMap {
    public interface EvictionListener {
        void onEvicted(String key, String path, boolean success);
    }

    /**
     * With capacity zero, any setter call or merge evicts every entry straight away, so this map
     * stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** the folder downloads go to, set once by AudioCacheService */
    static String directory = "";

    volatile AudioCacheListener.StatusListener statusListener;
    volatile EvictionListener evictionListener;
    private final int capacity;
    /**
     * The third argument true selects access order: get and put move an entry to the end, and
     * iteration starts at the least recently used one, which evict relies on.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, EvictionListener evictionListener) {
        this.capacity = capacity;
        this.evictionListener = evictionListener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Returns a copy, or a fresh READY item for an unknown uri, so callers never change map
        // entries outside the lock; the get still counts as a use.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.CacheStatus newStatus) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            changed = item.status != newStatus;
            item.status = newStatus;
        }
        // The listener is copied to a local and called after the lock is released, and only when
        // the status actually changed, so a listener that calls back into the map does not run
        // under this lock.
        AudioCacheListener.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, newStatus);
        }
        evict();
    }

    public void setProgress(String key, int progress) {
        synchronized (this) {
            item(key).progress = progress;
        }
        evict();
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus newStatus) {
        setProgress(key, progress);
        setStatus(key, newStatus);
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public void setCached(String key, boolean cached) {
        synchronized (this) {
            item(key).cached = cached;
        }
        evict();
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    public void setFileName(String key, String fileName) {
        synchronized (this) {
            item(key).fileName = fileName;
        }
        evict();
    }

    /** A name unique to the uri that keeps its extension. */
    public String generateFileName(String uri) {
        String path = uri.replaceAll("[?#].*$", "");
        String last = path.substring(path.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        String extension = dot > 0 ? last.substring(dot) : "";
        try {
            // The hash covers the whole uri, query included, and %040x pads it to 40 hex digits,
            // so uris that differ only in their query still get different names.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(uri.getBytes(StandardCharsets.UTF_8));
            return String.format("%040x", new BigInteger(1, digest)) + extension;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized String getPath(String key) {
        return pathOf(getItem(key));
    }

    private static String pathOf(CacheItem item) {
        // An empty file name gives an empty path rather than the directory itself.
        return item.fileName.length() > 0 ? new File(directory, item.fileName).getPath() : "";
    }

    public String getDirectory() {
        return directory;
    }

    /** Takes in the other map's entries, which replace entries of the same uri. */
    public void mergeFrom(AudioCacheMap other) {
        // Copies are taken under other's lock and put under this lock in a second step, so the two
        // locks are never held together and no entry object is shared between maps.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
        evict();
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Evicts the least recently used entries past the capacity, deleting their cached files. */
    private void evict() {
        while (true) {
            String key;
            String path;
            CacheItem item;
            synchronized (this) {
                // Each pass removes one entry under the lock and then deletes its file without
                // holding the lock; the loop ends once size is at most capacity.
                if (items.size() <= capacity) {
                    return;
                }
                Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
                Map.Entry<String, CacheItem> entry = eldest.next();
                key = entry.getKey();
                item = entry.getValue();
                path = pathOf(item);
                eldest.remove();
            }
            // Only entries marked cached have a file to delete, and only they reach the eviction
            // listener, together with the delete's outcome.
            if (item.cached) {
                boolean success = new File(path).delete();
                EvictionListener listener = evictionListener;
                if (listener != null) {
                    listener.onEvicted(key, path, success);
                }
            }
        }
    }

    /** Reads a map written by write from the app's files folder. */
    static AudioCacheMap read(Context context, String filename, int capacity) throws IOException {
        try {
            JSONObject json = new JSONObject(Playlist.readFile(context, filename));
            AudioCacheMap map = new AudioCacheMap(capacity, null);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject value = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.fileName = value.getString("fileName");
                item.cached = value.getBoolean("cached");
                item.status = CacheItem.CacheStatus.valueOf(value.getString("status"));
                item.progress = value.getInt("progress");
                // Entries go straight into items without evict, so a file with more entries than
                // capacity gives an oversized map until the next setter call.
                map.items.put(key, item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /** Writes the map to the app's files folder. */
    synchronized void write(Context context, String filename) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("fileName", item.fileName).put("cached", item.cached)
                        .put("status", item.status.name()).put("progress", item.progress));
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
