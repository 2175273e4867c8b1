/*
 * Runs an audio playlist screen: a RecyclerView of tracks with play, pause, previous, next,
 * shuffle and repeat controls, a seek bar, and per-track context actions for track info, ringtone,
 * notification and alarm sounds, sharing and cache downloads. Playback is delegated to a bound
 * AudioService: onStart binds it and registers local broadcast receivers, onStop unbinds and
 * unregisters them, and the connection callback reconciles this screen's playlist with the
 * service's. The playlist is either built directly from resource arrays or loaded and expanded by
 * Audio484694_PlaylistManager, whose broadcasts hand it back. Modes and list position persist in
 * preferences, and track-info dialog state survives recreation through the instance-state bundle.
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
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the control buttons, and the PlaylistAdapter calls
 * back into it for row taps (onTrackClick) and row context menus (onPlaylistItemContextMenu), so
 * all playback commands funnel through methods of this class.
 */
public class Audio484694 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Created in onCreate. refreshList uses it to scroll back to the saved "listIndex" preference,
     * and savePlaybackState reads the first fully visible row from it to store that preference.
     */
    protected LinearLayoutManager layoutManager;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private MenuItem refreshMenuItem;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the track resource arrays describe a playlist that Audio484694_PlaylistManager
     * must load or expand. It decides whether onCreate builds the playlist locally or asks the
     * manager, whether onStop saves the playlist, and whether onRestart reloads it. It is carried
     * across recreation as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it is null before the
     * first connection, so nearly every use is guarded by a null check.
     */
    private AudioService audioService;
    private ServiceConnection playbackConnection;
    /**
     * serviceBinding marks that bindService has been called and serviceBound that the connection
     * has arrived. onStart binds only when both are false, and onStop unbinds when either is true,
     * so a bind still waiting for its callback is also released.
     */
    private boolean serviceBound;
    private PlayerType playerType;
    /**
     * The playlist this screen displays and edits. onServiceConnected may replace it with the
     * service's own instance when the two match, after which both sides share one object and its
     * current index.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    /**
     * Reposts itself on the seek bar every 1000 ms while the service reports playing;
     * syncPlayerState starts the loop and it ends on its own once playback is no longer playing.
     */
    private Runnable progressUpdater;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The trackInfo* strings hold the text for the track-info dialog (id 2). showTrackInfo or the
     * non-live-stream listener in onPrepareDialog fill them, onPrepareDialog shows or hides each
     * section by whether its string is empty, and onSaveInstanceState/onCreate carry them across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for the progress dialog (id 3). onPrepareDialog reads it to
     * start the fetch; if it is non-null at save time it is stored as "GettingTrackInfo", and
     * onCreate treats a restored value as a dialog still in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when results are shown.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * Compared against a live stream's URI in isNewTrackInfoUrl. Being volatile, a value written
     * on another thread is seen by the next read on the UI thread.
     */
    volatile String lastBadUrl;
    /**
     * Vertical scroll offset of the track-info dialog's scroll view; captured in
     * onSaveInstanceState and reapplied by onPrepareDialog, and reset to 0 whenever new info is
     * shown.
     */
    int trackInfoScrollY;
    /**
     * A single Toast reused by showToast, so quick repeated mode changes replace the text of one
     * toast instead of queuing several.
     */
    private Toast toast;
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection;
    private boolean cacheBound;
    /**
     * Drives the blinking of the elapsed-time view while paused; blinkVisible is the visibility to
     * apply on the next tick.
     */
    private BlinkController blinker;
    private boolean blinkVisible;
    private CacheSyncTask cacheTask;
    /**
     * -1 until onCreate replaces it with StationNames.getDefaultStationId; used only to build the
     * fallback "listening to" share text from the station name.
     */
    int stationId;
    /**
     * When true, track 0 starts as soon as both the playlist and the service exist; onCreate sets
     * it false and both consumers (onServiceConnected, refreshList) clear it after acting.
     */
    private boolean needsAutoPlay;
    private AudioTaskHolder cacheLoader;
    /**
     * Created in the constructor, so it is bound to the looper of the thread that constructs the
     * activity (the main thread on Android); showTrackInfo and onPrepareDialog post dialog work
     * through it.
     */
    private final Handler handler;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1 for none. Whichever of
     * onServiceConnected or refreshList first has both a playlist and a service plays it and
     * resets it to -1, so it fires at most once.
     */
    private int autoPlayTrack;
    /**
     * pendingRequestCode is 1, 2 or 3 for ringtone, notification or alarm, and pendingRequestArg
     * is the playlist index. They survive the permission dialog, the system permission request and
     * the write-settings screen, and are reset to -1 when the request finishes or is refused.
     */
    private int pendingRequestCode;
    private int pendingRequestArg;
    private int displayRotation;
    boolean showingTrackInfo;
    /**
     * Last text given to setTitleText, kept even when the title view is missing so it can be saved
     * as "StatusText" and compared against the no_track string to decide whether a new title may
     * overwrite it.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * activeColor tints the main controls and texts, inactiveColor the shuffle and repeat
     * indicators in their off states; both start equal and are replaced by applyThemeColors.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * Whether the options menu keeps its refresh item; set true when the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * True only while the refresh spinner is wanted but the refresh menu item does not exist yet;
     * onCreateOptionsMenu then starts it. Saved as "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    private boolean serviceBinding;
    private boolean retainingInstance;
    /**
     * These flags are set true in the constructor and gate the ringtone, notification, alarm and
     * share entries of the row context menu and the share action in the toolbar.
     */
    private boolean showRingtoneMenu;
    private boolean showNotificationMenu;
    private boolean showAlarmMenu;
    private boolean showShareMenu;
    private boolean showShareAction;
    /**
     * Root view of the track-info dialog, inflated in onCreateDialog(2) and read by
     * onPrepareDialog and onSaveInstanceState to find the text and scroll views.
     */
    private View trackInfoView;
    
    public Audio484694() {
        super();
        stationId = -1;
        pendingRequestCode = -1;
        pendingRequestArg = -1;
        // Default only; onStart replaces it with the value from PodcastPreferences.getPlayerType.
        playerType = PlayerType.STREAM;
        toast = null;
        activeColor = 0xDFFFFFFF;
        inactiveColor = 0xDFFFFFFF;
        serviceBound = false;
        serviceBinding = false;
        showRingtoneMenu = true;
        showNotificationMenu = true;
        showAlarmMenu = true;
        showShareMenu = true;
        showShareAction = true;
        blinkVisible = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        // On connect: take the service, refresh the controls, resume blinking if paused on our
        // playlist, then reconcile playlists and run any pending auto-play, and finally repaint
        // the mode icons.
        playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder must be a ServiceBinder; the service comes from its serviceRef, and
                // the checks below still allow for audioService being null after this line.
                Audio484694.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio484694.this.serviceBound = true;
                // Runs before the playlists are reconciled, so it reflects whatever the service is
                // already doing.
                Audio484694.this.syncPlayerState();
                if (Audio484694.this.audioService != null && Audio484694.this.isPlayingPlaylist() && Audio484694.this.audioService.getState() == AudioService.PlayerState.Paused) {
                    Audio484694.this.startBlinking();
                }
                // Reconciliation needs both sides. If the service holds a non-empty playlist
                // matching ours, its instance is adopted and pushed into the adapter so the list
                // shows the service's current track and order; if the service holds nothing or an
                // empty list, ours is given to it; a non-matching non-empty service playlist is
                // left alone.
                if (Audio484694.this.playlist != null && Audio484694.this.audioService != null) {
                    final Playlist servicePlaylist = Audio484694.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio484694.this.playlist.matches(servicePlaylist)) {
                            Audio484694.this.playlist = servicePlaylist;
                            Audio484694.this.audioService.retryCount = 0;
                            Audio484694.this.audioService.setPlayWhenReady(false);
                            final PlaylistAdapter adapter = (PlaylistAdapter) Audio484694.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        Audio484694.this.audioService.setPlaylist(Audio484694.this.playlist);
                        Audio484694.this.audioService.retryCount = 0;
                        Audio484694.this.audioService.setPlayWhenReady(false);
                    }
                    // An explicit track from the launching intent wins over the generic auto-play;
                    // both flags are cleared so a later reconnect does not restart playback.
                    // Example: autoPlayTrack 3 calls playTrack(3) and needsAutoPlay becomes false.
                    if (Audio484694.this.autoPlayTrack >= 0) {
                        Audio484694.this.playTrack(Audio484694.this.autoPlayTrack);
                        Audio484694.this.autoPlayTrack = -1;
                        Audio484694.this.needsAutoPlay = false;
                    }
                    else if (Audio484694.this.needsAutoPlay) {
                        Audio484694.this.playTrack(0);
                        Audio484694.this.needsAutoPlay = false;
                    }
                }
                // Done last because getShuffleMode and getRepeatMode fall back to the service's
                // modes when no stored mode is available.
                Audio484694.this.updateModeIcons();
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService still refers to the old service until
                // onDestroy.
                Audio484694.this.serviceBound = false;
            }
        };
        // Connection for AudioCacheService: on connect it keeps the service and hands it two fixed
        // cache file names; on disconnect it drops the bound flag and cacheLoader.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio484694.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio484694.this.cacheBound = true;
                Audio484694.this.cacheService.setCurrentFile("audio_cache.dat");
                Audio484694.this.cacheService.preloadFile("Audio484694_cache.dat");
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio484694.this.cacheBound = false;
                Audio484694.this.cacheLoader = null;
            }
        };
        // Toggles the elapsed time view on each tick while playback is paused.
        blinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (Audio484694.this.currentTimeView != null) {
                    // The view alternates between VISIBLE and INVISIBLE rather than GONE, so the
                    // time keeps its space and the controls row does not shift.
                    Audio484694.this.currentTimeView.setVisibility(Audio484694.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    Audio484694.this.blinkVisible = !Audio484694.this.blinkVisible;
                }
            }
        });
        // Polled progress: a position of -1 means the service has no position, so the label shows
        // 0:00 instead of a formatted time.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio484694.this.audioService == null) {
                    return;
                }
                if (Audio484694.this.seekBar != null) {
                    final int position = Audio484694.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Audio484694.this.seekBar.setProgress(position);
                        Audio484694.this.setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        Audio484694.this.seekBar.setProgress(position);
                        Audio484694.this.setCurrentTimeText("0:00");
                    }
                    // Reposting only while playing makes the loop stop by itself after a pause or
                    // stop; syncPlayerState posts it again when playback resumes.
                    if (Audio484694.this.audioService.isPlaying()) {
                        Audio484694.this.seekBar.postDelayed(Audio484694.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }
    
    // Moves the service onto the given playlist, keeping the service's current track selected in it.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService == null || newPlaylist == null) {
            return;
        }
        final Playlist servicePlaylist = this.audioService.getPlaylist();
        if (servicePlaylist != null) {
            // Called before the comparisons below, on every sync where the service already has a
            // playlist.
            Playlist.prepareForSync();
            // When the service already holds exactly the activity's current playlist, the index
            // search is skipped; otherwise the service must be on a playlist that matches
            // newPlaylist, or the method returns leaving the service untouched.
            if (!servicePlaylist.isIdentical(this.playlist)) {
                if (!servicePlaylist.matches(newPlaylist)) {
                    return;
                }
                // The service's own index is trusted only if it points at the item the service is
                // actually playing; otherwise the playing item is searched in newPlaylist, first
                // as an item, then by URI. Example: the service plays an item recorded at index 4,
                // but the new list holds it at index 2, so newPlaylist's current index becomes 2.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                    else {
                        index = -1;
                    }
                }
                // An index of -1 or out of range leaves newPlaylist's current index unchanged.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // Carries the service's player state over so a saved or displayed state matches what
            // is really happening.
            newPlaylist.playerState = this.audioService.getState();
        }
        // Reached also when the service had no playlist at all, in which case newPlaylist is
        // installed without any index adjustment.
        this.audioService.setPlaylist(newPlaylist);
        this.audioService.retryCount = 0;
    }
    
    private void applyThemeColors(int activeColor) {
        // -1 asks for the toolbar theme's primary color; if the theme attribute does not resolve
        // (id 0), activeColor keeps its previous value.
        if (activeColor == -1) {
            final int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                this.activeColor = activeColor;
            }
        }
        else {
            this.activeColor = activeColor;
        }
        // inactiveColor defaults to activeColor and is replaced by the theme's secondary color
        // derived from activeColor when the toolbar theme resolves.
        this.inactiveColor = this.activeColor;
        final int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), this.activeColor);
        }
        final ImageView playImage = (ImageView) this.findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN keeps the icon's shape and replaces its pixels with the color, so each
            // control is tinted uniformly.
            playImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.activeColor);
        }
        final TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.activeColor);
        }
        final ImageView prevImage = (ImageView) this.findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImage = (ImageView) this.findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleImage = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            // The shuffle and repeat indicators start in the inactive tint; updateShuffleIcon and
            // updateRepeatIcon later retint them according to the current modes.
            shuffleImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatImage = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.activeColor);
        }
    }
    
    /**
     * Before API 23 there is no runtime grant for system settings, so the check passes; from 23 on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }
    
    /**
     * False without a cache service, or for a null or empty name; otherwise the answer is whether
     * the file exists at the path the cache service computes for that name.
     */
    private boolean cachedFileExists(final String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCachedPath(fileName)).exists();
    }
    
    /**
     * Maps a RingtoneManager type to its label for toast messages; only the ringtone, notification
     * and alarm types are accepted and any other value throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(final int type) {
        int labelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                labelId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                labelId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                labelId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return this.getString(labelId);
    }

    /**
     * Builds the share line. With a title, non-empty artist, album and year are appended in
     * parentheses, comma-separated, in that order, then the URI if the item should share it.
     * Example: title "T", artist "A", year "Y", no album gives "T (A, Y)". Without a title the URI
     * alone is used. The result is wrapped in the listening_to string.
     */
    private String formatTrackText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                text = title;
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // The URL is added only in the titled branch; the untitled branch already uses the
                // URI as the whole text.
                if (audioItem.shouldShareUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
        }
        return this.getString(R.string.listening_to, text);
    }
    
    private boolean hasPhone() {
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as
        // none.
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    private boolean isNewTrackInfoUrl(final String uri) {
        // A null URI is never new. lastBadUrl survives recreation through the "LastBad7Html" bundle
        // key.
        return uri != null && !uri.equals(this.lastBadUrl);
    }
    
    private boolean isPlayingPlaylist() {
        // Guards every command that must act only when the service is playing from this screen's
        // playlist; false when either side is missing.
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }
    
    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge as its
     * max-age extra. The outcome comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("com.fensaza.threedeesound.Audio484694.PlaylistManager.action.LOAD", null, this, Audio484694_PlaylistManager.class);
        intent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME", "Audio484694_playlist.json");
        intent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }
    
    /**
     * Publishes an empty template playlist carrying the folder, current modes and class-name id
     * through the manager's static setCurrentPlaylist before starting it, then passes the resource
     * array ids for files, titles, descriptions and types. The manager is asked to save after
     * expanding, and its PLAYLIST_EXPANDED broadcast delivers the result and stops the spinner
     * started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.fensaza.threedeesound.Audio484694.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio484694_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio484694/playlist_916095_272762_484694";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        Audio484694_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILES_RES_ID", R.array.Audio484694_track_files);
        intent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio484694_track_titles);
        intent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio484694_track_descriptions);
        intent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio484694_track_types);
        intent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME", "Audio484694_playlist.json");
        intent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }
    
    /**
     * Plays one row: the index is set on the activity playlist, the item is fetched from the
     * adapter, and with both item and service present the playlist is handed to the service and a
     * play intent carrying TRACK_INDEX is started. Without an adapter or a service nothing is
     * sent.
     */
    private void playTrack(final int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        else {
            audioItem = null;
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setPlayWhenReady(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.fensaza.threedeesound.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Dropping the cached view makes the next setTitleText look the title view up again.
            this.titleView = null;
            // startService launches the service if needed; if this screen is not bound yet it
            // binds with the same intent and onServiceConnected syncs the controls, otherwise they
            // are synced immediately.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.syncPlayerState();
        }
    }
    
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as its click and context-menu listener;
        // later calls only swap its playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio484694));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Restores the row saved by savePlaybackState, defaulting to the top.
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist == null || this.audioService == null) {
            return;
        }
        // Auto-play starts only when the service is stopped, or paused on a different playlist, so
        // a session already running or paused on this playlist is not interrupted. autoPlayTrack
        // is consumed even when nothing is started.
        if (this.autoPlayTrack >= 0) {
            final boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                this.playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        }
        else {
            if (!this.needsAutoPlay) {
                return;
            }
            final boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                this.playTrack(0);
            }
        }
        // Reached from both auto-play branches, so needsAutoPlay is cleared once a playlist and
        // service were both present.
        this.needsAutoPlay = false;
    }
    
    private SharedPreferences getPrefs() {
        // Shared store for shuffle and repeat modes. It is separate from getPreferences, which
        // Android keys by this activity's class name and which holds the list position and player
        // state.
        return this.getSharedPreferences("com.fensaza.threedeesound.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * valueOf either returns a constant or throws for an unknown stored name, so repeatMode is
     * null only when prefs is null; the playlist, then the service, then OFF serve as fallbacks in
     * that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }
    
    /**
     * Same scheme as getRepeatMode with key "PLAYLIST_MODE" and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
    
    /**
     * Stores the request first so the dialog callbacks and onRequestPermissionsResult can read it.
     * Without storage permission it either explains through a dialog or asks directly, passing the
     * request code (1 to 3) so the grant comes back to onRequestPermissionsResult; with permission
     * it starts the service at once.
     */
    private void requestSetSound(final int pendingRequestCode, final int pendingRequestArg) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRequestArg = pendingRequestArg;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // The positive button requests the permission. The negative button or
                            // any other value drops the pending request.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio484694.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio484694.this.pendingRequestCode);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                Audio484694.this.pendingRequestCode = -1;
                                Audio484694.this.pendingRequestArg = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio484694.this.pendingRequestCode = -1;
                        Audio484694.this.pendingRequestArg = -1;
                    }
                });
            }
            else {
                // The request code reused here is the 1, 2 or 3 that onRequestPermissionsResult
                // switches on.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
            }
            return;
        }
        // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code starts nothing,
        // and the pending pair is cleared either way.
        switch (pendingRequestCode) {
            case 1: {
                this.startSetRingtoneService(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.startSetRingtoneService(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.startSetRingtoneService(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }
    
    /**
     * Shows an explanation, then opens the system write-settings screen for this package with
     * request code 50; onActivityResult picks that code up, rechecks the setting and continues
     * into requestSetSound. Declining or cancelling clears the pending pair.
     */
    private void requestWriteSettings(final int pendingRequestCode, final int pendingRequestArg) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRequestArg = pendingRequestArg;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fensaza.threedeesound"));
                        Audio484694.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        Audio484694.this.pendingRequestCode = -1;
                        Audio484694.this.pendingRequestArg = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio484694.this.pendingRequestCode = -1;
                Audio484694.this.pendingRequestArg = -1;
            }
        });
    }
    
    /**
     * Looks the seek bar up if onStop had dropped it, then puts it and the elapsed-time label back
     * to zero.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }
    
    /**
     * Stores the first fully visible row as "listIndex", plus the playlist's player state name and
     * current index, in this activity's own preferences; commit writes synchronously before
     * returning.
     */
    private void savePlaybackState() {
        if (this.layoutManager == null) {
            return;
        }
        // NO_POSITION (no row fully visible, as in an empty list) is saved as 0.
        int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            position = 0;
        }
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        final SharedPreferences.Editor edit = preferences.edit();
        if (edit == null) {
            return;
        }
        edit.putInt("listIndex", position);
        if (this.playlist != null) {
            edit.putString("playerState", this.playlist.playerState.name());
            edit.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        edit.commit();
    }
    
    /**
     * The playlist is published through the manager's static setter before the SAVE intent so the
     * service saves this exact instance to the JSON file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.fensaza.threedeesound.Audio484694.PlaylistManager.action.SAVE", null, this, Audio484694_PlaylistManager.class);
        intent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME", "Audio484694_playlist.json");
        Audio484694_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * Looks the view up lazily because it may be requested before or after the controls are
     * inflated.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    /**
     * Applies the mode to the service, the playlist, the icon and the shared preferences in turn;
     * a null or empty message, as from the options menu, shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * Sets the mode on both playlists. The activity playlist is reshuffled on SHUFFLE; the
     * service's copy is reshuffled only when there is no activity playlist or hasSameOrder reports
     * a different order, so a list already shuffled above is not shuffled again when the orders
     * agree.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * statusText is updated even when no title view exists, so a later save and restore keeps the
     * text.
     */
    private void setTitleText(final String statusText) {
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }
    
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    /**
     * One click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers back presses and taps outside.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Clears the pending fetch at once, then posts the dialog work to handler so it runs on the
     * handler's thread. The progress dialog (3) is removed before the info dialog (2) is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.pendingInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio484694.this.removeDialog(3);
                    String trackInfoShoutcast;
                    // ShoutcastInfo.empty() is compared by identity, so only that shared instance
                    // counts as no station data. With data, the song title is appended below the
                    // item title after a blank line and the station status, listener counts,
                    // peaks, maximum and bitrate fill the Shoutcast section, one per line.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            Audio484694.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                        }
                        else {
                            Audio484694.this.trackInfoTitle = audioItem.title;
                        }
                        trackInfoShoutcast = Audio484694.this.getString((shoutcastInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        trackInfoShoutcast = trackInfoShoutcast + Audio484694.this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator;
                        trackInfoShoutcast = trackInfoShoutcast + Audio484694.this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator;
                        trackInfoShoutcast = trackInfoShoutcast + Audio484694.this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator;
                        trackInfoShoutcast += Audio484694.this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    else {
                        Audio484694.this.trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    Audio484694.this.trackInfoShoutcast = trackInfoShoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those three
                    // sections for this path.
                    Audio484694.this.trackInfoArtist = "";
                    Audio484694.this.trackInfoAlbum = "";
                    Audio484694.this.trackInfoYear = "";
                    Audio484694.this.trackInfoDescription = audioItem.description;
                    Audio484694.this.trackInfoScrollY = 0;
                    Audio484694.this.showingTrackInfo = true;
                    Audio484694.this.showDialog(2);
                }
            });
        }
    }
    
    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }
    
    private void stopBlinking() {
        // VISIBLE is restored so the time is not left hidden partway through a blink.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * If the refresh item already exists its action view becomes the progress layout and no
     * deferral is needed; otherwise refreshAnimating stays true so onCreateOptionsMenu starts the
     * spinner once the item is created.
     */
    private void startRefreshAnimation() {
        boolean pending = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        }
        this.refreshAnimating = pending;
    }
    
    /**
     * type is the sound type (1, 2 or 4). The checks run in this order:
     * external storage mounted, a playlist present, a valid index, not a live stream, and for type
     * 1 a phone. Each failure shows a long toast and starts nothing.
     */
    private void startSetRingtoneService(final int index, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item itself, the playlist folder and the
                    // RingtoneManager type; its RINGTONE_SET and ERROR broadcasts go to
                    // SetRingtoneReceiver.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fensaza.threedeesound.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fensaza.threedeesound.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.fensaza.threedeesound.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Restoring a null action view puts the normal refresh icon back; the flag is cleared so a
     * later menu creation does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.refreshAnimating = false;
    }
    
    /**
     * Rebuilds the control bar from the service. The seek bar is looked up on every call because
     * onStop drops it. When the service is absent or on another playlist, everything resets to
     * 0:00 and no_track and the list is redrawn.
     */
    private void syncPlayerState() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService == null || !this.isPlayingPlaylist()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTitleText(this.getString(R.string.no_track));
            this.stopBlinking();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack()) {
            this.seekBar.setMax(this.audioService.getDuration());
            // The service's now-playing text replaces the title only when no title view is cached,
            // no status exists, or the status is no_track, so text set earlier by a NOW_PLAYING or
            // ERROR broadcast is kept.
            if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                this.setTitleText(this.audioService.getNowPlayingText());
            }
            final int position = this.audioService.getCurrentPosition();
            String currentText;
            // -1 from the service means no position or no duration, shown as 0:00 in both labels.
            if (position != -1) {
                this.seekBar.setProgress(position);
                currentText = TimeFormat.format(position);
            }
            else {
                this.seekBar.setProgress(0);
                currentText = "0:00";
            }
            this.setCurrentTimeText(currentText);
            final int duration = this.audioService.getDuration();
            String totalText;
            if (duration != -1) {
                totalText = TimeFormat.format(duration);
            }
            else {
                totalText = "0:00";
            }
            this.setTotalTimeText(totalText);
            // Starts the one-second progress loop; progressUpdater keeps reposting itself while
            // playing.
            if (this.audioService.isPlaying()) {
                this.seekBar.postDelayed(this.progressUpdater, 1000L);
            }
        }
        else {
            this.seekBar.setProgress(0);
        }
        // The listener is installed on each sync, replacing the previous one on the same seek bar.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                // Only changes made by the user seek, because setProgress calls arrive with
                // fromUser false. Seeking also requires the service to be on our playlist, while
                // the time label follows the thumb either way.
                if (fromUser && Audio484694.this.audioService != null) {
                    if (Audio484694.this.isPlayingPlaylist()) {
                        Audio484694.this.audioService.seekTo(progress);
                    }
                    Audio484694.this.setCurrentTimeText(TimeFormat.format(progress));
                }
            }
            
            @Override
            public final void onStartTrackingTouch(final SeekBar seekBar) {
            }
            
            @Override
            public final void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });
        this.updatePlayPauseButtons(this.audioService.isPlaying());
    }
    
    /**
     * Reads the modes through the getters so preferences, then playlist, then service decide the
     * icons.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }
    
    private void updatePlayPauseButtons(final boolean playing) {
        // The pause button shows only when playing on our playlist, and the play button otherwise.
        // The hidden one is GONE, so only one of the two takes space.
        final boolean showPause = playing && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        // The indicator's tint marks the mode: OFF uses the inactive color, ONE_TRACK switches to
        // the repeat-one icon in the active color, and ALL_TRACKS uses the plain repeat icon in
        // the active color applied at the end.
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }
        int color;
        switch (repeatMode) {
            case OFF: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = this.inactiveColor;
                break;
            }
            case ONE_TRACK: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = this.activeColor;
                break;
            }
            case ALL_TRACKS: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = this.activeColor;
                break;
            }
            default: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
    
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL restores the shuffle icon with the inactive tint; SHUFFLE keeps the current
        // drawable and only switches to the active tint.
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton == null) {
            return;
        }
        int color;
        switch (shuffleMode) {
            case SEQUENTIAL: {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = this.inactiveColor;
                break;
            }
            case SHUFFLE: {
                color = this.activeColor;
                break;
            }
            default: {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
    
    @Override
    public final void onTrackClick(final int track) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (track < 0) {
            return;
        }
        this.playTrack(track);
    }
    
    @Override
    public final void onPlaylistItemContextMenu(final ContextMenu contextMenu, final int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.showRingtoneMenu && this.hasPhone()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationMenu) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmMenu) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareMenu) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio484694_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        // The parent screen is reachable only when the theme helper reports the "material" theme.
        return Audio484694.themeHelper.hasTheme(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Code 50 comes from requestWriteSettings. If the setting is now writable and a request is
        // still pending, it continues into the storage permission step; otherwise the pending pair
        // is cleared.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestArg != -1) {
                    this.requestSetSound(this.pendingRequestCode, this.pendingRequestArg);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Play hands the activity playlist to the service and starts its play action at the
        // playlist's current index, or 0 without a playlist.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.retryCount = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int trackIndex;
                if (this.playlist != null) {
                    trackIndex = this.playlist.getCurrentIndex();
                }
                else {
                    trackIndex = 0;
                }
                intent.putExtra("com.fensaza.threedeesound.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.fensaza.threedeesound.extra.PLAYER_TYPE", 0);
                this.startService(intent);
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this playlist it moves tracks itself; otherwise only the
            // activity playlist's current index moves and the list redraws, without starting
            // playback.
            if (this.isPlayingPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isPlayingPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            final Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id is the playlist index given when the entry was added; -1 is left to the
        // superclass.
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Track info: the item is stored and the progress dialog (3) shown, and onPrepareDialog
        // starts the fetch from pendingTrackItem.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.pendingTrackItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        Intent serviceIntent;
        switch (groupId) {
            // Sound types 1 to 3 first need the write-settings permission; requestWriteSettings
            // asks for it and requestSetSound then handles storage permission before starting the
            // service.
            case 1: {
                if (this.showRingtoneMenu) {
                    if (this.canWriteSettings()) {
                        this.requestSetSound(1, itemId);
                        return true;
                    }
                    this.requestWriteSettings(1, itemId);
                }
                return true;
            }
            case 2: {
                if (this.showNotificationMenu) {
                    if (this.canWriteSettings()) {
                        this.requestSetSound(2, itemId);
                        return true;
                    }
                    this.requestWriteSettings(2, itemId);
                }
                return true;
            }
            case 3: {
                if (this.showAlarmMenu) {
                    if (this.canWriteSettings()) {
                        this.requestSetSound(3, itemId);
                        return true;
                    }
                    this.requestWriteSettings(3, itemId);
                }
                return true;
            }
            case 4: {
                if (this.showShareMenu) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            // If the formatted text is empty, the share falls back to "listening
                            // to" with the station name.
                            String text = this.formatTrackText(item);
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, StationNames.getName(this, this.stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
            }
            // Download and then play: only for downloadable, non-live items. A PendingIntent to
            // AudioService's PLAY action carries the index, player type, playlist id, manager
            // prefix, title and a second PendingIntent that reloads the playlist JSON; each
            // PendingIntent gets its own code from RequestCodes.next(). The cache service, bound
            // or started by intent, receives it with the download.
            case 11: {
                if (this.playlist == null) {
                    return true;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
                    return true;
                }
                final int requestCode = RequestCodes.next();
                final Playlist currentPlaylist = this.playlist;
                final String title = item.title;
                final Intent playIntent = new Intent("com.fensaza.threedeesound.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.fensaza.threedeesound.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.fensaza.threedeesound.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.fensaza.threedeesound.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.fensaza.threedeesound.extra.PLAYLIST_MANAGER_PREFIX", Audio484694_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.fensaza.threedeesound.extra.TITLE", title);
                }
                final Intent loadIntent = Audio484694_PlaylistManager.createLoadIntent(this, "Audio484694_playlist.json");
                playIntent.putExtra("com.fensaza.threedeesound.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (playPendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                if (this.cacheService != null) {
                    this.cacheService.download(item.uri, false, true, playPendingIntent);
                    break;
                }
                serviceIntent = new Intent("com.fensaza.threedeesound.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.fensaza.threedeesound.extra.FROM_URI", item.uri);
                serviceIntent.putExtra("com.fensaza.threedeesound.extra.AUTOPLAY", true);
                serviceIntent.putExtra("com.fensaza.threedeesound.extra.AUTOPLAY_INTENT", playPendingIntent);
                this.startService(serviceIntent);
                break;
            }
            // Download only, without auto-play; uses the bound cache service when available,
            // otherwise a DOWNLOAD intent with AUTOPLAY false.
            case 12: {
                if (this.playlist == null) {
                    return true;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
                    return true;
                }
                if (this.cacheService != null) {
                    this.cacheService.downloadFile(item.uri);
                    return true;
                }
                serviceIntent = new Intent("com.fensaza.threedeesound.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.fensaza.threedeesound.extra.FROM_URI", item.uri);
                serviceIntent.putExtra("com.fensaza.threedeesound.extra.AUTOPLAY", false);
                this.startService(serviceIntent);
                return true;
            }
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            }
            // Both groups simply play the chosen row.
            case 14:
            case 15: {
                this.playTrack(itemId);
                break;
            }
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setPlayWhenReady(false);
                    serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setPlayWhenReady(false);
                    serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
                return true;
            }
            // Resets the item's stored value in the cache service to 0; if the row is the current
            // track on the service's playlist, playback also seeks to 0. The list redraws only
            // when something changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setPlayWhenReady(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemValue(this.playlist.getTrackUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setItemValue(this.playlist.getTrackUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the item's cached file through the bound cache service, or through a DELETE
            // intent when not bound.
            case 19: {
                if (this.playlist == null) {
                    return true;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item == null) {
                    return true;
                }
                if (this.cacheService != null) {
                    this.cacheService.deleteCachedFile(item.uri);
                    return true;
                }
                serviceIntent = new Intent("com.fensaza.threedeesound.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.fensaza.threedeesound.extra.FROM_URI", item.uri);
                this.startService(serviceIntent);
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Reached by the cases that break out of the switch (11, 14 and 15), which count as
        // handled.
        return true;
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio484694_activity_title);
        // The music controls live in a ViewStub; if inflation yields nothing, the stub is hidden.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own root id.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // setHasFixedSize lets RecyclerView skip a relayout of itself when only the adapter
        // contents change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.stationId == -1) {
            this.stationId = StationNames.getDefaultStationId(this);
        }
        boolean restoringInfo;
        // Restores the dialog, status and refresh state. restoringInfo is true when the info
        // dialog was showing or a fetch was pending, which later selects a max age of 0 for the
        // playlist load.
        if (bundle != null) {
            restoringInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringInfo;
            this.lastBadUrl = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoringInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }
            this.refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringInfo = false;
        }
        final Intent intent = this.getIntent();
        // A recreated screen has had its one auto-play attempt.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        this.needsAutoPlay = false;
        // If the manager is already loading or expanding, no new request is made; the flags come
        // from the bundle or are recomputed on a fresh start, and the spinner is restarted if
        // expansion is under way. The pending broadcast then delivers the playlist.
        if (!Audio484694_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio484694_track_types, R.array.Audio484694_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                long maxAge;
                // A day is the max age; a dialog being restored asks for max age 0 instead.
                if (!this.showingTrackInfo && !restoringInfo) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                else {
                    maxAge = 0L;
                }
                this.loadPlaylist(maxAge);
            }
            else {
                // A non-expandable playlist is built synchronously from the resource arrays with
                // the stored modes, and the list is filled at once.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio484694/playlist_916095_272762_484694";
                final Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio484694_track_files, R.array.Audio484694_track_titles, R.array.Audio484694_track_descriptions, R.array.Audio484694_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshList();
            }
        }
        else {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio484694_track_types, R.array.Audio484694_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Audio484694_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust music volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The display rotation is recorded once at creation.
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 means take the active color from the toolbar theme; onToolbarSwatchReady may apply a
        // swatch color later.
        this.applyThemeColors(-1);
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        // Dialog 2 is the track-info dialog and dialog 3 the indeterminate progress shown while
        // info is fetched. OK and cancel on dialog 2 clear showingTrackInfo so it is not restored
        // after recreation.
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio484694.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio484694.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio484694.this.pendingInfoTask != null) {
                            Audio484694.this.pendingInfoTask.cancel(true);
                            Audio484694.this.pendingInfoTask = null;
                            Audio484694.this.pendingTrackItem = null;
                            Audio484694.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With showShareAction the share item is pinned to the toolbar with its icon; otherwise it
        // is removed.
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only when needRefresh is set; a spinner deferred by
        // startRefreshAnimation is started here, now that the item exists.
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }
    
    @Override
    protected void onDestroy() {
        // The fetch is cancelled and the service reference dropped; unbinding already happened in
        // onStop.
        if (this.pendingInfoTask != null) {
            this.pendingInfoTask.cancel(true);
            this.pendingInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expanding, so refreshList can scroll back to
                // it when the expanded playlist arrives.
                this.savePlaybackState();
                this.expandPlaylist();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // The repeat menu items act only with a playlist; otherwise the superclass gets
                // them.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                // Share text prefers the service's now-playing text (unless it is no_track) plus
                // the current item's URL, then the formatted current playlist item, then the
                // station name.
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.formatTrackText(this.playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, StationNames.getName(this, this.stationId));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false for both shuffle items, so the superclass also receives them
                // after the mode is applied.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // List position and player state are stored every time the screen leaves the foreground.
        this.savePlaybackState();
        this.retainingInstance = false;
    }
    
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section (artist, album, year, Shoutcast, description) shows its heading,
            // divider and text only when the text is non-empty; otherwise all three are GONE.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String text;
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    text = this.trackInfoTitle;
                }
                else {
                    text = this.getString(R.string.track_has_no_title);
                }
                titleText.setText(text);
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posting the scroll lets it run after the dialog has laid out, so the
                        // saved trackInfoScrollY can be reached.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio484694.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            final AudioItem trackItem = this.pendingTrackItem;
            // With nothing to fetch (for example a restored progress dialog whose item is gone)
            // the dialog removal is posted rather than run inside onPrepareDialog.
            if (trackItem == null) {
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio484694.this.removeDialog(3);
                        }
                    });
                }
                return;
            }
            if (trackItem.type.isLiveStream()) {
                // Live streams fetch Shoutcast data only for a URI other than lastBadUrl; the same
                // URI shows the info without station data.
                if (this.isNewTrackInfoUrl(trackItem.uri)) {
                    this.pendingTrackItem = trackItem;
                    // Live streams go through DataLoader with an Audio484694ItemListener for the
                    // item; the fetch is recorded in pendingInfoTask so it can be cancelled.
                    final DataLoader dataLoader = new DataLoader(new Audio484694ItemListener(this, trackItem));
                    this.pendingInfoTask = dataLoader;
                    dataLoader.execute(new String[] { trackItem.uri });
                    return;
                }
                this.showTrackInfo(trackItem, ShoutcastInfo.empty());
                return;
            }
            this.pendingTrackItem = trackItem;
            // For files, the listener fills the fields from the read tags, using the item's title
            // when the tag title is empty and a blank TrackInfo when none was read, then swaps the
            // progress dialog for the info dialog.
            final TrackInfoListener infoListener = new TrackInfoListener() {
                @Override
                public void onTrackInfo(final TrackInfo info) {
                    final TrackInfo tags = info != null ? info : new TrackInfo();
                    Audio484694.this.pendingInfoTask = null;
                    Audio484694.this.pendingTrackItem = null;
                    Audio484694.this.removeDialog(3);
                    Audio484694.this.trackInfoTitle = tags.title.length() > 0 ? tags.title : trackItem.title;
                    Audio484694.this.trackInfoArtist = tags.artist;
                    Audio484694.this.trackInfoAlbum = tags.album;
                    Audio484694.this.trackInfoYear = tags.year;
                    Audio484694.this.trackInfoShoutcast = "";
                    Audio484694.this.trackInfoDescription = trackItem.description;
                    Audio484694.this.trackInfoScrollY = 0;
                    Audio484694.this.showingTrackInfo = true;
                    Audio484694.this.showDialog(2);
                }
            };
            if (trackItem.isAsset()) {
                final AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                this.pendingInfoTask = assetInfoTask;
                try {
                    final String uri = trackItem.uri;
                    // A dialog restored while the list still loads uses the folder the list will
                    // have.
                    final String folder = this.playlist != null ? this.playlist.folder : "Audio484694/playlist_916095_272762_484694";
                    // Asset paths are folder plus "/" plus URI; an empty or null folder uses the
                    // URI alone. Example: folder "F" and URI "a.mp3" give "F/a.mp3".
                    final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                    // openFd throws IOException for missing assets and for compressed ones. The
                    // catch drops the request and shows the item's own title and description.
                    assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                    return;
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    this.pendingInfoTask = null;
                    this.pendingTrackItem = null;
                    if (this.handler != null) {
                        this.handler.post(new Audio484694BlankInfoTask(this, trackItem));
                    }
                    return;
                }
            }
            // Any non-asset, non-live item is read from its URI by AudioFetchTask.
            final AudioFetchTask audioFetchTask = new AudioFetchTask(infoListener);
            this.pendingInfoTask = audioFetchTask;
            audioFetchTask.execute(new String[] { trackItem.uri });
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the radio entries in the shuffle and repeat submenus so they reflect the modes
        // reported by the getters each time the menu opens.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final int resId = (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem modeItem = subMenu.findItem(resId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        resId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        resId = R.id.repeat_mode_single;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem modeItem = subMenu.findItem(resId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes 1 to 3 are the pendingRequestCode values passed to requestPermissions; on
        // a grant the service starts for pendingRequestArg, on a refusal nothing starts, and the
        // pending pair is cleared in every case.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen an expandable playlist is refreshed by manager status: EXPANDED
        // triggers a new expansion, SAVED a load accepting files up to a day old; other statuses
        // do nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio484694_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The fetch item is saved only while a fetch is pending, so onCreate can tell a restored
        // progress dialog from an idle one.
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the info dialog is
        // showing; otherwise no "TrackInfoScrollY" is written and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollview = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                this.trackInfoScrollY = scrollview.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binding with BIND_AUTO_CREATE creates the service if needed; the guard prevents a second
        // bind while the first is still connecting.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.fensaza.threedeesound.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fensaza.threedeesound.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered once; onStop unregisters and nulls it, so the
        // null checks pair each onStart with one registration. LocalBroadcastManager delivers only
        // broadcasts sent within this process.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.fensaza.threedeesound.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fensaza.threedeesound.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fensaza.threedeesound.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fensaza.threedeesound.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fensaza.threedeesound.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.fensaza.threedeesound.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.fensaza.threedeesound.SetRingtoneService.ERROR");
            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.fensaza.threedeesound.Audio484694.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.fensaza.threedeesound.Audio484694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.fensaza.threedeesound.Audio484694.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.fensaza.threedeesound.Audio484694.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.fensaza.threedeesound.Audio484694.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        // The controls are synced immediately, even before the service connects, so they reset to
        // the no_track state while unbound.
        this.syncPlayerState();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on stop unless the manager is already saving or expanding, which
        // would write the file itself.
        if (this.playlistExpandable && !Audio484694_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinds whether the connection has arrived or is still pending, and clears both flags so
        // onStart binds again.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached views are dropped so they are looked up again after a restart.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }
    
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int luminanceColor) {
        // -1 means no toolbar color. luminanceColor is passed to applyThemeColors, where -1 means
        // take the color from the theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(luminanceColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    /**
     * Receives the ringtone service's result broadcasts; both actions end without further work in
     * this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.fensaza.threedeesound.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.fensaza.threedeesound.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.fensaza.threedeesound.Audio484694.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it compares the service against
                // the old playlist: true when the service has no playlist or its playlist matches
                // the old one.
                final boolean sameAsService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist currentPlaylist = Audio484694_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio484694.this.playlist = currentPlaylist;
                    // The loaded playlist takes the modes from preferences, then is synced into
                    // the service, shown, and saved back; if the service was on the old playlist
                    // it is switched to the new one explicitly.
                    Audio484694.this.playlist.repeatMode = repeatMode;
                    Audio484694.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio484694.this.playlist);
                    refreshList();
                    updateModeIcons();
                    savePlaylist();
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    syncPlayerState();
                    // After loading, blinking resumes when the service is paused on this playlist.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.fensaza.threedeesound.Audio484694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was accepted, so the playlist is rebuilt by expansion.
                expandPlaylist();
            }
            else if ("com.fensaza.threedeesound.Audio484694.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED without the save, since expansion was requested
                // with SAVE_AFTER_EXPANDING, and the refresh spinner stops even when no playlist
                // came back.
                final boolean sameAsService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist currentPlaylist = Audio484694_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio484694.this.playlist = currentPlaylist;
                    Audio484694.this.playlist.repeatMode = repeatMode;
                    Audio484694.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio484694.this.playlist);
                    refreshList();
                    updateModeIcons();
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.fensaza.threedeesound.Audio484694.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.fensaza.threedeesound.Audio484694.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws for an unknown status name. Only ERROR_EXPANDING reaches the
                // spinner stop; loading and saving errors return without changes.
                final String statusName = intent.getStringExtra("com.fensaza.threedeesound.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING: {
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            return;
                        default:
                            return;
                    }
                    stopRefreshAnimation();
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Every service broadcast is ignored unless the service is playing this screen's
            // playlist.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.fensaza.threedeesound.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.fensaza.threedeesound.extra.STATE");
                // Preparing shows the new title and the pause button with progress at zero;
                // Stopped resets progress and blanks the title unless it is no_track; Playing does
                // a full sync that restarts the progress loop; Paused starts blinking. The list is
                // redrawn after any state.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    }
                    case Playing: {
                        syncPlayerState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fensaza.threedeesound.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing.
                    final int position = intent.getIntExtra("com.fensaza.threedeesound.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.fensaza.threedeesound.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track; while the service is stopped and a real title is
                // showing, the title is blanked instead.
                String text = intent.getStringExtra("com.fensaza.threedeesound.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTitleText(text);
            }
            else if ("com.fensaza.threedeesound.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a broadcast without a message leaves it
                // unchanged.
                final String error = intent.getStringExtra("com.fensaza.threedeesound.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTitleText(error);
                }
            }
        }
    }
    
    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity to reconcile; it must be set before execute, since doInBackground reads its
         * playlist and services directly.
         */
        Audio484694 activity;
        
        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = activity.playlist;
            boolean changed = false;
            // Runs only with a playlist and a bound cache service; storage and download
            // availability are read once per run.
            if (playlist != null && activity.cacheService != null) {
                final boolean storageReady = NetworkUtils.isStorageMounted();
                final boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service plays another playlist, the current item is
                    // AudioItem.empty(), so no row compares as the current track.
                    final boolean plays = activity.playlist.matches(activity.audioService.getPlaylist());
                    final AudioItem audioItem = plays ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameTrack(audioItem);
                            // For each tracked item: a cached flag without a file on mounted
                            // storage is cleared; a DOWNLOADED item without the flag gets the flag
                            // if its file exists, or falls back to state NONE otherwise.
                            if (activity.cacheService.isTracked(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With downloads allowed, queued items that are downloadable and
                                // not live are started; rows marked PLAYING or STREAMING that are
                                // not the current track become STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!plays || !isCurrent)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state the row is
                            // left as it is.
                            if (plays && isCurrent) {
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemState(uri, cacheState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the file checks run, with no download or
                    // play-state changes.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // True when any item was updated, so onPostExecute redraws the list; a cancelled run
            // skips the redraw.
            return changed;
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
