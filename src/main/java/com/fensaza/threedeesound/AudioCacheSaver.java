/*
 * Saves a registered AudioCacheMap back to its index file on the IntentService's worker thread,
 * while running as a foreground service with a download notification. Each request names a file.
 * The map is looked up in AudioCacheService and written as UTF-8 JSON over the file's contents in
 * app-private storage, and the outcome is broadcast locally. The notification is raised as each
 * request starts and removed when the service is destroyed.
 */
package com.fensaza.threedeesound;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under a cache index file's name to that file,
 * in the foreground, and answers SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.fensaza.threedeesound.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of the cache's foreground work, on AudioCacheService's channel. */
    static void startForeground(final Service service) {
        // AudioCacheSaver and AudioCacheUpdater both call this with the same id, so their work
        // shares one notification instead of showing two.
        service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
            .build());
    }

    static void write(final Context context, final String filename, final AudioCacheMap map) throws IOException, JSONException {
        // MODE_PRIVATE without append replaces the whole file, so the index always holds exactly
        // the map as it was at this write.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(map.toJson().toString().getBytes("UTF-8"));
        }
    }

    @Override
    public void onStart(final Intent intent, final int startId) {
        // This runs before super.onStart queues the intent, so the service is in the foreground
        // before the worker thread starts on it.
        startForeground(this);
        super.onStart(intent, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.Constants.EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        try {
            // A missing map becomes an IOException so that it ends in the same ERROR reply as a
            // failed write.
            if (map == null) {
                throw new IOException("No cache map for " + filename);
            }
            write(this, filename, map);
        } catch (final IOException | JSONException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
            .addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheService.Constants.EXTRA_FILENAME, filename));
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
