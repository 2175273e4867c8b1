/*
 * Drives AudioCacheService end to end under Robolectric. Intents are started through the
 * application, ServiceHost runs the service and the helper services it starts, and a
 * local-broadcast receiver records every AudioCache broadcast. A stream server on localhost port
 * 8765 is started once for the class and serves the test tracks. Before each test the receiver is
 * registered and the service created; afterwards both are torn down, so heard starts empty in
 * every test.
 */
package com.fensaza.threedeesound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioCacheService through its AudioCache intents, with its helper services run by the host. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the actions the service handles; send appends the name, e.g. DOWNLOAD.
     */
    private static final String ACTION = "com.fensaza.threedeesound.AudioCache.action.";
    /**
     * Prefix stripped from each received broadcast's action before it goes into heard.
     */
    private static final String BROADCAST = "com.fensaza.threedeesound.AudioCache.broadcast.";
    /**
     * Served by the local stream server; its length must match stubs/data/files/remote1.wav, as
     * the download test checks.
     */
    private static final String TRACK = "http://localhost:8765/files/remote1.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /**
     * One entry per broadcast, in arrival order; received holds the intents at the same indexes.
     */
    private final List<String> heard = new ArrayList<>();
    private final List<Intent> received = new ArrayList<>();
    /**
     * The hosted instance whose cache state the tests query directly.
     */
    private AudioCacheService cache;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String status = intent.getStringExtra(AudioCacheService.Constants.EXTRA_STATUS);
            // E.g. STATUS_CHANGE with status QUEUED is recorded as "STATUS_CHANGE QUEUED", and
            // DOWNLOADED with no status as "DOWNLOADED".
            heard.add(intent.getAction().substring(BROADCAST.length()) + (status == null ? "" : " " + status));
            received.add(intent);
        }
    };

    @BeforeClass
    public static void startServer() throws Exception {
        ServiceHost.startStreamServer();
    }

    @Before
    public void listen() {
        final IntentFilter filter = new IntentFilter();
        // FileDownloader's progress broadcasts are left out; the download test listens for them
        // separately.
        for (final String b : new String[]{"STATUS_CHANGE", "LOADED", "SAVED", "ERROR", "DELETED", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE"}) {
            filter.addAction(BROADCAST + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void stop() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Stops every hosted service so that none outlives the test.
        host.stopAll();
    }

    private void send(final String action, final String extra, final String value) throws InterruptedException {
        app.startService(new Intent(ACTION + action, null, app, AudioCacheService.class).putExtra(extra, value));
        // Broadcasts sent while the intent is handled are already in heard when send returns; the
        // tests that assert straight after send rely on this.
        host.runStartedServices();
    }

    private void download() throws InterruptedException {
        send("DOWNLOAD", AudioCacheService.Constants.EXTRA_FROM_URI, TRACK);
        // The fetch runs in a helper service, so the host keeps running until the DOWNLOADED
        // broadcast arrives.
        host.runUntil(() -> heard.contains("DOWNLOADED"));
    }

    @Test
    public void downloadsARemoteTrackIntoTheCache() throws InterruptedException {
        // Registered after the service's own receiver, so it sees the notification each progress step leaves.
        final List<Notification> progress = new ArrayList<>();
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Takes the notification posted under audio_download_notification at each progress
                // step.
                progress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        };
        final IntentFilter filter = new IntentFilter("com.fensaza.threedeesound.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(progressReceiver, filter);
        download();
        // Unregistered before the asserts so that no later broadcast adds entries.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(progressReceiver);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(TRACK).state);
        assertTrue(cache.isCached(TRACK));
        final File file = new File(cache.getCachedPath(TRACK));
        assertEquals(new File("stubs/data/files/remote1.wav").length(), file.length());
        // Queued, then downloading, then done; each state change arrives before the broadcast that
        // goes with it.
        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING", "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), heard);
        // The progress went to the download notification, which ends with the download.
        final Notification last = progress.get(progress.size() - 1);
        assertEquals(file.getName(), shadowOf(last).getContentText());
        // Progress equal to the file's length means the last step reported the whole download.
        assertEquals((int) file.length(), last.extras.getInt(Notification.EXTRA_PROGRESS));
        // The service has left the foreground once the download ended.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aTrackAlreadyCachedIsNotFetchedAgain() throws InterruptedException {
        download();
        // Cleared so that only the second request's broadcasts are checked.
        heard.clear();
        send("DOWNLOAD", AudioCacheService.Constants.EXTRA_FROM_URI, TRACK);
        assertEquals(Arrays.asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), heard);
        // No helper service was started for the second request.
        assertNull(shadowOf(app).getNextStartedService());
        // No download started, so the download notification stays gone.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aFailedDownloadSaysWhichTrackAndWhy() throws InterruptedException {
        // Not served, so the server answers with a 404.
        final String missing = "http://localhost:8765/files/missing.wav";
        send("DOWNLOAD", AudioCacheService.Constants.EXTRA_FROM_URI, missing);
        host.runUntil(() -> heard.contains("ERROR"));
        // heard and received share indexes, so the ERROR intent is found by its position in heard.
        final Intent error = received.get(heard.indexOf("ERROR"));
        assertEquals(missing, error.getStringExtra(AudioCacheService.Constants.EXTRA_FILE));
        // The message starts with the HTTP status code.
        assertTrue(error.getStringExtra(AudioCacheService.Constants.EXTRA_ERROR_MESSAGE).startsWith("404"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(missing).state);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void withNoNetworkNothingIsQueued() throws InterruptedException {
        // With no active network, the service refuses the download outright.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        send("DOWNLOAD", AudioCacheService.Constants.EXTRA_FROM_URI, TRACK);
        assertTrue(heard.isEmpty());
        // The track was never added to the cache's tracking.
        assertFalse(cache.isTracked(TRACK));
        assertNull(shadowOf(app).getNextStartedService());
        // No foreground notification was ever posted.
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void deletesACachedFile() throws InterruptedException {
        download();
        final File file = new File(cache.getCachedPath(TRACK));
        send("DELETE", AudioCacheService.Constants.EXTRA_FROM_URI, TRACK);
        host.runUntil(() -> heard.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(TRACK));
        // The item stays tracked, back in READY, after its file is gone.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(TRACK).state);
    }

    @Test
    public void aSavedIndexIsLoadedByANewInstance() throws InterruptedException {
        download();
        // Saves the index as audio_cache.dat in the app's files directory, as the next assert
        // checks.
        send("SAVE_CACHE", AudioCacheService.Constants.EXTRA_FILENAME, "audio_cache.dat");
        host.runUntil(() -> heard.contains("SAVED"));
        assertTrue(new File(app.getFilesDir(), "audio_cache.dat").isFile());

        // A new process: nothing registered, a new service.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        final ServiceHost next = new ServiceHost();
        // A second host and service stand in for the new process; the first instance's files stay
        // on disk.
        next.service(AudioCacheService.class);
        // The loader registers the map before it answers; the service acts on the answer.
        final List<String> answers = new ArrayList<>();
        // Answers are counted from the loader's own LOADED broadcast, not from the service's
        // broadcasts.
        final IntentFilter loaded = new IntentFilter("com.fensaza.threedeesound.AudioCacheLoader.broadcast.LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                answers.add(intent.getAction());
            }
        }, loaded);
        app.startService(new Intent(ACTION + "LOAD_CACHE", null, app, AudioCacheService.class)
            .putExtra(AudioCacheService.Constants.EXTRA_FILENAME, "audio_cache.dat"));
        // Waits for the first load's answer.
        next.runUntil(() -> answers.size() == 1);
        // The file is not the new instance's current one; asked again, it is loaded again.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        app.startService(new Intent(ACTION + "LOAD_CACHE", null, app, AudioCacheService.class)
            .putExtra(AudioCacheService.Constants.EXTRA_FILENAME, "audio_cache.dat"));
        // The second answer must also leave a map registered under the file's name.
        next.runUntil(() -> answers.size() == 2 && AudioCacheService.getCacheMap("audio_cache.dat") != null);
        // Stopped before the map is read; the map stays registered statically.
        next.stopAll();
        final CacheItem item = AudioCacheService.getCacheMap("audio_cache.dat").getItem(TRACK);
        // The reloaded entry keeps the first instance's cached flag, state and path.
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(cache.getCachedPath(TRACK), item.fileName);
    }

    @Test
    public void startAndSetItemAskNothingMore() throws InterruptedException {
        send("START", AudioCacheService.Constants.EXTRA_FROM_URI, TRACK);
        send("SET_ITEM", AudioCacheService.Constants.EXTRA_FROM_URI, TRACK);
        // Neither action broadcasts anything, tracks the track or starts a helper service.
        assertTrue(heard.isEmpty());
        assertFalse(cache.isTracked(TRACK));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
