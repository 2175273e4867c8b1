/*
 * Reads the tags of the remote file at the first URL with a MediaMetadataRetriever, through the
 * inherited readTags. The result and URL then go to the listener through deliver, and a cancel
 * reaches it as onCancel.
 */
package com.fensaza.threedeesound;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads a remote file's tags from its URL. */
public class AudioFetchTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;
    private String source;

    public AudioFetchTask(final TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(final String... urls) {
        // Only the first URL is used. It is kept for onPostExecute, which receives just the
        // result.
        source = urls[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (final RuntimeException e) {
            // A retriever failure, such as a bad or unreachable URL, gives null instead of an
            // exception, and finally releases the retriever either way.
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(final TrackInfo info) {
        deliver(listener, info, source);
    }

    @Override
    protected void onCancelled() {
        listener.onCancel();
    }
}
