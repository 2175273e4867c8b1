/*
 * Tries to delete each given path in turn and reports to an optional listener whether every one
 * was deleted. A single failure makes the whole result false.
 */
package com.fensaza.threedeesound;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and tells its listener, on the main thread, how it went. */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    public interface Listener {
        void onFinished(boolean success);
    }

    private final Listener listener;

    public DeleteFileTask(final Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // With no paths the result is true.
        boolean deleted = true;
        for (final String path : paths) {
            // &= does not short-circuit, so later files are still deleted after one fails. A file
            // that is already missing counts as a failure.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(final Boolean deleted) {
        if (listener != null) {
            listener.onFinished(deleted);
        }
    }
}
