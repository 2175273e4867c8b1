/*
 * Queues download requests and handles them one at a time on the service's worker thread. Each
 * body is streamed to a .part file, which is renamed to the target only on success. Every step
 * goes out as a local broadcast whose action is the broadcast prefix plus the step name. A cancel
 * is recorded in a shared set as soon as it arrives, ahead of the queue, and the copy loop checks
 * that set between reads; the queued cancel intent clears the entry later.
 */
package com.fensaza.threedeesound;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file (FROM_URI) to a path (TO_PATH), one request at a time. It broadcasts
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES of TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR
 * (with ERROR_MESSAGE), each carrying the request's extras back. The CANCEL action stops the
 * download of its FROM_URI.
 */
public class FileDownloader extends IntentService {
    /**
     * Extra keys are this prefix plus a name, for example FROM_URI or TO_PATH.
     */
    private static final String EXTRA = "com.fensaza.threedeesound.extra.";
    private static final String BROADCAST = "com.fensaza.threedeesound.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.fensaza.threedeesound.FileDownloader.action.CANCEL";

    /**
     * onStartCommand writes this set on the main thread and onHandleIntent reads it on the worker
     * thread, so it must be a concurrent set. It is keyed by source url, and the first request for
     * that url handled after the cancel removes the entry.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The cancel is recorded here, before queuing, because the worker is busy with the running
        // download and would reach the cancel intent only after that download ends.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        // The cancel is still queued, so that onHandleIntent clears the entry once the requests
        // ahead of it have been handled.
        return super.onStartCommand(intent, flags, startId);
    }

    private void reply(final Intent request, final String what, final Intent extras) {
        // The request's extras are copied in so receivers can tell which download a broadcast is
        // about. Extras added after them override keys of the same name.
        final Intent broadcast = new Intent(BROADCAST + what).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        if (extras != null) {
            broadcast.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String from = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // This runs after every request queued before the cancel. If none of them used the
            // entry, it is dropped here so it cannot cancel a later request.
            cancelled.remove(from);
            return;
        }
        final File to = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        if (to.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            // An existing target with no OVERWRITE counts as done. It sends no DOWNLOADING
            // broadcast and uses no network.
            reply(intent, "DOWNLOADED", null);
            return;
        }
        reply(intent, "DOWNLOADING", null);
        // The target only ever appears whole: data goes to the .part file, which is renamed at the
        // end.
        final File part = new File(to.getPath() + ".part");
        String failure = null;
        try {
            final HttpURLConnection c = (HttpURLConnection) new URL(from).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                c.setRequestProperty("Accept", accept);
            }
            try {
                // Keeps the bare MIME type, so "audio/mpeg; charset=x" gives "audio/mpeg".
                final String type = c.getContentType() == null ? "" : c.getContentType().split(";")[0].trim();
                final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    failure = c.getResponseCode() + " " + c.getResponseMessage();
                } else if (unacceptable != null && unacceptable.contains(type)) {
                    failure = getString(R.string.error_unacceptable_type, type);
                } else {
                    copy(intent, c, part);
                }
            } finally {
                c.disconnect();
            }
        } catch (final IOException e) {
            failure = e.toString();
        }
        // A cancel takes precedence over any failure, so a cancelled request reports CANCELLED
        // even if its connection also failed.
        if (cancelled.remove(from)) {
            part.delete();
            reply(intent, "CANCELLED", null);
        } else if (failure != null || !part.renameTo(to)) {
            part.delete();
            reply(intent, "ERROR", new Intent().putExtra(EXTRA + "ERROR_MESSAGE", failure));
        } else {
            reply(intent, "DOWNLOADED", null);
        }
    }

    /** Copies the response to the file, with a PROGRESS broadcast for each part, until cancelled. */
    private void copy(final Intent request, final HttpURLConnection c, final File part) throws IOException {
        final String from = request.getStringExtra(EXTRA + "FROM_URI");
        // This is -1 when the server sends no length, and TOTAL_BYTES then carries that -1.
        final long total = c.getContentLengthLong();
        long done = 0;
        try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            final byte[] buffer = new byte[16384];
            // The cancel set is checked before each read, so a cancel takes effect after at most
            // one more 16 KB chunk, once the blocking read returns.
            for (int n; !cancelled.contains(from) && (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                done += n;
                reply(request, "PROGRESS", new Intent().putExtra(EXTRA + "PROGRESS_BYTES", done)
                    .putExtra(EXTRA + "TOTAL_BYTES", total));
            }
        }
    }
}
