/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to the app through local broadcasts. A LOAD reads a file through a
 * PlaylistFileTask and keeps the result in a static field. An EXPAND rebuilds that held playlist
 * with tracks from four string-array resources and may then save it, and a SAVE writes the held
 * playlist to a file. Each step writes its PlaylistStatus both to a field and to shared
 * preferences, so other components can query progress through the static readers without binding.
 * CANCEL is handled on the main thread by marking the current loader or builder, and the worker
 * checks that once loading or building returns.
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
 * Requests queued by startService run in arrival order on one worker thread, while onStartCommand
 * runs on the main thread before queuing, which is how CANCEL can reach a LOAD or EXPAND that is
 * still running.
 */
public class Audio484700_PlaylistManager extends IntentService {
	
	/**
	 * Written by LOAD and EXPAND, read by EXPAND and SAVE; being static, it outlives this service
	 * instance, so a later request handled by a new instance still sees the last playlist.
	 */
	private static Playlist loadedPlaylist; // static so it is shared across the whole app

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and must see the task
	 * the worker last stored; SAVE also reuses this field for its writer task.
	 */
	private volatile Playlist.PlaylistFileTask loader; // for cancelling IO
	private volatile Playlist.PlaylistBuilder expander;  // for cancelling expansion
	/**
	 * Set only by CANCEL and never cleared, so every later LOAD or EXPAND handled by this instance
	 * reports as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last persisted status; onDestroy reads it to spare a save, and error broadcasts
	 * carry its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio484700_PlaylistManager() {
		super("Audio484700_PlaylistManager");
	}

	/* ACTION PREFIXES */
	
	public static String getActionPrefix() {
		// Matches the start of every action and broadcast name below, but not the extra keys,
		// which use a different prefix.
		return "com.fensaza.threedeesound.Audio484700.PlaylistManager.";
	}

	
	/* STATIC FUNCTIONS */

	static boolean isExpanding(ContextWrapper wrapper) {
		// Uses the persisted status, so it works without the service instance; a request still
		// waiting in the queue has not changed it yet.
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.fensaza.threedeesound.Audio484700.PlaylistManager.action.LOAD", null, context,
                Audio484700_PlaylistManager.class);		
		intent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME", filename);
		// Without this, onHandleIntent defaults the max age to one day.
		intent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // 0 disables the max age check
		return intent;
	}
	

	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences secretPrefs = wrapper
				.getSharedPreferences("com.fensaza.threedeesound.Audio484700.PlaylistManager", Context.MODE_PRIVATE);
		// Returns UNKNOWN when nothing is stored yet; valueOf throws IllegalArgumentException if
		// the stored string is not a PlaylistStatus name.
		if (secretPrefs != null)
			if (secretPrefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(secretPrefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Lets other code install a playlist for a later EXPAND or SAVE without a LOAD.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	
	/* LIFECYCLE METHODS */
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast below depends on this, and a service Context is usable only from
		// onCreate on.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * During SAVE the loader field holds the writer task, which the status check leaves running.
	 */
	@Override
	public void onDestroy() {
		// cancel anything going on in background if service is killed for any reason
		// but not if a save is underway; it's important to not corrupt the
		// playlist file
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state
					= Playlist.PlaylistFileTask.State.CANCELLED;
		// Unlike the loader, the builder is cancelled whatever the status.
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// The CANCEL intent is still queued by super.onStartCommand and later ignored by
			// onHandleIntent.
			if ("com.fensaza.threedeesound.Audio484700.PlaylistManager.action.CANCEL".equals(action)) { // if the requested action is cancel
				cancelled = true;
				// to cancel the load, try to stop any file loading
				if (loader != null)
                    loader.state = Playlist.PlaylistFileTask.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				// stopSelf without a start id stops the service without waiting for requests still
				// queued.
				this.stopSelf(); // ask Android to stop the Service
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fensaza.threedeesound.Audio484700.PlaylistManager.action.LOAD".equals(action)) {
				// Written before the filename check, so readers briefly see LOADING even for a
				// request that then fails.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME");
				// A request without this extra uses 86400000 ms: a file modified 25 hours ago has
				// age 90000000 and is rejected as STALE.
				final long maxAge = intent.getLongExtra("com.fensaza.threedeesound.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked after loading returns because CANCEL may arrive meanwhile; expander
				// still holds any earlier EXPAND's builder, and its cancelled state counts here
				// too.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							// loadedPlaylist is set before sending, so a receiver calling
							// getLoadedPlaylist gets this playlist.
							Intent broadcast = new Intent();
							broadcast.setAction("com.fensaza.threedeesound.Audio484700.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist; // static for global access
							broadcast.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// Reached after loadPlaylist set ERROR_LOADING, STALE or NOT_FOUND;
						// receivers tell these apart by the STATUS extra.
						Intent broadcast = new Intent();
						broadcast.setAction("com.fensaza.threedeesound.Audio484700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} // if not cancelled
			} else if ("com.fensaza.threedeesound.Audio484700.PlaylistManager.action.EXPAND".equals(action)) {
				//EXPAND PLAYLIST
				setStatus(PlaylistStatus.EXPANDING);
				// The loaded playlist is the one expanded.
				final Playlist sourcePlaylist = loadedPlaylist;
				Playlist playlist = sourcePlaylist;
				final String playlistId;
				if (playlist != null) {
					playlistId = playlist.id;
					
					int filesResId = 0;
					int titlesResId = 0;
					int descriptionsResId = 0;
					int trackTypesResId = 0;
					// A missing id extra stays 0, and getStringArray(0) throws
					// Resources.NotFoundException, which nothing here catches.
					filesResId = intent.getIntExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.fensaza.threedeesound.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.fensaza.threedeesound.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.fensaza.threedeesound.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				
					final String filename = intent.getStringExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME");
					// A null filename makes this true when the flag is set; savePlaylist then
					// rejects it and reports ERROR_SAVING.
					final boolean saveToFile = (!"".equals(filename)
							&& intent.getBooleanExtra("com.fensaza.threedeesound.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false));

					// A CANCEL that came before this request started skips the build entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Replaces any earlier builder in the field so a CANCEL from now
								// on reaches this build; id and name go through the constructor,
								// the rest by assignment below.
								expander = new Playlist.PlaylistBuilder(
										playlist.id, playlist.name);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources
											.getStringArray(descriptionsResId);
									String[] trackTypes = resources
											.getStringArray(trackTypesResId);

									expander.folder = playlist.folder;
									expander.description = playlist.description;
									expander.category = playlist.category;
									expander.source = playlist.source;
									expander.options = playlist.options;

									playlist = expander.addTracks(files, titles,
											descriptions, trackTypes).build();
								} else {
									playlist = null;
								}
							} else {
								playlist = null;
							}
						}
					}
					// Tested before the null check so a cancelled build is reported as cancelled
					// whatever it returned, and loadedPlaylist keeps the source playlist.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService hears of the new playlist before the broadcast and before
						// loadedPlaylist changes.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.fensaza.threedeesound.Audio484700.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist; // static for global access
							broadcast.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Runs after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED
						// first and then PLAYLIST_SAVED or ERROR, and status moves on from
						// EXPANDED to SAVING.
						if (saveToFile)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No playlist is held, so the error carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.fensaza.threedeesound.Audio484700.PlaylistManager.action.SAVE".equals(action)) {
				//SAVE PLAYLIST
				setStatus(PlaylistStatus.SAVING);
				// If nothing is loaded, savePlaylist receives null and reports ERROR_SAVING.
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.fensaza.threedeesound.Audio484700.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}

		}
	}

	
	/* PRIVATE FUNCTIONS */
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Stored in the field before load runs so the main thread can mark it cancelled during the
		// load.
		loader = new Playlist.PlaylistFileTask();
		if (loader != null) {
			try {
				// Taken before loading, so a lastModified later than now gives a negative age,
				// which counts as STALE when maxAge is positive.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// if the loading was cancelled, then disregard the result.
				if (loader.isCancelled()) {
					playlist = null;
				} else {
					if (loader.isFailed()) {
						playlist = null;
						setStatus(PlaylistStatus.ERROR_LOADING);
					} else {
						// With maxAge 86400000, a file last modified two hours before now has age
						// 7200000 and passes; maxAge 0 skips the check.
						long playlistAge = now - loader.lastModified;
						if (maxAge > 0
								&& (playlistAge < 0 || playlistAge > maxAge)) {
							// playlist is too old to be trusted
							playlist = null;
							setStatus(PlaylistStatus.STALE);
						} else {
							playlist = loader.toPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// Called before onHandleIntent checks for cancellation, so
							// AudioService is notified even if a CANCEL arriving afterwards makes
							// the load report as cancelled.
							AudioService.onPlaylistLoaded(playlist);
						}
					}
				}
			} catch (FileNotFoundException fnfe) {
				// This catch must come before the IOException one, since FileNotFoundException is
				// a subclass; a missing file thus gets NOT_FOUND rather than ERROR_LOADING.
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} // loader != null
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename falls through to ERROR_SAVING without
		// touching any file.
		if (playlist != null && (filename != null && !"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Reusing the loader field lets CANCEL still mark this task, while onDestroy spares it
			// because status is SAVING.
			loader = new Playlist.PlaylistFileTask(playlist); // not for loading, for writing to file
			if (loader == null)
				return;

			try {
				loader.save(this, filename); 
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.fensaza.threedeesound.Audio484700.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);
				// Success returns here to skip the error report; an IOException falls through to
				// ERROR_SAVING.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);		
	}

	/**
	 * The field is updated first, then persisted; commit writes synchronously on the worker
	 * thread, so readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences secretPrefs = getSharedPreferences(
				"com.fensaza.threedeesound.Audio484700.PlaylistManager", Context.MODE_PRIVATE);
		if (secretPrefs != null) {
			SharedPreferences.Editor secretEditor = secretPrefs.edit();
			if (secretEditor != null) {
				secretEditor.putString("STATUS", status.name());
				secretEditor.commit();
			}
		}
	}

	/**
	 * Callers pass null for identifiers they lack, and those extras are then left out; the STATUS
	 * extra carries the cause.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.fensaza.threedeesound.Audio484700.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcast.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

}
