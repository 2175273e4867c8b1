/*
 * Opens each playlist screen the way a user does, by tapping its title in MainActivity's list,
 * then checks playback controls, menus, track-info dialogs, sharing, setting sounds, a turned
 * screen and binding, against services held by ServiceHost. The bound AudioService is taken from
 * the host as player, so tests wait on its state through host.runUntil. Every activity controller
 * made goes into opened, so closeEverything can pause, stop and destroy them all before the host
 * stops its services. The rows a screen must list are worked out from its own string arrays:
 * playlist entries are left out, and the stream server's three remote files are added when the
 * list is expandable.
 */
package com.fensaza.threedeesound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Each playlist screen, opened from the launcher, through its jobs. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistScreensTest {
    private final Class<? extends Activity> screen;
    private final String name;
    /** How the screen tells that a stream's status can't be had: "dialog" with the title alone, or a "toast". */
    private final String statusFailure;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the services the screens start and bind; its handled list collects the actions they
     * received, and runUntil waits for a condition.
     */
    private final ServiceHost host = new ServiceHost();
    /**
     * Both the launcher and each screen go here, so every one is torn down after the test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private AudioService player;

    public PlaylistScreensTest(final String name, final Class<? extends Activity> screen, final String statusFailure) {
        this.name = name;
        this.screen = screen;
        this.statusFailure = statusFailure;
    }

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // The third column chooses which failure path trackInfoWithTheStreamServerDown checks for
        // that screen.
        return Arrays.asList(new Object[][]{
            {"Audio484692", Audio484692.class, "dialog"},
            {"Audio484693", Audio484693.class, "toast"},
            {"Audio484694", Audio484694.class, "dialog"},
            {"Audio484695", Audio484695.class, "dialog"},
            {"Audio484696", Audio484696.class, "dialog"},
            {"Audio484697", Audio484697.class, "dialog"},
            {"Audio484698", Audio484698.class, "dialog"},
            {"Audio484700", Audio484700.class, "dialog"},
        });
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // The stream server is shared by all tests of the class; trackInfoWithTheStreamServerDown
        // restarts it when it is done.
        ServiceHost.startStreamServer();
    }

    @Before
    public void runTheServices() {
        ServiceHost.knowTheTracks();
        // The player is bound through the host before any screen opens, so tests can read its
        // state directly.
        host.bindable(AudioService.class);
        player = host.service(AudioService.class);
    }

    @After
    public void closeEverything() {
        for (final ActivityController<?> controller : opened) {
            // Controllers close in the order they were opened, the launcher before its screen.
            controller.pause().stop().destroy();
        }
        host.stopAll();
    }

    private int arrayId(final String kind) {
        // Arrays are found by name, e.g. "Audio484693_track_files", so the per-screen ids need not
        // be listed.
        return app.getResources().getIdentifier(name + "_track_" + kind, "array", app.getPackageName());
    }

    private boolean expandable() {
        return Playlist.isExpandable(app, arrayId("types"), arrayId("files"));
    }

    /** The titles the screen lists once its list is built: expanded lists add the server's three files. */
    private List<String> expectedTitles() {
        final List<String> titles = new ArrayList<>();
        final String[] types = app.getResources().getStringArray(arrayId("types"));
        final String[] arrayTitles = app.getResources().getStringArray(arrayId("titles"));
        for (int i = 0; i < types.length; i++) {
            // A "playlist" entry is replaced by what it expands to, so it never shows as a row of
            // its own.
            if (!types[i].equals("playlist")) {
                titles.add(arrayTitles[i]);
            }
        }
        if (expandable()) {
            titles.addAll(Arrays.asList("Remote1", "Remote2", "Remote3"));
        }
        return titles;
    }

    private Activity open(final Intent extras) throws InterruptedException {
        final ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        opened.add(launcher);
        final ListView list = launcher.get().getListView();
        final String title = app.getString(app.getResources().getIdentifier(name + "_activity_title", "string", app.getPackageName()));
        int position = 0;
        // Linear scan of the launcher's rows until one equals the screen's title string.
        while (!title.equals(list.getAdapter().getItem(position))) {
            position++;
        }
        shadowOf(list).performItemClick(position);
        // The launcher's own intent is reused with the test's extras added, so extras such as
        // AutoPlayTrack reach the screen as if the launcher had sent them.
        final Intent intent = shadowOf(launcher.get()).getNextStartedActivity().putExtras(extras);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        final ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        final Activity activity = controller.get();
        final int rows = expectedTitles().size();
        // The screen fills its list after setup returns, so the wait lasts until the adapter has
        // every expected row and at least one is laid out; otherwise row() could find no view
        // holder.
        host.runUntil(() -> recycler(activity).getAdapter() != null && recycler(activity).getAdapter().getItemCount() == rows
            && recycler(activity).getChildCount() > 0);
        return activity;
    }

    private Activity open() throws InterruptedException {
        return open(new Intent());
    }

    private static RecyclerView recycler(final Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private static View row(final Activity activity, final int index) {
        // Scrolling and idling lays the row out, so its view holder exists even for rows below the
        // first screenful.
        recycler(activity).scrollToPosition(index);
        shadowOf(Looper.getMainLooper()).idle();
        return recycler(activity).findViewHolderForAdapterPosition(index).itemView;
    }

    private static String text(final Activity activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(final Activity activity, final int id) {
        activity.findViewById(id).performClick();
    }

    private void runUntilPlaying(final String title) throws InterruptedException {
        // Both conditions are needed: isPlaying alone would already hold for the previous track
        // before a change took effect.
        host.runUntil(() -> player.isPlaying() && title.equals(player.getNowPlayingText()));
    }

    /** The item of the row's context menu in the group, as a long press builds it. */
    private static MenuItem contextItem(final Activity activity, final int index, final int group) {
        final ContextMenuBuilder contextMenu = new ContextMenuBuilder(activity);
        row(activity, index).createContextMenu(contextMenu);
        for (int i = 0; i < contextMenu.size(); i++) {
            // Items are told apart by group: the tests use 6 for track info, 4 for share, and 1 to
            // 3 for the set-as items; null when no item has the group.
            if (contextMenu.getItem(i).getGroupId() == group) {
                return contextMenu.getItem(i);
            }
        }
        return null;
    }

    /** The track-info dialog's text for the view, once the progress dialog has given way to it. */
    private Map<Integer, String> trackInfo(final Activity activity, final int index) throws InterruptedException {
        // Track info first shows a progress dialog; the wait lasts until the latest dialog has the
        // info layout's title view and is showing.
        activity.onContextItemSelected(contextItem(activity, index, 6));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
            && ShadowDialog.getLatestDialog().isShowing());
        final Map<Integer, String> shown = new HashMap<>();
        for (final int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            final TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
            // A hidden view maps to null, so a test can tell a field the dialog left out from one
            // shown empty.
            shown.put(id, view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
        }
        return shown;
    }

    private static void menu(final Activity activity, final int id) {
        // Only the item's id is set on the menu item.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
    }

    @Test
    public void opensItsList() throws InterruptedException {
        final Activity activity = open();
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler(activity).getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(activity, i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(expectedTitles(), titles);
        if (expandable()) {
            // The expanded list was saved, and the next visit loads it fresh, with no expanding.
            host.runUntil(() -> new File(app.getFilesDir(), name + "_playlist.json").isFile());
            // handled is cleared so that only the second visit's actions are checked.
            host.handled.clear();
            final Activity again = open();
            assertEquals(titles.size(), recycler(again).getAdapter().getItemCount());
            assertTrue(host.handled.contains("com.fensaza.threedeesound." + name + ".PlaylistManager.action.LOAD"));
            for (final String action : host.handled) {
                assertFalse(action, action.endsWith("EXPAND"));
            }
        }
    }

    @Test
    public void playsATappedTrackWithItsControls() throws InterruptedException {
        final Activity activity = open();
        row(activity, 0).performClick();
        runUntilPlaying("Low Tone");
        // The 100 ms idle lets the screen's position updates reach its views before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Low Tone", text(activity, R.id.track_title));
        assertEquals("0:01", text(activity, R.id.time_total));
        assertEquals(1000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.INVISIBLE, row(activity, 1).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        // Each step waits on the player rather than the screen, so it proves the command got
        // through.
        click(activity, R.id.pause);
        host.runUntil(() -> player.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(activity, R.id.play);
        runUntilPlaying("Low Tone");

        // Next from row 0 goes to row 1, "High Tone", and previous comes back.
        click(activity, R.id.next);
        runUntilPlaying("High Tone");
        click(activity, R.id.prev);
        runUntilPlaying("Low Tone");

        // A drag of the seek bar seeks.
        final SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // fromUser true makes the call look like a drag, not a change the screen made itself.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        host.runUntil(() -> player.getCurrentPosition() >= 600);
    }

    @Test
    public void stopsFromTheMenu() throws InterruptedException {
        final Activity activity = open();
        row(activity, 1).performClick();
        runUntilPlaying("High Tone");
        menu(activity, R.id.stop);
        host.runUntil(() -> player.isStopped());
        // The screen blanks the title when the player stops.
        assertEquals("", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromMenusAndIndicators() throws InterruptedException {
        final Activity activity = open();
        row(activity, 0).performClick();
        runUntilPlaying("Low Tone");
        // Every screen keeps shuffle and repeat modes in this one preferences file, apart from
        // each manager's own.
        final android.content.SharedPreferences prefs = app.getSharedPreferences("com.fensaza.threedeesound.AudioActivity", Context.MODE_PRIVATE);

        // Tapping the shuffle indicator turns shuffle on, saves it as PLAYLIST_MODE and tells the
        // player; the menu's off item turns it back to SEQUENTIAL.
        click(activity, R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        menu(activity, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());

        // Repeat taps go round in turn: the first gives ONE_TRACK, the second ALL_TRACKS.
        click(activity, R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        // The track ends and starts again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        runUntilPlaying("Low Tone");
        click(activity, R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        menu(activity, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void refreshExpandsAgainWithTheSpinner() throws InterruptedException {
        // Screens whose arrays hold no playlist entry have nothing to refresh, so the test ends at
        // once for them.
        if (!expandable()) {
            return;
        }
        final Activity activity = open();
        final Menu options = shadowOf(activity).getOptionsMenu();
        assertNotNull(options.findItem(R.id.refresh));
        activity.onOptionsItemSelected(options.findItem(R.id.refresh));
        // While the refresh runs, the item shows an action view as its spinner; the wait lasts
        // until it is taken away again.
        assertNotNull(options.findItem(R.id.refresh).getActionView());
        host.runUntil(() -> options.findItem(R.id.refresh).getActionView() == null);
        // The manager's stored status shows that the refresh expanded and then saved.
        assertEquals(PlaylistStatus.SAVED.name(), app.getSharedPreferences("com.fensaza.threedeesound." + name + ".PlaylistManager",
            Context.MODE_PRIVATE).getString("STATUS", null));
    }

    @Test
    public void upGoesToTheLauncher() throws InterruptedException {
        final Activity activity = open();
        menu(activity, android.R.id.home);
        // Up starts the launcher explicitly and finishes the screen.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() throws InterruptedException {
        final Activity activity = open();
        // Nothing has played yet, so there is no current track to go to.
        menu(activity, R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesWhatPlaysAndATrack() throws InterruptedException {
        final Activity activity = open();
        row(activity, 2).performClick();
        runUntilPlaying("Remote Tone");
        menu(activity, R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Sharing what plays adds the track's URL after the listening text, while the row share
        // below gives the text alone.
        assertEquals(app.getString(R.string.listening_to, "Remote Tone") + " http://localhost:8765/files/remote1.wav",
            share.getStringExtra(Intent.EXTRA_TEXT));

        // The row's context menu: its share item.
        final MenuItem shareTrack = contextItem(activity, 1, 4);
        assertEquals(app.getString(R.string.audio_context_menu_share), shareTrack.getTitle().toString());
        activity.onContextItemSelected(shareTrack);
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals(app.getString(R.string.listening_to, "High Tone"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfALiveStreamGivesItsStatus() throws Exception {
        final Activity activity = open();
        // A listener of the stream, counted by its server.
        try (InputStream listener = new URL("http://localhost:8765/stream").openStream()) {
            // Reading a byte makes sure the connection is open, so the server counts one listener
            // when the dialog asks for its status.
            assertTrue(listener.read() >= 0);
            final Map<Integer, String> info = trackInfo(activity, 3);
            // The title view joins the entry's title and the stream's current song with a blank
            // line, using the platform's line separator.
            final String nl = System.getProperty("line.separator");
            assertEquals("Live Stream" + nl + nl + "Live Tone", info.get(R.id.title_text));
            assertEquals(app.getString(R.string.metadata_status_online) + nl + app.getString(R.string.metadata_current_listeners, 1, 1) + nl
                + app.getString(R.string.metadata_peak_listeners, 1) + nl + app.getString(R.string.metadata_max_listeners, 32) + nl
                + app.getString(R.string.metadata_bitrate, 64), info.get(R.id.shoutcast_text));
            // A stream carries no artist tag, so that view stays hidden.
            assertNull(info.get(R.id.artist_text));
        }
    }

    @Test
    public void trackInfoOfFilesGivesTheirTags() throws InterruptedException {
        final Activity activity = open();
        Map<Integer, String> info = trackInfo(activity, 0);
        assertEquals("Low Tone", info.get(R.id.title_text));
        assertEquals("The Placeholders", info.get(R.id.artist_text));
        assertEquals("Tones", info.get(R.id.album_text));
        assertEquals("2026", info.get(R.id.year_text));
        assertEquals("A low placeholder tone", info.get(R.id.description_text));
        ShadowDialog.getLatestDialog().dismiss();
        // Robolectric prepares a managed dialog only when it creates it; Android prepares it at each show.
        activity.removeDialog(2);

        // The remote file's tags come from the stream server; it has no album, so only title,
        // artist and year are checked.
        info = trackInfo(activity, 2);
        assertEquals("Remote Tone", info.get(R.id.title_text));
        assertEquals("The Stream Server", info.get(R.id.artist_text));
        assertEquals("2025", info.get(R.id.year_text));
    }

    @Test
    public void trackInfoWithTheStreamServerDown() throws Exception {
        final Activity activity = open();
        // Stopping the shared server affects every later test, hence the restart in finally.
        ServiceHost.stopStreamServer();
        try {
            // "dialog" screens still show track info, only without a status; the "toast" screen
            // shows a toast and leaves the progress dialog up.
            if (statusFailure.equals("dialog")) {
                final Map<Integer, String> info = trackInfo(activity, 3);
                assertEquals("Live Stream", info.get(R.id.title_text));
                assertNull(info.get(R.id.shoutcast_text));
                assertEquals("The stream server's live tone", info.get(R.id.description_text));
                // The stream that failed is not asked again, even with its server back.
                ShadowDialog.getLatestDialog().dismiss();
                activity.removeDialog(2);
                ServiceHost.startStreamServer();
                assertNull(trackInfo(activity, 3).get(R.id.shoutcast_text));
            } else {
                activity.onContextItemSelected(contextItem(activity, 3, 6));
                // The message formatted with an empty argument is matched as a prefix, whatever
                // detail the failure adds.
                final String failed = app.getString(R.string.error_stream_status, "");
                host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(failed));
                assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            }
        } finally {
            ServiceHost.startStreamServer();
        }
    }

    /** Whether the app may change system settings: the user decides it on the system's screen. */
    private void allowWriteSettings(final int mode) {
        // WRITE_SETTINGS is an app op rather than a runtime permission, so it is set on the
        // AppOpsManager shadow for this app's uid and package.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
            Process.myUid(), app.getPackageName(), mode);
    }

    /** Chooses the context menu's set-as item for the row, and answers the permission steps as a user who allows them. */
    private void setAs(final Activity activity, final int index, final int group) {
        activity.onContextItemSelected(contextItem(activity, index, group));
        shadowOf(Looper.getMainLooper()).idle();
        // The screen asks to change system settings; the user agrees and allows it.
        final AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request),
            ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // The positive button leads to the system's write-settings screen, started for a result.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The op is allowed before the result comes back, so the screen finds the permission when
        // it checks on return.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // Then storage: the user grants it.
        final ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is recorded in the shadow and also reported to the screen, as the system does
        // both.
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each round starts with the op refused, so setAs always goes through the full permission
        // flow.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        final Activity activity = open();
        final List<String> answers = new ArrayList<>();
        final IntentFilter filter = new IntentFilter("com.fensaza.threedeesound.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.fensaza.threedeesound.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                answers.add(intent.getStringExtra("com.fensaza.threedeesound.SetRingtoneService."
                    + (intent.getAction().endsWith("ERROR") ? "ERROR_MESSAGE" : "RINGTONE_URI")));
            }
        }, filter);
        // Each pair is a context-menu group and the RingtoneManager type it must set; the answer
        // count doubles as the round number, e.g. group 2 waits for a second answer.
        final int[][] kinds = {{1, RingtoneManager.TYPE_RINGTONE}, {2, RingtoneManager.TYPE_NOTIFICATION}, {3, RingtoneManager.TYPE_ALARM}};
        for (final int[] kind : kinds) {
            setAs(activity, 0, kind[0]);
            host.runUntil(() -> answers.size() == kind[0]);
            final Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, kind[1]);
            // The URI broadcast by the service must be the one now set as the default for that
            // type.
            assertEquals(answers.get(kind[0] - 1), sound.toString());
            // The sound is the track's copy.
            try (InputStream in = app.getContentResolver().openInputStream(sound)) {
                final ByteArrayOutputStream copy = new ByteArrayOutputStream();
                for (int b; (b = in.read()) >= 0; ) {
                    copy.write(b);
                }
                // The copy must match the asset byte for byte, e.g.
                // "Audio484693/playlist_916095_272762_484693/tone1.wav" under src/main/assets.
                assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/" + name + "/playlist_916095_272762_" + name.substring(5) + "/tone1.wav")),
                    copy.toByteArray());
            }
            // Refusing the op again makes the next round ask for settings access anew.
            allowWriteSettings(AppOpsManager.MODE_ERRORED);
        }
    }

    @Test
    public void aLiveStreamOrNoStorageIsRefused() throws InterruptedException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        final Activity activity = open();
        // Row 3 is a live stream, so setting it as notification sound is refused with a toast once
        // the permission steps are done.
        setAs(activity, 3, 2);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
            ShadowToast.getTextOfLatestToast());

        // With storage removed, the alarm-sound item is refused at once, and nothing is started
        // for the ringtone service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        activity.onContextItemSelected(contextItem(activity, 0, 3));
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)),
            ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void autoPlaysTheTrackItIsOpenedWith() throws InterruptedException {
        // AutoPlayTrack is a row index; 1 is "High Tone".
        open(new Intent().putExtra("AutoPlayTrack", 1));
        runUntilPlaying("High Tone");
    }

    @Test
    public void aTurnedScreenKeepsWhatPlaysAndTheTrackInfoItWasGetting() throws InterruptedException {
        final Activity activity = open(new Intent().putExtra("AutoPlayTrack", 1));
        runUntilPlaying("High Tone");
        row(activity, 0).performClick();
        runUntilPlaying("Low Tone");
        // Turned while the progress dialog waits for an asset's tags.
        final List<Runnable> held = new ArrayList<>();
        // The held runnables never run, so the tags shown after the turn must come from the
        // recreated screen's own request.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        activity.onContextItemSelected(contextItem(activity, 0, 6));
        // The executor is restored at once, so later tasks run normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The screen is the last controller opened, after its launcher.
        final ActivityController<?> controller = opened.get(opened.size() - 1);
        controller.recreate();
        final Activity turned = (Activity) controller.get();
        // Android makes and prepares the progress dialog again at once, while the list may still
        // load; Robolectric keeps its dialogs apart from the activity's state, so this does it.
        turned.showDialog(3);
        host.runUntil(() -> recycler(turned).getAdapter() != null && recycler(turned).getAdapter().getItemCount() == expectedTitles().size()
            && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Low Tone", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
        // The track the screen was opened with is not played again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Low Tone", player.getNowPlayingText());
    }

    @Test
    public void aScreenStoppedBeforeThePlayerConnectsLetsGoOfItsBinding() {
        // With the player unbindable the screen never connects, so it is torn down while its
        // binding is still pending.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
        final ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }
}
