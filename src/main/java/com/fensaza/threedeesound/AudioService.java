/*
 * Owns one MediaPlayer, made lazily and reset for each track. It is driven by start commands, by
 * bound callers and by the player's own callbacks. Every state change goes through setState, which
 * copies the state into the playlist, broadcasts STATE_CHANGED and keeps the notification up in
 * every state but Stopped. A play request for a playlist that isn't loaded is parked in
 * pendingPlaylistId and pendingIndex until offer posts the loaded list back. A failing track is
 * retried up to MAX_RETRIES times before the service stops and reports the error.
 */
package com.fensaza.threedeesound;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the screens' playlists with the platform's MediaPlayer: assets from the playlist's folder,
 * remote files and streams by URL. The screens start it with the audio actions and bind to it;
 * it follows the playlist's shuffle and repeat modes, goes on when a track ends, broadcasts each
 * change and shows a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.fensaza.threedeesound.audio.action.";
    private static final String BROADCAST = "com.fensaza.threedeesound.broadcast.";
    private static final String EXTRA = "com.fensaza.threedeesound.extra.";
    private static final String CHANNEL = "audio_player";
    /**
     * Every startForeground call uses this id, so each state change replaces the one notification.
     */
    private static final int NOTIFICATION_ID = 1;
    /** How often a track that fails is prepared again before the error is reported. */
    private static final int MAX_RETRIES = 2;

    /** The running service, for the managers' hooks, which come on their worker threads. */
    private static volatile AudioService running;

    /** Failed attempts at the current track; the screens reset it when they give a command. */
    public int retryCount;

    /**
     * Tied to the main looper, so offer's posts and retries run on the thread that runs start
     * commands.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    /**
     * Set from the PLAYER_TYPE extra of any start command and only sent back, as its ordinal, in
     * STATE_CHANGED broadcasts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /** Whether a track that is being prepared starts playing once it is ready. */
    private boolean playWhenReady;
    /** A play request for a playlist that its manager is loading: its id and track. */
    private String pendingPlaylistId;
    /**
     * setPlaylist clears pendingPlaylistId but keeps this, and offer ignores it unless a list with
     * a matching id arrives.
     */
    private int pendingIndex = -1;

    /** Called by the playlist managers on their worker thread after a fresh load. */
    static void onPlaylistLoaded(final Playlist playlist) {
        offer(playlist);
    }

    /** Called by the playlist managers with the list they expanded. */
    static void onPlaylistExpanded(final Playlist playlist) {
        offer(playlist);
    }

    /** Plays the list a waiting play request asked for, once its manager has it. */
    private static void offer(final Playlist playlist) {
        // running is read into a local once, since onDestroy can null it while a manager's thread
        // is here.
        final AudioService service = running;
        if (service != null && playlist != null) {
            service.handler.post(() -> {
                // A list is taken only when its id equals the parked one. Lists loaded for other
                // screens do nothing, and so do lists that arrive after the request was replaced
                // or served. setPlaylist then clears the parked id, so a second load of the same
                // list does not play again.
                if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId) && playlist.isValidIndex(service.pendingIndex)) {
                    service.setPlaylist(playlist);
                    service.play(service.pendingIndex);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any start command is handled, so offer can reach this instance from the
        // managers' threads.
        running = this;
        // Notification channels exist only from API 26 on.
        if (Build.VERSION.SDK_INT >= 26) {
            final NotificationChannel channel = new NotificationChannel(CHANNEL,
                getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Cleared first, so offers that come later do nothing.
        running = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent == null ? null : intent.getAction();
        if (action == null) {
            return START_NOT_STICKY;
        }
        if (intent.hasExtra(EXTRA + "PLAYER_TYPE")) {
            // The extra is read as a PlayerType ordinal and applies to every action, not just
            // PLAY.
            playerType = PlayerType.values()[intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0)];
        }
        if (getPlayAction().equals(action)) {
            final int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            final String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            final PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // A load is asked for only when the command names a playlist and has a load intent,
            // and the service doesn't already hold that list; otherwise the list it holds is used.
            if (playlistId != null && load != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The list is not here: its manager loads it and hands it over through offer.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                try {
                    load.send();
                } catch (final PendingIntent.CanceledException e) {
                    broadcastError(e.toString());
                }
            } else if (index >= 0 || state == PlayerState.Stopped) {
                // An index of 0 or more plays that track. With no index, the stopped service
                // resumes at the playlist's current index, clamped to 0 so that -1 gives 0. With
                // no playlist it passes -1, which play ignores.
                play(index >= 0 ? index : playlist == null ? -1 : Math.max(playlist.getCurrentIndex(), 0));
            } else if (state == PlayerState.Paused) {
                playWhenReady = true;
                player.start();
                setState(PlayerState.Playing);
            } else {
                // Still preparing: onPrepared starts the track because of this flag.
                playWhenReady = true;
            }
        } else if (getPauseAction().equals(action)) {
            // Cleared even while preparing, so onPrepared then leaves the track Paused instead of
            // starting it.
            playWhenReady = false;
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // Playback changes only when advance returns true.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            // Any non-empty list replays the track at whatever index previous() leaves.
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREV";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        // The old list is marked Stopped once it is replaced; setting the same list again leaves
        // its state alone.
        if (this.playlist != null && this.playlist != playlist) {
            this.playlist.playerState = PlayerState.Stopped;
        }
        this.playlist = playlist;
        pendingPlaylistId = null;
    }

    public PlayerState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setPlayWhenReady(final boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** Whether the current track plays from the network rather than from the app. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /** Whether a track is prepared, so its position and length are known. */
    public boolean hasTrack() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    /** In milliseconds; -1 when no track is prepared or a live stream has no end. */
    public int getDuration() {
        return hasTrack() && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
    }

    /** In milliseconds; -1 when no track is prepared. */
    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(final int position) {
        // A seek before the track is prepared is dropped, not queued. A seek that goes through is
        // reported later by onSeekComplete.
        if (hasTrack()) {
            player.seekTo(position);
        }
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // A null or empty title falls back to the uri.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, the modes report OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(final Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    /** Prepares the playlist's track at index and plays it once it is ready. */
    private void play(final int index) {
        // Returns before any state changes, so an invalid request broadcasts nothing and uses no
        // retry.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        final AudioItem item = playlist.getItem(index);
        // Compared by reference, so a retry or replay of the same item does not announce the track
        // again.
        if (item != currentItem) {
            currentItem = item;
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
            broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        }
        playWhenReady = true;
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnSeekCompleteListener(this);
        }
        // reset returns the reused player to idle so that a new data source can be set.
        player.reset();
        try {
            if (item.isAsset()) {
                // Asset paths are relative to the playlist's folder; for example, folder "music"
                // and uri "a.mp3" give "music/a.mp3".
                final String path = playlist.folder == null || playlist.folder.length() == 0 ? item.uri : playlist.folder + "/" + item.uri;
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing is broadcast before prepareAsync, so listeners see it before onPrepared
            // can fire.
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (final IOException | RuntimeException e) {
            // Setup failures take the same retry path as player errors.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        // playWhenReady holds the last command given while preparing; for example, a PAUSE during
        // preparation leaves the track ready but Paused.
        if (playWhenReady) {
            mp.start();
            setState(PlayerState.Playing);
        } else {
            setState(PlayerState.Paused);
        }
    }

    @Override
    public void onCompletion(final MediaPlayer mp) {
        // A finished track resets the retry count before the next track starts.
        retryCount = 0;
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        // With MAX_RETRIES at 2 and the count starting from 0, a track is tried three times: the
        // first two failures post a new play and the third stops and reports. The retry is posted,
        // so it runs after this callback returns.
        if (retryCount < MAX_RETRIES && currentItem != null) {
            retryCount++;
            handler.post(() -> play(playlist.getCurrentIndex()));
        } else {
            stop();
            broadcastError(getString(R.string.error_playing_track, getNowPlayingText(), what));
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(final MediaPlayer mp) {
        broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", mp.getCurrentPosition()));
    }

    private void setState(final PlayerState state) {
        this.state = state;
        if (playlist != null) {
            // Only the current playlist gets the state; a list that was replaced was set to
            // Stopped in setPlaylist.
            playlist.playerState = state;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
            .putExtra(EXTRA + "PLAYER_TYPE", playerType.ordinal()));
        // Stopped removes the notification. Any other state posts it in the foreground, and Paused
        // then leaves the foreground but keeps the notification, which setOngoing(false) lets the
        // user dismiss.
        if (state == PlayerState.Stopped) {
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, notification());
            if (state == PlayerState.Paused) {
                stopForeground(false);
            }
        }
    }

    /** What plays, opening its screen (the playlist's id names the screen's class). */
    private android.app.Notification notification() {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(state == PlayerState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
            .setContentTitle(getNowPlayingText())
            .setContentText(getString(state == PlayerState.Paused ? R.string.status_paused : R.string.status_playing))
            .setOnlyAlertOnce(true)
            .setOngoing(state != PlayerState.Paused);
        if (playlist != null && playlist.id != null) {
            // setClassName with this context looks up the playlist id as a class in this app's own
            // package.
            final Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each update
            // changes its extras instead of adding another.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void broadcastError(final String message) {
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void broadcast(final Intent intent) {
        // Every broadcast gets CATEGORY_DEFAULT and stays in the process through
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
