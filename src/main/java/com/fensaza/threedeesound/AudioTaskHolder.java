/*
 * Declares the callback that a holder uses to report that the cached item under a key changed
 * state.
 */
package com.fensaza.threedeesound;

/** What holds the app's audio tasks and reports how its cached items change. */
public interface AudioTaskHolder {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
