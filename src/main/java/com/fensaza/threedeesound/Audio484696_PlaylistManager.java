/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as an app-local broadcast. It also writes its current status to shared
 * preferences, so other components can poll it through readStatus and the is… helpers without
 * holding a service instance. A load reads a file through a PlaylistFileTask and rejects it if it
 * is older than a maximum age. Loaded and expanded playlists are kept in the static lastPlaylist,
 * which later expand and save requests work on. A cancel request is handled in onStartCommand on
 * the main thread, so it can flag the loader or expander the worker is busy with instead of
 * waiting in the queue.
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

public class Audio484696_PlaylistManager extends IntentService {
	/**
	 * Set in onCreate; every result and error broadcast goes through it, so receivers must
	 * register with the same LocalBroadcastManager.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Prefix shared by the action and broadcast names; getActionPrefix exposes it so receivers can
	 * match all of them.
	 */
	private static final String ACTION_BASE = "com.fensaza.threedeesound.Audio484696.PlaylistManager.";
	public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	
	public static final String BROADCAST_ERROR = ACTION_BASE
			+ "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE
			+ "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE
			+ "broadcast.PLAYLIST_SAVED";
	
	/**
	 * File and key where setStatus stores the status enum name and readStatus reads it back.
	 */
	public static final String PREFS_NAME = "com.fensaza.threedeesound.Audio484696.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";
	
	public static final String EXTRA_FILENAME = "com.fensaza.threedeesound.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.fensaza.threedeesound.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.fensaza.threedeesound.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.fensaza.threedeesound.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fensaza.threedeesound.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fensaza.threedeesound.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fensaza.threedeesound.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.fensaza.threedeesound.PlaylistManager.extra.STATUS";
	
	/**
	 * Mirrored to preferences by setStatus; broadcastError and broadcastPlaylistNotLoaded copy its
	 * name into EXTRA_STATUS, so it must be set before those broadcasts are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance; broadcastPlaylistLoaded,
	 * broadcastPlaylistExpanded and setLastPlaylist write it, and the expand and save actions read
	 * it.
	 */
	private static Playlist lastPlaylist;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them on the main thread; loader is reused for both reading and saving.
	 */
	private volatile Playlist.PlaylistFileTask loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Set only by ACTION_CANCEL and never cleared in this instance, so every later load or expand
	 * in the same instance reports a cancelled status.
	 */
	private volatile boolean cancelled;
	
	public Audio484696_PlaylistManager() {
		super("Audio484696_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // A save in progress is left to finish. A pending or running read is marked cancelled by
        // writing its state directly, and the expander through cancel().
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistFileTask.State.CANCELLED;
            }
        }
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs before the intent is queued, so a cancel reaches a busy worker at once; the
		// cancel intent is still passed to super and queued, where onHandleIntent ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFileTask.State.CANCELLED;
                }
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				handleActionLoad(intent);
			} else if (ACTION_EXPAND.equals(action)) {
				handleActionExpand(intent);
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever lastPlaylist holds; if it is null, savePlaylist stores
				// ERROR_SAVING and sends an error broadcast.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(lastPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
	 * whatever its modification time; an intent without this extra gets 86400000 ms (24 h).
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(
                Audio484696_PlaylistManager.ACTION_LOAD, null, context,
				Audio484696_PlaylistManager.class);
		intent.putExtra(Audio484696_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}
	
	private void handleActionLoad(Intent intent) {

        // Stored first so that isLoadingOrExpanding is true for the whole file read.
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillis = intent.getLongExtra(
                "com.fensaza.threedeesound.PlaylistManager.extra.MAX_AGE_MILLISECS",
                86400000L);
        if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }
        Playlist p = loadPlaylist(filename, maxAgeMillis);
        // A cancel flag on the service or on either task wins even when p is non-null, so the
        // loaded playlist is not broadcast, although loadPlaylist may already have passed it to
        // AudioService.
        if (cancelled || (loader != null && loader.isCancelled())
                || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
        } else if (p != null) {
            broadcastPlaylistLoaded(filename, p);
        } else {
            // Reached when the read was not cancelled but gave nothing; the broadcast carries the
            // status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
            broadcastPlaylistNotLoaded(filename);
        }
	}

	private void handleActionExpand(Intent intent) {
        setStatus(PlaylistStatus.EXPANDING);
        // Local snapshot, so a concurrent setLastPlaylist cannot change which playlist is copied
        // and extended.
        final Playlist lastP = lastPlaylist;
        Playlist expandedP = null;
        String lastPId = null;
        if (lastP != null) {
            lastPId = lastP.id;
            // Missing resource-id extras default to 0 and are passed to getStringArray as they
            // are.
            final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                    0);
            final int descriptions_res_id = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int track_types_res_id = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID, 0);
            final String newFilename = intent.getStringExtra(EXTRA_FILENAME);
            boolean save = false;
            // A null filename also passes this test, because "".equals(null) is false;
            // savePlaylist then rejects it with ERROR_SAVING.
            if (!"".equals(newFilename)) {
                save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            // Checked before any resources are read, so a cancel that arrived earlier skips the
            // build entirely.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, lastP.id);
                return;
            } else if (lastP != null) {
                final Resources res = getResources();
                if (res != null) {
                    // The builder starts from the old id and name, copies the folder, album art
                    // URI and bitmaps, then appends tracks from four parallel string arrays.
                    expander = new Playlist.PlaylistBuilder(lastP.id, lastP.name);
                    if (expander != null) {
                        final String[] uris = res.getStringArray(files_res_id);
                        final String[] titles = res
                                .getStringArray(titles_res_id);
                        final String[] descriptions = res
                                .getStringArray(descriptions_res_id);
                        final String[] track_types = res
                                .getStringArray(track_types_res_id);
                        final Playlist.PlaylistBuilder builder = expander;
                        builder.folder = lastP.folder;
                        builder.albumArtUri = lastP.albumArtUri;
                        builder.imageBitmap = lastP.imageBitmap;
                        builder.trackTypeIconBitmap = lastP.trackTypeIconBitmap;
                        builder.smallImageBitmap = lastP.smallImageBitmap;
                        expandedP = builder
                                .addTracks(uris, titles, descriptions,
                                        track_types).build();
                    }
                }
            }
            // On success the status becomes EXPANDED, and AudioService is told before the
            // broadcast replaces lastPlaylist. The optional save then moves the status on to
            // SAVING and then SAVED or ERROR_SAVING.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, lastP.id);
            } else if (expandedP != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedP);
                broadcastPlaylistExpanded(expandedP);
                if (save) {
                    savePlaylist(expandedP, newFilename);
                }
            } else {
                // Reached when getResources returned null or the build gave no playlist; the error
                // still carries the old playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, lastPId);
            }
        } else {
            // There is no playlist to expand, so the error has neither a filename nor an id.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
        }
	}

	/**
	 * Returns null when the read is cancelled or failed, or the file is stale, missing or
	 * unreadable. A cancelled read leaves the status as LOADING; a failed one stores
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		try {
			loader = new Playlist.PlaylistFileTask();
			if (loader != null) {
				// Taken before the read, so the age is measured from when the request started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					// nothing loaded
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: with maxAgeMillis 86400000 and a file modified 90000000 ms before
					// now, the age is over the limit, so the result is STALE. A negative age (a
					// modification time in the future) is also stale, and maxAgeMillis <= 0 skips
					// the check.
					long lastModifiedMillis = loader.lastModified;
					long ageMillis = now - lastModifiedMillis;
					if (maxAgeMillis > 0
							&& (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						p = null;
					} else {
						// AudioService is notified here, before handleActionLoad checks for
						// cancellation and broadcasts.
						p = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
				}
			}
		} catch (FileNotFoundException e) {
			// This catch must stay above the IOException catch because FileNotFoundException is
			// its subclass.
			p = null;
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			p = null;
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return p;
	}

	private void savePlaylist(Playlist p, String filename) {
		// The SAVING status in the next statement also stops onDestroy from cancelling loader
		// while it writes.
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces any earlier read task; a later cancel then marks this save task instead.
		loader = new Playlist.PlaylistFileTask(p);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Stays UNKNOWN when nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so a readStatus from another component right after this
		// sees the new value.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * These read the stored status, not the field, so they work from any context, even while no
	 * service instance exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || (status == PlaylistStatus.EXPANDING));
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static void setLastPlaylist(Playlist p) {
		lastPlaylist = p;
	}

	private void broadcastPlaylistLoaded(String filename, Playlist p) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (p != null) {
			// Set before sending, so a receiver that calls getLastPlaylist gets this playlist.
			lastPlaylist = p;
		}
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (p != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist p) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (p != null) {
			// Same ordering as in broadcastPlaylistLoaded: lastPlaylist is updated before
			// receivers run.
			lastPlaylist = p;
		}
		if (p != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlist_id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		// Null values are left out, so receivers must allow for either extra being missing.
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
