/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Cancel requests are caught earlier, in onStartCommand on the main thread, so they can reach a
 * task that is already running. Load reads a file through a Playlist.PlaylistFileTask, checks its
 * age and publishes the result as the static currentPlaylist. Expand rebuilds currentPlaylist from
 * string-array resources with a Playlist.PlaylistBuilder and can then save it, and save writes
 * currentPlaylist to a file. Each step records a PlaylistStatus both in a field and in private
 * shared preferences, so the static helpers can query progress from any context, and outcomes go
 * out as local broadcasts.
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

/**
 * An IntentService that loads, expands and saves audio playlists
 * on its worker thread. The current status is kept in the shared
 * preferences and reported through local broadcasts.
 */
public class Audio484695_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name is built on this prefix, and getActionPrefix returns it to
	 * other classes.
	 */
	private static final String ACTION_PREFIX = "com.fensaza.threedeesound.Audio484695.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * broadcastError sends this one action for every failure kind (load, expand, cancel and save),
	 * and EXTRA_STATUS tells them apart.
	 */
	private static final String ACTION_PLAYLIST_SAVE_ERROR = ACTION_PREFIX+"broadcast.ERROR";

	/**
	 * Extras use their own prefix, which differs from ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.fensaza.threedeesound.PlaylistManager.extra.";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";

	/**
	 * Name of the private preferences file holding the last status. setStatus writes it and
	 * readStatus reads it back, so the status outlives this service instance.
	 */
	private static final String PLAYLIST_MANAGER_PREFERENCES = "com.fensaza.threedeesound.Audio484695.PlaylistManager";
	private static final String PLAYLIST_MANAGER_PREFERENCES_STATUS = "STATUS";

	/**
	 * Default maximum file age when a load intent has no EXTRA_MAX_AGE_MILLISECS: 24 × 60 × 60 ×
	 * 1000.
	 */
	private static final long ONE_DAY_IN_MILLISECONDS = 86400000L;

	/**
	 * In-memory copy of the persisted status, read by onDestroy and by the broadcasts that carry
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = null;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so getCurrentPlaylist and later service instances see it. A successful load or
	 * expand replaces it, and a save reads it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Set on the main thread by a cancel intent and read on the worker thread. It is never reset,
	 * so it stays set for the rest of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the last file task, which loadPlaylist and savePlaylist each replace; onStartCommand
	 * and onDestroy mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistFileTask loader;
	private volatile Playlist.PlaylistBuilder expander;

	public static String getActionPrefix() { return ACTION_PREFIX; }
	/**
	 * Returns UNKNOWN when nothing is stored. A stored value must be a PlaylistStatus constant
	 * name, which is how setStatus writes it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistManagerPreferences =
            context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (playlistManagerPreferences != null &&
            playlistManagerPreferences.contains(PLAYLIST_MANAGER_PREFERENCES_STATUS))
        {
        	String savedStatus = playlistManagerPreferences.getString(PLAYLIST_MANAGER_PREFERENCES_STATUS,
        			PlaylistStatus.UNKNOWN.name());
        	status = PlaylistStatus.valueOf(savedStatus);
        }
		return status;
	}
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING counts as both loading and saving, because an expand can end with a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so this load accepts a file of any
	 * age; an intent without the extra gets the one-day default instead.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio484695_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio484695_PlaylistManager() {
		super("Audio484695_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must exist before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, unlike onHandleIntent, so a cancel reaches a load or expand
		// still running on the worker thread. The cancel intent is still passed to super, which
		// queues it, and onHandleIntent then ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistFileTask.State.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone; otherwise a pending or running loader
		// is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistFileTask.State.CANCELLED;
		}
		if (expander != null) {
			boolean needsCancelled = (expander.isPending() || expander.isRunning());
			if (needsCancelled) expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						ONE_DAY_IN_MILLISECONDS);
				Playlist loadedPlaylist = null;
				// A null or empty filename fails at once with ERROR_LOADING; an empty string is
				// still put in the broadcast, a null one is not.
				if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
					return;
				}
				loadedPlaylist = loadPlaylist(filename, maxAgeInMilliseconds);
				// Cancellation is checked after loading, so a load interrupted from onStartCommand
				// reports CANCELLED_LOADING even if a playlist came back. loadPlaylist does not
				// set a status on cancel, so this branch does.
				if (cancelled || (loader != null && loader.isCancelled()) ||
	                    (expander != null && expander.isCancelled()))
	            {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
	            }
				else if (loadedPlaylist == null) {
					// Here status holds whatever loadPlaylist recorded last, such as NOT_FOUND or
					// STALE, and it goes out with the filename.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else {
					if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast is sent, so a receiver
                        // that calls getCurrentPlaylist gets the new playlist.
                        currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                        		loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist loaded earlier; without one it fails with
				// ERROR_EXPANDING and neither a filename nor an id.
				Playlist compactPlaylist = currentPlaylist;
				if (compactPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = compactPlaylist.id;
				// A missing resource id defaults to 0.
				int tracksResourceId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				int titlesResourceId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				int descriptionsResourceId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResourceId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test. Example: filename null with the flag true
				// gives saveAfterExpanding true, and savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, compactPlaylist.id);
					return;
				}
				else {
					Resources resources = this.getResources();
					if (resources != null) {
						// The builder starts from the compact playlist's id and name and copies
						// its other fields; the four parallel string arrays supply the tracks.
						expander = new Playlist.PlaylistBuilder(compactPlaylist.id, compactPlaylist.name);
						if (expander != null) {
							String[] tracks = resources.getStringArray(tracksResourceId);
							String[] titles = resources.getStringArray(titlesResourceId);
							String[] descriptions = resources.getStringArray(descriptionsResourceId);
							String[] typesStrings = resources.getStringArray(typesResourceId);
							expander.folder = compactPlaylist.folder;
							expander.title=compactPlaylist.title;
							expander.author=compactPlaylist.author;
							expander.description=compactPlaylist.description;
							expander.version=compactPlaylist.version;
							expandedPlaylist = expander.addTracks(tracks, titles, descriptions, typesStrings).build();
						}
					}
				}
				// The expander may have been cancelled from onStartCommand while it was building.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null) {
					// EXPANDED is recorded before the service is notified and before the
					// broadcast.
					setStatus(PlaylistStatus.EXPANDED);
                    // Called before currentPlaylist is replaced, with the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                        		expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs in this same worker call, so status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whichever playlist is current, loaded or expanded; a null one fails with
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
        }
	}

	/**
	 * Returns null when loading is cancelled, fails or finds the file too old; status records why,
	 * except after a cancel, which the caller records.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFileTask();
		if (loader == null)
			return null;
		try {
	       	// The time is taken before the read, so the age is measured from when the load
	       	// started.
	       	final long now = System.currentTimeMillis();
	       	loader.load(this, filename);
	       	if (loader.isCancelled() || loader.isFailed()) {
	       		if (loader.isFailed()) {
	       			setStatus(PlaylistStatus.ERROR_LOADING);
	       		}
	        	return null;
	        }
	       	long timestampMilliseconds = loader.lastModified;
			long ageInMilliseconds = now - timestampMilliseconds;
			// Only a positive max age triggers the check, and then a future timestamp (negative
			// age) or one past the limit is stale. Example: a limit of 86400000 and a file two
			// days old gives an age of 172800000, so the result is STALE and null.
			boolean acceptable = (maxAgeInMilliseconds > 0
	        			? ageInMilliseconds >= 0
	        			&& ageInMilliseconds <= maxAgeInMilliseconds
	        			: true);
			if (!acceptable)
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.toPlaylist(this);
			// FRESH is set only after the task has produced the playlist.
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
		}
        return playlist;
	}

	/**
	 * Rejects a null playlist or empty filename with ERROR_SAVING before any I/O. Otherwise it
	 * replaces loader with a task wrapping the playlist, so a later cancel or onDestroy acts on
	 * this save task.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistFileTask(playlist);
		if (loader == null)
			return;
		try {
			loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // Announce that the playlist has been saved
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
            // The return skips the error path below, which is reached only after an IOException.
            return;
		} catch (IOException e) {
			e.printStackTrace();
		}
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

	/**
	 * Sends the single error broadcast used for all failures. Callers set status first because its
	 * name goes into EXTRA_STATUS; the filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVE_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The field is updated first, then commit writes synchronously on this thread, so a readStatus
	 * right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences playlistManagerPreferences =
            getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (playlistManagerPreferences != null) {
            SharedPreferences.Editor playlistManagerPreferencesEditor = playlistManagerPreferences.edit();
            if (playlistManagerPreferencesEditor != null) {
            	playlistManagerPreferencesEditor.putString(PLAYLIST_MANAGER_PREFERENCES_STATUS,
            			newStatus.name());
            	playlistManagerPreferencesEditor.commit();
            }
        }
	}
}
