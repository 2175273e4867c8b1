/*
 * Shows a playlist of audio tracks in a RecyclerView with transport controls, and keeps both in
 * step with a bound AudioService and, when one is bound, an AudioCacheService. The list is either
 * built at once from resource arrays or requested from Audio484696_PlaylistManager, which replies
 * through local broadcasts handled by PlaylistManagerReceiver. Playlists pass to and from that
 * manager through its static last-playlist slot, and reach the player through setPlaylist or
 * syncServicePlaylist. Player events arrive as local broadcasts in AudioServiceReceiver, while
 * progressUpdater and the blinker refresh the seek bar and time label. Row context menus set
 * ringtones after a write-settings step and a storage permission step that share
 * pendingRequestType and pendingTrackIndex; they also share text and fetch track info, shown first
 * in dialog 3 and then in dialog 2. The player binding and the three receivers are set up in
 * onStart and released in onStop.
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
 * The activity is its own click listener for the control buttons, and also the row-click and
 * context-menu listener: setupAdapter passes this three times to the PlaylistAdapter constructor,
 * so row taps reach onTrackClick and long presses reach onPlaylistItemContextMenu.
 */
public class Audio484696
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Background pass that reconciles the cache record of each tracked playlist entry with the
     * files on storage and with what the player is doing. It reads all state through its activity
     * field. It returns a Boolean that says whether any record changed, and onPostExecute redraws
     * the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio484696 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Storage and network are read once per pass, so every item in the pass is judged
                // against the same two readings even if they change midway.
                boolean storageMounted = NetworkUtils.isStorageMounted();
                boolean connected = NetworkUtils.isAvailable();
                // With a bound player the loop also moves play states between rows. Without a
                // player it only reconciles the cached flag with file existence.
                if (activity.audioService != null) {
                    // When the service holds another list, AudioItem.empty() stands in for the
                    // current item. The STOPPED demotion and the state mirroring below also test
                    // samePlaylist, so no row of this list is treated as current.
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every item, so onStop's cancel ends it early.
                    // Records already changed in this pass stay changed.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked cached whose file is gone, or whose storage is
                                // unmounted, loses its cached flag.
                                if (cacheItem.cached) {
                                    if (!(storageMounted && activity.isCachedFileExisting(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageMounted && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads start only while online, and only for
                                // downloadable items that are not live streams. Starting one does
                                // not set changed, because the record itself is not touched here.
                                if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // This runs whether or not the uri is tracked. The current row mirrors
                            // the player: STREAMING or PLAYING while it plays, PAUSED while it is
                            // paused. In any other player state the record is left alone, and
                            // changed is not set for it.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setItemState(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Player-less branch: only the cached flag is checked against the file, and
                    // nothing about play state is touched.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // Cached and the file is present: the record is already right.
                                    if (storageMounted && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    // Records that are neither cached nor DOWNLOADED need no
                                    // reconciling.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageMounted && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            // False when there is no playlist or no cache service, so no redraw follows.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // Runs on the UI thread. The whole list is redrawn only for a completed pass that
            // changed something.
            Boolean result = (Boolean) obj;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's success and error actions, and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.fensaza.threedeesound.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fensaza.threedeesound.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the replies to the LOAD and EXPAND requests sent to the playlist manager, together
     * with its save and error notices.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fensaza.threedeesound.Audio484696.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced. It is true when the service has no list or
                // its list matches the list this screen showed until now. Only then is the service
                // handed the newly loaded list.
                boolean sameAsService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The modes are read from preferences before the swap, so the loaded list carries
                // the user's current shuffle and repeat choice rather than whatever it was saved
                // with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                // The manager leaves its result in a static slot. A null there means there is
                // nothing to apply.
                Playlist loaded = Audio484696_PlaylistManager.getLastPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateModeIndicators();
                    // The loaded list is written back right away, so the saved file also carries
                    // the modes just applied.
                    savePlaylist();
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    isSeekingEnabled();
                    updatePlaybackUi();
                    isLoggingEnabled();
                    // If the service is paused on this list, the time label starts blinking again.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                    isCachingEnabled();
                }
            } else if ("com.fensaza.threedeesound.Audio484696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.fensaza.threedeesound.Audio484696.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, but there is no save here: the EXPAND request
                // asks the manager to save after expanding. The playback controls are not
                // refreshed either.
                boolean sameAsService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode2 = getRepeatMode();
                Playlist.ShuffleMode playlistMode2 = getShuffleMode();
                Playlist expanded = Audio484696_PlaylistManager.getLastPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode2;
                    playlist.shuffleMode = playlistMode2;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateModeIndicators();
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    isCachingEnabled();
                }
                // The refresh spinner is hidden even when the expansion produced no list.
                hideRefreshProgress();
            } else if (!"com.fensaza.threedeesound.Audio484696.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.fensaza.threedeesound.Audio484696.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.fensaza.threedeesound.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    /**
     * Ignores every broadcast unless the service's list matches this screen's list, so events from
     * another playlist never touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.fensaza.threedeesound.broadcast.STATE_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.fensaza.threedeesound.extra.STATE");
                // Enum.valueOf throws NullPointerException if the STATE extra is missing, and
                // IllegalArgumentException if the name is unknown.
                switch (AudioService.PlayerState.valueOf(stringExtra)) {
                    // A new track is starting: its title is shown, the pause button appears, the
                    // blink stops and the seek bar and time go back to zero.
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
                    // The seek bar and time reset. A real title is blanked, while the no-track
                    // placeholder is kept as it is.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isSeekingEnabled();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their play state icons follow the player.
                // recyclerView is assumed set, which onCreate does.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The seek bar and time label follow the service's reported position. After onStop has
            // cleared seekBar, nothing visible changes.
            if ("com.fensaza.threedeesound.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int intExtra = intent.getIntExtra("com.fensaza.threedeesound.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(intExtra);
                    setCurrentTimeText(formatTime(intExtra));
                    return;
                }
                isLoggingEnabled();
                return;
            }
            // A missing or empty text shows the no-track placeholder. A real text is blanked while
            // the player is stopped and the current title is not the placeholder. For example,
            // stopped with title "Song A" and new text "Song B" gives "".
            if ("com.fensaza.threedeesound.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String text = intent.getStringExtra("com.fensaza.threedeesound.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED needs nothing here. An ERROR broadcast shows its message in place of
            // the title when it carries one.
            if (!"com.fensaza.threedeesound.broadcast.TRACK_CHANGED".equals(action) && "com.fensaza.threedeesound.broadcast.ERROR".equals(action)) {
                String stringExtra2 = intent.getStringExtra("com.fensaza.threedeesound.extra.ERROR_MESSAGE");
                if (stringExtra2 != null) {
                    setTrackTitle(stringExtra2);
                }
            }
        }
    }

    private static boolean defaultFlag = true;
    /**
     * Used by isParentReachable to test the screen's theme.
     */
    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();
    /**
     * Set in onToolbarSwatchReady and used as the background of the music controls.
     */
    private int toolbarColor;

    /**
     * Builds the share text for one item. The title gets a bracketed tail of the non-empty album,
     * artist and year, in that order, separated by commas. For example, title "Song" with album
     * "LP", no artist and year "1999" gives "Song (LP, 1999)". If the item should share its url, a
     * space and the uri are appended. Without a title the uri alone is used. The result is always
     * passed through the listening_to format.
     */
    private String buildListeningText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // title is non-empty on this path, so the space is always inserted before the uri.
                text = audioItem.shouldShareUrl() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * requestType is 1 (ringtone), 2 (notification) or 3 (alarm). Both it and trackIndex are
     * kept in the pending fields so the permission callbacks can finish the request. The
     * permission request code equals the request type, which onRequestPermissionsResult switches
     * on.
     */
    private void setRingtoneWithPermission(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        // Without the grant, storage access must still be asked for.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the confirm dialog explains first. Its OK
            // button then makes the same permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Only the positive path keeps the pending values, because they are needed when the
                        // permission result arrives.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio484696.this.pendingRequestType = -1;
                                Audio484696.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio484696.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio484696.this.pendingRequestType);
                                return;
                            default:
                                Audio484696.this.pendingRequestType = -1;
                                Audio484696.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio484696.this.pendingRequestType = -1;
                        Audio484696.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale is needed, so the system prompt is shown directly. Its answer comes to
            // onRequestPermissionsResult under the request type as code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            return;
        }
        // The permission is already held, so the ringtone is set now. Types 1, 2 and 3 map to the
        // RingtoneManager ringtone, notification and alarm types. Any other value does nothing.
        switch (requestType) {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The request is finished, so the pending pair is cleared to its -1 'none' value.
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Vertical scroll of the info dialog's ScrollView. It is saved in onSaveInstanceState and
     * reapplied when the description is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what dialog 2 displays. They are filled by the info callbacks or
     * fillStreamInfo and carried across recreation in the instance bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null while dialog 3 is pending, and saved so a
     * recreated screen restarts the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Live-stream uris equal to this value skip the metadata fetch in onPrepareDialog. The value
     * is carried across recreation.
     */
    volatile String lastBadUrl;
    /**
     * True when the list is produced by the playlist manager rather than built in place. It
     * decides whether onStop saves and onRestart reloads or re-expands.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the service and the list are ready. It is
     * cleared after that attempt.
     */
    private boolean pendingAutoPlay;
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu entry, or null while the menu is not built or has no refresh item.
     * showRefreshProgress needs it to show the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed. onCreateOptionsMenu replays it,
     * and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh entry stays in the options menu. It is set for manager-driven lists.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is up. It is cleared by the dialog's OK and cancel, and makes
     * onCreate load the list with no age limit.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioTaskHolder cacheSyncHelper;
    /**
     * Cleared in onStop and looked up again by updatePlaybackUi or resetProgress. Code that writes
     * progress checks it for null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Filled in onCreate from StationNames.getDefaultStationId and later passed back to
     * StationNames.getName; -1 means not yet filled.
     */
    int stationId = -1;
    /**
     * Ringtone request carried through the permission steps: type 1 to 3, and the track index.
     * Both use -1 for no request pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so rapid mode toggles replace its text instead of queuing several
     * toasts.
     */
    private Toast toast = null;
    /**
     * normalColor tints the transport buttons and labels, and activeColor tints the shuffle and
     * repeat indicators. applyThemeColors replaces both.
     */
    private int normalColor = 0xDFFFFFFF;
    private int activeColor = 0xDFFFFFFF;
    /**
     * Last text passed to setTrackTitle. It is compared with the no-track placeholder in several
     * places and restored on recreation.
     */
    private String statusText;
    /**
     * serviceBinding marks a bind request in flight, so onStart does not bind twice before
     * onServiceConnected sets serviceBound. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    /**
     * Menu feature switches. All are true here, and the context menu and its handler both check
     * them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Created with the activity, so runnables posted to it run on the UI thread.
     */
    private final Handler handler = new Handler();
    static final String ANALYTICS_CATEGORY_AUDIO = "Audio";
    /**
     * Display rotation captured in onCreate, or -1 if no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track index requested by the launching intent's AutoPlayTrack extra, or -1. It is consumed
     * by the first place that can play it.
     */
    private int autoPlayTrack = -1;

    /**
     * Takes the cache service from the binder's serviceRef, then names the current cache file and
     * preloads this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio484696_cache.dat");
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag and helper are cleared. The audioCacheService reference itself is
            // kept.
            cacheServiceBound = false;
            cacheSyncHelper = null;
            isCachingEnabled();
        }
    };
    // Toggles the current time label on and off while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Alternates between VISIBLE and INVISIBLE. INVISIBLE keeps the label's space, so
                // the controls do not shift while blinking.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Starts false, so the first blink tick hides the label and the next one shows it.
     */
    private boolean blinkVisible = false;

    /**
     * Shows the service's position and reschedules itself every 1000 ms only while the service is
     * playing. It stops on its own after a pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int C = audioService.getCurrentPosition();
                    if (C != -1) {
                        seekBar.setProgress(C);
                        setCurrentTimeText(formatTime(C));
                    } else {
                        seekBar.setProgress(C);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                    return;
                }
                isLoggingEnabled();
            }
        }
    };

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.fensaza.threedeesound.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fensaza.threedeesound.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, the service moves to the previous track.
                // Otherwise only the list's own cursor moves and the rows redraw; nothing starts
                // playing.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.next) {
                // Same split as previous: the service advances when it holds this list. Otherwise
                // the list advances with the MANUAL reason and only the highlight moves.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                return;
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * From API 23 the system write-settings grant must be checked at run time. Earlier versions
     * report true here.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE reports false,
     * which hides and refuses the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Puts a spinner in the refresh entry. If the menu is not built yet, the request is kept in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        }
        startProgressWhenReady = pending;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on each call, because onStop clears it. If the service is
     * missing or holds another list, every control is reset to idle with the no-track title.
     * Otherwise the controls are filled from the service.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // The seek bar's range is the track duration, so positions from the service
                    // can be set as progress directly.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's now-playing text only replaces a missing title or the no-track
                    // placeholder. Any other title already shown is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = this.audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        // The progress loop starts only while the service is playing.
                        // progressUpdater stops reposting itself once playback stops.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek, and only when the service holds this list. The time label
                // follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * The list is put in the manager's static slot before the SAVE request starts, and the manager
     * writes it to the playlist json file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fensaza.threedeesound.Audio484696.PlaylistManager.action.SAVE", null, this, Audio484696_PlaylistManager.class);
        intent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME", "Audio484696_playlist.json");
        Audio484696_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * The blinker may have left the label INVISIBLE, so it is made visible again after stopping.
     */
    private void stopTitleBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indexes are ignored. Any other index goes to playTrackAt, which checks it
        // against the adapter.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio484696_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_CATEGORY_AUDIO;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen can be reached only when the activity's theme check for "material"
        // passes.
        return parentChecker.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the system write-settings screen opened by
        // requestWriteSettingsPermission. The result code is not used: canWriteSettings is asked
        // again. If the grant is now held, the stored request continues to the storage permission
        // step. Otherwise the stored request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestType == -1 || this.pendingTrackIndex == -1)) {
                    setRingtoneWithPermission(this.pendingRequestType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The group id selects the action and the item id is the track index. onPlaylistItemContextMenu
     * adds groups 1 to 4 and 6 with that layout.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track index, and -1 goes straight to the superclass. Every group
        // handled below returns true even when nothing could be done, for example when there is no
        // playlist.
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            AudioItem item;
            Intent intent = null;
            switch (menuItem.getGroupId()) {
                case 1:
                    // Ringtone, notification and alarm follow the same two steps. First the
                    // write-settings grant is obtained, by prompt if needed, and then
                    // setRingtoneWithPermission handles storage.
                    if (this.ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, itemId);
                            return true;
                        }
                        requestWriteSettingsPermission(1, itemId);
                        return true;
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, itemId);
                            return true;
                        }
                        requestWriteSettingsPermission(2, itemId);
                        return true;
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, itemId);
                            return true;
                        }
                        requestWriteSettingsPermission(3, itemId);
                        return true;
                    }
                    break;
                case 4:
                    // Shares the item's listening text. If that text comes out empty, the station
                    // name is shared instead.
                    if (this.shareMenuEnabled) {
                        if (this.playlist != null) {
                            item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String listeningText = buildListeningText(item);
                                String shareText = listeningText.length() == 0
                                        ? getString(R.string.listening_to, StationNames.getName(this, this.stationId))
                                        : listeningText;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    // Dialog 3 is the progress dialog. onPrepareDialog starts the fetch for
                    // trackInfoItem, and the result later replaces it with dialog 2.
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.trackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemId);
                        // Download then play: a PLAY intent for this track is wrapped in a
                        // PendingIntent and passed with the download. When the download finishes,
                        // the player can be started without this screen. Each PendingIntent gets
                        // its own code from RequestCodes.next, because PendingIntents that differ
                        // only in extras would otherwise be treated as the same one.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist p = this.playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.fensaza.threedeesound.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.fensaza.threedeesound.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.fensaza.threedeesound.extra.PLAYER_TYPE", 0);
                            if (p != null) {
                                playIntent.putExtra("com.fensaza.threedeesound.extra.PLAYLIST_ID", p.id);
                            }
                            playIntent.putExtra("com.fensaza.threedeesound.extra.PLAYLIST_MANAGER_PREFIX", Audio484696_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.fensaza.threedeesound.extra.TITLE", title);
                            }
                            // The PLAY intent also carries a PendingIntent that reloads the saved
                            // playlist file, so the service can rebuild the list when it fires.
                            Intent loadIntent = Audio484696_PlaylistManager.createLoadIntent(this, "Audio484696_playlist.json");
                            playIntent.putExtra("com.fensaza.threedeesound.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (service != null) {
                                // A bound cache service is called directly. Otherwise the same
                                // request goes as a DOWNLOAD intent to AudioCacheService.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(item.uri, false, true, service);
                                } else {
                                    Intent downloadIntent = new Intent("com.fensaza.threedeesound.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.fensaza.threedeesound.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.fensaza.threedeesound.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.fensaza.threedeesound.extra.AUTOPLAY_INTENT", service);
                                    startService(downloadIntent);
                                }
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Plain download without autoplay, by the same direct-or-intent
                            // choice.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(item.uri);
                                return true;
                            }
                            Intent downloadIntent = new Intent("com.fensaza.threedeesound.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fensaza.threedeesound.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.fensaza.threedeesound.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service. There is no intent fallback.
                    if (this.playlist != null && this.audioCacheService != null) {
                        item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(itemId);
                    return true;
                case 16:
                    // Pause and stop apply only when the service is on this list and this row is
                    // its current track. Play-when-ready is cleared first.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setPlayWhenReady(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return true;
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setPlayWhenReady(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return true;
                    }
                    break;
                case 18:
                    // Restart rewinds the player when this row is the current track on this list,
                    // and resets the cache service's stored value for the uri to 0. For any other
                    // row only that stored value is reset, and only when a cache service is bound.
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.retryCount = 0;
                            this.audioService.setPlayWhenReady(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemValue(this.playlist.getTrackUri(itemId), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemValue(this.playlist.getTrackUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemId);
                        if (item != null) {
                            // Deletion goes to the bound cache service, or as a DELETE intent when
                            // none is bound.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(item.uri);
                                return true;
                            }
                            Intent deleteIntent = new Intent("com.fensaza.threedeesound.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.fensaza.threedeesound.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Builds the screen in order: inflate the controls, wire the buttons, set up the list,
        // restore saved state, then get a playlist by one of three paths.
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio484696_activity_title);
        // The controls are inflated before the buttons below are looked up. NO_ID keeps the
        // inflated root's own id instead of assigning one from the stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The buttons may already have been found by code that ran during super.onCreate, so they
        // are looked up only when still null.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // recyclerView is required: it is used without a null check here and in many handlers.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The station id is filled only once, from the default station.
        if (this.stationId == -1) {
            this.stationId = StationNames.getDefaultStationId(this);
        }
        boolean infoPending;
        if (bundle != null) {
            // infoPending becomes true if the info dialog was up or a fetch was pending. Either
            // case makes the list load with no age limit below.
            infoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = infoPending;
            // The key strings must match those written in onSaveInstanceState exactly.
            this.lastBadUrl = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                infoPending = true;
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
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            infoPending = false;
        }
        Intent intent = getIntent();
        // A recreated screen has had its one auto-play attempt.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // Cleared on every create. Nothing shown here sets it again.
        this.pendingAutoPlay = false;
        // While the manager is loading or expanding, nothing is loaded here: its broadcast brings
        // the playlist. The expandable flag is recomputed only on a fresh start, and the spinner
        // shows if the manager is expanding.
        if (Audio484696_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio484696_track_types, R.array.Audio484696_track_files);
            }
            if (Audio484696_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio484696_track_types, R.array.Audio484696_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Cached playlist may be up to one day old unless track info is being shown
                loadPlaylist(!this.showingTrackInfo && !infoPending ? 86400000L : 0L);
            } else {
                // A non-expandable list is built here from the four resource arrays and the asset
                // folder. The id is the class name, the same id expandPlaylist gives the lists it
                // starts.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.folder = "Audio484696/playlist_916095_272762_484696";
                Playlist.PlaylistBuilder loadedBuilder = playlistBuilder.addTracks(this, R.array.Audio484696_track_files, R.array.Audio484696_track_titles, R.array.Audio484696_track_descriptions, R.array.Audio484696_track_types);
                loadedBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.id = getClass().getName();
                this.playlist = loadedBuilder.build();
                setupAdapter();
            }
        }
        // The hardware volume keys control media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Rotation is kept only when a default display is returned.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors take the colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info. Its view is kept in trackInfoView so onPrepareDialog can fill
        // it and onSaveInstanceState can read its scroll. Both OK and cancel clear
        // showingTrackInfo.
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                // Dialog 3 waits for the fetch. Cancelling it cancels the task and removes the
                // dialog, so the next showDialog(3) builds a fresh one. This happens only when a
                // task is running.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is always shown as a toolbar action with its icon, or removed from the menu
        // entirely when the share action is off.
        if (this.shareActionEnabled) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (findItem != null) {
                    findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry is kept only for manager lists. A spinner requested before the menu
        // existed is applied now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public final void onPlaylistItemContextMenu(ContextMenu contextMenu, int index) {
        // The group id carries the action and the item id carries the row index, as
        // onContextItemSelected expects. The info entry needs a real item, and ringtone also needs
        // telephony.
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem b = this.playlist.getItem(index);
            if (b != null) {
                contextMenu.setHeaderTitle(b.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same layout slot after a delayed ad load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled and its item dropped, so no callback targets this instance
        // after destruction.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // goto_current_track only shows a toast. Refresh saves the scroll position and then
        // re-expands the list. The repeat entries need a list.
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // The share text uses the service's now-playing text and then the current item's
                // url when it should be shared. Without a service track it uses the list's current
                // item. If still empty, the station name is used.
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, StationNames.getName(this, this.stationId))
                        : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // The shuffle entries apply the mode but leave handled false, so the item is also
                // passed to the superclass.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position, player state and current index are saved on every pause, and
        // setupAdapter reads them back.
        savePlaybackPosition();
        this.retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        // Each optional field hides its heading, divider and text together when empty,
        // and shows them when it has text.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title text. The artist, album, year,
                    // stream and description fields follow the visibility rule above.
                    String title = (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle;
                    textView.setText(title);
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoDescription);
                        shoutcastText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // text. Otherwise the ScrollView may not yet be tall enough to reach
                            // trackInfoScrollY.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                return;
            }
        } else if (id == 3) {
            AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                // Live streams fetch metadata unless their uri equals lastBadUrl; in that case
                // the info is shown with empty metadata.
                if (audioItem.type.isLiveStream()) {
                    if (isNewTrackInfoUrl(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        MetadataListener streamCallback = new MetadataListener(this, audioItem);
                        DataLoader metadataTask = new DataLoader(streamCallback);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showStreamInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }
                this.trackInfoItem = audioItem;
                TrackInfoCallback infoCallback = new TrackInfoCallback(this, audioItem);
                // Bundled tracks are read from the asset file. Other non-stream items are fetched
                // by uri through AudioFetchTask.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetLoadTask = new AssetInfoTask(infoCallback);
                    this.trackInfoTask = assetLoadTask;
                    try {
                        String uri = audioItem.uri;
                        // A dialog restored while the list still loads uses the folder the list
                        // will have.
                        String folder = this.playlist != null ? this.playlist.folder : "Audio484696/playlist_916095_272762_484696";
                        // Example: folder "Music" and uri "a.mp3" give "Music/a.mp3". A null or
                        // empty folder leaves the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetLoadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new TrackInfoRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                AudioFetchTask coverLoadTask = new AudioFetchTask(infoCallback);
                this.trackInfoTask = coverLoadTask;
                coverLoadTask.execute(new String[]{audioItem.uri});
                return;
            }
            // No item to look up means a stale or restored dialog 3. It is removed, and an error
            // toast is posted.
            if (this.handler != null) {
                this.handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenu entries are checked to match the modes stored in preferences, so the menu
        // reflects changes made with the indicator buttons.
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        int playlistMode;
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    playlistMode = R.id.shuffle_mode_off;
                } else {
                    playlistMode = R.id.shuffle_mode_on;
                }
                findItem = subMenu.findItem(playlistMode);
                if (findItem != null) {
                    findItem.setChecked(true);
                }
            }
        }
        findItem = menu.findItem(R.id.repeat_mode);
        int i;
        if (findItem != null) {
            SubMenu subMenu2 = findItem.getSubMenu();
            if (subMenu2 != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                i = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        i = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        i = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                findItem = subMenu2.findItem(i);
                if (findItem != null) {
                    findItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the request types sent by setRingtoneWithPermission, and a denial
        // simply drops the request. The pending pair is cleared afterwards whatever the code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager lists react. After an expansion the list is expanded again. After a save it
        // is reloaded, accepting a file up to 86400000 ms old (24 × 60 × 60 × 1000, one day).
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio484696_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when a configuration change is retaining this instance. onPause clears it.
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll is read only while the info dialog is up. Otherwise the last stored value is
        // saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View findViewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.trackInfoScrollY = findViewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the player service if needed. serviceBinding blocks a second
        // bind until the connection arrives or onStop unbinds.
        if (!(this.serviceBound || this.serviceBinding)) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.fensaza.threedeesound.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fensaza.threedeesound.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when null. onStop unregisters and nulls it, so every
        // start registers it once.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fensaza.threedeesound.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fensaza.threedeesound.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fensaza.threedeesound.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fensaza.threedeesound.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fensaza.threedeesound.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fensaza.threedeesound.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fensaza.threedeesound.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fensaza.threedeesound.Audio484696.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fensaza.threedeesound.Audio484696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fensaza.threedeesound.Audio484696.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fensaza.threedeesound.Audio484696.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fensaza.threedeesound.Audio484696.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Runs before the connection arrives, so the controls first show the idle state.
        // onServiceConnected refreshes them again.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A save is skipped while the manager is already saving or expanding, since an expansion
        // saves its own result.
        if (this.playlistExpandable && !Audio484696_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Any running cache pass is cancelled, so it does not post results to a stopped screen.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The views are dropped and looked up again on the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    /**
     * swatchColor is the toolbar colour, with -1 meaning none. luminanceColor goes to
     * applyThemeColors, where -1 means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int luminanceColor) {
        // -1 leaves the controls' background unchanged. The tint colours are still recomputed.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(luminanceColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * When the player connects, the controls are refreshed first. Then the two playlists are
     * reconciled: a non-empty service list that matches is adopted, so screen and service share
     * one object, and an empty or missing service list is replaced with this screen's list. A
     * non-matching non-empty list is left as it is. Play-when-ready gets false, the value
     * isCachingEnabled returns.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            isLoggingEnabled();
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setPlayWhenReady(isCachingEnabled());
                        isCachingEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(isCachingEnabled());
                }
                isCachingEnabled();
                // An explicit AutoPlayTrack from the intent wins over pendingAutoPlay. Both are
                // cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes. audioService stays set until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Sets the mode on both lists and saves it under PLAYLIST_MODE with commit, which writes
     * synchronously. A null or empty message shows no toast, which is how the options menu calls
     * it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is reshuffled only if its order differs from the screen list. When
            // both are the same object, it was just shuffled and is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service and the list, updates the indicator, and saves it under
     * REPEAT_MODE with commit.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * maxAge is the maximum age of the saved playlist in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
        // PlaylistManagerReceiver handles.
        Intent intent = new Intent("com.fensaza.threedeesound.Audio484696.PlaylistManager.action.LOAD", null, this, Audio484696_PlaylistManager.class);
        intent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME", "Audio484696_playlist.json");
        intent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The pause button shows only when playing is set and the service holds this list. Play and pause
     * are always shown in opposite states.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        if (playing && isPlayingPlaylist()) {
            showPause = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False for a null uri or for the uri recorded in lastBadUrl.
     */
    private boolean isNewTrackInfoUrl(String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }

    /**
     * These four helpers return constants. Where a call ignores the result, the call has no
     * effect.
     */
    private static boolean isSeekingEnabled() {
        return true;
    }

    private static boolean isLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Returns false, which is the value passed to setPlayWhenReady when the player connects.
     */
    private static boolean isCachingEnabled() {
        return false;
    }

    private boolean isCachedFileExisting(String fileName) {
        // Needs a bound cache service and a non-empty name. The service turns the name into a full
        // path, which is then checked on disk.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachedPath(fileName)).exists();
    }

    private static String formatTime(int millis) {
        return TimeFormat.format(millis);
    }

    private void fillStreamInfo(AudioItem audioItem, ShoutcastInfo streamMetadata) {
        String shoutcast;
        // ShoutcastInfo.empty() is compared by identity, as the 'no metadata' marker. With
        // metadata, the song title follows the item title after a blank line. The stream field
        // gets five lines: online or offline status from a non-zero status, then current and
        // unique listeners, peak, maximum and bitrate.
        if (streamMetadata != null && streamMetadata != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = streamMetadata.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + streamMetadata.getSongTitle()
                    : audioItem.title;
            shoutcast = getString(streamMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, streamMetadata.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, streamMetadata.bitrate);
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        // Streams have no tag fields here, so artist, album and year are cleared. Otherwise values
        // from an earlier track would show.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the fetch state right away. Then, on the UI thread, it swaps the progress dialog for
     * the info dialog, scrolled to the top.
     */
    void showStreamInfo(final AudioItem audioItem, final ShoutcastInfo streamMetadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillStreamInfo(audioItem, streamMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Hands newPlaylist to the service and carries over the service's current track. If the
     * service's list is the very object this screen held, no index work is needed. If it is a
     * different list that does not match newPlaylist, nothing is handed over. Otherwise the
     * service list's index is kept when its item is the service's current item. If not, the item
     * is searched in newPlaylist, by item and then by uri. Example: the service is on index 3 but
     * the item found there differs; if the current item is found at 5, newPlaylist moves to 5.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareForSync();
                if (!servicePlaylist.isIdentical((Object) this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the list leaves newPlaylist's own current
                    // index alone.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the new list reports the same state, and
                // savePlaybackPosition stores it.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    private void resetProgress() {
        // The seek bar may have been cleared by onStop, so it is looked up again before resetting.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private void updateModeIndicators() {
        // Both indicators are taken from the modes stored in preferences.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                // Duration 0 is Toast.LENGTH_SHORT. The text is set on each call.
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Stores the request and asks about the system write-settings screen. OK opens that screen for
     * this package with request code 50, and onActivityResult continues from there. Cancel, any
     * other button or dismissal drops the request.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio484696.this.pendingRequestType = -1;
                        Audio484696.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fensaza.threedeesound"));
                        Audio484696.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio484696.this.pendingRequestType = -1;
                        Audio484696.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio484696.this.pendingRequestType = -1;
                Audio484696.this.pendingTrackIndex = -1;
            }
        });
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void applyThemeColors(int color) {
        int theme;
        // -1 takes the primary colour of the toolbar theme. When no toolbar theme resolves,
        // normalColor keeps its previous value.
        if (color == -1) {
            theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                this.normalColor = color;
            }
        } else {
            this.normalColor = color;
        }
        // activeColor equals normalColor unless the toolbar theme supplies a secondary colour
        // based on it.
        this.activeColor = this.normalColor;
        theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.activeColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), this.normalColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.normalColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.normalColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.normalColor);
        }
    }

    /**
     * type is the ringtone type (1, 2 or 4). External storage must be mounted, live streams are
     * refused, and type 1 needs hasTelephony to return true. The service
     * reports back through SetRingtoneReceiver.
     */
    private void setAsRingtone(int index, int type) {
        // Checks run in order: external storage mounted, a playlist, a valid item, not a live
        // stream, then telephony for the ringtone type. The first one that fails shows its own
        // toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // The item, its asset folder and the type go to SetRingtoneService, which
                        // does the actual work.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fensaza.threedeesound.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.fensaza.threedeesound.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.fensaza.threedeesound.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void playTrackAt(int index) {
        if (this.playlist != null) {
            // The list's cursor moves even when playback cannot start, so the highlight still
            // follows the tap.
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at the index and a service is bound.
        // The service first gets the whole list, so the index refers to it.
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setPlayWhenReady(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.fensaza.threedeesound.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            this.trackTitleView = null;
            // If the binding has dropped, it is renewed with the same intent. The UI refresh then
            // waits for onServiceConnected.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private String getRingtoneTypeName(int type) {
        int labelId;
        // Only the three RingtoneManager types have labels. Any other type throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelId);
    }

    private void setTrackTitle(String text) {
        // statusText is kept even when the title view is not found, so a later refresh or saved
        // state still has the text.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void expandPlaylist() {
        // Starts an expansion with a track-less list in the manager's static slot, which carries
        // the folder, modes and id. The resource ids tell the manager where the tracks are, and
        // SAVE_AFTER_EXPANDING has it write the result to the playlist file. The application
        // context is used so the request does not tie up this activity.
        Intent intent = new Intent("com.fensaza.threedeesound.Audio484696.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio484696_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Audio484696/playlist_916095_272762_484696";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio484696_PlaylistManager.setLastPlaylist(playlistBuilder.build());
        intent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILES_RES_ID", R.array.Audio484696_track_files);
        intent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio484696_track_titles);
        intent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio484696_track_descriptions);
        intent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio484696_track_types);
        intent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME", "Audio484696_playlist.json");
        intent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    private void setupAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once. Later calls only swap its list, so scrolling and row views
        // are kept.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio484696));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Scrolls to the row saved by savePlaybackPosition, or to 0 the first time.
            int i = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(i);
            }
        }
        // Auto-play fires only if the service is stopped, or paused on another list, so a paused
        // track of this list is not restarted. autoPlayTrack is consumed whether or not it played.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean same = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.pendingAutoPlay) {
                    return;
                }
                boolean same2 = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same2)) {
                    playTrackAt(0);
                }
            }
            this.pendingAutoPlay = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Modes live in this named preferences file, apart from getPreferences, which holds the
        // scroll row and player state.
        return getSharedPreferences("com.fensaza.threedeesound.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A stored name that matches no constant makes valueOf throw. The fallback chain below
            // is reached only when no preferences object is returned.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void savePlaybackPosition() {
        if (this.layoutManager != null) {
            // The first fully visible row is saved. -1, meaning no row is fully visible, becomes
            // 0.
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True whenever the service holds a list matching this one, whether or not audio is
        // actually playing.
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // The same listener serves both buttons, so its which argument tells OK from Cancel.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        int i;
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // Sequential shows the icon in activeColor and shuffle in normalColor. The shuffle
            // case leaves the current icon as it is.
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    i = this.activeColor;
                    break;
                case SHUFFLE:
                    i = this.normalColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(i, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        int i;
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // OFF uses activeColor, while ONE_TRACK and ALL_TRACKS end in normalColor. ONE_TRACK
            // switches to the repeat-one icon.
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    i = this.activeColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    i = this.normalColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    i = this.normalColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(i, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * These receivers are non-null only between onStart and onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Set by playerConnection and cleared in onDestroy. Nearly every handler checks it for null.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Result handler for asset and remote info fetches. It holds the activity explicitly, closes
     * the progress dialog and fills the dialog fields, using empty tag fields when the info is
     * null. Then it shows dialog 2.
     */
    static final class TrackInfoCallback implements TrackInfoListener {
        @Override
        public final void onTrackInfo (TrackInfo trackInfo) {
            outer.removeDialog(3);
            outer.trackInfoTitle = item.title;
            if (trackInfo != null) {
                outer.trackInfoArtist = trackInfo.artist;
                outer.trackInfoAlbum = trackInfo.album;
                outer.trackInfoYear = trackInfo.year;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }

        TrackInfoCallback (Audio484696 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        final AudioItem item;
        final Audio484696 outer;
    }

    /**
     * Fallback for an asset that cannot be opened: it shows dialog 2 with only the item's title
     * and description.
     */
    static final class TrackInfoRunnable implements Runnable {
        @Override
        public final void run () {
            outer.removeDialog(3);
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }

        TrackInfoRunnable (Audio484696 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        final AudioItem item;
        final Audio484696 outer;
    }

    /**
     * Used when dialog 3 has no item to look up: it closes the progress dialog and shows an error
     * toast.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        @Override
        public final void run () {
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        TrackInfoErrorRunnable (Audio484696 outer) {
            this.outer = outer;
        }

        final Audio484696 outer;
    }
}
