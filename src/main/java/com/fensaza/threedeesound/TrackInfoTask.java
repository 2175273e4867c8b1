/*
 * Gives subclasses shared helpers: readTags fills a TrackInfo from a prepared retriever, deliver
 * passes it to a listener as a result or an error, and release frees the retriever.
 */
package com.fensaza.threedeesound;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** A track-info lookup, run off the main thread: a file's tags, or a live stream's status. */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /** Reads the tags of the file the retriever was given; null when it can't. */
    static TrackInfo readTags(final MediaMetadataRetriever retriever) {
        final TrackInfo info = new TrackInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    /** Tells the listener the tags, or that they could not be read from the source. */
    static void deliver(final TrackInfoListener listener, final TrackInfo info, final String source) {
        if (info != null) {
            listener.onTrackInfo(info);
        } else {
            // A null info becomes onError with the source and a localized message read through the
            // application's stored context.
            listener.onError(source, ThreeDeeSoundApplication.getContext().getString(R.string.unable_to_get_track_info));
        }
    }

    static void release(final MediaMetadataRetriever retriever) {
        // Any exception from release is swallowed, so freeing the retriever never ends the task
        // with an exception.
        try {
            retriever.release();
        } catch (final Exception e) {
            // nothing is held any more
        }
    }

    private static String tag(final MediaMetadataRetriever retriever, final int key) {
        final String value = retriever.extractMetadata(key);
        // extractMetadata gives null for an absent tag, which is stored as an empty string.
        return value == null ? "" : value;
    }
}
