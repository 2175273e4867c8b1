/*
 * Handles one update per request on the IntentService's worker thread, in the foreground with the
 * shared cache notification. It uses the map AudioCacheService has registered for the file,
 * changing it in place so its holders see the entry at once. If no map is registered it reads the
 * file instead. It then records the track and writes the whole map back.
 */
package com.fensaza.threedeesound;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache index file other than the current one: marks the
 * track DOWNLOADED at its path in that file's map and saves it, then answers SAVED or ERROR with
 * the KEY, and the PATH and autoplay extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.fensaza.threedeesound.extra.";
    private static final String BROADCAST = "com.fensaza.threedeesound.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onStart(final Intent intent, final int startId) {
        AudioCacheSaver.startForeground(this);
        super.onStart(intent, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (final FileNotFoundException e) {
                    // A file that does not exist yet starts a fresh map, so the first download for
                    // it is still saved; any other read failure ends in ERROR.
                    map = new AudioCacheMap(null);
                }
            }
            // Path and flag are set before setState, so a statusListener told of DOWNLOADED
            // already finds the final path.
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setFlag(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
        } catch (final IOException | JSONException e) {
            result = "ERROR";
        }
        // putExtras copies every extra of the request, so the receiver gets the file name, KEY,
        // PATH and any autoplay extra without this class naming them.
        final Intent reply = new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
