/*
 * Loads, expands and saves playlists on an IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in
 * a field and in private shared preferences, so other components can poll it through readStatus
 * and the is* helpers. LOAD reads a file through a PlaylistFileTask and stores the result in the
 * static currentPlaylist. EXPAND rebuilds currentPlaylist with tracks from string-array resources
 * and may then save it, while SAVE writes currentPlaylist to a file. CANCEL is caught in
 * onStartCommand on the main thread, where it sets a flag and cancels the running tasks while
 * queued work is still pending.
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

public class Audio484698_PlaylistManager extends IntentService {
	
    /**
     * Volatile because the worker thread assigns this field in loadPlaylist and savePlaylist,
     * while onStartCommand and onDestroy read it and mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistFileTask playlistTask;
    private volatile Playlist.PlaylistBuilder expandTask;
    /**
     * Set to true only in onStartCommand and never cleared here, so every later LOAD or EXPAND on
     * this instance reports a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Holds the value of the last updateStatus call; broadcastError and the PLAYLIST_NOT_LOADED
     * reply send its name as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Static so that it outlives individual service instances; LOAD and EXPAND replace it, and
     * setCurrentPlaylist lets other code set it directly.
     */
    private static Playlist currentPlaylist;
    
	public Audio484698_PlaylistManager() {
		super("Audio484698_PlaylistManager");
	}

	/**
	 * Sets the max age to 0, which turns off the staleness check in loadPlaylist; an intent
	 * without this extra gets 86400000 ms (one day) in onHandleIntent.
	 */
	static Intent createLoadIntent(Context c, String playlistFilename) {
		Intent ri = new Intent(getActionPrefix()+"action.LOAD",null,c, Audio484698_PlaylistManager.class );
		ri.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME", playlistFilename);
		ri.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return ri;
	}
	
	// Try to load a playlist from a file
	// Return null if file is too old, if loading was cancelled or failed, if exceptions
	private Playlist loadPlaylist(String objectName, long maxAgeMillisecs) {
		Playlist out = null;
		playlistTask = new Playlist.PlaylistFileTask();
		if (playlistTask != null) {
			try {
				// Taken before load runs, so time spent reading does not count toward the file's
				// age.
				long currentTime = System.currentTimeMillis();
				playlistTask.load(this, objectName);
				
				// Reading was cancelled or failed
				if (playlistTask.isCancelled() || playlistTask.isFailed()) {
					out = null;
					if (playlistTask.isFailed()) {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
				// At least it read it but we don't want to do anything with the playlist if it
				// is this old, consider it NOT to exist
				} else {
					// For example, with a max age of 86400000 and a file modified 90000000 ms ago,
					// the delta exceeds the limit and the result is STALE. A negative delta,
					// meaning a modification time in the future, is also treated as stale.
					long fileTimeDelta = currentTime - playlistTask.lastModified ;
					if (maxAgeMillisecs > 0 && (fileTimeDelta < 0 || fileTimeDelta > maxAgeMillisecs)) {
						out = null;
						updateStatus(PlaylistStatus.STALE);
					} else {
						out = playlistTask.toPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent stores the playlist in
						// currentPlaylist and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(out);
					}
				}
			} catch (FileNotFoundException e) {
				out = null;
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				out = null;
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return out;
	}

	/**
	 * Gives UNKNOWN when no status has been stored yet. Enum.valueOf throws if the stored string
	 * is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus out = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = c.getSharedPreferences("com.fensaza.threedeesound.Audio484698.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			out = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return out;
	}
	
	public static String getActionPrefix() {
		return "com.fensaza.threedeesound.Audio484698.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Null or empty arguments report ERROR_SAVING with an error broadcast; success sets SAVED and
	 * broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist p, String fileName) {
		if (p == null || fileName == null || "".equals(fileName)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			updateStatus(PlaylistStatus.SAVING);
			playlistTask = new Playlist.PlaylistFileTask(p);
			if (playlistTask != null) {
				try {
					playlistTask.save(this, fileName);
					updateStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME", fileName);
					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}
	
    /**
     * commit writes synchronously, so a readStatus call from another component sees the new status
     * once this returns.
     */
    private void updateStatus(PlaylistStatus newStatus) {
    	this.status = newStatus;
		SharedPreferences.Editor editor = null;
		SharedPreferences settings = getSharedPreferences("com.fensaza.threedeesound.Audio484698.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
    }

	/**
	 * Includes the current status so receivers can tell which failure occurred; the filename and
	 * id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() +"broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	/**
	 * An expand in progress counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus currentStatus = readStatus(c);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus currentStatus = readStatus(c);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
    	// onCreate runs before any onHandleIntent call, so the broadcaster is ready for every
    	// send.
    	broadcaster = LocalBroadcastManager.getInstance(
    			this);
	}

	@Override
	public void onDestroy() {
		// A file task is cancelled only when no save is in progress, so a pending write is left to
		// finish; an expand is cancelled in every case.
		if (status != PlaylistStatus.SAVING && playlistTask != null && (playlistTask.isPending() || playlistTask.isRunning())) {
	    	playlistTask.state = Playlist.PlaylistFileTask.State.CANCELLED;
		}
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		String fileName;
		long maxAgeMillisecs;
		Playlist newPlaylist;
		Resources resources;
		int idFiles;
		int idTitles;
		int idDescriptions;
		int idTrackTypes;
		String[] files;
		String[] titles;
		String[] descriptions;
		String[] trackTypes;
		boolean saveAfterExpandingFlag;
		Playlist previousPlaylist;
		String expandingPlaylistId;
		
		 if (intent != null) {
			 action = intent.getAction();
			 if ((getActionPrefix()+"action.LOAD").equals(action)) {
					 updateStatus(PlaylistStatus.LOADING);
					 fileName = intent.getStringExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME");
					 // createLoadIntent sends 0, which disables the age limit; the one-day default
					 // applies only to intents built without this extra.
					 maxAgeMillisecs= intent.getLongExtra("com.fensaza.threedeesound.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				 
					 if (fileName == null || "".equals(fileName)) {
						 updateStatus(PlaylistStatus.ERROR_LOADING);
						 broadcastError(fileName, null);
					 } else {
						 newPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
						 // Checked after loadPlaylist returns. Cancellation can come from the flag
						 // or from either task, and it overrides any result that was loaded.
						 if (cancelled || (playlistTask != null && playlistTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
							 updateStatus(PlaylistStatus.CANCELLED_LOADING);
							 broadcastError(fileName, null);
						 } else if (newPlaylist == null) {
							 Intent reply = new Intent();
							 reply.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							 reply.addCategory(Intent.CATEGORY_DEFAULT);
							 reply.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.STATUS", status.name());
							 reply.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME", fileName);
							 broadcaster.sendBroadcast(reply);
						 } else {
							 if (newPlaylist != null) {
								 Intent reply = new Intent();
								 reply.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								 reply.addCategory(Intent.CATEGORY_DEFAULT);
								 currentPlaylist = newPlaylist;
								 reply.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME", fileName);
								 reply.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
								 broadcaster.sendBroadcast(reply);
							 }
						 }
					 }
			 } else if ((getActionPrefix()+"action.EXPAND").equals(action)) {
				 updateStatus(PlaylistStatus.EXPANDING);
				 // Takes a copy of the static field so the id and fields used below come from one
				 // playlist, even if setCurrentPlaylist runs meanwhile.
				 previousPlaylist = currentPlaylist;
				 if (previousPlaylist == null) {
					 updateStatus(PlaylistStatus.ERROR_EXPANDING);
					 broadcastError(null, null);
				 } else {
					 expandingPlaylistId = previousPlaylist.id;
					 newPlaylist = null;	
					 idFiles = intent.getIntExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILES_RES_ID", 0);
					 idTitles = intent.getIntExtra("com.fensaza.threedeesound.PlaylistManager.extra.TITLES_RES_ID", 0);
					 idDescriptions = intent.getIntExtra("com.fensaza.threedeesound.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					 idTrackTypes = intent.getIntExtra("com.fensaza.threedeesound.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					 fileName = intent.getStringExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME");
					 // Saving needs the flag and a filename other than empty; a null filename
					 // passes this test, and savePlaylist then reports ERROR_SAVING.
					 saveAfterExpandingFlag = !"".equals(fileName) && intent.getBooleanExtra("com.fensaza.threedeesound.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					 if (cancelled) {
						 updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						 broadcastError(null, previousPlaylist.id);
						 return;
					 } else if (previousPlaylist != null && (resources = getResources()) != null) {
						 // The builder keeps the previous id and name, and the lines after it copy
						 // folder, description, timestamps and version, so the expanded playlist
						 // keeps its identity with the resource tracks added.
						 expandTask = new Playlist.PlaylistBuilder(previousPlaylist.id,previousPlaylist.name);
						 if (expandTask != null) {
		     				files = resources.getStringArray(idFiles);
		     				titles = resources.getStringArray(idTitles);
		     				descriptions = resources.getStringArray(idDescriptions);
		     				trackTypes = resources.getStringArray(idTrackTypes);
							expandTask.folder = previousPlaylist.folder;
							expandTask.description = previousPlaylist.description;
							expandTask.modified = previousPlaylist.modified;
							expandTask.created = previousPlaylist.created;
							expandTask.version = previousPlaylist.version;
							newPlaylist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
						 }
					 }
					 // A cancel arriving through onStartCommand during addTracks or build shows up
					 // here and overrides a built playlist.
					 if (expandTask != null && expandTask.isCancelled()) {
						 updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						 broadcastError(null, expandingPlaylistId);
					 } else if (newPlaylist != null) {
						 updateStatus(PlaylistStatus.EXPANDED);
						 // AudioService receives the expanded playlist, before currentPlaylist is
						 // replaced.
						 AudioService.onPlaylistExpanded(newPlaylist);
						 if (newPlaylist != null) {
							 Intent reply = new Intent();
							 reply.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							 reply.addCategory(Intent.CATEGORY_DEFAULT);
							 currentPlaylist = newPlaylist;
							 reply.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							 broadcaster.sendBroadcast(reply);
						 }

						 // Runs after the EXPANDED broadcast, so savePlaylist then overwrites the
						 // status with SAVING and then SAVED or ERROR_SAVING.
						 if (saveAfterExpandingFlag) {
							 savePlaylist(newPlaylist, fileName);
						 }
					 } else {
						 updateStatus(PlaylistStatus.ERROR_EXPANDING);
						 broadcastError(null, expandingPlaylistId);
					 }
				 }
			 } else if ((getActionPrefix()+"action.SAVE").equals(action)) {
				 updateStatus(PlaylistStatus.SAVING);
				 fileName = intent.getStringExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME");
				 // If no playlist has been loaded or expanded, currentPlaylist is null and
				 // savePlaylist reports ERROR_SAVING.
				 savePlaylist(currentPlaylist, fileName);
			 } else if ((getActionPrefix()+"action.CANCEL").equals(action)) {
				 // Cancellation is handled in onStartCommand
			 }
		 }		
	}
	 
	 @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		 String action;
		 if (intent != null) {
			 action = intent.getAction();
			 if ((getActionPrefix()+"action.CANCEL").equals(action)) {
				 cancelled = true;
				 if (playlistTask != null) {
						playlistTask.state = Playlist.PlaylistFileTask.State.CANCELLED;
				 }
				 if (expandTask != null) {
					 expandTask.cancel();
				 }
				 stopSelf();
			 } 
		 }
		 // Every intent, CANCEL included, is still passed on to the queue; onHandleIntent does
		 // nothing for CANCEL.
		 return super.onStartCommand(intent, flags, startId);

	}
}
