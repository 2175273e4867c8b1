/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each job step records a
 * PlaylistStatus both in a volatile field and in shared preferences, so the static getStatus
 * helpers can answer without a service instance. Load reads a file through a PlaylistFileTask,
 * checks its age and stores the result in the static currentPlaylist. Expand builds a new playlist
 * from currentPlaylist plus string-array resources and can save it afterwards, while save writes
 * currentPlaylist. Cancel is handled in onStartCommand, which sets flags the worker checks after
 * its long steps.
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

public class Audio484697_PlaylistManager
  extends IntentService
{
  /**
   * All four action constants begin with this prefix; the extra constants use a different prefix.
   */
  private static final String ACTION_PREFIX = "com.fensaza.threedeesound.Audio484697.PlaylistManager.";
  private static final String ACTION_LOAD = "com.fensaza.threedeesound.Audio484697.PlaylistManager.action.LOAD";
  public static final String EXTRA_FILENAME = "com.fensaza.threedeesound.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_PLAYLIST_ID = "com.fensaza.threedeesound.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS = "com.fensaza.threedeesound.PlaylistManager.extra.STATUS";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.fensaza.threedeesound.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String ACTION_SAVE = "com.fensaza.threedeesound.Audio484697.PlaylistManager.action.SAVE";
  private static final String ACTION_EXPAND = "com.fensaza.threedeesound.Audio484697.PlaylistManager.action.EXPAND";
  public static final String EXTRA_FILES_RES_ID = "com.fensaza.threedeesound.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.fensaza.threedeesound.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fensaza.threedeesound.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID =
    "com.fensaza.threedeesound.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING =
    "com.fensaza.threedeesound.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
  private static final String BROADCAST_PREFIX =
    "com.fensaza.threedeesound.Audio484697.PlaylistManager.broadcast.";
  public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
  public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED =
    BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  private static final String ACTION_CANCEL =
    "com.fensaza.threedeesound.Audio484697.PlaylistManager.action.CANCEL";
  /**
   * Written by onStartCommand on the main thread and read by the worker thread, hence volatile; it
   * is checked after a load and before an expansion builds.
   */
  private volatile boolean cancelled;
  /**
   * Holds the most recent value passed to setStatus; error and not-loaded broadcasts send its name
   * as EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static so the playlist outlives this service instance and is shared by later intents and by
   * callers of getCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  
  /**
   * Holds the task for both loads and saves, so cancel and onDestroy reach whichever ran last.
   */
  private volatile Playlist.PlaylistFileTask loader;  
  private volatile Playlist.PlaylistBuilder expander;
  private LocalBroadcastManager broadcastManager;
  
  public Audio484697_PlaylistManager()
  {
    super("Audio484697_PlaylistManager");
  }
  
  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }
  
  static Intent createLoadIntent(Context context, String filename)
  {
    // A max age of 0 turns off the freshness test in loadPlaylist, so any file that loads is
    // accepted whatever its age.
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio484697_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
    return intent;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }


  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus check = getStatus(context);
    return (check == PlaylistStatus.LOADING || check == PlaylistStatus.EXPANDING);
  }
    
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus check = getStatus(context);
    return (check == PlaylistStatus.SAVING || check == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Returns UNKNOWN when no status has ever been stored.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.fensaza.threedeesound.Audio484697.PlaylistManager", Context.MODE_PRIVATE);
    if(prefs != null && prefs.contains("STATUS"))
    {
      result = PlaylistStatus.valueOf(prefs.getString("STATUS",
          PlaylistStatus.UNKNOWN.name()));
    }    
    return result;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created here, before any intent is handled, because every job branch sends through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // Stop the download, if it's running.
    if(status != PlaylistStatus.SAVING && loader != null &&
        (loader.isPending() || loader.isRunning()))
    {
      // The status test leaves a task that is saving unmarked; a pending or running load task is
      // marked cancelled.
      loader.state = Playlist.PlaylistFileTask.State.CANCELLED;
    }
    
    if(expander != null &&
        (expander.isPending() || expander.isRunning()))
    {
      expander.cancel();
    }
    
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if(intent != null)
    {
      final String action = intent.getAction();
      
      if(ACTION_LOAD.equals(action))
      {
        // Stored first, so isLoadingOrExpanding reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra, the default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day;
        // createLoadIntent always sends 0 instead.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
        
        if(filename != null && !"".equals(filename))
        {
          Playlist result = loadPlaylist(filename, maxAge);
          
          // The expander field keeps the builder from any earlier expand handled by this instance,
          // so its cancelled state also ends this load as cancelled.
          if(cancelled ||
              ((loader != null && loader.isCancelled()) ||
                  (expander != null && expander.isCancelled())))
          {
            // The user pressed cancel while we were loading (or there was an async cancel).
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          
          if(result != null)
          {
            if(result != null)
            {
              // Broadcast that we are done.
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before sending, so a receiver that calls getCurrentPlaylist sees the new
              // playlist.
              currentPlaylist = result;
              broadcast.putExtra(EXTRA_FILENAME, filename);
              broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
              broadcastManager.sendBroadcast(broadcast);
            }
            
            return;
          }
          else
          {
            // Broadcast that we failed.
            Intent broadcast = new Intent();
            // Reached with status STALE, NOT_FOUND or ERROR_LOADING, since a loader cancel was
            // caught above; receivers tell these apart by EXTRA_STATUS.
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
            return;
          }
        }
        else
        {
          // Covers a null or empty filename; no file access is attempted.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
      }
      else if(ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion reads the static playlist rather than anything in the intent, so a load must
        // have succeeded earlier.
        Playlist srcPlaylist = currentPlaylist;
        String playlistId = null;
        
        if(srcPlaylist != null)
        {
          playlistId = srcPlaylist.id;
          
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving needs the flag set and a filename other than the empty string; savePlaylist
          // still rejects a null name.
          final boolean saveFile = (!"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
          
          Playlist result = null;         
          
          if(cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, srcPlaylist.id);
            return;
          }
          else if(srcPlaylist != null)
          {
            Resources res = getResources();
            
            if(res != null)
            {
              // The builder keeps the source id and name, so the expanded playlist carries the
              // same id reported in broadcasts.
              expander = new Playlist.PlaylistBuilder(srcPlaylist.id, srcPlaylist.name);
              
              if(expander != null)
              {
                // The four arrays are passed together to addTracks and must be looked up with the
                // resource ids the caller supplied.
                String[] urls = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
              
                // Copy the metadata and add in the extra tracks.
                expander.folder = srcPlaylist.folder;
                expander.description = srcPlaylist.description;
                expander.author = srcPlaylist.author;
                expander.copyright = srcPlaylist.copyright;
                expander.homepage = srcPlaylist.homepage;
                
                result = expander.addTracks(urls, titles, descriptions, trackTypes).build();
              }
            }
          }
          
          // onStartCommand can cancel the builder while build() runs, so its state is checked
          // after building.
          if(this.expander != null && expander.isCancelled())
          {
            // The expander was cancelled asynchronously.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          
          if(result != null)
          {
            // Success
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is notified before the broadcast goes out.
            AudioService.onPlaylistExpanded(result);
            
            if(result != null)
            {
              // Broadcast that we are done.
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = result;
              broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
              broadcastManager.sendBroadcast(broadcast);
            }
            
            if(saveFile)
            {
              // Runs after the expanded broadcast; status moves from EXPANDED through SAVING to
              // SAVED or ERROR_SAVING.
              savePlaylist(result, saveFilename);
            }
          }
          else
          {
            // Error
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
        }
        else
        {
          // No current playlist exists, so the error broadcast carries neither a filename nor an
          // id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        
        return;
      }
      else if(ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
        // The playlist to save always comes from the static field; the intent supplies only the
        // filename.
        savePlaylist(currentPlaylist, saveFilename);
        return;
      }
      else if(ACTION_CANCEL.equals(action))
      {
        // Not supported except in onStartCommand()
      }
    }
  }
  
  /**
   * Always carries the current status name; filename and playlist id are added only when they are
   * not null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    
    if(filename != null)
    {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    
    if(playlistId != null)
    {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    
    broadcastManager.sendBroadcast(broadcast);
  }
  
  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist, a null or empty filename, or an IOException all fall through to
    // ERROR_SAVING and an error broadcast.
    if(playlist != null && filename != null && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      // Stored in the shared loader field, where onDestroy sees status SAVING and leaves it alone.
      loader = new Playlist.PlaylistFileTask(playlist);
      
      if(loader == null)
      {
        return;
      }
      
      try
      {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
        return;
      }
      catch (IOException e)
      {
        // After logging, control leaves the try and reaches the failure status below.
        e.printStackTrace();
      }
    }
    
    setStatus(PlaylistStatus.ERROR_SAVING);
    // Broadcast that we failed.
    broadcastError(filename, null);
  }

  /**
   * Updates memory and preferences together; commit() writes synchronously, so getStatus sees the
   * new value once this returns.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    SharedPreferences prefs = this.getSharedPreferences("com.fensaza.threedeesound.Audio484697.PlaylistManager", Context.MODE_PRIVATE);
    if(prefs != null)
    {
      SharedPreferences.Editor edit = prefs.edit();
      if(edit != null)
      {
        edit.putString("STATUS", newStatus.name());
        edit.commit();
      }
    }
  }
  
  /*
   * (non-Javadoc)
   * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if(intent != null)
    {
      final String action = intent.getAction();
      
      if(action != null)
      {
        // onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
        // would only see a cancel after the running job and any queued ones finish.
        if (ACTION_CANCEL.equals(action))
        {
          cancelled = true;
          
          if(loader != null)
          {
            loader.state = Playlist.PlaylistFileTask.State.CANCELLED;
          }
          
          if(expander != null)
          {
            expander.cancel();
          }
          
          // Ends the service; onDestroy then marks any remaining load or build as cancelled.
          stopSelf(); // will call onDestroy()
        }
      }
    }
    
    // The superclass queues the intent for onHandleIntent, which does nothing for ACTION_CANCEL.
    return super.onStartCommand(intent, flags, startId);
  }

  
  /**
   * Returns a playlist only when the file loaded, was not cancelled and is fresh enough. The
   * status becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING. It stays unchanged if the loader
   * reports cancelled, and is ERROR_LOADING if it reports failed without throwing.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    Playlist result = null;
    loader = new Playlist.PlaylistFileTask();
    
    if(loader != null)
    {
      try
      {
        // Taken before loading, so age is measured from the start of the request.
        long loadTime = System.currentTimeMillis();
        loader.load(this, filename);
        
        if(loader.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        else if(!loader.isCancelled())
        {
          // For example, with maxAge 86,400,000 and a file modified 90,000,000 ms before loadTime,
          // the age exceeds the limit and the result is STALE.
          long fileAge = loadTime - loader.lastModified;
          
          // A negative age, a timestamp after loadTime, is also STALE unless maxAge is 0 or less.
          if(maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge))
          {
            // Only a fresh file is turned into a playlist, and AudioService hears of it before the
            // caller broadcasts.
            result = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException fe)
      {
        // Caught ahead of IOException because FileNotFoundException is its subclass, which lets a
        // missing file report NOT_FOUND.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return result;
  }
}
