/*
 * IntentService that loads, expands and saves a playlist on its worker thread, chosen by the
 * intent's action in onHandleIntent. Each step records progress through setStatus, which also
 * writes the status to shared preferences so the static helpers such as isLoadingOrExpanding can
 * read it without an instance. Results go out as local broadcasts and, for load and expand,
 * through AudioService callbacks. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE work on, so a LOAD or setCurrentPlaylist must come first.
 * A CANCEL action is handled in onStartCommand, which marks any active loader and expander
 * cancelled.
 */
package com.fensaza.threedeesound;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 * </p>
 */
public class Audio484694_PlaylistManager extends IntentService {
	/**
	 * Action, broadcast and preference-file names use prefix, while extra keys use the different
	 * extraPrefix, so a sender must build each with the matching one.
	 */
	private static final String prefix = "com.fensaza.threedeesound.Audio484694.PlaylistManager";
	private static final String extraPrefix = "com.fensaza.threedeesound.PlaylistManager";

	/**
	 * Static, so it is shared by every instance; set by setCurrentPlaylist and the two send
	 * methods, read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcaster;
	/**
	 * In-memory copy of the last status; broadcastError and the PLAYLIST_NOT_LOADED broadcast read
	 * it for their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written in onStartCommand on the main thread and read on the worker thread; it is never set
	 * back to false, so later LOAD or EXPAND requests in the same instance report as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so onStartCommand and onDestroy can cancel whatever task the worker is
	 * running.
	 */
	private volatile Playlist.PlaylistFileTask playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	public Audio484694_PlaylistManager() {
		super("Audio484694_PlaylistManager");
	}

	/**
	 * A max age of 0 accepts any file age; the one-day default in onHandleIntent applies only when
	 * the extra is absent.
	 */
	static Intent createLoadIntent(final Context context,
		final String filePath) {
		final Intent loadIntent = new Intent(prefix + ".action.LOAD", null,
				context, Audio484694_PlaylistManager.class);
		loadIntent.putExtra(extraPrefix + ".extra.FILENAME", filePath);
		loadIntent.putExtra(extraPrefix + ".extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	/**
	 * Returns a playlist only on the FRESH path; cancellation, failure, staleness, a missing file
	 * or an IO error all return null, with the status set to tell them apart.
	 */
	private Playlist loadPlaylist(final String filePath, final long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFileTask();
		if (playlistLoader != null) {
			try {
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filePath);
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					if (playlistLoader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Example: now 100000 and lastModified 40000 give an age of 60000, accepted under
				// a one-day limit; a negative age, meaning a modification time in the future, also
				// counts as stale.
				final long fileAge = now - playlistLoader.lastModified;
				// a max age of zero or less accepts a playlist of any age
				if(maxAgeMillis > 0 && (fileAge < 0 ||
					fileAge > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistLoader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status; valueOf throws IllegalArgumentException if the stored string is
	 * not a PlaylistStatus constant name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				prefix, 0);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString(
				"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Callers append names such as action.LOAD or broadcast.ERROR to build the strings this
	 * service matches.
	 */
	public static String getActionPrefix() {
		return prefix + ".";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty path gives ERROR_SAVING and an error broadcast; success
	 * gives SAVED and a PLAYLIST_SAVED broadcast carrying the path.
	 */
	private void savePlaylist(final Playlist playlist,
		final String filePath) {
		if(playlist == null || filePath == null || "".equals(filePath)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader with a save task; onDestroy leaves it alone while the status is
		// SAVING.
		playlistLoader = new Playlist.PlaylistFileTask(playlist);
		if(playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filePath);
			setStatus(PlaylistStatus.SAVED);
			final Intent localIntent = new Intent();
			localIntent.setAction(prefix +
				".broadcast.PLAYLIST_SAVED");
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			localIntent.putExtra(extraPrefix + ".extra.FILENAME", filePath);
			localBroadcaster.sendBroadcast(localIntent);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
		}
	}

	/**
	 * commit writes synchronously, so the preference holds the new status before the worker moves
	 * on and the static readers see it.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(
				prefix, 0);
		if (prefs == null) {
			return;
		}
		final SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putString("STATUS", status.name());
			editor.commit();
		}
	}

	/**
	 * The STATUS extra comes from the current status field, so each caller sets the status first.
	 */
	private void broadcastError(final String filePath, final String playlistId) {
		final Intent localIntent = new Intent();
		localIntent.setAction(prefix +
			".broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(extraPrefix + ".extra.STATUS", status.name());
		if(filePath != null) {
			localIntent.putExtra(extraPrefix + ".extra.FILENAME", filePath);
		}
		if(playlistId != null) {
			localIntent.putExtra(extraPrefix + ".extra.PLAYLIST_ID", playlistId);
		}
		localBroadcaster.sendBroadcast(localIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so any component with a context can query progress.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.LOADING ||
			currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.SAVING ||
			currentStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method relies on this being set before onHandleIntent runs.
		localBroadcaster =
			LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is not marked cancelled, but a pending or running expansion always is.
		if(status != PlaylistStatus.SAVING && playlistLoader != null) {
			if(playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistFileTask.State.CANCELLED;
			}
		}
		if(playlistExpander != null && (playlistExpander.isPending() ||
			playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process. Only one Intent is processed at a time,
	 * but the processing happens on a worker thread that runs independently from other application logic. So, if this
	 * code takes a long time, it will hold up other requests to the same IntentService, but it will not hold up
	 * anything else.
	 *
	 * @param intent
	 *            The value passed to {@link android.content.Context#startService(Intent)}. This may be null if the
	 *            service is being restarted after its process has gone away; see
	 *            {@link android.app.Service#onStartCommand}
	 *            for details.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((prefix + ".action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filePath = intent
				.getStringExtra(extraPrefix + ".extra.FILENAME");
				 // 24 hours
				final long maxAgeMillis = intent.getLongExtra (extraPrefix +
					".extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if(filePath == null || "".equals(filePath)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filePath, maxAgeMillis);
				// Cancellation overrides the load result, even when a playlist was returned, in
				// which case AudioService.onPlaylistLoaded has already been called.
				if(cancelled || (playlistLoader != null &&
					playlistLoader.isCancelled()) ||
					(playlistExpander != null &&
					playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filePath, null);
					return;
				}
				if(playlist != null) {
					sendPlaylistLoaded(playlist, filePath);
					return;
				}
				// Reached for STALE, NOT_FOUND or ERROR_LOADING; receivers tell these apart by the
				// STATUS extra.
				final Intent localIntent = new Intent();
				localIntent.setAction(prefix +
					".broadcast.PLAYLIST_NOT_LOADED");
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(extraPrefix + ".extra.STATUS", status.name());
				localIntent.putExtra(extraPrefix + ".extra.FILENAME", filePath);
				localBroadcaster.sendBroadcast(localIntent);
			} else if ((prefix + ".action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if(playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				// The four array resource IDs default to 0 and are passed straight to
				// getStringArray, so the sender must supply all of them.
				final int filesResId = intent
				.getIntExtra(extraPrefix +
					".extra.FILES_RES_ID", 0);
				final int titlesResId = intent
				.getIntExtra(extraPrefix +
					".extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent
				.getIntExtra(extraPrefix +
					".extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent
				.getIntExtra(extraPrefix +
					".extra.TRACK_TYPES_RES_ID", 0);
				final String filePath = intent
				.getStringExtra(extraPrefix +
					".extra.FILENAME");
				// A null path passes this test when the flag is set, and savePlaylist then reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = false;
				if (!"".equals(filePath) && intent.getBooleanExtra(extraPrefix +
					".extra.SAVE_AFTER_EXPANDING", false)) {
					saveAfterExpanding = true;
				}
				Playlist expanded = null;
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					final Resources res = getResources();
					if(res != null) {
						// The builder takes the id and name, copies the remaining metadata from
						// the current playlist, then adds tracks from the four parallel arrays.
						playlistExpander =
							new Playlist.PlaylistBuilder(playlist.id,
							playlist.name);
						if(playlistExpander != null) {
							final String[] files = res
							.getStringArray(filesResId);
							final String[] titles = res
							.getStringArray(titlesResId);
							final String[] descriptions = res
							.
								getStringArray(descriptionsResId);
							final String[] trackTypes = res
							.getStringArray(trackTypesResId);
							final Playlist.PlaylistBuilder expander = playlistExpander;
							expander.folder = playlist.folder;
							expander.description = playlist.description;
							expander.version = playlist.version;
							expander.author = playlist.author;
							expander.created = playlist.created;
							expanded =
							expander.addTracks(files, titles,
								descriptions,
								trackTypes).build();
						}
					}
				}
				// Checked after building, because cancel can arrive from onStartCommand or
				// onDestroy while tracks are being added.
				if(playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				// The broadcast also replaces currentPlaylist with the expanded one; a following
				// save moves the status on from EXPANDED to SAVED or ERROR_SAVING.
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);
					sendPlaylistExpanded(expanded);
					if(saveAfterExpanding) {
						savePlaylist(expanded, filePath);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ((prefix + ".action.SAVE").equals(action)) {
				// Saves whatever currentPlaylist holds at the time this intent is handled.
				setStatus(PlaylistStatus.SAVING);
				final String filePath = intent
				.getStringExtra(extraPrefix + ".extra.FILENAME");
				savePlaylist(currentPlaylist, filePath);
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL reaches work already in
	 * progress; other actions go straight to the queue, and the CANCEL intent itself is queued but
	 * matches no branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(final Intent intent,
		final int flags, final int startId) {
		if (intent == null ||
			!(prefix + ".action.CANCEL").equals(intent.getAction())) {
			return super.onStartCommand(intent, flags, startId);
		}
		cancelled = true;
		if(playlistLoader != null) {
			playlistLoader.state = Playlist.PlaylistFileTask.State.CANCELLED;
		}
		if(playlistExpander != null) {
			playlistExpander.cancel();
		}
		stopSelf();
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * currentPlaylist is set before the broadcast, so a receiver calling getCurrentPlaylist gets
	 * the new playlist.
	 */
	private void sendPlaylistLoaded(final Playlist playlist,
		final String filePath) {
		if(playlist == null) {
			return;
		}
		final Intent localIntent = new Intent();
		localIntent.setAction(prefix +
			".broadcast.PLAYLIST_LOADED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		localIntent.putExtra(extraPrefix +
			".extra.FILENAME",
			filePath);
		localIntent.putExtra(extraPrefix +
			".extra.PLAYLIST_ID",
			playlist.id);
		localBroadcaster.sendBroadcast(localIntent);
	}

	private void sendPlaylistExpanded(final Playlist playlist) {
		if(playlist == null) {
			return;
		}
		final Intent localIntent = new Intent();
		localIntent.setAction(prefix +
			".broadcast.PLAYLIST_EXPANDED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		localIntent.putExtra(extraPrefix +
			".extra.PLAYLIST_ID",
			playlist.id);
		localBroadcaster.sendBroadcast(localIntent);
	}
}
