/*
 * Keeps one cache entry per track uri in a ConcurrentHashMap. Writes create an entry for an
 * unknown key, while reads of an unknown key return CacheItem.empty() and add nothing. setState is
 * the only setter that notifies, through the volatile statusListener. Paths, flags and values
 * change without notice. toJson and fromJson turn the whole map into one JSON object of per-key
 * CacheItem objects and back, and merge copies in another map's entries by reference.
 */
package com.fensaza.threedeesound;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache index: for each track's uri, its CacheItem. A cache index file holds one map;
 * AudioCacheLoader and AudioCacheSaver read and write it. State changes go to statusListener.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /** A map that holds nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public volatile AudioTaskHolder.StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Gets an entry or creates it, so after any setter runs the key counts as tracked.
     */
    private CacheItem track(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Takes in the other map's items; where both hold a track, the other's entry wins. */
    public void merge(final AudioCacheMap other) {
        items.putAll(other.items);
    }

    public boolean isTracked(final String key) {
        // A null key counts as untracked, so the getters built on this return the empty item for
        // null and never pass it to the map, which would reject a null key.
        return key != null && items.containsKey(key);
    }

    public boolean isCached(final String key) {
        // isTracked is checked first, so a null or unknown key gives false and no missing entry is
        // dereferenced.
        return isTracked(key) && items.get(key).cached;
    }

    /** The entry for the track, or an empty one when the map does not hold it. */
    public CacheItem getItem(final String key) {
        return isTracked(key) ? items.get(key) : CacheItem.empty();
    }

    /** Where the track's file is cached; "" when the map does not hold it. */
    public String getPath(final String key) {
        return getItem(key).fileName;
    }

    public void setPath(final String key, final String path) {
        track(key).fileName = path;
    }

    /** The folder the downloaded tracks go to. */
    public String getDirectory() {
        // Worked out on every call from the application's cache directory and never stored in the
        // index.
        return new File(ThreeDeeSoundApplication.getContext().getCacheDir(), "audio").getPath();
    }

    /** A new path in the cache folder for the track at the uri, named after its last segment. */
    public String makePath(final String key) {
        final String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The hex hash prefix keeps apart uris that end in the same file name.
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    public CacheItem.CacheState getState(final String key) {
        return getItem(key).state;
    }

    public void setState(final String key, final CacheItem.CacheState state) {
        track(key).state = state;
        // The listener is read into a local once, so a null set by another thread between the
        // check and the call can't reach the call.
        final AudioTaskHolder.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /** Marks whether the track's file is cached. */
    public void setFlag(final String key, final boolean cached) {
        track(key).cached = cached;
    }

    public void setValue(final String key, final int value) {
        track(key).value = value;
    }

    JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            json.put(entry.getKey(), entry.getValue().toJson());
        }
        return json;
    }

    static AudioCacheMap fromJson(final JSONObject json) throws JSONException {
        final AudioCacheMap map = new AudioCacheMap(null);
        // Keys are kept as stored. The new map has no listeners, so a loaded map notifies no one
        // until statusListener is set.
        for (final Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            final String key = keys.next();
            map.items.put(key, CacheItem.fromJson(json.getJSONObject(key)));
        }
        return map;
    }
}
