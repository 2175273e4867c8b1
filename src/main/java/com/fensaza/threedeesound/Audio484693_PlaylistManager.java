/*
 * Runs playlist load, expand, save and cancel requests as an IntentService. onHandleIntent takes
 * queued intents one at a time on a worker thread, while onStartCommand sees each intent first on
 * the main thread; that is how a CANCEL reaches work already running. Every status change goes
 * through setStatus, which keeps the volatile field and a private shared preferences entry in
 * step, so the static is* helpers can read progress from any context. Outcomes go out as local
 * broadcasts, and the loaded or expanded playlist is kept in a static field for later EXPAND and
 * SAVE requests in the same process.
 */
package com.fensaza.threedeesound;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio484693_PlaylistManager extends IntentService {
    /**
     * In-memory copy of the last status passed to setStatus; volatile because onDestroy reads it
     * on the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so later loads and expands handled
     * by this instance also end as cancelled once they reach their cancel checks.
     */
    private volatile boolean cancelled;
    /**
     * File task of the latest load or save, kept in a field so onDestroy and onStartCommand can
     * mark it cancelled from the main thread; the builder below is held for the same reason.
     */
    private volatile Playlist.PlaylistFileTask loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static, so it outlives service instances; set after a successful load or expand and read by
     * EXPAND and SAVE.
     */
    private static Playlist currentPlaylist; // per current process
    private LocalBroadcastManager broadcastManager;

    public Audio484693_PlaylistManager() {
        super("Audio484693_PlaylistManager");
    }

    /**
     * The trailing dot is dropped to name the preferences file, giving
     * com.fensaza.threedeesound.Audio484693.PlaylistManager, so action names and the file share
     * one root.
     */
    public static String getActionPrefix() {
        return "com.fensaza.threedeesound.Audio484693.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio484693_PlaylistManager.class);
        // The extra keys use a prefix without the Audio484693 segment, unlike the action name.
        intent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which applies only above
        // zero; an intent without this extra gets 86400000 ms, one day.
        intent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null unless the playlist was built. In that case status is STALE, NOT_FOUND or
     * ERROR_LOADING. It stays at the caller's LOADING when the loader reports a cancel, and is
     * ERROR_LOADING when it reports an error without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        long currentTime;
        Playlist playlistToReturn = null;
        // Stored in the field before loading so a cancel arriving on the main thread can set its
        // state while load runs.
        loader = new Playlist.PlaylistFileTask();
        PlaylistStatus statusToSet = null;
        if (loader != null) {
            try {
                currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (this.loader.isFailed()) {
                    statusToSet = PlaylistStatus.ERROR_LOADING;
                } else if (!this.loader.isCancelled()) {
                    // Age of the file in ms; for example time 1,000,000 and lastModified 400,000
                    // give 600,000, fresh under the one day default, while a negative age, a file
                    // dated in the future, counts as stale.
                    long lastPlaylistModificationTime = currentTime - this.loader.lastModified;
                    if (maxAgeMillis > 0L && (lastPlaylistModificationTime < 0L || lastPlaylistModificationTime > maxAgeMillis)) {
                        statusToSet = PlaylistStatus.STALE;
                    } else {
                        playlistToReturn = this.loader.toPlaylist(this);
                        // FRESH is set here directly and statusToSet stays null, so the final
                        // check below does not overwrite it.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlistToReturn);
                    }
                }
            } catch (FileNotFoundException e) {
                statusToSet = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                statusToSet = PlaylistStatus.ERROR_LOADING;
            }
        }
        if (statusToSet != null) {
            setStatus(statusToSet);
        }
        return playlistToReturn;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus statusToReturn = PlaylistStatus.UNKNOWN;
        // Same file and key that setStatus writes; a missing key yields UNKNOWN, and a stored
        // string that is not an enum name makes valueOf throw IllegalArgumentException.
        SharedPreferences sharedPreferences = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                statusToReturn = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return statusToReturn;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio484693_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // No playlist, or a null or empty name, fails at once without creating a file task.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The new task replaces the loader field, so onDestroy sees this save task; it leaves
            // the task alone while status is SAVING.
            loader = new Playlist.PlaylistFileTask(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a readStatus from another component right after
                // sees the new value; the field is updated first.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers set the status before broadcasting the error.
        broadcastIntent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // These helpers read the persisted status rather than a live instance, so they answer even
        // when no service is running and give the last value written.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every branch of onHandleIntent may
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left untouched, so a save in progress is not marked
        // cancelled on destroy.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistFileTask.State.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread one intent at a time, so LOAD, EXPAND and SAVE
        // never overlap within this service.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.fensaza.threedeesound.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel takes precedence over a built playlist: status becomes
                    // CANCELLED_LOADING and the current playlist is not replaced.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers can fetch the playlist with
                        // getCurrentPlaylist.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                // EXPAND works on the playlist from an earlier load or expand in this process;
                // without one it ends in ERROR_EXPANDING.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlist.id;
                    // Each id must name a string array; a missing extra gives 0, which
                    // getStringArray cannot resolve, so it throws Resources.NotFoundException,
                    // which no catch here handles.
                    int filesResId = intent.getIntExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.fensaza.threedeesound.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.fensaza.threedeesound.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.fensaza.threedeesound.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test: with the flag true, savePlaylist then sets
                    // ERROR_SAVING. Only an empty string turns saving off.
                    boolean saveAfterExpanding =  !"".equals(filename) && intent.getBooleanExtra("com.fensaza.threedeesound.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The builder starts from the current playlist's id and name, and its
                            // other metadata is copied below so the expanded playlist keeps it.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.folder = playlist.folder;
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.language = playlist.language;
                                expander.version = playlist.version;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A builder cancelled during addTracks or build wins over any result it
                    // returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs in this same worker call, so status moves from EXPANDED to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist, savePlaylist replaces SAVING with ERROR_SAVING and
                // broadcasts the error.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancellation dealt with in onStartCommand(Intent, int, int)
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // The loader's state field is set directly rather than through a method, as
                // onDestroy also does.
                loader.state = Playlist.PlaylistFileTask.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf asks the service to stop, which leads to onDestroy and its own cancel
            // checks.
            stopSelf();
        }
        // The CANCEL intent is still passed to super, so it is queued and later reaches
        // onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
