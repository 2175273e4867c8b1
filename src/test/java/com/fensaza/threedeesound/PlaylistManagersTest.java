/*
 * Runs the same LOAD, EXPAND, SAVE and CANCEL checks against each playlist manager service, one
 * parameter row per screen, and watches the local broadcasts each one sends under its own prefix.
 * A row carries the screen name, the manager class, the static setter and getter of the manager's
 * playlist slot, and four string-array resource ids. Each test seeds the slot or a file, drives
 * the manager through run, then checks the broadcast actions, the STATUS the manager stored in its
 * SharedPreferences, and the playlist left in the slot. clearSlot empties the static slot after
 * every test, so one screen's list never reaches the next test.
 */
package com.fensaza.threedeesound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Each of the eight playlist managers, through its intents: LOAD, EXPAND, SAVE and CANCEL. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extra keys are the same for every manager; only action and broadcast names carry the
     * per-screen prefix.
     */
    private static final String EXTRA = "com.fensaza.threedeesound.PlaylistManager.extra.";

    private final String screen;
    private final Class<? extends Service> manager;
    private final Consumer<Playlist> setSlot;
    private final Supplier<Playlist> getSlot;
    /**
     * Resource ids in the order files, titles, descriptions, types; seed, expandIntent and the
     * isExpandable check all index the array that way.
     */
    private final int[] arrays;
    private final String prefix;
    /**
     * Every broadcast this manager sends in one run, in arrival order; run clears it first.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            broadcasts.add(intent);
        }
    };

    public PlaylistManagersTest(final String screen, final Class<? extends Service> manager, final Consumer<Playlist> setSlot,
                                final Supplier<Playlist> getSlot, final int[] arrays) {
        this.screen = screen;
        this.manager = manager;
        this.setSlot = setSlot;
        this.getSlot = getSlot;
        this.arrays = arrays;
        // E.g. screen "Audio484693" gives
        // "com.fensaza.threedeesound.Audio484693.PlaylistManager.", to which "action." or
        // "broadcast." and a name are appended.
        prefix = "com.fensaza.threedeesound." + screen + ".PlaylistManager.";
    }

    /**
     * The {0} pattern labels each parameterised run with its screen name.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // The managers don't agree on their slot accessors (Current, Last or Loaded), so each row
        // passes its own pair as method references.
        return Arrays.asList(
            row("Audio484692", Audio484692_PlaylistManager.class, Audio484692_PlaylistManager::setLastPlaylist, Audio484692_PlaylistManager::getLastPlaylist,
                R.array.Audio484692_track_files, R.array.Audio484692_track_titles, R.array.Audio484692_track_descriptions, R.array.Audio484692_track_types),
            row("Audio484693", Audio484693_PlaylistManager.class, Audio484693_PlaylistManager::setCurrentPlaylist, Audio484693_PlaylistManager::getCurrentPlaylist,
                R.array.Audio484693_track_files, R.array.Audio484693_track_titles, R.array.Audio484693_track_descriptions, R.array.Audio484693_track_types),
            row("Audio484694", Audio484694_PlaylistManager.class, Audio484694_PlaylistManager::setCurrentPlaylist, Audio484694_PlaylistManager::getCurrentPlaylist,
                R.array.Audio484694_track_files, R.array.Audio484694_track_titles, R.array.Audio484694_track_descriptions, R.array.Audio484694_track_types),
            row("Audio484695", Audio484695_PlaylistManager.class, Audio484695_PlaylistManager::setCurrentPlaylist, Audio484695_PlaylistManager::getCurrentPlaylist,
                R.array.Audio484695_track_files, R.array.Audio484695_track_titles, R.array.Audio484695_track_descriptions, R.array.Audio484695_track_types),
            row("Audio484696", Audio484696_PlaylistManager.class, Audio484696_PlaylistManager::setLastPlaylist, Audio484696_PlaylistManager::getLastPlaylist,
                R.array.Audio484696_track_files, R.array.Audio484696_track_titles, R.array.Audio484696_track_descriptions, R.array.Audio484696_track_types),
            row("Audio484697", Audio484697_PlaylistManager.class, Audio484697_PlaylistManager::setCurrentPlaylist, Audio484697_PlaylistManager::getCurrentPlaylist,
                R.array.Audio484697_track_files, R.array.Audio484697_track_titles, R.array.Audio484697_track_descriptions, R.array.Audio484697_track_types),
            row("Audio484698", Audio484698_PlaylistManager.class, Audio484698_PlaylistManager::setCurrentPlaylist, Audio484698_PlaylistManager::getCurrentPlaylist,
                R.array.Audio484698_track_files, R.array.Audio484698_track_titles, R.array.Audio484698_track_descriptions, R.array.Audio484698_track_types),
            row("Audio484700", Audio484700_PlaylistManager.class, Audio484700_PlaylistManager::setLoadedPlaylist, Audio484700_PlaylistManager::getLoadedPlaylist,
                R.array.Audio484700_track_files, R.array.Audio484700_track_titles, R.array.Audio484700_track_descriptions, R.array.Audio484700_track_types));
    }

    private static Object[] row(final String screen, final Class<? extends Service> manager, final Consumer<Playlist> set,
                                final Supplier<Playlist> get, final int... arrays) {
        // The varargs ids stay one int[], which the constructor receives as its fifth argument.
        return new Object[]{screen, manager, set, get, arrays};
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // EXPAND reads the stream server's remote list, so the server is started once before any
        // test of the class.
        ServiceHost.startStreamServer();
    }

    @Before
    public void listen() {
        final IntentFilter filter = new IntentFilter();
        // ERROR is listened for as well, so a cancel's broadcast counts towards run's total.
        for (final String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
    }

    @After
    public void clearSlot() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        setSlot.accept(null);
    }

    private Intent intent(final String action, final String fileName) {
        final Application app = RuntimeEnvironment.getApplication();
        // FILENAME names a file in the app's private files directory; CANCEL is sent with null, as
        // it needs no file.
        return new Intent(prefix + "action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", fileName);
    }

    /** Starts each intent as the system would and waits until the manager has broadcast count times. */
    private List<Intent> run(final int count, final Intent... intents) throws InterruptedException {
        // Only this run's broadcasts are counted, since save calls run inside tests that call run
        // again.
        broadcasts.clear();
        // One controller receives every intent in turn with start ids 1, 2 and so on, so a CANCEL
        // followed by a LOAD reaches the same service instance in that order.
        final ServiceController<? extends Service> service = Robolectric.buildService(manager, intents[0]).create();
        for (int i = 0; i < intents.length; i++) {
            service.withIntent(intents[i]).startCommand(0, i + 1);
        }
        // Real sleeps let the manager's work outside the main looper progress, while each idle
        // delivers the broadcasts it posted; after ten seconds the count check fails rather than
        // hanging.
        for (int waited = 0; broadcasts.size() < count && waited < 10000; waited += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The count is exact, so any extra broadcast that has arrived by the end of the loop fails
        // too.
        assertEquals(count, broadcasts.size());
        return new ArrayList<>(broadcasts);
    }

    private PlaylistStatus storedStatus() {
        // The preferences file is the prefix without its trailing dot, e.g.
        // "com.fensaza.threedeesound.Audio484693.PlaylistManager"; a missing STATUS makes valueOf
        // throw on null.
        final String name = RuntimeEnvironment.getApplication()
            .getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE).getString("STATUS", null);
        return PlaylistStatus.valueOf(name);
    }

    private Playlist seed() {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.id = "com.fensaza.threedeesound." + screen;
        // substring(5) drops the first five characters of the screen name, so "Audio484693" gives
        // "484693" at the end of the folder name.
        builder.folder = screen + "/playlist_916095_272762_" + screen.substring(5);
        // The list is built straight from the four arrays, with any playlist entry left
        // unexpanded.
        return builder.addTracks(RuntimeEnvironment.getApplication(), arrays[0], arrays[1], arrays[2], arrays[3]).build();
    }

    private void save(final Playlist playlist, final String fileName) throws InterruptedException {
        setSlot.accept(playlist);
        // A SAVE sends exactly one broadcast, PLAYLIST_SAVED, and leaves the stored status SAVED.
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", run(1, intent("SAVE", fileName)).get(0).getAction());
        assertEquals(PlaylistStatus.SAVED, storedStatus());
    }

    @Test
    public void saveThenLoadFresh() throws InterruptedException {
        final Playlist saved = seed();
        save(saved, screen + "_playlist.json");
        // Emptying the slot means the checks below read a list that only the load could have put
        // there.
        setSlot.accept(null);

        final Intent loaded = run(1, intent("LOAD", screen + "_playlist.json")
            .putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L)).get(0);
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals(saved.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, storedStatus());
        final Playlist p = getSlot.get();
        assertEquals(saved.folder, p.folder);
        assertEquals(saved.size(), p.size());
        // The fourth entry of every screen's arrays is expected to be a stream, and its URI and
        // type must survive the save and load.
        assertEquals(saved.getItem(3).uri, p.getItem(3).uri);
        assertEquals(AudioItem.TrackType.STREAM, p.getItem(3).type);
    }

    @Test
    public void loadStale() throws InterruptedException {
        save(seed(), "old.json");
        // The 20 ms sleep makes the saved file older than the 5 ms maximum age given to LOAD.
        Thread.sleep(20);
        final Intent notLoaded = run(1, intent("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L)).get(0);
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("STALE", notLoaded.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, storedStatus());
    }

    @Test
    public void loadMissing() throws InterruptedException {
        // No maximum age is given; a file that doesn't exist is reported as NOT_FOUND.
        final Intent notLoaded = run(1, intent("LOAD", "missing.json")).get(0);
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, storedStatus());
    }

    @Test
    public void aFileThatIsNotAPlaylistIsAnErrorLoading() throws Exception {
        // Text that isn't a playlist, written under the name that LOAD will read.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        final Intent notLoaded = run(1, intent("LOAD", "broken.json")).get(0);
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("ERROR_LOADING", notLoaded.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, storedStatus());
    }

    private Intent expandIntent() {
        // SAVE_AFTER_EXPANDING makes the manager save once it has expanded, which is why
        // expandThenSave waits for two broadcasts.
        return intent("EXPAND", screen + "_playlist.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
            .putExtra(EXTRA + "FILES_RES_ID", arrays[0]).putExtra(EXTRA + "TITLES_RES_ID", arrays[1])
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2]).putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3]);
    }

    @Test
    public void expandThenSave() throws InterruptedException {
        // The slot holds an empty list named "seed"; the expanded list must keep this id and
        // folder while its tracks come from the arrays.
        final Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        seed.id = "seed";
        seed.folder = "the/folder";
        setSlot.accept(seed.build());
        // The player waits to play the list's last array track until the manager has the list.
        final Application app = RuntimeEnvironment.getApplication();
        ServiceHost.knowTheTracks();
        // The player is asked for a list it doesn't hold, with the EXPAND intent wrapped as its
        // load intent; the test then delivers the same EXPAND itself through run.
        final ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        // The last index of the files array, e.g. 5 for six files, which the empty seed list
        // doesn't have.
        final int last = app.getResources().getStringArray(arrays[0]).length - 1;
        player.withIntent(new Intent(player.get().getPlayAction(), null, app, AudioService.class)
            .putExtra("com.fensaza.threedeesound.extra.TRACK_INDEX", last).putExtra("com.fensaza.threedeesound.extra.PLAYLIST_ID", "seed")
            .putExtra("com.fensaza.threedeesound.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, expandIntent(), PendingIntent.FLAG_IMMUTABLE)))
            .startCommand(0, 1);

        final List<Intent> sent = run(2, expandIntent());
        // The player took the expanded list.
        assertSame(getSlot.get(), player.get().getPlaylist());
        player.destroy();
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", sent.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, storedStatus());
        final Playlist expanded = getSlot.get();
        assertEquals("seed", expanded.id);
        assertEquals("the/folder", expanded.folder);
        final String[] files = RuntimeEnvironment.getApplication().getResources().getStringArray(arrays[0]);
        // Whether the arrays hold a playlist entry to expand; screens without one keep exactly
        // their array tracks.
        final boolean expandable = Playlist.isExpandable(RuntimeEnvironment.getApplication(), arrays[3], arrays[0]);
        // The stream server's list holds its three remote files, in place of the playlist entry.
        assertEquals(expandable ? files.length + 2 : files.length, expanded.size());
        if (expandable) {
            // The list is the array tracks less the playlist entry plus three remote files, so six
            // array entries give eight tracks, the last at index 7 (files.length + 1), titled
            // Remote3.
            assertEquals("Remote3", expanded.getItem(files.length + 1).title);
            assertEquals(AudioItem.TrackType.FILE, expanded.getItem(files.length + 1).type);
        }
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), screen + "_playlist.json").isFile());
    }

    @Test
    public void cancelStopsTheExpandThatFollows() throws InterruptedException {
        setSlot.accept(seed());
        // CANCEL comes first, so the EXPAND after it ends at once with a single broadcast carrying
        // CANCELLED_EXPANDING.
        final Intent error = run(1, intent("CANCEL", null), expandIntent()).get(0);
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        // Nothing follows the cancel.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, storedStatus());
    }

    @Test
    public void cancelStopsTheLoadThatFollows() throws InterruptedException {
        save(seed(), "cancelled.json");
        // The same order with LOAD: the file exists, yet the cancel ahead of it turns the load
        // into an ERROR broadcast.
        final Intent error = run(1, intent("CANCEL", null), intent("LOAD", "cancelled.json")).get(0);
        assertEquals(prefix + "broadcast.ERROR", error.getAction());
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, storedStatus());
    }
}
