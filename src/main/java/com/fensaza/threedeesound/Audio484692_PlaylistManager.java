/*
 * Does playlist work on IntentService's worker thread. LOAD reads a playlist file, EXPAND rebuilds
 * the last playlist with tracks from string-array resources and can then save it, and SAVE writes
 * the last playlist to a file. Each step records a PlaylistStatus both in a volatile field and in
 * shared preferences, so other components can poll it through readStatus and the is helpers, and
 * each outcome goes out as a local broadcast. A static field holds the last loaded or expanded
 * playlist across intents. CANCEL is caught in onStartCommand on the main thread, which marks the
 * current file task and builder cancelled and stops the service.
 */
package com.fensaza.threedeesound;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio484692_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is this prefix plus a suffix; getActionPrefix exposes it so
     * receivers can build the same names.
     */
    private static final String ACTION_PREFIX = "com.fensaza.threedeesound.Audio484692.PlaylistManager.",
        ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * Static, so it outlives one service instance; EXPAND and SAVE read it, and LOAD or a
     * successful EXPAND replaces it.
     */
    private static Playlist lastPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile Playlist.PlaylistFileTask fileTask;
    /**
     * Set only by a CANCEL intent and never reset on this instance.
     */
    private volatile boolean cancelled;

    public Audio484692_PlaylistManager() {
        super("Audio484692_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent i = new Intent(ACTION_LOAD, null, context, Audio484692_PlaylistManager.class);
        i.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME", fileName);
        // A zero max age makes loadPlaylist skip the staleness check.
        i.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Returns null on cancel, task failure, staleness or I/O error. A cancelled task leaves the
     * status unchanged, and the caller checks for cancellation afterwards; a failed one stores
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMS) {
        PlaylistStatus failedStatus = null;
        Playlist p = null;
        // The task is published to the field before loading, so a CANCEL in onStartCommand can
        // reach it mid-load.
        if ((fileTask = new Playlist.PlaylistFileTask()) != null) {
            try {
                // The clock is read before the load, so age is measured from when loading started.
                final long now = System.currentTimeMillis();
                fileTask.load(this, fileName);
                if ((fileTask.isCancelled() || fileTask.isFailed())) {
                    if (fileTask.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return p;
                }
                if (maxAgeMS > 0L) {
                    // Example: max age 1000 ms, file modified 1500 ms before now, age 1500 > 1000
                    // gives STALE; a negative age, meaning a modification time in the future, is
                    // stale too.
                    final long ageMS = now - fileTask.lastModified;
                    if (ageMS < 0 || ageMS > maxAgeMS) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                p = fileTask.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist before onHandleIntent broadcasts
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(p);
            } catch (final FileNotFoundException e) {
                // This catch must precede the IOException one, since FileNotFoundException is a
                // subclass; the order gives it its own NOT_FOUND status.
                failedStatus = PlaylistStatus.NOT_FOUND;
            } catch (final IOException e) {
                e.printStackTrace();
                failedStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (failedStatus != null) {
                setStatus(failedStatus);
            }
        }
        return p;
    }

    /**
     * commit writes synchronously, so readStatus in other components sees the new value at once;
     * every caller runs on the worker thread.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences("com.fensaza.threedeesound.Audio484692.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException if the
     * stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.fensaza.threedeesound.Audio484692.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Receivers read the failure kind from the STATUS extra, so setStatus must run before this;
     * file name and playlist id are added only when known.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent i = new Intent();
        i.setAction(ACTION_PREFIX + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            i.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            i.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During SAVING a pending or running file task is not marked cancelled; the builder is
        // cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (fileTask != null && (fileTask.isPending() || fileTask.isRunning())) {
                fileTask.state = Playlist.PlaylistFileTask.State.CANCELLED;
            }
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before validation, so a missing name ends as ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME");
                // This default applies only when the extra is absent.
                final long maxAgeMS = intent.getLongExtra("com.fensaza.threedeesound.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                final Playlist p = loadPlaylist(fileName, maxAgeMS);
                // Checked after loadPlaylist because a cancelled task makes it return null without
                // a status; this reports CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED. builder
                // is whatever an earlier EXPAND on this instance left.
                if (cancelled || (fileTask != null && fileTask.isCancelled()) || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (p != null) {
                    if (p != null) {
                        final Intent i = new Intent();
                        i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // lastPlaylist is replaced before the broadcast, so a receiver calling
                        // getLastPlaylist gets the new playlist.
                        lastPlaylist = p;
                        i.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME", fileName);
                        i.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.PLAYLIST_ID", p.id);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    final Intent i = new Intent();
                    i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // status is whatever loadPlaylist left, such as NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    i.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.STATUS", status.name());
                    i.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(i);
                }
            } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist p = lastPlaylist;
                if (p != null) {
                    final String playlistId = p.id;

                    // Each of the four ids must name a string-array resource; getStringArray
                    // throws Resources.NotFoundException for one that does not, the default 0
                    // included.
                    final int filesResId = intent.getIntExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.fensaza.threedeesound.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.fensaza.threedeesound.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.fensaza.threedeesound.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a non-empty name; a null name passes this test and
                    // savePlaylist later rejects it as ERROR_SAVING.
                    final boolean save = !"".equals(fileName) && intent.getBooleanExtra("com.fensaza.threedeesound.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expanded = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else if (p != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The builder is kept in the field so a CANCEL can reach it while
                            // addTracks and build run; it receives the source playlist's folder,
                            // prefix and defaults.
                            builder = new Playlist.PlaylistBuilder(p.id, p.name);
                            if (builder != null) {
                                final String[] filesArr = res.getStringArray(filesResId);
                                final String[] titleArr = res.getStringArray(titlesResId);
                                final String[] descriptionArr = res.getStringArray(descriptionsResId);
                                final String[] trackTypesArr = res.getStringArray(trackTypesResId);
                                builder.folder = p.folder;
                                builder.trackPathPrefix = p.trackPathPrefix;
                                builder.trackDefaultId = p.trackDefaultId;
                                builder.defaultType = p.defaultType;
                                builder.defaultLevel = p.defaultLevel;
                                expanded = builder.addTracks(filesArr, titleArr, descriptionArr, trackTypesArr).build();
                            }
                        }
                    }
                    // A cancel during building is reported as CANCELLED_EXPANDING even if build
                    // returned a playlist.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then lastPlaylist is replaced and
                        // PLAYLIST_EXPANDED sent; saving comes last, so its broadcasts follow.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            final Intent i = new Intent();
                            i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = expanded;
                            i.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        if (save) {
                            savePlaylist(expanded, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded or set yet, so there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // lastPlaylist may be null here; savePlaylist turns that into ERROR_SAVING.
                savePlaylist(lastPlaylist, intent.getStringExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME"));
            } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while onHandleIntent is still busy with earlier work; the queued CANCEL intent
        // itself does nothing.
        if (intent != null && (ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (fileTask != null) {
                fileTask.state = Playlist.PlaylistFileTask.State.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(final Playlist p, final String fileName) {
        // A missing playlist or file name fails before any task is created.
        if (p == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing fileTask with the save task, while status is SAVING, keeps onDestroy from
        // marking this write cancelled.
        if ((fileTask = new Playlist.PlaylistFileTask(p)) != null) {
            try {
                fileTask.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                final Intent i = new Intent();
                i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(i);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(final Playlist p) {
        // Lets other code seed the playlist that a later EXPAND or SAVE will use.
        lastPlaylist = p;
    }

    /**
     * These helpers reflect the last stored status, not whether the service is actually running.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
