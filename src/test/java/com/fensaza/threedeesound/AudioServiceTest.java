/*
 * Drives AudioService under Robolectric as both a started and a bound service, recording every
 * local broadcast it sends into heard and checking that order alongside the state read from the
 * service object. startAndBind registers the receiver, creates the service, binds to take the
 * service out of its ServiceBinder, delivers START and builds a three-track asset playlist. play
 * then hands that playlist over and sends a PLAY intent. Time moves only when idle advances the
 * main looper, so the two-second tones that ShadowMediaPlayer reports end only when a test idles
 * past them. stop unregisters the receiver before destroying the service.
 */
package com.fensaza.threedeesound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** AudioService through its intents and binder, as the screens use it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefixes shared by the service's action, broadcast and extra names: the receiver strips
     * BROADCAST to get the short action name, and start puts EXTRA before every extra key.
     */
    private static final String ACTION = "com.fensaza.threedeesound.audio.action.";
    private static final String BROADCAST = "com.fensaza.threedeesound.broadcast.";
    private static final String EXTRA = "com.fensaza.threedeesound.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Short forms of each broadcast in arrival order: a state change records its STATE extra, a
     * track change "track N", a position change "at N", and any other broadcast its bare action
     * name.
     */
    private final List<String> heard = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Counts the start ids given to startCommand, so each delivered intent gets a new one, as the
     * system would give.
     */
    private int startId;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Dropping the shared prefix leaves the last part, e.g. BROADCAST + "STATE_CHANGED"
            // becomes "STATE_CHANGED".
            final String action = intent.getAction().substring(BROADCAST.length());
            // -9 is only the default for an absent int extra, so a broadcast without TRACK_INDEX
            // or SEEK_POSITION shows up as "track -9" or "at -9" rather than as a real index.
            heard.add(action.equals("STATE_CHANGED") ? intent.getStringExtra(EXTRA + "STATE")
                : action.equals("TRACK_CHANGED") ? "track " + intent.getIntExtra(EXTRA + "TRACK_INDEX", -9)
                : action.equals("POSITION_CHANGED") ? "at " + intent.getIntExtra(EXTRA + "SEEK_POSITION", -9) : action);
        }
    };

    @Before
    public void startAndBind() {
        // Every placeholder tone lasts two seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 10));
        // The receiver is registered before the service is created, so broadcasts sent while it is
        // created and started already land in heard.
        final IntentFilter filter = new IntentFilter();
        for (final String b : new String[]{"STATE_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        controller = Robolectric.buildService(AudioService.class, new Intent(ACTION + "START", null, app, AudioService.class)).create();
        // onBind returns a ServiceBinder whose serviceRef yields the service instance, so the
        // tests call its methods directly, with no ServiceConnection.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(controller.getIntent())).serviceRef.get();
        // START is the first command, as a screen sends it, before the service holds any playlist.
        start(ACTION + "START");

        // The first and third tracks name the same file, so those two indexes differ only by
        // title.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "com.fensaza.threedeesound.Audio484693";
        builder.folder = "Audio484693/playlist_916095_272762_484693";
        playlist = builder.addTracks(new String[]{"tone1.wav", "tone2.wav", "tone1.wav"}, new String[]{"One", "Two", "Three"},
            new String[]{"", "", ""}, new String[]{"asset", "asset", "asset"}).build();
    }

    @After
    public void stop() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
    }

    /**
     * extras alternate key and Integer value, e.g. ("TRACK_INDEX", 1) puts EXTRA + "TRACK_INDEX" =
     * 1; an odd count or a non-Integer value throws.
     */
    private void start(final String action, final Object... extras) {
        final Intent intent = new Intent(action, null, app, AudioService.class);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(EXTRA + extras[i], (Integer) extras[i + 1]);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        // Idling for zero time runs whatever the command posted to the main looper without moving
        // the clock.
        idle(Duration.ZERO);
    }

    private static void idle(final Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /**
     * The playlist, retryCount and play-when-ready flag are reset before each play, so nothing
     * carries over from an earlier play in the same test; the 20 ms idle lets the shadow player
     * prepare and start.
     */
    private void play(final int index) {
        service.setPlaylist(playlist);
        service.retryCount = 0;
        service.setPlayWhenReady(false);
        start(service.getPlayAction(), "TRACK_INDEX", index);
        idle(Duration.ofMillis(20));
    }

    private Notification notification() {
        return shadowOf(controller.get()).getLastForegroundNotification();
    }

    @Test
    public void playsTheGivenTrackWithItsBroadcastsInOrderAndANotification() {
        assertTrue(service.isStopped());
        play(1);
        // The track and title broadcasts come first, then the state moves through Preparing to
        // Playing.
        assertEquals(Arrays.asList("track 1", "NOW_PLAYING_TEXT_CHANGED", "Preparing", "Playing"), heard);
        assertTrue(service.isPlaying());
        assertEquals("Two", service.getNowPlayingText());
        // 2000 is the duration that the media info provider in startAndBind gives every source.
        assertEquals(2000, service.getDuration());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertEquals("Two", shadowOf(notification()).getContentTitle());
    }

    @Test
    public void pausesAndResumes() {
        play(0);
        heard.clear();
        service.setPlayWhenReady(false);
        start(service.getPauseAction());
        assertTrue(service.isPaused());
        // Half a second of looper time passes while paused; the position read afterwards must
        // survive the resume unchanged.
        idle(Duration.ofMillis(500));
        final int position = service.getCurrentPosition();
        start(service.getPlayAction());
        assertTrue(service.isPlaying());
        assertEquals(position, service.getCurrentPosition());
        assertEquals(Arrays.asList("Paused", "Playing"), heard);
    }

    @Test
    public void aPauseWhilePreparingKeepsTheTrackPaused() {
        service.setPlaylist(playlist);
        // The pause is handled before any idle, so preparation is still pending; once it has
        // prepared, the track must stay paused.
        start(service.getPlayAction(), "TRACK_INDEX", 0);
        start(service.getPauseAction());
        idle(Duration.ofMillis(20));
        assertTrue(service.isPaused());
    }

    @Test
    public void stopsAndTakesTheNotificationAway() {
        play(0);
        start(service.getStopAction());
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertEquals("Stopped", heard.get(heard.size() - 1));
    }

    @Test
    public void nextAndPreviousWrapRound() {
        play(2);
        // From the last of three tracks, next wraps to 0; two previous commands from 0 go to 2 and
        // then to 1.
        start(service.getNextAction());
        assertEquals(0, playlist.getCurrentIndex());
        start(service.getPreviousAction());
        start(service.getPreviousAction());
        assertEquals(1, playlist.getCurrentIndex());
        idle(Duration.ofMillis(20));
        assertEquals("Two", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void seeksAndBroadcastsThePosition() {
        play(0);
        service.seekTo(1500);
        idle(Duration.ZERO);
        assertEquals("at 1500", heard.get(heard.size() - 1));
        assertEquals(1500, service.getCurrentPosition());
    }

    @Test
    public void repeatModesDecideWhatFollowsTheEndOfATrack() {
        play(2);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // 2100 ms runs past the two-second tone, so the end of the track is handled under each
        // repeat mode in turn.
        idle(Duration.ofMillis(2100));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        idle(Duration.ofMillis(2100));
        // ALL_TRACKS after index 2 wraps round to 0.
        assertEquals(0, playlist.getCurrentIndex());

        play(2);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        // With repeat OFF, the end of the last track leaves the player stopped.
        idle(Duration.ofMillis(2100));
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleMakesNextFollowAShuffledOrderThatPlaysEachTrackOnce() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // shuffle() is called after the mode is set, so the playlist has a shuffled order to
        // follow; three nexts from the start must visit each index once and come back round to 0.
        playlist.shuffle();
        play(0);
        final Set<Integer> played = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            played.add(playlist.getCurrentIndex());
            start(service.getNextAction());
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), played);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void aFailingTrackIsRetriedThenReported() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            final ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 10);
            // Every source reports an error 100 ms into play, so each retry fails the same way
            // until the service stops and broadcasts ERROR.
            info.scheduleErrorAtOffset(100, 1, 0);
            return info;
        });
        play(0);
        idle(Duration.ofMillis(1000));
        assertTrue(service.isStopped());
        assertEquals(2, service.retryCount);
        assertEquals("ERROR", heard.get(heard.size() - 1));
    }

    @Test
    public void aPlayForAListThatIsNotHereWaitsForItsManagerToLoadIt() throws Exception {
        // The manager's saved copy of the list, as a screen leaves it.
        final Playlist.PlaylistFileTask file = new Playlist.PlaylistFileTask(playlist);
        file.save(app, "Audio484693_playlist.json");

        final Intent load = Audio484693_PlaylistManager.createLoadIntent(app, "Audio484693_playlist.json");
        // The play names a playlist id the service doesn't hold and carries a PendingIntent for
        // the manager's LOAD, so the service stays stopped and sends that intent instead of
        // playing.
        final Intent play = new Intent(ACTION + "PLAY", null, app, AudioService.class)
            .putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYLIST_ID", playlist.id)
            .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, ++startId);
        assertTrue(service.isStopped());

        // The host runs the load that the service asked for.
        final Intent started = shadowOf(app).getNextStartedService();
        // Robolectric only records started services, so the test builds the manager from the
        // recorded intent and starts it itself.
        final ServiceController<Audio484693_PlaylistManager> manager = Robolectric.buildService(Audio484693_PlaylistManager.class, started).create();
        manager.startCommand(0, 1);
        // Real sleeps let work outside the main looper progress, and each idle delivers what it
        // posted; the wait gives up after 5000 ms.
        for (int waited = 0; !service.isPlaying() && waited < 5000; waited += 10) {
            Thread.sleep(10);
            idle(Duration.ofMillis(10));
        }
        assertTrue(service.isPlaying());
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals("Two", service.getCurrentItem().title);
    }
}
