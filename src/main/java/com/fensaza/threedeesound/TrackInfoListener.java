/*
 * Callback for a tag lookup's result; only onTrackInfo has to be implemented.
 */
package com.fensaza.threedeesound;

/** Told a file's tags, or how their lookup failed. */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);

    /** The tags could not be read; a listener that doesn't say otherwise is told null tags. */
    default void onError(String url, String message) {
        // So every implementation of onTrackInfo must accept a null info.
        onTrackInfo(null);
    }

    /** The lookup was cancelled. */
    default void onCancel() {
    }
}
