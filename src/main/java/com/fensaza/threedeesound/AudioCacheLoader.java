/*
 * Handles one request at a time on the IntentService's worker thread. It reads the named cache
 * index from the app's private files, parses it as JSON into an AudioCacheMap, registers it with
 * AudioCacheService and broadcasts the outcome locally. The reply's action suffix gives the
 * result, and it carries back the MERGE_AND_DELETE flag that was sent, or false when there was
 * none.
 */
package com.fensaza.threedeesound;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache index file and registers its map with AudioCacheService under the file's name,
 * then answers LOADED, FILE_NOT_FOUND or ERROR with the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.fensaza.threedeesound.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Also used by AudioCacheUpdater. try-with-resources closes the stream even when parsing
     * throws, and a missing file arrives as FileNotFoundException so callers can tell it apart.
     */
    static AudioCacheMap read(final Context context, final String filename) throws IOException, JSONException {
        try (InputStream in = context.openFileInput(filename)) {
            return AudioCacheMap.fromJson(new JSONObject(Playlist.readAll(in)));
        }
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.Constants.EXTRA_FILENAME);
        String result = "LOADED";
        try {
            // The map is registered only when read succeeds, so no failure leaves a map registered
            // under this name.
            AudioCacheService.registerCacheMap(filename, read(this, filename));
        } catch (final FileNotFoundException e) {
            // This catch must come before the IOException one, since FileNotFoundException is a
            // subclass and a later catch for it would not compile.
            result = "FILE_NOT_FOUND";
        } catch (final IOException | JSONException e) {
            result = "ERROR";
        }
        final Intent reply = new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra(AudioCacheService.Constants.EXTRA_FILENAME, filename)
            .putExtra("com.fensaza.threedeesound.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.fensaza.threedeesound.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
