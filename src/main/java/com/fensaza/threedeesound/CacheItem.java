/*
 * Holds one track's cache entry and turns it into JSON and back. The state is stored by its enum
 * name, so a saved entry reads back only while that name still exists in CacheState.
 */
package com.fensaza.threedeesound;

import org.json.JSONException;
import org.json.JSONObject;

/** The cache's entry for one track: whether its file is cached, where, and what it is doing. */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean cached;
    /** The cached file's path. */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /** A number the screens keep with the track, such as where its playback got to. */
    public int value;

    /** An entry for a track the cache does not hold. */
    public static CacheItem empty() {
        // The field defaults apply: not cached, an empty fileName, state NONE and value 0.
        return new CacheItem();
    }

    JSONObject toJson() throws JSONException {
        // The state goes in by name, so reordering the enum does not change saved entries.
        return new JSONObject().put("cached", cached).put("fileName", fileName).put("state", state.name()).put("value", value);
    }

    static CacheItem fromJson(final JSONObject json) throws JSONException {
        final CacheItem item = new CacheItem();
        // Each getter throws JSONException when its key is missing, so all four keys are needed.
        item.cached = json.getBoolean("cached");
        item.fileName = json.getString("fileName");
        item.state = CacheState.valueOf(json.getString("state"));
        item.value = json.getInt("value");
        return item;
    }
}
