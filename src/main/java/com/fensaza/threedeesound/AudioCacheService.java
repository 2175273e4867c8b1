/*
 * Runs an Android service that owns the map of cached audio items for the current cache file and
 * hands each long step to another service: FileDownloader fetches files, AudioCacheSaver and
 * AudioCacheLoader write and read maps, and AudioCacheUpdater records downloads in a cache file
 * that is not current. Requests arrive as intents in onStartCommand or as direct calls from bound
 * clients. Four inner receivers, registered in onCreate, take those services' local broadcasts,
 * update the map and its counters, and rebroadcast the outcome under the action names in
 * Constants. Maps are shared by filename through a static registry, and a map is registered there
 * before a save starts. Two timestamps decide whether the map needs saving. A download counter and
 * a set of pending keys keep the service in the foreground until the last download it counts has
 * ended.
 */
package com.fensaza.threedeesound;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
    implements AudioTaskHolder 
{
    /**
     * Stamped by statusListener on every item state change and by the loader receiver after a
     * load; hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when a SAVED reply matches the save in flight, and then to that save's start time,
     * not to the reply time.
     */
    private long lastSaveTime;    
    /**
     * Name of the cache file whose map is in cacheMap. An empty string means no file has been
     * chosen yet, and setCurrentFile then merges instead of saving first.
     */
    private String currentFilename = "";
    /**
     * When it holds a name, the saver receiver loads that file once the save in flight ends.
     * loadFile clears it when it starts that same name.
     */
    private String nextFilename = "";
    /**
     * Counts the downloads that hold the service in the foreground. It goes up once per download
     * started, and the receivers count it down on each end they accept, resetting to zero instead
     * of going negative.
     */
    private int activeDownloads;
    /**
     * Keys of downloads in progress. Null and empty mean the same: the receivers set it back to
     * null as soon as it empties.
     */
    private Set<String> pendingDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Static, so every instance of the service and any other class in the process see the same
     * maps keyed by cache filename.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Filename of the save in flight, or "" when none is running. startSave refuses a second save
     * of the same name, and the saver receiver ignores replies for any other name.
     */
    private String savingFilename;
    /**
     * Time startSave launched the current save; it becomes lastSaveTime when that save is
     * acknowledged.
     */
    private long savingStartTime;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Filename of the load in flight, or ""; loadFile skips a request for this name, and the
     * loader receiver only reports results for it.
     */
    private String loadingFilename;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * When set, receives each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private AudioTaskHolder.StatusListener listener;

    /**
     * A null or empty filename is ignored, and a null map removes the entry for that name. The map
     * is created on the first registration, so the registry is null until something has been
     * registered.
     */
    public static void registerCacheMap(String filename, AudioCacheMap acm)
    {
        if((filename != null) && (filename.length() > 0))
        {
            if(cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if(cacheMaps != null)
            {
                if(acm != null)
                {
                    cacheMaps.put(filename, acm);
                }
                else
                {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty filename, before any registration, or when nothing is
     * registered under the name. switchToFile takes null to mean the file has to be loaded from
     * storage.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        AudioCacheMap acm;
        if(((filename != null) && (filename.length() > 0)) 
            && (cacheMaps != null))
        {
            acm = cacheMaps.get(filename);
        }
        else
        {
            acm = null;
        }
        return acm;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this instance, through which bound clients
        // call the public methods such as download and setCurrentFile.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() 
    {
        super.onCreate();
        // Every receiver registration below and every send method use this manager, so it has to
        // be set first. Broadcasts sent this way stay inside the app process.
        this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8.0 (API 26). The id "audio_cache" must
        // match the one passed to the builder in getNotificationBuilder, or the download
        // notification has no channel on those versions.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache", 
                                              getString(R.string.audio_manager_notification_channel),
                                              NotificationManager.IMPORTANCE_LOW);

            // Low importance, secret on the lock screen, and no badge, light or vibration, so the
            // progress updates posted on every PROGRESS broadcast stay quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // replace a missing map or the shared empty one with a fresh map of our own
        if((this.cacheMap == null) || (this.cacheMap == AudioCacheMap.EMPTY))
        {
            this.cacheMap = new AudioCacheMap(this.mapListener);
        }
        // The map has to carry statusListener or its item changes would neither be broadcast nor
        // mark the map as changed. It is set here because that field is initialised after
        // cacheMap.
        this.cacheMap.statusListener = this.statusListener;
        // Each receiver is created and registered only while its field is null. onDestroy
        // unregisters it and sets the field back to null, so registrations and unregistrations
        // stay paired.
        if(this.downloaderReceiver == null)
        {
            // Listens for the five FileDownloader results; FileDownloaderReceiver tells them apart
            // by action.
            IntentFilter filter = new IntentFilter("com.fensaza.threedeesound.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.fensaza.threedeesound.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.fensaza.threedeesound.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.fensaza.threedeesound.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.fensaza.threedeesound.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if(this.downloaderReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if(this.saverReceiver == null)
        {
            // Saver results. savingFilename starts as "", meaning no save is in flight, so
            // startSave accepts the first request.
            IntentFilter filter = new IntentFilter("com.fensaza.threedeesound.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.fensaza.threedeesound.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.fensaza.threedeesound.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if(this.saverReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
                this.savingFilename = "";
            }
        }
        if(this.loaderReceiver == null)
        {
            // Loader results. loadingFilename starts as "", meaning no load is in flight, so
            // loadFile accepts the first request.
            IntentFilter filter = new IntentFilter("com.fensaza.threedeesound.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.fensaza.threedeesound.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.fensaza.threedeesound.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.fensaza.threedeesound.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if(this.loaderReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
                this.loadingFilename = "";
            }
        }
        if(this.updaterReceiver == null)
        {
            // Results from AudioCacheUpdater, which is started only for downloads that finished
            // after the current cache file had changed.
            IntentFilter filter = new IntentFilter("com.fensaza.threedeesound.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.fensaza.threedeesound.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.fensaza.threedeesound.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if(this.updaterReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() 
    {
        // The receivers are unregistered before saveIfChanged runs below, so any reply to the save
        // started there is not received by this instance.
        if(this.downloaderReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if(this.saverReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if(this.loaderReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if(this.updaterReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Starts a save only when a change came after the last acknowledged save and a current
        // filename is set. startSave registers the map under that name before this method drops
        // its own reference, so the registry still holds it.
        saveIfChanged();
        if(this.cacheMap != null)
        {
            // The map may live on in the static registry. Removing its listeners stops it from
            // broadcasting or deleting through a service that is being destroyed.
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() 
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id)
    {
        String action = intent.getAction();
        if(action.equals(Constants.ACTION_START) == true)
        {
            // nothing to do, starting the service is enough
        }
        else if(action.equals(Constants.ACTION_SAVE_CACHE) == true)
        {
            // A missing or empty filename extra falls back to the current file. If both are empty,
            // the empty name goes on to startSave, which ignores it.
            String filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
            if(((filename == null) || (filename.length() == 0))
                && (this.currentFilename != null)
                && (this.currentFilename.length() > 0))
            {
                filename = this.currentFilename;
            }
            // The extra defaults to false, which forces a save of the current map. With true, the
            // save happens only when lastChangeTime is later than lastSaveTime.
            boolean onlyIfChanged = intent.getBooleanExtra(Constants.EXTRA_ONLY_IF_CHANGED, false);
            if((onlyIfChanged == false) || (hasUnsavedChanges() == true))
            {
                saveFile(filename);
            }
        }
        else if(action.equals(Constants.ACTION_LOAD_CACHE) == true)
        {
            // Uses the same fallback to the current file. loadFile then ignores an empty name and
            // a name that is already loading.
            String filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
            if(((filename == null) || (filename.length() == 0))
                && (this.currentFilename != null)
                && (this.currentFilename.length() > 0))
            {
                filename = this.currentFilename;
            }   
            loadFile(filename);
        }
        else if(action.equals(Constants.ACTION_SET_ITEM) == true)
        {
            // not handled here
        }
        else if(action.equals(Constants.ACTION_DOWNLOAD) == true)
        {
            // OVERWRITE becomes reDownload, which skips the shortcut for files already cached. The
            // pending intent is sent later if autoplay is on and the download completes.
            String from = intent.getStringExtra(Constants.EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(Constants.EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(Constants.EXTRA_AUTOPLAY, false);
            PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra(Constants.EXTRA_AUTOPLAY_INTENT);
            download(from, overwrite, autoplay, pendingIntent);
        }
        else if(action.equals(Constants.ACTION_DELETE) == true)
        {
            // The boolean result is not passed back to the sender. When a file is actually
            // deleted, the outcome shows up as a DELETED or ERROR broadcast.
            String from = intent.getStringExtra(Constants.EXTRA_FROM_URI);
            deleteCachedFile(from);
        }
        // START_NOT_STICKY tells the system not to recreate the service after it kills it unless
        // new intents are waiting, so work in progress is not redelivered.
        int flag = START_NOT_STICKY;
        return flag;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind instead of onBind when clients bind
        // again after all of them have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) 
    {
        super.onTaskRemoved(intent);
    }

    /**
     * Called from onDestroy and whenever activeDownloads drops to zero. For example, with
     * lastChangeTime 2000 and lastSaveTime 1500 a save of currentFilename begins, and with both at
     * 1500 nothing happens.
     */
    private void saveIfChanged()
    {
        boolean changed = hasUnsavedChanges();
        if(changed == true)
        {
            System.currentTimeMillis();
            startSave(this.currentFilename, this.cacheMap);
        }
    }

    /**
     * Writes the key "notfound_" plus the filename as true in the private "AudioCacheService"
     * preferences; preloadFile reads that key and skips marked files. apply updates the in-memory
     * preferences at once and writes to disk in the background, so a preloadFile that follows
     * already sees the mark.
     */
    private static void markNotFound(Context context, String filename)
    {
        if((filename != null) && (filename.length() > 0))
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Drops a null or empty name, a null map, and a name whose save is already in flight, so
     * repeated requests during a save are discarded, not queued. The intent carries only the
     * filename, so the map is registered under that name first. Starting a save of a different
     * file replaces savingFilename, and the earlier save's reply is then ignored by the saver
     * receiver. On API 26 and later, startForegroundService requires the started service to call
     * startForeground soon after it starts.
     */
    private void startSave(String filename, AudioCacheMap acm)
    {
        if((filename != null) 
            && (filename.length() > 0)
            && (acm != null)
            && (filename.equals(this.savingFilename) == false))
        {
            Intent finalIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, acm);
            finalIntent.putExtra(Constants.EXTRA_FILENAME, filename);
            this.savingFilename = filename;
            this.savingStartTime = System.currentTimeMillis();
            android.support.v4.content.ContextCompat.startForegroundService(this, finalIntent);
        }
    }

    /**
     * If no map is registered for the name, a new empty map becomes current, is registered at
     * once, and a load is requested. The previous map is dropped in that case and merge has no
     * effect. The loaded data arrives later as LOADED, and the loader receiver calls back here
     * with merge true. Otherwise the registered map becomes current with this service's listeners
     * attached. With merge true, its merge is called with the previous map as the argument.
     * currentFilename is set last in both branches.
     */
    private void switchToFile(String filename, boolean merge)
    {
        AudioCacheMap acm = getCacheMap(filename);
        if(acm == null)
        {
            this.cacheMap = new AudioCacheMap(this.mapListener);
            this.cacheMap.statusListener = this.statusListener;
            registerCacheMap(filename, this.cacheMap);
            loadFile(filename);
        }
        else
        {
            acm.deleteListener = this.mapListener;
            acm.statusListener = this.statusListener;
            if((merge == true) 
                && (this.cacheMap != null)
                && (acm != this.cacheMap))
            {
                acm.merge(this.cacheMap);
            }
            this.cacheMap = acm;
        }
        this.currentFilename = filename;
    }

    /**
     * Attached to each map this service makes current. On success it sends DELETED with the key
     * and path, and on failure it sends ERROR with a localized message containing the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDeleted(String key, String path, boolean success) 
        {
            if(success == true)
            {
                sendDeletedBroadcast(key, path);
            }
            else
            {
                sendErrorBroadcastWithMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initialisers run in the order written, so mapListener above already exists when this
     * map is built. If it were moved above it, the map would get null. statusListener is declared
     * below and is attached in onCreate instead.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(this.mapListener);

    /**
     * Each item state change stamps lastChangeTime, which is what makes hasUnsavedChanges true. It
     * then broadcasts STATUS_CHANGE with the file and the enum name of the state (for example
     * "DOWNLOADING") before calling any external listener.
     */
    private AudioTaskHolder.StatusListener statusListener = new AudioTaskHolder.StatusListener()
    {
        @Override
        public final void onStatusChanged(String filename, CacheItem.CacheState state) 
        {
            long now = System.currentTimeMillis();
            AudioCacheService.this.lastChangeTime = now;
            Intent finalIntent = new Intent();
            finalIntent.setAction(Constants.BROADCAST_STATUS_CHANGE);
            finalIntent.addCategory(Intent.CATEGORY_DEFAULT);
            finalIntent.putExtra(Constants.EXTRA_STATUS, state.name());
            finalIntent.putExtra(Constants.EXTRA_FILE, filename);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(finalIntent);
            if(AudioCacheService.this.listener != null)
            {
                AudioCacheService.this.listener.onStatusChanged(filename, state);
            }
        }
    };

    /**
     * Built once and reused, so every progress update changes only the text and progress bar on
     * the same builder. setOnlyAlertOnce keeps the repeated notify calls from the PROGRESS handler
     * silent.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(this.notificationBuilder == null)
        {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Saves the current map under whatever name is given. setCurrentFile uses it to store the
     * outgoing map under the old name before the switch.
     */
    private void saveFile(String filename)
    {
        AudioCacheMap acm = this.cacheMap;
        startSave(filename, acm);
    }

    /**
     * Uses a strict comparison, and both times start at zero, so a new service reports no changes
     * until the first status change. Equal times count as saved.
     */
    private boolean hasUnsavedChanges()
    {
        boolean changes;
        if(this.lastChangeTime > this.lastSaveTime)
        {
            changes = true;
        }
        else
        {
            changes = false;
        }
        return changes;
    }

    /**
     * The set is created lazily and discarded by the receivers once empty. Adding a key already
     * present has no effect, so the DOWNLOADING broadcast re-adding a key that download already
     * added changes nothing.
     */
    private void addPendingDownload(String key)
    {
        if(this.pendingDownloads == null)
        {
            this.pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        this.pendingDownloads.add(key);
    }

    /**
     * Returns true and starts nothing when the file is already pending. If reDownload is false and
     * the item is cached with its file on disk, the item is set to READY and ALREADY_IN_CACHE is
     * sent, with no foreground or network. Otherwise, when the network is available, a download is
     * counted, queued and handed to FileDownloader. It returns false for a null map, a null or
     * empty file, or no network when the cached shortcut did not apply.
     */
    public final boolean download(String file, boolean reDownload, boolean playWhenReady, PendingIntent playIntent)
    {
        boolean success = false;
        if(isPendingDownload(file) == true)
        {
            success = true;
        }
        else
        {
            if((this.cacheMap != null) && (file != null) && (file.length() > 0))
            {
                if((reDownload == false)
                    && (this.cacheMap.isCached(file) == true))
                {
                    // When the recorded path no longer exists on disk, success stays false and the
                    // code below starts a fresh download.
                    String toPath = this.cacheMap.getPath(file);
                    File f = new File(toPath);
                    if(f.exists() == true)
                    {
                        success = true;
                        this.cacheMap.setState(file, CacheItem.CacheState.READY);
                        Intent downloadIntent = new Intent();
                        downloadIntent.setAction(Constants.BROADCAST_ALREADY_IN_CACHE);
                        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadIntent.putExtra(Constants.EXTRA_FROM_URI, file);
                        downloadIntent.putExtra(Constants.EXTRA_TO_PATH, toPath);
                        this.localBroadcastManager.sendBroadcast(downloadIntent);
                    }
                }
                if((success == false) && (NetworkUtils.isAvailable() == true))
                {
                    // Only a download that starts is counted; the receivers count it down.
                    Notification notification = getNotificationBuilder().setContentText("").build();
                    // Each download started here raises the count by one, and each end the
                    // receivers accept lowers it. For example, two downloads give 2. The first
                    // DOWNLOADED leaves 1, so the service stays in the foreground. The second
                    // reaches 0, which saves and calls stopForeground(true).
                    this.activeDownloads++;
                    // Uses the same notification id as the notify call in the PROGRESS handler, so
                    // progress updates replace this notification instead of adding another.
                    startForeground(R.id.audio_download_notification, notification);
                    this.cacheMap.setState(file, CacheItem.CacheState.QUEUED);
                    File dir = new File(this.cacheMap.getDirectory());
                    // mkdirs creates any missing parent directories and does nothing when the
                    // directory already exists.
                    dir.mkdirs();
                    String toPath = this.cacheMap.makePath(file);
                    this.cacheMap.setPath(file, toPath);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.fensaza.threedeesound.extra.FROM_URI", file);
                    downloadIntent.putExtra("com.fensaza.threedeesound.extra.TO_PATH", this.cacheMap.getPath(file));
                    downloadIntent.putExtra("com.fensaza.threedeesound.extra.ACCEPT_HEADER", Constants.ACCEPT_HEADER);
                    downloadIntent.putExtra("com.fensaza.threedeesound.extra.AUTOPLAY", playWhenReady);
                    // Records which cache file was current when the download started.
                    // FileDownloaderReceiver compares it with currentFilename when the result
                    // arrives and sends the result to AudioCacheUpdater if the current file has
                    // changed meanwhile.
                    downloadIntent.putExtra("com.fensaza.threedeesound.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                    downloadIntent.putExtra("com.fensaza.threedeesound.extra.TIMESTAMP", System.currentTimeMillis());

                    if(playIntent != null)
                    {
                        downloadIntent.putExtra("com.fensaza.threedeesound.extra.AUTOPLAY_INTENT", playIntent);
                    }
                    downloadIntent.putExtra("com.fensaza.threedeesound.extra.OVERWRITE", false);

                    ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add(Constants.UNACCEPTABLE_MIME_TYPE);
                    downloadIntent.putStringArrayListExtra("com.fensaza.threedeesound.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                    startService(downloadIntent);
                    // Recorded as pending after the service is started, so another download call
                    // for the same key returns true at once instead of starting a second transfer.
                    addPendingDownload(file);
                    success = true;
                }
            }
        }
        return success;
    }

    /**
     * Same as download with no re-download, no autoplay and no play intent.
     */
    public final boolean downloadFile(String file)
    {
        return download(file, false, false, null);
    }

    /**
     * False when the set is null (no download in progress) or the key is null.
     */
    final boolean isPendingDownload(String file)
    {
        boolean pending;
        if((this.pendingDownloads != null)
            && (file != null)
            && (this.pendingDownloads.contains(file) == true))
        {
            pending = true;
        }
        else
        {
            pending = false;
        }
        return pending;
    }

    /**
     * Ignores an empty name and the name already loading; the loader receiver clears
     * loadingFilename when a result arrives. Clearing nextFilename here keeps the saver receiver
     * from starting the same load again after a save ends.
     */
    final void loadFile(String key)
    {
        if(((key != null) && (key.length() > 0))
            && (key.equals(this.loadingFilename) == false))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(Constants.EXTRA_FILENAME, key);
            this.loadingFilename = key;
            startService(intent);
            if(key.equals(this.nextFilename) == true)
            {
                this.nextFilename = "";
            }
        }
    }

    /**
     * False when no map is current.
     */
    public final boolean isCached(String key)
    {
        return (this.cacheMap != null) ? this.cacheMap.isCached(key) : false;
    }

    /**
     * Only items in QUEUED or DOWNLOADING state send CANCEL to FileDownloader; any other state
     * does nothing. The counters are not touched here but when the CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String key)
    {
        if((this.cacheMap != null) && (key != null) && (key.length() > 0))
        {
            CacheItem.CacheState state = this.cacheMap.getState(key);
            if((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING))
            {
                Intent finalIntent = new Intent("com.fensaza.threedeesound.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                finalIntent.putExtra("com.fensaza.threedeesound.extra.FROM_URI", key);
                finalIntent.putExtra("com.fensaza.threedeesound.extra.TIMESTAMP", System.currentTimeMillis());
                finalIntent.putExtra("com.fensaza.threedeesound.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                startService(finalIntent);
            }
        }
    }

    /**
     * Returns false unless there is a map, a non-empty key, an available network and a cached
     * item. Once those hold it returns true before any deletion ends, and the outcome arrives
     * through the listener. If the recorded path points at a missing file, the item is reset at
     * once without a broadcast. If the path is empty, nothing changes but the result is still
     * true.
     */
    public final boolean deleteCachedFile(String key)
    {
        boolean success;
        final String filename = key;
        if(((this.cacheMap != null) && (key != null) && (filename.length() > 0))
            && (NetworkUtils.isAvailable() == true)
            && (this.cacheMap.isCached(filename) == true))
        {
            final String toPath = this.cacheMap.getPath(filename);
            if((toPath != null) && (toPath.length() > 0))
            {
                File f = new File(toPath);
                if(f.exists() == true)
                {
                    final String finalFilename = filename;
                    final String finalToPath = toPath;
                    // Runs when the delete task finishes and reads cacheMap at that moment, so the
                    // update applies to whichever map is current then.
                    DeleteFileTask.Listener tempListener = new DeleteFileTask.Listener()
                    {
                        @Override
                        public final void onFinished(boolean successful)
                        {
                            if(successful == true)
                            {
                                // setFlag(false) reverses the true that the DOWNLOADED handler
                                // sets when a download completes.
                                AudioCacheService.this.cacheMap.setFlag(finalFilename, false);
                                AudioCacheService.this.cacheMap.setState(finalFilename, CacheItem.CacheState.READY);
                                AudioCacheService.this.sendDeletedBroadcast(finalFilename, finalToPath);
                            }
                            else
                            {
                                AudioCacheService.this.sendErrorBroadcastWithMessage(finalFilename, getString(R.string.unable_to_delete_file, finalToPath));
                            }
                        }
                    };
                    DeleteFileTask dfat = new DeleteFileTask(tempListener);
                    dfat.execute(new String[]{toPath});
                }
                else
                {
                    this.cacheMap.setFlag(filename, false);
                    this.cacheMap.setState(filename, CacheItem.CacheState.READY);
                }
            }
            success = true;
        }
        else
        {
            success = false;
        }
        return success;
    }

    /**
     * This setter and the two below do nothing while no map is current. Any state change made
     * through the map reaches statusListener and so marks the map as changed.
     */
    public final void setItemValue(String filename, int value)
    {
        if(this.cacheMap != null)
        {
            this.cacheMap.setValue(filename, value);
        }
    }

    public final void setItemFlag(String filename, boolean value)
    {
        if(this.cacheMap != null)
        {
            this.cacheMap.setFlag(filename, value);
        }
    }

    public final void setItemState(String filename, CacheItem.CacheState state)
    {
        if(this.cacheMap != null)
        {
            this.cacheMap.setState(filename, state);
        }
    }

    /**
     * Returns CacheItem.empty() when there is no map, so callers do not need a null check.
     */
    public final CacheItem getItem(String filename)
    {
        return (this.cacheMap != null) ? this.cacheMap.getItem(filename) : CacheItem.empty();
    }

    public final boolean isTracked(String filename)
    {
        return (this.cacheMap != null) ? this.cacheMap.isTracked(filename) : false;
    }

    public final String getCachedPath(String filename)
    {
        return (this.cacheMap != null) ? this.cacheMap.getPath(filename) : "";
    }

    /**
     * Does nothing for an empty name or the name already current. When no file was current, merge
     * is true, so items gathered before any file was chosen are merged into the target file's map.
     * When another file was current, its map is registered and a save started under the old name
     * first, then the switch happens without merging.
     */
    public final void setCurrentFile(String filename)
    {
        boolean merge = false;
        if(filename.length() > 0)
        {
            if(this.cacheMap != null)
            {
                if(filename.equals(this.currentFilename) == true)
                {
                    return;
                }
                else if((this.currentFilename == null) || (this.currentFilename.length() <= 0))
                {
                    merge = true;
                }
                else
                {
                    registerCacheMap(this.currentFilename, this.cacheMap);
                    saveFile(this.currentFilename);
                    merge = false;
                }
            }
            switchToFile(filename, merge);
        }
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set, and the loader
     * receiver then merges it into the current map. Files marked not found by markNotFound are
     * skipped, and so is the current file.
     */
    public final void preloadFile(String filename)
    {
        if(filename.length() > 0)
        {
            boolean notfound = false;
            if(filename.length() > 0)
            {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if(prefs != null)
                {
                    notfound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if((notfound == false) && (filename.equals(this.currentFilename) == false))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(Constants.EXTRA_FILENAME, filename);
                intent.putExtra("com.fensaza.threedeesound.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Tells listeners that a cache file's map has been loaded or merged.
     */
    final void sendLoadedBroadcast(String filename)
    {
        Intent loadIntent = new Intent();
        loadIntent.setAction(Constants.BROADCAST_LOADED);
        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadIntent.putExtra(Constants.EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(loadIntent);
    }

    /**
     * Sent on completion, both for downloads finished under the current file and for those
     * recorded by AudioCacheUpdater.
     */
    final void sendDownloadedBroadcast(String fromUri, String toPath)
    {
        Intent dl = new Intent();
        dl.setAction(Constants.BROADCAST_DOWNLOADED);
        dl.addCategory(Intent.CATEGORY_DEFAULT);
        dl.putExtra(Constants.EXTRA_FROM_URI, fromUri);
        dl.putExtra(Constants.EXTRA_TO_PATH, toPath);
        this.localBroadcastManager.sendBroadcast(dl);
    }

    /**
     * Used both by mapListener and by deleteCachedFile's listener after a file has been removed.
     */
    final void sendDeletedBroadcast(String fromUri, String toPath) 
    {
        Intent dl = new Intent();
        dl.setAction(Constants.BROADCAST_DELETED);
        dl.addCategory(Intent.CATEGORY_DEFAULT);
        dl.putExtra(Constants.EXTRA_FROM_URI, fromUri);
        dl.putExtra(Constants.EXTRA_TO_PATH, toPath);
        this.localBroadcastManager.sendBroadcast(dl);
    }

    /**
     * Generic error with an empty EXTRA_FILE and no message, used when no specific file or reason
     * is available.
     */
    final void sendErrorBroadcast()
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(Constants.BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(Constants.EXTRA_FILE, "");
        this.localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Carries the item key in EXTRA_FILE and a readable reason in EXTRA_ERROR_MESSAGE.
     */
    final void sendErrorBroadcastWithMessage(String fromUri, String reason)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(Constants.BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(Constants.EXTRA_ERROR_MESSAGE, reason);
        errorIntent.putExtra(Constants.EXTRA_FILE, fromUri);
        this.localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Sent when a save or load in flight is reported as cancelled.
     */
    final void sendCancelledBroadcast(String filename)
    {
        Intent dl = new Intent();
        dl.setAction(Constants.BROADCAST_CANCELLED);
        dl.addCategory(Intent.CATEGORY_DEFAULT);
        dl.putExtra(Constants.EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(dl);
    }

    /**
     * Several extras below have the same text as literals used elsewhere in this class, such as
     * EXTRA_FROM_URI and EXTRA_TO_PATH. Changing a constant here does not change those literals.
     */
    public static class Constants 
    {
        public static final String ACTION_START = "com.fensaza.threedeesound.AudioCache.action.START";
        public static final String ACTION_SAVE_CACHE = "com.fensaza.threedeesound.AudioCache.action.SAVE_CACHE";
        public static final String ACTION_LOAD_CACHE = "com.fensaza.threedeesound.AudioCache.action.LOAD_CACHE";
        public static final String ACTION_DELETE = "com.fensaza.threedeesound.AudioCache.action.DELETE";
        public static final String ACTION_DOWNLOAD = "com.fensaza.threedeesound.AudioCache.action.DOWNLOAD";
        public static final String ACTION_SET_ITEM = "com.fensaza.threedeesound.AudioCache.action.SET_ITEM";
        public static final String EXTRA_FROM_URI = "com.fensaza.threedeesound.extra.FROM_URI";
        public static final String EXTRA_TO_PATH = "com.fensaza.threedeesound.extra.TO_PATH";
        public static final String EXTRA_FILENAME = "com.fensaza.threedeesound.extra.FILENAME";
        public static final String EXTRA_ERROR_MESSAGE = "com.fensaza.threedeesound.extra.ERROR_MESSAGE";
        public static final String EXTRA_ONLY_IF_CHANGED = "com.fensaza.threedeesound.extra.ONLY_IF_CHANGED";
        public static final String EXTRA_AUTOPLAY = "com.fensaza.threedeesound.extra.AUTOPLAY";
        public static final String EXTRA_AUTOPLAY_INTENT = "com.fensaza.threedeesound.extra.AUTOPLAY_INTENT";
        public static final String EXTRA_OVERWRITE = "com.fensaza.threedeesound.extra.OVERWRITE";
        public static final String EXTRA_STATUS = "com.fensaza.threedeesound.extra.STATUS";
        public static final String EXTRA_FILE = "com.fensaza.threedeesound.extra.FILE";
        public static final String BROADCAST_STATUS_CHANGE = "com.fensaza.threedeesound.AudioCache.broadcast.STATUS_CHANGE";
        public static final String BROADCAST_LOADED = "com.fensaza.threedeesound.AudioCache.broadcast.LOADED";
        public static final String BROADCAST_SAVED = "com.fensaza.threedeesound.AudioCache.broadcast.SAVED";
        public static final String BROADCAST_ERROR = "com.fensaza.threedeesound.AudioCache.broadcast.ERROR";
        public static final String BROADCAST_DELETED = "com.fensaza.threedeesound.AudioCache.broadcast.DELETED";
        public static final String BROADCAST_DOWNLOADING = "com.fensaza.threedeesound.AudioCache.broadcast.DOWNLOADING";
        public static final String BROADCAST_DOWNLOADED = "com.fensaza.threedeesound.AudioCache.broadcast.DOWNLOADED";
        public static final String BROADCAST_ALREADY_IN_CACHE = "com.fensaza.threedeesound.AudioCache.broadcast.ALREADY_IN_CACHE";
        public static final String BROADCAST_CANCELLED = "com.fensaza.threedeesound.AudioCache.broadcast.CANCELLED";
        public static final String ACCEPT_HEADER = "audio/*";
        public static final String UNACCEPTABLE_MIME_TYPE = "text/html";
        /**
         * Shared by startForeground in download and by notify in the PROGRESS handler, so both
         * post the same notification.
         */
        public static final int ID_DOWNLOAD_NOTIFICATION = R.id.audio_download_notification;
    }

    /**
     * Receives AudioCacheUpdater results, which exist only for downloads whose cache file was not
     * current when they finished. Only keys still pending lower activeDownloads, since only those
     * were counted by this instance.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.fensaza.threedeesound.AudioCacheUpdater.broadcast.SAVED".equals(action) == true)
            {
                String id = intent.getStringExtra("com.fensaza.threedeesound.extra.KEY");
                if((id != null) && (id.length() > 0))
                {
                    String toPath = intent.getStringExtra("com.fensaza.threedeesound.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.fensaza.threedeesound.extra.AUTOPLAY", false);
                    if(autoplay == true)
                    {
                        PendingIntent playIntent = (PendingIntent) intent.getParcelableExtra("com.fensaza.threedeesound.extra.AUTOPLAY_INTENT");
                        if(playIntent != null)
                        {
                            try
                            {
                                // If the target of the pending intent has been cancelled,
                                // CanceledException is caught and playback is simply not started.
                                playIntent.send();
                            }
                            catch(PendingIntent.CanceledException e)
                            {

                            }
                        }
                    }
                    // DOWNLOADED is broadcast whether or not the key is pending, but only a
                    // pending key is removed and counted down. When the count reaches zero, the
                    // map is saved if changed and the notification is removed.
                    boolean pending = isPendingDownload(id);
                    if(pending == true)
                    {
                        if(AudioCacheService.this.pendingDownloads != null)
                        {
                            AudioCacheService.this.pendingDownloads.remove(id);
                            if(AudioCacheService.this.pendingDownloads.isEmpty() == true)
                            {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.sendDownloadedBroadcast(id, toPath);
                        AudioCacheService.this.activeDownloads--;
                        if(AudioCacheService.this.activeDownloads <= 0)
                        {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    else
                    {
                        AudioCacheService.this.sendDownloadedBroadcast(id, toPath);
                    }
                }
            }
            else if("com.fensaza.threedeesound.AudioCacheUpdater.broadcast.CANCELLED".equals(action) == true)
            {
                // For a pending key the bookkeeping matches the SAVED branch, but no broadcast is
                // sent; keys that are not pending are ignored.
                String id = intent.getStringExtra("com.fensaza.threedeesound.extra.KEY");
                if((id != null) 
                    && (id.length() > 0) 
                    && (isPendingDownload(id) == true))
                {
                    if(AudioCacheService.this.pendingDownloads != null)
                    {
                        AudioCacheService.this.pendingDownloads.remove(id);
                        if(AudioCacheService.this.pendingDownloads.isEmpty() == true)
                        {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if(AudioCacheService.this.activeDownloads <= 0)
                    {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
            else if("com.fensaza.threedeesound.AudioCacheUpdater.broadcast.ERROR".equals(action) == true)
            {
                // Same bookkeeping as CANCELLED, also without a broadcast; keys that are not
                // pending are ignored.
                String id = intent.getStringExtra("com.fensaza.threedeesound.extra.KEY");
                if((id != null) 
                    && (id.length() > 0) 
                    && (isPendingDownload(id) == true))
                {
                    if(AudioCacheService.this.pendingDownloads != null)
                    {
                        AudioCacheService.this.pendingDownloads.remove(id);
                        if(AudioCacheService.this.pendingDownloads.isEmpty() == true)
                        {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if(AudioCacheService.this.activeDownloads <= 0)
                    {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheLoader results. Most branches act only when the reported name matches the
     * load in flight or the current file. The exception is MERGE_AND_DELETE results, which come
     * from preloadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            if ("com.fensaza.threedeesound.AudioCacheLoader.broadcast.LOADED".equals(action) == true) 
            {
                String filename = intent.getStringExtra("com.fensaza.threedeesound.extra.FILENAME");
                if((filename != null) && (filename.length() > 0))
                {
                    // MERGE_AND_DELETE comes from preloadFile. The map registered under the loaded
                    // name takes over as current after merge is called on it with the previous
                    // map. It is then registered under the current file's name, and the loaded
                    // file is deleted and marked not found so it is never preloaded again. Nothing
                    // happens if no map is registered under the loaded name.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.fensaza.threedeesound.extra.MERGE_AND_DELETE", false);
                    if(mergeAndDelete == true)
                    {
                        // fold the loaded map into the current one, then drop the loaded file
                        if(filename != null) 
                        {
                            if((filename.length() > 0) && (filename.equals(AudioCacheService.this.currentFilename) == false))
                            {
                                AudioCacheMap acm = getCacheMap(filename);
                                if(acm != null)
                                {
                                    if(acm != null)
                                    {
                                        acm.deleteListener = AudioCacheService.this.mapListener;
                                        acm.statusListener = AudioCacheService.this.statusListener;

                                        if((acm != AudioCacheService.this.cacheMap) 
                                            && (AudioCacheService.this.cacheMap != null))
                                        {
                                            acm.merge(AudioCacheService.this.cacheMap);
                                        }
                                        AudioCacheService.this.cacheMap = acm;
                                        registerCacheMap(AudioCacheService.this.currentFilename, AudioCacheService.this.cacheMap);
                                    }
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory, where the loaded cache file is expected to
                                    // sit.
                                    File f = getFileStreamPath(filename);
                                    String path = f.getAbsolutePath();
                                    if(f.exists() == true)
                                    {
                                        DeleteFileTask.Listener tempListener = new DeleteFileTask.Listener()
                                        {
                                            @Override
                                            public final void onFinished(boolean deleted)
                                            {
                                                // nothing to do once the merged file is gone
                                            }
                                        };
                                        DeleteFileTask dfat = new DeleteFileTask(tempListener);
                                        dfat.execute(new String[]{path});
                                    }
                                    // The mark and the removal from the registry together keep a
                                    // later preloadFile or getCacheMap from finding the merged
                                    // file again.
                                    markNotFound(AudioCacheService.this, filename);
                                    if((filename != null) && (filename.length() > 0) && (cacheMaps != null))
                                    {
                                        cacheMaps.remove(filename);
                                    }
                                    // Stamping lastChangeTime makes hasUnsavedChanges true, so the
                                    // next saveIfChanged writes the combined map under the current
                                    // file.
                                    AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                                    sendLoadedBroadcast(filename);
                                }
                            }
                        }
                    }
                    else if(filename.equals(AudioCacheService.this.currentFilename) == true) 
                    {
                        // The load for the current file finished. switchToFile finds the
                        // registered map and calls its merge with the placeholder map made while
                        // loading, so items added in the meantime are passed along.
                        switchToFile(filename, true);
                        if (filename.equals(AudioCacheService.this.nextFilename) == true) 
                        {
                            AudioCacheService.this.nextFilename = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        sendLoadedBroadcast(filename);
                        AudioCacheService.this.loadingFilename = "";
                    }
                    else if(filename.equals(AudioCacheService.this.loadingFilename) == true)
                    {
                        // The result for a file that is not current stays registered, and the
                        // file may be loaded again.
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }
            else if("com.fensaza.threedeesound.AudioCacheLoader.broadcast.CANCELLED".equals(action) == true)
            {
                // Reported only for the load in flight; a cancellation for any other name is
                // ignored.
                String filename = intent.getStringExtra("com.fensaza.threedeesound.extra.FILENAME");
                if((filename != null) && filename.equals(AudioCacheService.this.loadingFilename))
                {
                    sendCancelledBroadcast(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            }
            else if("com.fensaza.threedeesound.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) == true)
            {
                // For a preload, the file is only marked not found, so preloadFile skips it later.
                // For the load in flight, a generic error is sent and the slot is freed.
                String filename = intent.getStringExtra("com.fensaza.threedeesound.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.fensaza.threedeesound.extra.MERGE_AND_DELETE", false);
                if(mergeAndDelete == true)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if((filename != null) && filename.equals(AudioCacheService.this.loadingFilename))
                {
                    sendErrorBroadcast();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
            else if("com.fensaza.threedeesound.AudioCacheLoader.broadcast.ERROR".equals(action) == true)
            {
                // Preload errors are dropped silently. An error for the load in flight frees
                // loadingFilename so the same file can be requested again.
                String filename = intent.getStringExtra("com.fensaza.threedeesound.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.fensaza.threedeesound.extra.MERGE_AND_DELETE", false);
                if((mergeAndDelete == false) && (filename != null) && filename.equals(AudioCacheService.this.loadingFilename))
                {
                    sendErrorBroadcast();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    /**
     * Receives AudioCacheSaver results. Only a reply for savingFilename counts. Any ending,
     * whether saved, cancelled or failed, frees the slot and then starts the queued nextFilename
     * load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.fensaza.threedeesound.AudioCacheSaver.broadcast.SAVED".equals(action) == true)
            {
                String filename = intent.getStringExtra("com.fensaza.threedeesound.extra.FILENAME");
                // Only the save in flight is acknowledged. lastSaveTime is the value
                // hasUnsavedChanges compares against: the save's start, so changes made while it
                // ran stay unsaved.
                if((filename != null) && (filename.equals(AudioCacheService.this.savingFilename) == true))
                {
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.savingStartTime;

                    Intent finalIntent = new Intent();
                    finalIntent.setAction(Constants.BROADCAST_SAVED);
                    finalIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    finalIntent.putExtra(Constants.EXTRA_FILENAME, filename);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(finalIntent);
                    // Clearing the name lets startSave accept another save of the same file.
                    AudioCacheService.this.savingFilename = "";
                    if((AudioCacheService.this.nextFilename != null) && (AudioCacheService.this.nextFilename.length() > 0))
                    {
                        loadFile(AudioCacheService.this.nextFilename);
                        AudioCacheService.this.nextFilename = "";
                    }
                }
            }
            else if("com.fensaza.threedeesound.AudioCacheSaver.broadcast.CANCELLED".equals(action) == true)
            {
                String filename = intent.getStringExtra("com.fensaza.threedeesound.extra.FILENAME");
                if((filename != null) && (filename.equals(AudioCacheService.this.savingFilename) == true))
                {
                    sendCancelledBroadcast(filename);
                    AudioCacheService.this.savingFilename = "";
                    if((AudioCacheService.this.nextFilename != null) && (AudioCacheService.this.nextFilename.length() > 0))
                    {
                        loadFile(AudioCacheService.this.nextFilename);
                        AudioCacheService.this.nextFilename = "";
                    }
                }
            }
            else if("com.fensaza.threedeesound.AudioCacheSaver.broadcast.ERROR".equals(action) == true)
            {
                String filename = intent.getStringExtra("com.fensaza.threedeesound.extra.FILENAME");
                if((filename != null) && (filename.equals(AudioCacheService.this.savingFilename) == true))
                {
                    sendErrorBroadcast();
                    AudioCacheService.this.savingFilename = "";
                    if((AudioCacheService.this.nextFilename != null) && (AudioCacheService.this.nextFilename.length() > 0))
                    {
                        loadFile(AudioCacheService.this.nextFilename);
                        AudioCacheService.this.nextFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives FileDownloader results. fileMatch says whether the download was started while the
     * current cache file was already current. Results for other files are ignored unless the
     * current map tracks the key. Every accepted end that counts clamps activeDownloads at zero
     * before saving and leaving the foreground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver 
    {
        public FileDownloaderReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) 
        {
            boolean isCurrent = false;
            String action = intent.getAction();
            String noCacheFilename = intent.getStringExtra("com.fensaza.threedeesound.extra.AUDIO_CACHE_FILENAME");
            boolean fileMatch;
            if((noCacheFilename != null) && noCacheFilename.equals(AudioCacheService.this.currentFilename))
            {
                fileMatch = true;
            }
            else
            {
                fileMatch = false;
            }

            // A DOWNLOADING result sets the item to DOWNLOADING and records the key as pending, so
            // a download started outside download() also becomes pending.
            if("com.fensaza.threedeesound.FileDownloader.broadcast.DOWNLOADING".equals(action) == true)
            {
                String id = intent.getStringExtra("com.fensaza.threedeesound.extra.FROM_URI");
                if((id != null) && (id.length() > 0))                
                {
                    if((fileMatch == false) 
                        && (AudioCacheService.this.cacheMap.isTracked(id) == false))
                    {
                        return;
                    }
                    String toPath = intent.getStringExtra("com.fensaza.threedeesound.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setState(id, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(id);

                    Intent dl = new Intent();
                    dl.setAction(Constants.BROADCAST_DOWNLOADING);
                    dl.addCategory(Intent.CATEGORY_DEFAULT);
                    dl.putExtra(Constants.EXTRA_FROM_URI, id);
                    dl.putExtra(Constants.EXTRA_TO_PATH, toPath);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(dl);
                }
            }

            // A plain if rather than else-if, but DOWNLOADING cannot match it, so only one branch
            // runs for each broadcast.
            if ("com.fensaza.threedeesound.FileDownloader.broadcast.DOWNLOADED".equals(action) == true)
            {
                String id = intent.getStringExtra("com.fensaza.threedeesound.extra.FROM_URI");
                if((id != null) && (id.length() > 0))                
                {
                    if(fileMatch == true)
                    {
                        isCurrent = true;
                    }
                    // The item is updated in the current map when the download belongs to the
                    // current file or the map tracks the key. setFlag(true) together with
                    // DOWNLOADED marks it as present on disk.
                    if((isCurrent == true) 
                        || (AudioCacheService.this.cacheMap.isTracked(id) == true))
                    {
                        String toPath = intent.getStringExtra("com.fensaza.threedeesound.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setFlag(id, true);
                        AudioCacheService.this.cacheMap.setState(id, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.fensaza.threedeesound.extra.AUTOPLAY", false);
                        if(autoplay == true)
                        {
                            PendingIntent playIntent = (PendingIntent) intent.getParcelableExtra("com.fensaza.threedeesound.extra.AUTOPLAY_INTENT");
                            if(playIntent != null)
                            {
                                try
                                {
                                    playIntent.send();
                                }
                                catch(PendingIntent.CanceledException e)
                                {

                                }
                            }
                        }
                        // Only downloads for the current file, or those still pending, count down
                        // activeDownloads (value 1). For example, a download started here for the
                        // current file gives 1, while an untracked result from elsewhere gives 0.
                        int value = 0;
                        if((isCurrent == false) && (isPendingDownload(id) == false))
                        {
                            value = 0;
                        }
                        else
                        {
                            value = 1;
                        }
                        if(AudioCacheService.this.pendingDownloads != null)
                        {
                            AudioCacheService.this.pendingDownloads.remove(id);
                            if(AudioCacheService.this.pendingDownloads.isEmpty() == true)
                            {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.sendDownloadedBroadcast(id, toPath);
                        if(value == 1)
                        {
                            AudioCacheService.this.activeDownloads--;
                            if(AudioCacheService.this.activeDownloads <= 0)
                            {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // a download for another cache file is recorded in that file by the updater
                    if((noCacheFilename != null) && (noCacheFilename.length() > 0))
                    {
                        if(isCurrent == false)
                        {
                            // When the current file has changed since the download started,
                            // AudioCacheUpdater writes the result into the file named in
                            // AUDIO_CACHE_FILENAME, and its SAVED reply then reaches
                            // AudioCacheUpdaterReceiver.
                            String toPath = intent.getStringExtra("com.fensaza.threedeesound.extra.TO_PATH");
                            if((noCacheFilename != null) 
                                && (noCacheFilename.isEmpty() == false)
                                && (id != null)
                                && (id.isEmpty() == false)
                                && (toPath != null)
                                && (toPath.isEmpty() == false))
                            {
                                Intent updaterIntent = new Intent("com.fensaza.threedeesound.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                if(intent != null)
                                {
                                    // All of the downloader's extras are copied, which keeps
                                    // AUTOPLAY and AUTOPLAY_INTENT for the updater receiver. The
                                    // three extras after it set the file, key and path explicitly.
                                    updaterIntent.putExtras(intent.getExtras());
                                }
                                updaterIntent.putExtra("com.fensaza.threedeesound.extra.AUDIO_CACHE_FILENAME", noCacheFilename);
                                updaterIntent.putExtra("com.fensaza.threedeesound.extra.KEY", id);
                                updaterIntent.putExtra("com.fensaza.threedeesound.extra.PATH", toPath);
                                android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);                            
                            }
                        }
                    }
                }
            }
            else if("com.fensaza.threedeesound.FileDownloader.broadcast.PROGRESS".equals(action) == true)
            {
                String id = intent.getStringExtra("com.fensaza.threedeesound.extra.FROM_URI");
                if((id != null) && (id.length() > 0))
                {
                    if((fileMatch == false) 
                        && (AudioCacheService.this.cacheMap.isTracked(id) == false))
                    {
                        return;
                    }
                    // Missing byte counts default to zero. Both values are cast to int for the
                    // progress bar.
                    long progress = intent.getLongExtra("com.fensaza.threedeesound.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.fensaza.threedeesound.extra.TOTAL_BYTES", 0);
                    String filename = intent.getStringExtra("com.fensaza.threedeesound.extra.TO_PATH");
                    // Shows only the last path segment. For example, "/data/cache/song.mp3"
                    // becomes "song.mp3"; when no '/' is present, a '\\' separator is tried, and
                    // with neither the whole path is used.
                    String abbrevFilename = "";
                    if(filename != null)
                    {
                        abbrevFilename = filename;
                        int slash = abbrevFilename.lastIndexOf('/');
                        if(slash < 0)
                        {
                            slash = abbrevFilename.lastIndexOf('\\');
                        }
                        if(slash >= 0)
                        {
                            abbrevFilename = abbrevFilename.substring(slash + 1);
                        }
                    }
                    NotificationCompat.Builder builder = getNotificationBuilder()
                        .setContentText(abbrevFilename)
                        .setProgress((int) total, (int) progress, false);
                    Notification notification = builder.build();
                    AudioCacheService.this.notificationManager.notify(Constants.ID_DOWNLOAD_NOTIFICATION, notification);
                }
            }
            else if("com.fensaza.threedeesound.FileDownloader.broadcast.CANCELLED".equals(action) == true)
            {
                String id = intent.getStringExtra("com.fensaza.threedeesound.extra.FROM_URI");
                if((id != null) && (id.length() > 0))
                {
                    if((fileMatch == false) 
                        && (AudioCacheService.this.cacheMap.isTracked(id) == false))
                    {
                        return;
                    }
                    // Every accepted cancellation sets the item to CANCELLED. The counters change
                    // only for a download of the current file or one still pending.
                    AudioCacheService.this.cacheMap.setState(id, CacheItem.CacheState.CANCELLED);
                    if((fileMatch == true) 
                        || (isPendingDownload(id) == true))
                    {
                        if(AudioCacheService.this.pendingDownloads != null)
                        {
                            AudioCacheService.this.pendingDownloads.remove(id);
                            if(AudioCacheService.this.pendingDownloads.isEmpty() == true)
                            {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if(AudioCacheService.this.activeDownloads <= 0)
                        {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            else if("com.fensaza.threedeesound.FileDownloader.broadcast.ERROR".equals(action) == true)
            {
                String id = intent.getStringExtra("com.fensaza.threedeesound.extra.FROM_URI");
                if((id != null) && (id.length() > 0))
                {
                    if((fileMatch == false) 
                        && (AudioCacheService.this.cacheMap.isTracked(id) == false))
                    {
                        return;
                    }
                    // Sends the downloader's message when there is one, otherwise the generic
                    // error. It then counts the download down under the same rule as CANCELLED.
                    AudioCacheService.this.cacheMap.setState(id, CacheItem.CacheState.ERROR);
                    String error = intent.getStringExtra("com.fensaza.threedeesound.extra.ERROR_MESSAGE");
                    if((error != null) && (error.length() > 0))
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(Constants.BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(Constants.EXTRA_FILE, id);
                        errorIntent.putExtra(Constants.EXTRA_ERROR_MESSAGE, error);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                    {
                        AudioCacheService.this.sendErrorBroadcast();
                    }
                    if((fileMatch == true) 
                        || (isPendingDownload(id) == true))
                    {
                        if(AudioCacheService.this.pendingDownloads != null)
                        {
                            AudioCacheService.this.pendingDownloads.remove(id);
                            if(AudioCacheService.this.pendingDownloads.isEmpty() == true)
                            {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if(AudioCacheService.this.activeDownloads <= 0)
                        {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
