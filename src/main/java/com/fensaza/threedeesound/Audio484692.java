/*
 * Runs a screen that lists the audio tracks of one playlist and drives playback through a bound
 * AudioService, with play, pause, previous, next, seek, shuffle and repeat controls and a
 * per-track context menu for ringtones, sharing, track info and cache actions. The playlist is
 * built at once from resource arrays, or, when those arrays mark it expandable, it is loaded or
 * expanded by the Audio484692_PlaylistManager service, which hands the result back through its
 * static last-playlist slot and a local broadcast. onStart binds the audio service and registers
 * the local receivers, and onStop saves, unbinds and unregisters them, so service-driven UI
 * updates arrive only between those calls. Shuffle and repeat modes live in a named
 * SharedPreferences file and are copied onto every playlist the activity adopts, while scroll
 * position and player state go to the activity's own preferences.
 */
package com.fensaza.threedeesound;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every playback button found in onCreate, and as the row-tap and
 * context-menu listener of the PlaylistAdapter that refreshPlaylistAdapter creates with this
 * activity as argument. Most methods read and write the shared fields playlist, audioService and
 * audioCacheService, any of which may be null at a given moment, so nearly every path checks them
 * first. recyclerView is the exception: it is set once in onCreate and then dereferenced without
 * checks.
 */
@SuppressWarnings("ConstantConditions")
public class Audio484692 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Turns local broadcasts from AudioService into UI updates: button visibility, seek bar
     * position, time text, title text and the blinking current-time view. It is registered in
     * onStart and unregistered in onStop, so it only runs while the activity is visible.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // isPlayingCurrentPlaylist is false when the service is unbound, when this activity
            // has no playlist, or when the service plays a different list; in all three cases
            // every broadcast, including errors, is dropped so another screen's playback never
            // rewrites this screen.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.fensaza.threedeesound.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.fensaza.threedeesound.extra.STATE");

                // The extra must hold the exact name of a PlayerState constant; Enum.valueOf
                // throws NullPointerException for a missing extra and IllegalArgumentException for
                // an unknown name, and nothing here catches either.
                final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                switch (state) {
                    // While the service prepares a track the pause button is already shown, any
                    // paused-state blinking ends with the time view left visible, and position
                    // resets to zero so the previous track's time does not linger.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateServiceUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Paused is the only state that starts the blinker; every other state calls
                    // stopTitleBlink, so the current-time view flashes only while playback is
                    // paused.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    // onStop clears seekBar, so a Stopped broadcast arriving after a restart looks
                    // the view up again before resetting it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // A stopped player blanks the title, except when the title already shows
                        // the "no track" string, which is left in place so the screen does not go
                        // from a message to an empty line.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Rows draw per-track play state, so every state change redraws the whole list;
                // recyclerView is assumed non-null here because onCreate always assigns it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.fensaza.threedeesound.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position arrives in the same unit as seekBar's max, which updateServiceUi
                    // sets from audioService.getDuration(); a missing extra counts as position 0
                    // and shows 0:00.
                    final int position = intent.getIntExtra("com.fensaza.threedeesound.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }

            } else if ("com.fensaza.threedeesound.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Chooses the title text: null or empty text becomes the "no track" string;
                // otherwise, if the service is stopped and the title currently shows something
                // other than "no track", the title is blanked instead. Example: service Stopped,
                // title "Song A", broadcast text "Song B" gives an empty title; service Playing
                // with the same input gives "Song B".
                String text = intent.getStringExtra("com.fensaza.threedeesound.extra.NOW_PLAYING_TEXT");

                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                    audioService.getState() == AudioService.PlayerState.Stopped &&
                    statusText != null &&
                    !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);

            } else if ("com.fensaza.threedeesound.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title untouched; a non-null one replaces it
                // and is also remembered in statusText through setTrackTitle.
                final String error = intent.getStringExtra("com.fensaza.threedeesound.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.fensaza.threedeesound.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fensaza.threedeesound.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives results from Audio484692_PlaylistManager. The broadcasts carry no playlist; the
     * finished list is read from the manager's static getLastPlaylist slot, so the receiver must
     * read it while handling the broadcast that announced it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.fensaza.threedeesound.Audio484692.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the playlist to the service when it has none or holds this activity's playlist
                final boolean isMatchingService = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                // These getters read the stored preferences, so the modes copied onto the loaded
                // list below are the user's saved choices rather than whatever the saved file
                // carried.
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.ShuffleMode currentShuffle = getShuffleMode();

                // A null result leaves the current playlist, adapter and service untouched.
                final Playlist loadedPlaylist = Audio484692_PlaylistManager.getLastPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;

                    // Runs before the adapter update so that, when the service is already playing
                    // a matching list, the new list's current index is moved to the playing track
                    // before the rows are drawn.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saves the adopted list straight back with the current modes; savePlaylist
                    // also puts this list into the manager's static slot.
                    savePlaylist();

                    // isMatchingService was computed before playlist was replaced, so it compares
                    // the service's list with the previous playlist; only when the service held
                    // nothing or that list does it receive the loaded list and a cleared retry
                    // counter.
                    if (isMatchingService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateServiceUi();

                    // updateServiceUi resets the time view, so a paused player needs its blinker
                    // restarted after a reload.
                    if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.fensaza.threedeesound.Audio484692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding the list from the resource arrays, which
                // ends in PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.fensaza.threedeesound.Audio484692.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as the load branch but without savePlaylist, because
                // expandPlaylist asks the manager to save after expanding, and without
                // updateServiceUi or blinker handling.
                final boolean isMatchingService = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                final Playlist.RepeatMode currentRepeat = getRepeatMode();
                final Playlist.ShuffleMode currentShuffle = getShuffleMode();

                final Playlist expandedPlaylist = Audio484692_PlaylistManager.getLastPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isMatchingService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The refresh spinner stops even when no expanded list was available, so a failed
                // or empty expansion never leaves it spinning.
                stopRefreshAnimation();

            } else if ("com.fensaza.threedeesound.Audio484692.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the UI, by stopping the refresh spinner that
                // expandPlaylist started; load and save failures are ignored here. A status name
                // outside PlaylistStatus makes valueOf throw.
                final String statusString = intent.getStringExtra("com.fensaza.threedeesound.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's per-track records with the files on disk
     * and with what the audio service is playing. It reads everything through its activity field,
     * which must point at this activity before execute. doInBackground returns a Boolean telling
     * whether any record changed, and onPostExecute redraws the list only then.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio484692 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Set whenever a cache record is changed, so the list is redrawn once at the end
            // rather than once per record.
            boolean ui = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Every canPlay below needs a network as well as the file on disk.
                boolean networkAvailable = NetworkUtils.isAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                boolean nowPlaying;
                AudioItem playingItem;
                int playlistLen;

                // With a service bound, records are also matched against the playing track;
                // without one, only the file checks in the else branch run.
                if (activity.audioService != null) {
                    // nowPlaying tells whether the service plays this list; playingItem is the
                    // service's current item only in that case.
                    nowPlaying = activity.playlist.matches(activity.audioService.getPlaylist());

                    if (nowPlaying) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }

                    playlistLen = activity.playlist.size();

                    // Checks cancellation once per track, so the cancel in onStop stops the pass
                    // between items rather than mid-update.
                    for (int i = 0; i < playlistLen; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            // Cache records are keyed by the track's uri, the same key used by
                            // every setItem call in this pass.
                            final String cacheLookupName = item.uri;
                            boolean isPlaying = item.isSameTrack(playingItem);

                            if (activity.audioCacheService.isTracked(cacheLookupName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(cacheLookupName);

                                // A record flagged as cached loses the flag when either the
                                // network check or the file check fails, which redraws the row as
                                // not cached.
                                if (cacheItem.cached) {
                                    boolean canPlay = networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (!canPlay) {
                                        activity.audioCacheService.setItemFlag(cacheLookupName, false);
                                        ui = true;
                                    }
                                } else {
                                    // A record in DOWNLOADED state without the cached flag is
                                    // settled one way or the other: with network and file present
                                    // it gains the flag, otherwise it drops back to NONE. Either
                                    // way the row is redrawn.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean canPlay = networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName);

                                        if (canPlay) {
                                            activity.audioCacheService.setItemFlag(cacheLookupName, true);
                                        } else {
                                            activity.audioCacheService.setItemState(cacheLookupName, CacheItem.CacheState.NONE);
                                        }

                                        ui = true;
                                    }
                                }

                                // The state is read from the cacheItem object fetched above, so it
                                // reflects the record before the setItemState calls just made,
                                // when those calls do not change that same object.
                                CacheItem.CacheState state = cacheItem.state;

                                // Queued tracks start downloading only when downloads are allowed,
                                // the item reports itself downloadable, and it is not a live
                                // stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.downloadFile(item.uri);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!nowPlaying || !isPlaying) {
                                        activity.audioCacheService.setItemState(cacheLookupName, CacheItem.CacheState.STOPPED);
                                        ui = true;
                                    }
                                }
                            }

                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; any other service state leaves
                            // the record as it is.
                            if (nowPlaying && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(cacheLookupName, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(cacheLookupName, CacheItem.CacheState.PLAYING);
                                    }

                                    ui = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(cacheLookupName, CacheItem.CacheState.PAUSED);
                                    ui = true;
                                }
                            }
                        }
                    }
                } else {
                    // No service bound: only the disk and network reconciliation runs, and
                    // playing-state marks are left untouched.
                    playlistLen = activity.playlist.size();

                    for (int i = 0; i < playlistLen; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            final String cacheLookupName = item.uri;

                            if (activity.audioCacheService.isTracked(cacheLookupName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(cacheLookupName);

                                if (cacheItem.cached) {
                                    boolean canPlay = networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (!canPlay) {
                                        activity.audioCacheService.setItemFlag(cacheLookupName, false);
                                        ui = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean canPlay = networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName);

                                        if (canPlay) {
                                            activity.audioCacheService.setItemFlag(cacheLookupName, true);
                                        } else {
                                            activity.audioCacheService.setItemState(cacheLookupName, CacheItem.CacheState.NONE);
                                        }

                                        ui = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return ui;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds; this runs on the main
            // thread, where touching the adapter is allowed.
            Boolean ui = (Boolean) result;

            // A cancelled task never redraws, even when it had changed records before
            // cancellation.
            if (!isCancelled() && ui && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean defaultEnabled = true;

    // **** Constants
    final private static String THEME_UI_STYLE = "material";
    /**
     * Passed to the playlist manager for every load, save and expand, so all three operate on the
     * same saved file.
     */
    final private static String PLAYLIST_FILENAME = "Audio484692_playlist.json";
    /**
     * Asset subfolder of the tracks; set on every builder and joined with an item's uri to open
     * asset files for track info.
     */
    final private static String PLAYLIST_FOLDER = "Audio484692/playlist_916095_272762_484692";

    // --- persistent preferences
    final private static String PREF_SECTION = "com.fensaza.threedeesound.";
    /**
     * getPrefs joins PREF_SECTION and PREF_NAME into the file name
     * "com.fensaza.threedeesound.AudioActivity".
     */
    final private static String PREF_NAME = "AudioActivity";
    /**
     * Keys in the named preferences file holding ShuffleMode and RepeatMode constant names;
     * getShuffleMode and getRepeatMode parse them back with valueOf.
     */
    final private static String PLAYLIST_MODE = "PLAYLIST_MODE";
    final private static String REPEAT_MODE = "REPEAT_MODE";

    // **** Theming
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    // **** Menu
    private boolean
        ringtoneMenuEnabled = true, // User can set selection as ringtone
        notificationMenuEnabled = true, // User can set selection as notification sound
        alarmMenuEnabled = true, // User can set selection as alarm sound
        shareMenuEnabled = true, // User can share selection
        shareActionEnabled = true; // User can share the current track from the options menu

    // **** Top level UI
    private View trackInfoView;
    /**
     * True while the track info dialog (id 2) is up; both dialog buttons and cancel reset it, and
     * it is saved across recreation so the dialog content can be restored.
     */
    boolean showingTrackInfo;

    /**
     * Scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private LocalBroadcastManager broadcastManager;

    // **** Track Remote Info
    TrackInfoTask infoTask;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up; cleared when the
     * fetch ends or is cancelled, and saved under "GettingTrackInfo" so a recreated activity
     * restarts the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * Uri of the last live stream whose metadata fetch returned null; isNewTrackInfoUrl skips
     * refetching it, and it survives recreation under the "LastBad7Html" key.
     */
    volatile String lastBadUrl;

    /**
     * True when the resource arrays describe a list that the playlist manager must load or expand
     * rather than one built at once in onCreate.
     */
    private boolean playlistExpandable;

    // *** Main UI
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Colours used by applyTheme and the shuffle and repeat indicators; activeColor marks an
     * enabled mode, inactiveColor a disabled one.
     */
    private int swatchColor;
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Station id whose name fills the share text when no track description is available; -1 means
     * not yet resolved.
     */
    int sourceId = -1;

    private int displayRotation = -1;

    // **** Action Bar
    private MenuItem refreshItem;
    /**
     * Set when startRefreshAnimation runs before the refresh menu item exists; onCreateOptionsMenu
     * then starts the spinner once the item is created.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; only expandable playlists can be
     * refreshed.
     */
    private boolean refreshNeeded;

    // **** Audio Service
    private AudioService audioService;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only if both are false, and onStop unbinds if either is true, so each
     * bind is matched by one unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // **** Playlist
    private Playlist playlist;

    // **** Audio Cache Service
    private AudioTaskHolder cacheServiceHolder;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cancelled and cleared in onStop so a pending pass never redraws a stopped activity.
     */
    private PlaylistCacheTask cacheTask;

    // **** Broadcast Receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private PlayerType playerType = PlayerType.STREAM;

    // **** Controls
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private boolean titleBlinkVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Track index requested through the launching intent's "AutoPlayTrack" extra; -1 means none.
     * It is consumed by whichever comes first, the service connection or refreshPlaylistAdapter
     * with a bound service.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    private Toast toast = null;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is compared
     * with the "no track" string to decide whether a new title may replace it, and it is restored
     * in onCreate.
     */
    private String statusText;

    /**
     * pendingRingtoneType (1 ringtone, 2 notification, 3 alarm) and pendingItemIndex remember the
     * requested ringtone while permission dialogs and the settings screen are up; -1 in either
     * means nothing pending. The type also serves as the runtime permission request code.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service object is taken from the binder's serviceRef; the null checks below
            // guard against it being absent.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;

            updateServiceUi();

            if (audioService != null && isPlayingCurrentPlaylist()
                && audioService.getState() == AudioService.PlayerState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                // A service with no list or an empty one gets this activity's list but does not
                // start it, since play-when-ready is turned off.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                } else {
                    // When the service already plays a matching list, the activity switches to the
                    // service's own instance so current index, order and state shown in the rows
                    // are the service's.
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;

                        audioService.retryCount = 0;
                        audioService.setPlayWhenReady(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // An explicit auto-play index takes precedence over autoPlayPending, and each is
                // cleared after one use so a later reconnection does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);

                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn from the stored preferences, which getShuffleMode and
            // getRepeatMode read first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio484692_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Clearing the holder drops the activity's handle on the cache service once the
            // connection is lost.
            cacheServiceHolder = null;
        }
    };

    // Toggles the current time display while playback is paused
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each run flips the current-time view: with titleBlinkVisible false the view turns
            // invisible and the flag becomes true, so the next run shows it again. A null view
            // makes the run do nothing.
            if (currentTimeView != null) {
                int visible = titleBlinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visible);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Pulls the position from the service once a second and reposts itself only while the service
     * reports playing; it stops after pause or stop, and also once onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int position;

                if (seekBar != null) {
                    position = audioService.getCurrentPosition();

                    // A position of -1 means the service has none; setProgress clamps a value
                    // below zero to the bar's minimum and the time text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio484692_activity_title);

        // Inflates the playback controls into the stub. With the inflated id set to NO_ID the
        // inflated root keeps the id from its own layout, which onToolbarSwatchReady looks up to
        // colour the controls background.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);

            View controlsView = musicControls.inflate();

            if (controlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause buttons are cached in fields because updatePlayPauseButtons toggles them
        // often; a missing view leaves the field null and later lookups try again.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indiShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indiShuffle != null) {
            indiShuffle.setOnClickListener(this);
        }

        ImageButton indiRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indiRepeat != null) {
            indiRepeat.setOnClickListener(this);
        }

        // Every later use of recyclerView assumes this lookup succeeded; the layout must contain
        // the recycler id.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only when not already set, so a value set before onCreate is kept.
        if (sourceId == -1) {
            sourceId = StationNames.getDefaultStationId(this);
        }

        boolean restoringTrackInfo;

        // Restores dialog and status state saved in onSaveInstanceState; restoringTrackInfo
        // becomes true when either the info dialog was showing or a fetch was in progress.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key must match the one written in onSaveInstanceState exactly.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Shows the saved title immediately, before the service connects and updateServiceUi
            // may replace it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();

        // A recreated screen has had its one auto-play attempt.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is sent; the activity
        // waits for the manager's broadcast, which the receiver registered in onStart handles.
        if (!Audio484692_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio484692_track_types, R.array.Audio484692_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // The maximum age is 0 while track info is shown or restored, and 1000 * 60 * 60 *
                // 24 = 86,400,000 ms (one day) otherwise; it is passed to the manager unchanged.
                long maxAge = (showingTrackInfo || restoringTrackInfo) ? 0 : 1000 * 60 * 60 * 24;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown at once, with the stored shuffle and repeat modes and the class name as
                // id, the same id expandPlaylist gives its builder.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = PLAYLIST_FOLDER;

                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio484692_track_files,
                    R.array.Audio484692_track_titles, R.array.Audio484692_track_descriptions,
                    R.array.Audio484692_track_types);

                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();

                playlist = resourceBuilder.build();

                refreshPlaylistAdapter();
            }
        } else {
            // After recreation playlistExpandable and refreshNeeded were restored from the bundle;
            // only a fresh start recomputes them here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio484692_track_types, R.array.Audio484692_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Only expansion shows the spinner; a running load does not.
            if (Audio484692_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, contentAdLayout);

        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyTheme to take the primary colour from the toolbar theme.
        applyTheme(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the options menu: share is always shown as an action when enabled, and the refresh
     * item exists only when refreshNeeded, in which case a spinner requested earlier through
     * progressPending is started now that refreshItem exists.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes; repeat defaults
     * to the off entry for any mode other than ONE_TRACK and ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subItem;

        subItem = menu.findItem(R.id.shuffle_mode);
        if (subItem != null) {
            SubMenu subMenu = subItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int resId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                subItem = subMenu.findItem(resId);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        subItem = menu.findItem(R.id.repeat_mode);
        if (subItem != null) {
            SubMenu subMenu = subItem.getSubMenu();

            if (subMenu != null) {
                int resId = R.id.repeat_mode_off;

                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                subItem = subMenu.findItem(resId);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options items; any item left unhandled is offered to the base class, whose
     * result is returned. Repeat entries count as unhandled when no playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    itemHandled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    itemHandled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    itemHandled = false;
                }
                break;

            // Both shuffle entries change the mode and still leave itemHandled false, so the base
            // class also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemHandled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemHandled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        Audio484692.this, audioService.getClass());

                    startService(stopIntent);
                }
                break;

            // Saves scroll position and player state first, then rebuilds the list through the
            // manager, which also starts the spinner.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                break;

            // Share text is chosen in order: the service's now-playing title (unless it is the "no
            // track" string) plus the item uri when the item allows sharing it; else the
            // description of this playlist's current item; else the station name. Example: title
            // "Song", shareable uri "u" gives the listening_to text for "Song" followed by " u".
            case R.id.share:
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currItem = audioService.getCurrentItem();

                    if (currItem != null && currItem.shouldShareUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text = text + currItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, sourceId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);
                break;

            default:
                itemHandled = false;
                break;
        }

        if (!itemHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * On return from the background, an expandable list is refreshed from the manager's saved
     * status: EXPANDED starts a new expansion, SAVED reloads the file with a one-day maximum age;
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio484692_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reuses one Toast so a new message replaces the text of one still showing instead of queueing
     * another; null or empty messages are ignored.
     */
    private void showToast(String aMessage) {
        if (aMessage != null && aMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(aMessage);
                toast.show();
            }
        }
    }

    @Override
    public void onTrackClick(int index) {
        // Negative indexes, which the adapter may report for a position it cannot resolve, are
        // ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

    }

    /**
     * Builds a row's context menu; the group id encodes the action and the item id is the playlist
     * index, which onContextItemSelected reads back. Groups 1 to 4 and 6 are added here; an
     * out-of-range index yields an empty menu.
     */
    @Override
    public void onPlaylistItemContextMenu(ContextMenu menu, int id) {
        if (playlist != null && playlist.isValidIndex(id)) {
            AudioItem item = playlist.getItem(id);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, id, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices that report telephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, id, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches by group id with the item id as playlist index; id -1 and unknown groups go to
     * the base class, and every known group returns true even when its action did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // Setting a sound runs in stages: system write-settings permission first
                    // (through the settings screen), then storage permission, then setRingtone;
                    // each stage stores type and index in the pending fields so the next stage can
                    // continue.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null) {
                            String message = getShareText(audioItem);

                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, StationNames.getName(this, sourceId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Opens the progress dialog; onPrepareDialog for id 3 starts the fetch for
            // pendingTrackItem.
            case 6:
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(id);

                    if (clickedItem != null) {
                        pendingTrackItem = clickedItem;
                        showDialog(3);
                    }
                }
                break;

            // Downloads a track and plays it when done. The play request is wrapped in a
            // PendingIntent together with a second PendingIntent that reloads the saved playlist,
            // each with a fresh request code from RequestCodes so earlier pending intents are not
            // reused.
            case 11:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(id);

                    if (cacheItem != null &&
                        cacheItem.isDownloadable() &&
                        !cacheItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();

                        Playlist playlistReference = playlist;
                        String title = cacheItem.title;

                        Intent playIntent =
                            new Intent("com.fensaza.threedeesound.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("com.fensaza.threedeesound.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.fensaza.threedeesound.extra.PLAYER_TYPE", 0);

                        if (playlistReference != null) {
                            playIntent.putExtra("com.fensaza.threedeesound.extra.PLAYLIST_ID", playlistReference.id);
                        }

                        playIntent.putExtra("com.fensaza.threedeesound.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio484692_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.fensaza.threedeesound.extra.TITLE", title);
                        }

                        // The file name equals PLAYLIST_FILENAME, so the reload targets the file
                        // this activity saves.
                        Intent loadPlaylistIntent =
                            Audio484692_PlaylistManager.createLoadIntent(this, "Audio484692_playlist.json");

                        playIntent.putExtra("com.fensaza.threedeesound.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                        PendingIntent playPendingIntent =
                            PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPendingIntent != null) {
                            // Uses the bound cache service when available; otherwise the same
                            // request is sent as a DOWNLOAD intent that starts the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.download(cacheItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.fensaza.threedeesound.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                                serviceIntent.putExtra("com.fensaza.threedeesound.extra.FROM_URI", cacheItem.uri);
                                serviceIntent.putExtra("com.fensaza.threedeesound.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.fensaza.threedeesound.extra.AUTOPLAY_INTENT", playPendingIntent);

                                startService(serviceIntent);
                            }

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download without auto-play, through the bound service or a DOWNLOAD intent with
            // AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(id);

                    if (cacheItem != null &&
                        cacheItem.isDownloadable() &&
                        !cacheItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(cacheItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.fensaza.threedeesound.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);

                            serviceIntent.putExtra("com.fensaza.threedeesound.extra.FROM_URI", cacheItem.uri);
                            serviceIntent.putExtra("com.fensaza.threedeesound.extra.AUTOPLAY", false);

                            startService(serviceIntent);
                        }
                    }
                }
                break;

            // Cancelling requires a bound cache service; without one the request is dropped.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem activeItem = playlist.getItem(id);

                    if (activeItem != null) {
                        audioCacheService.cancelDownload(activeItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(id);

                break;

            // Pause applies only when the service plays this list and the chosen row is its
            // current track; the pause itself is sent as a service intent.
            case 16:
                if (audioService != null &&
                    playlist != null &&
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(id)) {

                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());

                    startService(pauseIntent);
                }
                break;

            case 17:
                if (audioService != null &&
                    playlist != null &&
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(id)) {

                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());

                    startService(stopIntent);
                }
                break;

            // For the current track of a list the service plays, seeks to 0 and zeroes the cache
            // record's stored value; for any other track, only the stored value is zeroed, which
            // needs a bound cache service. The list is redrawn only if something changed.
            case 18:
                if (audioService != null &&
                    playlist != null) {
                    boolean updated = false;

                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.retryCount = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemValue(playlist.getTrackUri(id), 0);
                        }

                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemValue(playlist.getTrackUri(id), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file through the bound service, or through a DELETE intent when
            // the service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(id);

                    if (cacheItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(cacheItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.fensaza.threedeesound.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);

                            serviceIntent.putExtra("com.fensaza.threedeesound.extra.FROM_URI", cacheItem.uri);

                            startService(serviceIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the progress dialog shown while info loads;
     * as managed dialogs they are created once and refilled in onPrepareDialog each time they are
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Kept in a field because onPrepareDialog and onSaveInstanceState read its child
                // views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch and removes dialog 3 so the next
                        // showDialog(3) creates it afresh; with no task running the dialog is only
                        // dismissed.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    // An empty or missing title shows the "no title" string instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);

                // The saved scroll offset is applied only when a description is shown, and is
                // posted so it runs after the dialog has laid out its content.
                if (showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                    trackInfoDescription)) {
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Starts the info fetch that matches the item: live streams use a DataLoader for
            // stream metadata unless their uri failed before; assets are read through
            // AssetInfoTask; everything else goes through AudioFetchTask. Each path ends by
            // showing dialog 2 through the handler.
            final AudioItem item = pendingTrackItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A uri that returned no metadata earlier equals lastBadUrl and is not fetched
                    // again; null uris are also skipped.
                    if (isNewTrackInfoUrl(item.uri)) {
                        pendingTrackItem = item;

                        DataLoader metadataTask = new DataLoader(new DataLoader.ItemListener() {
                            @Override
                            public void onInfoLoaded(ShoutcastInfo metadata) {
                                if (metadata == null) {
                                    // Remembers the failing uri so the next request for the same
                                    // stream shows its info at once without metadata.
                                    lastBadUrl = item.uri;
                                }

                                showTrackInfo(item, metadata);
                            }
                        });

                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }

                    // Known-bad streams show the item title and description right away; the empty
                    // metadata instance suppresses the stream status block in fillTrackInfo.
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingTrackItem = item;

                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // A null result is replaced by an empty TrackInfo so the fields below
                        // still get values.
                        final TrackInfo tags = info != null ? info : new TrackInfo();
                        infoTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);

                                    // Falls back to the playlist title when the tags carry no
                                    // title; the description always comes from the playlist item.
                                    trackInfoTitle = tags.title.length() > 0 ? tags.title : item.title;
                                    trackInfoAlbum = tags.album;
                                    trackInfoArtist = tags.artist;
                                    trackInfoYear = tags.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;

                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;

                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;

                    try {
                        String fileName = item.uri;
                        // A dialog restored while the list still loads uses the folder the list
                        // will have.
                        String folder = playlist != null ? playlist.folder : PLAYLIST_FOLDER;
                        // Joins the playlist folder and the item uri. Example: folder "music" and
                        // uri "a.mp3" give "music/a.mp3"; a null or empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;

                        // openFd throws IOException when the asset cannot be opened, for example
                        // when the path does not exist.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        // On failure the dialog still opens, showing the item title and
                        // description without tags, because showTrackInfo with null metadata fills
                        // only those.
                        e.printStackTrace();

                        infoTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                    }
                    return;
                }

                AudioFetchTask remoteTask = new AudioFetchTask(listener);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            // No pending item, for example after a cancelled fetch, means nothing to load;
            // removing dialog 3 is posted so it runs after this preparation call has returned.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    // Shows or hides one heading/line/text group of the track info dialog; true when the text is shown
    private boolean showTrackInfoSection(int headingId, int lineId, int textId, String text) {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView textView = (TextView) trackInfoView.findViewById(textId);

        // A null or empty text hides the heading, divider line and text together.
        boolean present = text != null && text.length() > 0;
        int visibility = present ? View.VISIBLE : View.GONE;

        if (heading != null) {
            heading.setVisibility(visibility);
        }

        if (line != null) {
            line.setVisibility(visibility);
        }

        if (textView != null) {
            if (present) {
                textView.setText(text);
            }

            textView.setVisibility(visibility);
        }

        // True only when the text is non-empty and its text view exists, which the caller uses to
        // decide on restoring scroll.
        return present && textView != null;
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info fetch and clears the service reference so callbacks arriving
        // after destruction find no service.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the first fully visible row and player state so refreshPlaylistAdapter can scroll
        // back to it later.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @SuppressWarnings("deprecation")
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone types passed to requestPermissions; a grant calls
     * setRingtone for the remembered index. The pending fields are cleared afterwards in every
     * case, including denial and unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen resumes the chain with the storage permission
        // if writing is now allowed; otherwise the pending request is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    requestRingtonePermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reads the player type preference each time the activity becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor already binding; onServiceConnected later sets
        // serviceBound.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent =
                new Intent("com.fensaza.threedeesound.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.fensaza.threedeesound.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and clears them, so every start registers one fresh instance.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fensaza.threedeesound.broadcast.STATE_CHANGED");

            filter.addAction("com.fensaza.threedeesound.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fensaza.threedeesound.broadcast.POSITION_CHANGED");
            filter.addAction("com.fensaza.threedeesound.broadcast.TRACK_CHANGED");
            filter.addAction("com.fensaza.threedeesound.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fensaza.threedeesound.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.fensaza.threedeesound.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fensaza.threedeesound.Audio484692.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.fensaza.threedeesound.Audio484692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            filter.addAction("com.fensaza.threedeesound.Audio484692.PlaylistManager.broadcast.PLAYLIST_SAVED");

            filter.addAction("com.fensaza.threedeesound.Audio484692.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            filter.addAction("com.fensaza.threedeesound.Audio484692.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the current state at once; values from the service follow when the connection
        // arrives.
        updateServiceUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable list on stop unless the manager is already saving or expanding, to
        // avoid racing it over the same file.
        if (playlistExpandable && !Audio484692_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even while binding is still pending, which cancels that request; both flags
        // reset so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these references makes the next use look the views up again, and a null seekBar
        // also ends the once-a-second progress updates.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Builds "title (album, artist, stream)" with only the present parts, then appends the uri
     * when the item allows sharing it, and wraps the result in the listening_to string. Example:
     * title "Song", artist "Band", nothing else gives "Song (Band)". An empty title uses the uri
     * alone; a null item gives an empty description.
     */
    private String describeTrack(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String shoutcast = item.shoutcast;

                boolean albumPresent = album != null && album.length() > 0;
                boolean artistPresent = artist != null && artist.length() > 0;
                boolean shoutcastPresent = shoutcast != null && shoutcast.length() > 0;

                if (albumPresent || artistPresent || shoutcastPresent) {
                    title += " (";

                    if (albumPresent) {
                        title += album;

                        if (artistPresent) {
                            title = title + ", " + artist;
                        }

                        if (shoutcastPresent) {
                            title = title + ", " + shoutcast;
                        }
                    } else if (artistPresent) {
                        title = title + artist;

                        if (shoutcastPresent) {
                            title = title + ", " + shoutcast;
                        }
                    } else {
                        if (shoutcastPresent) {
                            title = title + shoutcast;
                        }
                    }

                    title = title + ")";
                }

                description = title;

                if (item.shouldShareUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += item.uri;
                }
            } else {
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Checks the storage permission; when missing it asks, showing an explanation first if the
     * platform requests one, with the ringtone type as request code so onRequestPermissionsResult
     * can finish. When already granted it sets the sound immediately and clears the pending
     * fields.
     */
    private void requestRingtonePermission(int type, int itemIndex) {
        pendingRingtoneType = type;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio484692.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRingtoneType = -1;
                                    pendingItemIndex = -1;
                                    break;

                                default:
                                    pendingRingtoneType = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        } else {
            // Maps the menu type to RingtoneManager constants: 1 ringtone, 2 notification, 3
            // alarm; any other value does nothing.
            switch (type) {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the user to allow the app to modify system settings; OK opens this package's
     * write-settings page and onActivityResult continues, while Cancel, dismissal or any other
     * button clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        pendingRingtoneType = type;
        pendingItemIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            writeSettingsIntent.setData(Uri.parse("package:com.fensaza.threedeesound"));
                            startActivityForResult(writeSettingsIntent, REQUEST_CODE_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                            break;

                        default:
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    /**
     * The same click listener handles both buttons and tells them apart by the which argument;
     * back or outside taps go to the cancel listener instead.
     */
    private void showConfirmDialog(String aMessage,
                                   DialogInterface.OnClickListener buttonClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(aMessage);
        builder.setPositiveButton(android.R.string.ok, buttonClickListener);
        builder.setNegativeButton(android.R.string.cancel, buttonClickListener);

        builder.setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Fills the track info fields for a live stream. Example: item title "Station" and song "Song"
     * give "Station", two line separators, then "Song". Null metadata, or the
     * ShoutcastInfo.empty() instance, shows only the item title and no stream block. Artist,
     * album and year are cleared.
     */
    private void fillTrackInfo(AudioItem aItem, ShoutcastInfo aMetadata) {
        String shoutcastText = "";

        if (aMetadata != null && aMetadata != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");

            if (aMetadata.getSongTitle().length() > 0) {
                trackInfoTitle = aItem.title + newline + newline + aMetadata.getSongTitle();
            } else {
                trackInfoTitle = aItem.title;
            }

            // A non-zero status counts as online and zero as offline; the listener, peak, maximum
            // and bitrate lines follow, each on its own line except the last.
            if (aMetadata.status != 0) {
                shoutcastText += getString(R.string.metadata_status_online) + newline;
            } else {
                shoutcastText += getString(R.string.metadata_status_offline) + newline;
            }

            shoutcastText += getString(R.string.metadata_current_listeners, aMetadata.currentListeners, aMetadata.uniqueListeners) + newline;
            shoutcastText += getString(R.string.metadata_peak_listeners, aMetadata.peakListeners) + newline;
            shoutcastText += getString(R.string.metadata_max_listeners, aMetadata.maxListeners) + newline;
            shoutcastText += getString(R.string.metadata_bitrate, aMetadata.bitrate);
        } else {
            trackInfoTitle = aItem.title;
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = aItem.description;
    }

    void showTrackInfo(final AudioItem aItem,
                       final ShoutcastInfo aMetadata) {
        // Pending state is cleared at once so a state save in the meantime does not restart the
        // fetch; the dialog swap itself is posted to the main thread.
        infoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    fillTrackInfo(aItem, aMetadata);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // Dialog 2 starts at the top, because trackInfoScrollY is reset for every
                    // newly loaded track.
                    showDialog(2);

                }
            });
        }
    }

    private boolean isNewTrackInfoUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * True only with a bound cache service and a non-empty name whose resolved cache path exists
     * on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null &&
            fileName != null &&
            fileName.length() > 0 &&
            new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track when it plays the same list
    private void syncServicePlaylist(Playlist aPlaylist) {
        if (audioService != null && aPlaylist != null) {
            final Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.prepareForSync();

                // The identity test uses the playlist field rather than the argument; when the
                // service still holds that same object, the index search below is skipped.
                if (!serviceList.isIdentical(playlist)) {
                    // A service list that does not match the incoming list is left alone, and the
                    // service keeps playing its own list.
                    if (!serviceList.matches(aPlaylist)) {
                        return;
                    }

                    // The service list's index is trusted only if its item is the one the service
                    // reports playing; otherwise the playing item is searched in the new list by
                    // item, then by uri. Example: the playing track sits at index 3 of the old
                    // list and index 5 of the new one, so the new list's current index becomes 5.
                    int index = serviceList.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();

                        if (playingItem != null) {
                            index = aPlaylist.indexOf(playingItem);

                            if (index == -1) {
                                index = aPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (aPlaylist.isValidIndex(index)) {
                        aPlaylist.setCurrentIndex(index);
                    }
                }

                // Copying the player state lets savePlaylistState and the rows show the service's
                // state for this list.
                aPlaylist.playerState = audioService.getState();
            }

            // Reached when the service had no list, held the identical object, or held a matching
            // list; the early return above is the only path that leaves the service's list
            // unchanged.
            audioService.setPlaylist(aPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Shows exactly one of play and pause: pause only when playing is reported and the service
     * plays this list, play in every other case.
     */
    private void updatePlayPauseButtons(boolean aPlaying) {
        boolean playingCurrent = aPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTimeText(String aCurrentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(aCurrentTimeText);
        }
    }

    private void setTotalTimeText(String aTotalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(aTotalTimeText);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text can still be restored
     * after recreation.
     */
    private void setTrackTitle(String aTrackTitle) {
        statusText = aTrackTitle;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(aTrackTitle);
        }
    }

    /**
     * With -1 the active colour comes from the toolbar theme's primary colour, otherwise from the
     * argument; the inactive colour is derived from it through the theme's secondary colour.
     * Transport buttons and time texts use active, shuffle and repeat indicators start with
     * inactive.
     */
    private void applyTheme(final int aSwatchColor) {
        if (aSwatchColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeColor = aSwatchColor;
        }

        inactiveColor = activeColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);

        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);

        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalView = (TextView) findViewById(R.id.time_total);

        if (timeTotalView != null) {
            timeTotalView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int aSwatchColor, int aLuminanceColor) {
        // A swatch of -1 leaves the controls background unchanged; the luminance colour is then
        // applied as the active colour.
        if (aSwatchColor != -1) {
            swatchColor = aSwatchColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }

        applyTheme(aLuminanceColor);
    }

    private boolean canWriteSettings() {
        boolean canWrite;

        // From API 23 the user must grant the app permission to modify system settings; older
        // versions treat it as granted.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; only a reported phone type of
        // NONE disables the ringtone entry.
        return manager == null ||
            manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter falling back to
     * expansion in the receiver.
     */
    private void loadPlaylist(long aMaxAge) {
        Intent loadIntent = new Intent("com.fensaza.threedeesound.Audio484692.PlaylistManager.action.LOAD", null, this,
            Audio484692_PlaylistManager.class);

        loadIntent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.MAX_AGE_MILLISECS", aMaxAge);

        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent =
            new Intent("com.fensaza.threedeesound.Audio484692.PlaylistManager.action.SAVE", null, this,
                Audio484692_PlaylistManager.class);

        saveIntent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // The intent carries only the file name; the list to save is handed over through the
        // manager's static slot, so it must be set before the service starts.
        Audio484692_PlaylistManager.setLastPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Puts an empty list with the folder, modes and id into the manager's static slot and passes
     * the resource array ids; the manager fills, saves and broadcasts PLAYLIST_EXPANDED, whose
     * handler adopts the list and stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.fensaza.threedeesound.Audio484692.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio484692_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = PLAYLIST_FOLDER;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio484692_PlaylistManager.setLastPlaylist(builder.build());

        expandIntent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILES_RES_ID", R.array.Audio484692_track_files);
        expandIntent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio484692_track_titles);
        expandIntent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio484692_track_descriptions);
        expandIntent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio484692_track_types);
        expandIntent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        // Without a menu item yet, the request is remembered in progressPending and honoured in
        // onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }

        progressPending = false;
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getPrefs();

        Playlist.RepeatMode mode = null;

        if (preferences != null) {
            // The stored constant name is parsed with valueOf, which throws for a name that is not
            // a RepeatMode constant; with nothing stored the mode is OFF.
            mode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getPrefs();

        Playlist.ShuffleMode mode = null;

        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            int color;

            // SHUFFLE only recolours the current drawable with the active colour; SEQUENTIAL and
            // any other mode show the plain shuffle icon in the inactive colour.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            int color;

            // ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the plain icon and
            // differ in colour, active for ALL_TRACKS and inactive for OFF.
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this list and, shuffling it when turned on, then to the service's list,
     * which is reshuffled only when its order differs from this list's or this list is absent. The
     * mode is written with commit, which saves synchronously, and the message, when given, is
     * shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList;

        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }

        if (serviceList != null) {
            serviceList.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode directly, the local list only its field; the stored value makes it
     * the one read by getRepeatMode from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private SharedPreferences getPrefs() {
        SharedPreferences preferences = getSharedPreferences(PREF_SECTION + PREF_NAME, Context.MODE_PRIVATE);
        return preferences;
    }

    /**
     * Writes to the activity's own preferences file rather than the named one from getPrefs. When
     * no row is fully visible the index falls back to 0; player state and current track are stored
     * only when a playlist exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * False when the service is unbound or this activity has no playlist; otherwise true when the
     * service's list matches this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
            playlist != null &&
            playlist.matches(audioService.getPlaylist());
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.hasTheme(this, THEME_UI_STYLE);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play hands this list to the service and asks it to play the current index, or index
            // 0 when no playlist exists.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        Audio484692.this, audioService.getClass());

                    int currentIndex;

                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    } else {
                        currentIndex = 0;
                    }

                    playIntent.putExtra("com.fensaza.threedeesound.extra.TRACK_INDEX", currentIndex);
                    playIntent.putExtra("com.fensaza.threedeesound.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());

                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());

                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // With the service on this list, previous and next go through the service;
                // otherwise only this list's cursor moves and the rows redraw, with no playback
                // started.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());

                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());

                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap advances the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to
                // OFF, announcing the new mode in a toast.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    private void stopTitleBlink() {
        // Leaves the time view visible after stopping, so a blink cycle never ends with the time
        // hidden.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Accepts only the three RingtoneManager types used in this class; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Requires mounted external storage and a valid index; live streams are refused for every
     * sound type, and ringtones are also refused on devices without telephony. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int aIndex, int aType) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(aIndex)) {
                    item = playlist.getItem(aIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(aType);

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName),
                            Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && aType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);

                        serviceIntent.putExtra("com.fensaza.threedeesound.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.fensaza.threedeesound.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.fensaza.threedeesound.SetRingtoneService.RINGTONE_TYPE", aType);

                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(aType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the seek bar up on every call because onStop clears it. With the service on this list
     * and a track loaded, it sets max, position, both time texts and the title (only when none or
     * "no track" is shown) and starts the progress loop while playing; otherwise the controls
     * reset to their empty state.
     */
    private void updateServiceUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int total = audioService.getDuration();
                    seekBar.setMax(total);

                    if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();

                    String positionText;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }

                    setCurrentTimeText(positionText);

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        total = duration;
                        positionText = TimeFormat.format(total);
                    } else {
                        positionText = "0:00";
                    }

                    setTotalTimeText(positionText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call; it acts only on user changes,
                // seeking only when the service plays this list while always updating the time
                // text.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        if (b && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(i);
                            }

                            setCurrentTimeText(TimeFormat.format(i));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                String text = getString(R.string.no_track);
                setTrackTitle(text);

                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
     * saved by savePlaylistState. Pending auto-play is then consumed, but only with both a
     * playlist and a bound service.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio484692);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean nowPlaying = playlist.matches(audioService.getPlaylist());

                // && binds tighter than ||, so playback starts when the service is stopped, or
                // paused on another list; a paused or playing service on this list is left alone.
                // The request is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !nowPlaying) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean nowPlaying = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !nowPlaying) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Sets the current index, hands this list to the service and asks it to play that track. The
     * track is played only when the adapter returns an item for the index, and only with a bound
     * service; if the connection was lost it binds again, otherwise the UI updates at once.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;

        if (adapter != null) {
            item = adapter.getItem(track);
        } else {
            item = null;
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setPlayWhenReady(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.fensaza.threedeesound.extra.TRACK_INDEX", track);

                startService(playIntent);

                // Clearing the cached view makes the next setTrackTitle look the title view up
                // again.
                titleView = null;

                if (!serviceBound) {
                    serviceBinding = true;

                    bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updateServiceUi();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio484692_activity_title);
    }

    /**
     * Keys written here are the ones onCreate reads back. The info dialog's scroll offset is taken
     * from the live scroll view only while that dialog is showing; otherwise the older value is
     * not saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);

            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);

        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Uses the same text as describeTrack, so context-menu sharing and the options share item
     * agree.
     */
    private String getShareText(AudioItem aItem) {
        String result = describeTrack(aItem);

        return result;
    }
}
