/*
 * Keeps the in-memory cache map for the active cache file, starts downloads, saves, loads and
 * deletions through other services, and reports their results to the app as local broadcasts.
 * Callers either bind and call the public methods, or send intents that onStartCommand dispatches.
 * The work runs in FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Four
 * inner receivers, registered in onCreate, turn those services' broadcasts back into map updates
 * and broadcasts of this service. A static registry keyed by cache filename holds maps across
 * instances. savingFile and loadingFile stop duplicate jobs, pendingDownloads and activeDownloads
 * decide when the foreground notification goes away, and lastChangeTime against lastSaveTime
 * decides whether a save is needed.
 */
package com.ixlerel.dev33120.app971323;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheSnapshot
{

    /**
     * onStartCommand compares the intent's action with these strings. Both ACTION_START and
     * ACTION_SET_ITEM only return START_NOT_STICKY.
     */
    public static final String ACTION_START                = "com.ixlerel.dev33120.app971323.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE           = "com.ixlerel.dev33120.app971323.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE           = "com.ixlerel.dev33120.app971323.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM             = "com.ixlerel.dev33120.app971323.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD             = "com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE               = "com.ixlerel.dev33120.app971323.AudioCache.action.DELETE";

    /**
     * Extra keys used both in intents to the worker services and in the broadcasts this service
     * sends, so the sender and the reader must use the same constant.
     */
    public static final String EXTRA_FILENAME              = "com.ixlerel.dev33120.app971323.extra.FILENAME";
    public static final String EXTRA_FROM_URI              = "com.ixlerel.dev33120.app971323.extra.FROM_URI";
    public static final String EXTRA_TO_PATH               = "com.ixlerel.dev33120.app971323.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE         = "com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE";
    public static final String EXTRA_OVERWRITE             = "com.ixlerel.dev33120.app971323.extra.OVERWRITE";
    public static final String EXTRA_KEY                   = "com.ixlerel.dev33120.app971323.extra.KEY";
    public static final String EXTRA_PATH                  = "com.ixlerel.dev33120.app971323.extra.PATH";
    public static final String EXTRA_STATUS                = "com.ixlerel.dev33120.app971323.extra.STATUS";
    public static final String EXTRA_FILE                  = "com.ixlerel.dev33120.app971323.extra.FILE";
    public static final String EXTRA_ONLY_IF_CHANGED       = "com.ixlerel.dev33120.app971323.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_MERGE_AND_DELETE      = "com.ixlerel.dev33120.app971323.extra.MERGE_AND_DELETE";
    public static final String EXTRA_AUTOPLAY              = "com.ixlerel.dev33120.app971323.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT       = "com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_AUDIO_CACHE_FILENAME  = "com.ixlerel.dev33120.app971323.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_TIMESTAMP             = "com.ixlerel.dev33120.app971323.extra.TIMESTAMP";
    public static final String EXTRA_ACCEPT_HEADER         = "com.ixlerel.dev33120.app971323.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixlerel.dev33120.app971323.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_PROGRESS_BYTES        = "com.ixlerel.dev33120.app971323.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES           = "com.ixlerel.dev33120.app971323.extra.TOTAL_BYTES";

    /**
     * Actions of the local broadcasts sent through LocalBroadcastManager. Every broadcast built
     * here also adds CATEGORY_DEFAULT, so receivers' filters must include that category.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE  = "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADING       = "com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR             = "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_DELETED           = "com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_STATUS_CHANGE     = "com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_LOADED            = "com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED             = "com.ixlerel.dev33120.app971323.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_DOWNLOADED        = "com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED         = "com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED";


    /**
     * Static registry from cache filename to map, shared by every instance in the process. It
     * stays null until the first putCacheMap, so each reader checks for null first.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Size value given to every AudioCacheMap this service creates, in the constructor, onCreate
     * and switchActiveFile.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    /**
     * Writes a true flag under "notfound_" plus the filename into the private "AudioCacheService"
     * preferences. preloadFile reads the same key and skips a name that has it. A null or empty
     * name is ignored, and apply writes asynchronously.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename == null || filename.length() <= 0) { return; }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) { return; }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) { return; }
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }


    /**
     * Each receiver is created and registered in onCreate only while its field is null. onDestroy
     * unregisters it and sets the field back to null.
     */
    private FileDownloaderReceiver    downloadReceiver;
    private AudioCacheSaverReceiver   saverReceiver;
    private AudioCacheLoaderReceiver  loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;


    /**
     * URIs whose download this instance started or saw reported as DOWNLOADING, until a result
     * removes them. The set is set back to null whenever it becomes empty, which is why isPending
     * checks for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Set on every status change of the current map and after each load that replaces it. It is
     * compared with lastSaveTime by hasChangesSinceSave.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Time the most recent saver was started. It is copied into lastSaveTime only when that save
     * is confirmed, so a change made while the save runs still counts as unsaved.
     */
    private long saveStartTime;
    /**
     * Cache filename the current map belongs to, "" until setActiveFile first switches. Downloads
     * carry it so their results can be matched to this map.
     */
    private String activeFile;
    /**
     * Name whose loader the saver result handlers start once the running save ends. It is cleared
     * when a loader for that name starts or that name finishes loading.
     */
    private String pendingFile;
    /**
     * Name of the cache file being saved, or loaded for loadingFile, and "" when idle. startSaver
     * and startLoader drop a second request for the same name, and the result handlers ignore
     * broadcasts for any other name.
     */
    private String savingFile;
    private String loadingFile;
    /**
     * Number of started downloads still holding the foreground notification. Each finishing result
     * lowers it, and when it reaches zero it is clamped at 0, the active cache is saved if
     * changed, and the service leaves the foreground.
     */
    private int activeDownloads;

    private LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates edit the same notification instead of creating
     * new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Called once for each download actually started, so the count matches the results that lower
     * it.
     */
    private void showForegroundNotification(Notification notification)
    {
        activeDownloads++;
        // Each call uses the same id, so a second download replaces the shown notification rather
        // than adding one.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Builds the builder on first use, on the "audio_cache" channel that onCreate creates on API
     * 26 and later. Callers set the content text on the shared builder, so a text stays until the
     * next caller overwrites it.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Turns the map's deletion results into a DELETED broadcast, or an ERROR broadcast with a
     * message built from the path. It is attached to every map this service adopts and detached in
     * onDestroy.
     */
    private AudioCacheMap.CacheMapListener mapListener = new AudioCacheMap.CacheMapListener()
    {

        @Override
        public void onFileDeleted(String uri, String path, boolean success)
        {
            if (success)
            {
                broadcastDeleted(uri, path);
            }
            else
            {
                broadcastError(uri, getString(R.string.unable_to_delete_file, path));
            }
        }

    };



    private AudioCacheMap cacheMap;

    /**
     * Attached to the current map. Each status change stamps lastChangeTime, which makes
     * hasChangesSinceSave true, then broadcasts STATUS_CHANGE with the status name and key, then
     * calls externalListener if one is set.
     */
    private AudioCacheListener statusListener = new AudioCacheListener()
    {

        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status)
        {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            localBroadcastManager.sendBroadcast(intent);
            if (externalListener != null)
            {
                externalListener.onStatusChanged(key, status);
            }
        }

    };

    /**
     * Optional second listener, called after the STATUS_CHANGE broadcast.
     */
    private AudioCacheListener externalListener;

    /**
     * Runs before onCreate, so a map exists from the start. It has no status listener until
     * onCreate or switchActiveFile attaches one, and localBroadcastManager is only set in
     * onCreate.
     */
    public AudioCacheService()
    {
        super();

        activeFile = "";
        pendingFile = "";

        cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
    }

    /**
     * Registers a map under a filename, or removes the entry when the map is null. Empty or null
     * names are ignored. Because the registry is static, a registered map outlives the service
     * instance that put it there.
     */
    public static void putCacheMap(String filename, AudioCacheMap map)
    {
        if (filename == null || filename.length() <= 0) { return; }
        if (cacheMaps == null)
        {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMaps == null) { return; }
        if (map == null)
        {
            cacheMaps.remove(filename);
        }
        else
        {
            cacheMaps.put(filename, map);
        }
    }

    /**
     * Returns null for an empty name, before anything was ever registered, or when nothing is
     * registered under that name.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        if (filename == null || filename.length() <= 0) { return null; }
        if (cacheMaps == null) { return null; }
        return cacheMaps.get(filename);
    }

    /**
     * Makes the map registered under filename the current one. If nothing is registered yet, the
     * current map (a fresh one when merge is off) is registered right away and a load is started.
     * When the LOADED broadcast for the active file arrives, this runs again with merge set and
     * takes whatever map is registered under the name at that point.
     */
    private void switchActiveFile(String filename, boolean merge)
    {
        AudioCacheMap loadedMap = getCacheMap(filename);
        if (loadedMap == null)
        {
            // With merge off, or with no current map, a fresh map is made so entries of the
            // previous file don't carry over. With merge on, the current map is simply registered
            // under the new name.
            if (!merge || cacheMap == null)
            {
                cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            }
            cacheMap.audioCacheListener = statusListener;
            // The map is registered before the loader starts, so the name never lacks an
            // entry while the load is running.
            putCacheMap(filename, cacheMap);
            // If this name is already being loaded, startLoader's loadingFile guard makes this
            // call do nothing.
            startLoader(filename);
        }
        else
        {
            // The listeners are moved onto the adopted map so its deletions and status changes
            // keep reaching this service's broadcasts.
            loadedMap.mapListener = mapListener;
            loadedMap.audioCacheListener = statusListener;
            // The old current map is merged into the loaded one only when both exist and differ. A
            // map that is already current isn't merged into itself.
            if (merge && cacheMap != null && loadedMap != cacheMap)
            {
                loadedMap.mergeFrom(cacheMap);
            }
            cacheMap = loadedMap;
        }
        activeFile = filename;
    }

    /**
     * Requires a non-null filename, because length() is called on it. A repeated name returns at
     * once. Example: the first call with "a" finds activeFile "" and switches with merge, keeping
     * entries gathered before any file was chosen. A later call with "b" registers and saves the
     * map under "a", then switches to "b" without merge. If cacheMap is null it switches without
     * merge.
     */
    public void setActiveFile(String filename)
    {
        if (filename.length() > 0)
        {
            if (cacheMap != null)
            {
                if (filename.equals(activeFile)) { return; }
                if (activeFile != null && activeFile.length() > 0)
                {
                    // The entry under the old name keeps this map, so switching back later makes
                    // switchActiveFile find it and reuse it.
                    putCacheMap(activeFile, cacheMap);
                    saveCache(activeFile);
                }
                else
                {
                    switchActiveFile(filename, true);
                    return;
                }
            }
            switchActiveFile(filename, false);
        }
    }

    /**
     * Loads another cache file in merge mode. On LOADED, the loader receiver merges the current
     * map into it, makes it current and deletes that file. The load is skipped for the active file
     * and for names that markNotFound has marked.
     */
    public void preloadFile(String filename)
    {
        if (filename.length() > 0)
        {
            boolean found = false;
            if (filename.length() > 0)
            {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null)
                {
                    // The flag read here is the not-found mark. When it is true, the load below is
                    // skipped.
                    found = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!found && !filename.equals(activeFile))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                // Started directly rather than through startLoader, so loadingFile is neither
                // checked nor set, and this load can run alongside a normal load of the active
                // file.
                startService(intent);
            }
        }
    }

    /**
     * Starts a saver for the active file only when something changed since the last confirmed
     * save. startSaver also drops the request while the same file is still saving.
     */
    private void saveActiveCache()
    {
        if (hasChangesSinceSave())
        {
            startSaver(activeFile, cacheMap);
        }
    }

    /**
     * With an instance, saves directly. Otherwise it sends ACTION_SAVE_CACHE with ONLY_IF_CHANGED
     * and no filename, so onStartCommand falls back to activeFile. If the service is already
     * running, that instance's change times decide whether anything is written.
     */
    static void requestSave(Context context, AudioCacheService instance)
    {
        if (instance != null)
        {
            instance.saveActiveCache();
        }
        else
        {
            Intent intent = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
            context.startService(intent);
        }
    }

    /**
     * Returns -1 when no map exists, which is the case after onDestroy.
     */
    @Override
    public int getProgress(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.getProgress(key);
        }
        return  -1;
    }

    @Override
    public CacheItem.CacheStatus getStatus(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.getStatus(key);
        }
        return CacheItem.CacheStatus.NONE;
    }


    /**
     * Error without message or key, with FILE set to "". It is used for saver and loader failures,
     * where there is no track URI.
     */
    void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The message may be null, and then the extra is stored as null.
     */
    void broadcastError(String path, String message)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, path);
        // Every caller passes the track's URI here, and the screens match errors on FROM_URI.
        intent.putExtra(EXTRA_FROM_URI, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a cached file was removed, with the track URI and the removed file's path.
     */
    void broadcastDeleted(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when download finds the URI cached and its file present, so no download is started.
     */
    private void broadcastAlreadyInCache(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for downloads that finished for the current map, and for those recorded in another
     * cache file by the updater.
     */
    void broadcastDownloaded(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load of the active file and after a merge load, carrying the loaded
     * cache filename.
     */
    void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent with a cache filename for cancelled saves and loads. Cancelled downloads get their own
     * broadcast carrying FROM_URI instead.
     */
    void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: a change at 1000 and a confirmed save at 1500 give false, and a further change at
     * 1600 gives true. A new instance has both values at 0, so the result is false. lastSaveTime
     * is set when the SAVED broadcast arrives, to the time that save started.
     */
    private boolean hasChangesSinceSave()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves without checking for changes. It is used when leaving a file in setActiveFile and for
     * SAVE_CACHE without ONLY_IF_CHANGED.
     */
    private void saveCache(String filename)
    {
        startSaver(filename, cacheMap);
    }

    /**
     * Returns without saving for an empty name or a null map. The map is first put into the static
     * registry under the name, since the intent carries only the filename.
     */
    private void startSaver(String filename, AudioCacheMap map)
    {
        if (filename == null || filename.length() <= 0)
        {
            return;
        }
        if (map == null) { return; }
        // A second save of a name already saving is dropped, not queued. savingFile clears only on
        // SAVED, CANCELLED or ERROR for that name.
        if (filename.equals(savingFile)) { return; }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename, map);
        intent.putExtra(EXTRA_FILENAME, filename);
        savingFile = filename;
        // Taken before the saver starts. Changes after this instant stay newer than lastSaveTime
        // once SAVED copies this value over.
        saveStartTime = System.currentTimeMillis();
        // ContextCompat starts it as a foreground service on API 26 and later, and with plain
        // startService before that.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Drops the request for an empty name or one already loading. loadingFile is cleared by LOADED
     * for the active file, and by CANCELLED, FILE_NOT_FOUND or ERROR for the name being loaded.
     */
    void startLoader(String filename)
    {
        if (filename == null || filename.length() <= 0)
        {
            return;
        }
        if (filename.equals(loadingFile)) { return; }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        loadingFile = filename;
        startService(intent);
        if (filename.equals(pendingFile))
        {
            pendingFile = "";
        }
    }

    /**
     * ArraySet ignores a duplicate key, so the set's size and activeDownloads are kept separately
     * and need not match.
     */
    private void addPendingDownload(String key)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Null-safe for both the set and the key.
     */
    boolean isPending(String key)
    {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }


    @Override
    public IBinder onBind(Intent intent)
    {
        // Bound clients receive a binder constructed with this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;/* optional return true so that rebind is invoked later */
    }

    @Override
    public void onCreate()
    {
        // Local broadcasts stay inside the app process. The manager must exist before any receiver
        // is registered or broadcast sent.
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // the download notification stays quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY map. Otherwise the constructor's map is kept
        // and gets the status listener.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        }
        cacheMap.audioCacheListener = statusListener;

        if (downloadReceiver == null)
        {
            // These action strings must equal the ones the worker services broadcast, or their
            // results never reach the receiver. Every filter also requires CATEGORY_DEFAULT.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Start from "" so the first save or load of any name passes the guards.
                savingFile = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so results arriving after this point are no longer
        // handled by this instance.
        if (downloadReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cacheMap is cleared, because startSaver returns on a null map. The map
        // is put into the static registry for the saver and stays there after this instance is
        // gone.
        saveActiveCache();

        // Listeners are detached so the map, which can outlive this instance in the registry,
        // stops calling back into it.
        if (cacheMap != null)
        {
            cacheMap.audioCacheListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // getAction is called without a null check, so every start intent must carry an action.
        // With START_NOT_STICKY the system does not restart a killed service with a null intent.
        final String action = intent.getAction();
        if (action.equals(ACTION_START))
        {
        }
        else if (action.equals(ACTION_SAVE_CACHE))
        {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing filename falls back to activeFile. If both are empty, startSaver returns
            // without saving.
            if (filename == null || filename.length() == 0)
            {
                if (activeFile != null && activeFile.length() > 0)
                {
                    filename = activeFile;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With ONLY_IF_CHANGED the save is skipped when nothing changed since the last
            // confirmed save, and without it the save always starts.
            if ((!onlyIfChanged) || hasChangesSinceSave())
            {
                saveCache(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE))
        {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Same fallback as for saving. An empty result makes startLoader return.
            if (filename == null || filename.length() == 0)
            {
                if (activeFile != null && activeFile.length() > 0)
                {
                    filename = activeFile;
                }
            }
            startLoader(filename);
        }
        else if (action.equals(ACTION_SET_ITEM))
        {
        }
        else if (action.equals(ACTION_DOWNLOAD))
        {
            // Overwrite and autoplay default to false, and the autoplay PendingIntent may be
            // absent and thus null.
            download(intent.getStringExtra(EXTRA_FROM_URI), intent.getBooleanExtra(EXTRA_OVERWRITE, false), intent.getBooleanExtra(EXTRA_AUTOPLAY, false), (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        }
        else if (action.equals(ACTION_DELETE))
        {
            deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * These setters all forward to the current map and do nothing after onDestroy has cleared it.
     */
    public void setProgress(String key, int progress)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgress(key, progress);
        }
    }

    public void setProgress(String key, int progress, CacheItem.CacheStatus status)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgress(key, progress, status);
        }
    }

    public void setStatus(String key, CacheItem.CacheStatus status)
    {
        if (cacheMap != null)
        {
            cacheMap.setStatus(key, status);
        }
    }

    public void setFlag(String key, boolean flag)
    {
        if (cacheMap != null)
        {
            cacheMap.setFlag(key, flag);
        }
    }

    /**
     * Shorthand with overwrite off and no autoplay intent.
     */
    public boolean download(final String uri, boolean autoplay)
    {
        return download(uri, false, autoplay, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING URI is cancelled. The downloader's CANCELLED broadcast then
     * updates the status and lowers the download count in FileDownloaderReceiver.
     */
    public void cancelDownload(String key)
    {
        if (cacheMap != null && key != null && key.length() > 0)
        {
            CacheItem.CacheStatus status = cacheMap.getStatus(key);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING)
            {
                Intent intent = new Intent("com.ixlerel.dev33120.app971323.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, activeFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or a
     * download was started. It returns false for no map, an empty URI, unavailable storage, or a
     * null URI that isn't pending.
     */
    public boolean download(final String uri, boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent)
    {
        // Checked first, so a repeated request for a running download neither starts a second one
        // nor raises activeDownloads.
        if (isPending(uri))
        {
            return true;
        }
        if (cacheMap == null) { return false; }
        if (uri == null || uri.length() <= 0) { return false; }

        if (!overwrite)
        {
            // A cached entry whose file no longer exists falls through to a fresh download.
            if (cacheMap.isCached(uri))
            {
                String path = cacheMap.getFilePath(uri);
                File file = new File(path);
                if (file != null && file.exists())
                {
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }
        }

        // Storage is checked before the notification, so a refused request does not raise
        // activeDownloads.
        if (!StorageUtils.isAvailable()) { return false; }
        // The content text is reset because the shared builder may still show the previous file's
        // name.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());

        // Going through the map fires statusListener, which stamps lastChangeTime and broadcasts
        // STATUS_CHANGE.
        cacheMap.setStatus(uri, CacheItem.CacheStatus.QUEUED);

        File dir = new File(cacheMap.getCacheDirectory());
        if (dir != null && (!dir.exists()))
        {
            dir.mkdirs();
        }

        // The target path is stored in the map before the intent is built, and TO_PATH below is
        // read back from the map after that.
        String tempPath = cacheMap.createTempPath(uri);
        cacheMap.setTargetPath(uri, tempPath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(uri));
        // Sent to the downloader as the Accept header, together with a list of MIME types not to
        // accept.
        intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // Records which cache file started the download. The receiver compares it with activeFile
        // to decide whether the result belongs to the current map or goes to the updater.
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, activeFile);
        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if (autoplayIntent != null)
        {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        intent.putExtra(EXTRA_OVERWRITE, false);
        ArrayList<String> unacceptable = new ArrayList<String>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
        startService(intent);

        // Added after the downloader starts. From then on, isPending turns further calls for this
        // URI into early returns until a result removes it.
        addPendingDownload(uri);
        return true;
    }


    /**
     * Getters below return a neutral value ("", false or an empty item) once the map has been
     * cleared.
     */
    public String getCacheDirectory()
    {
        if (cacheMap != null)
        {
            return cacheMap.getCacheDirectory();
        }
        return "";
    }

    /**
     * Asks the map's contains, while hasCachedFile below asks isCached.
     */
    public boolean isInCache(String uri)
    {
        if (cacheMap != null)
        {
            return cacheMap.contains(uri);
        }
        return false;
    }

    public boolean hasCachedFile(String uri)
    {
        if (cacheMap != null)
        {
            return cacheMap.isCached(uri);
        }
        return false;
    }

    public CacheItem getCacheItem(String uri)
    {
        if (cacheMap != null)
        {
            return cacheMap.getItem(uri);
        }
        return CacheItem.createEmpty();
    }

    public String getFilePath(String uri)
    {
        if (cacheMap != null)
        {
            return cacheMap.getFilePath(uri);
        }
        return "";
    }

    public String getPathForKey(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.getPathForKey(key);
        }
        return "";
    }

    /**
     * Returns true whenever the map reports the URI cached, even if the path is empty and nothing
     * is deleted. It returns false for no map, an empty URI, unavailable storage, or an entry that
     * isn't cached.
     */
    public boolean deleteCachedFile(final String uri)
    {
        if (cacheMap == null)
        {
            return false;
        }
        if (uri == null || uri.length() <= 0)
        {
            return false;
        }
        if (!StorageUtils.isAvailable()) { return false; }
        if (cacheMap.isCached(uri))
        {
            final String path = cacheMap.getFilePath(uri);
            if (path != null && path.length() > 0)
            {
                File file = new File(path);
                if (file != null && file.exists())
                {
                    // Deletion runs through CacheFileDeleter, and the callback applies the result
                    // later. On success the flag is cleared, the status set to READY and DELETED
                    // broadcast, and on failure ERROR is broadcast.
                    CacheFileDeleter deleter = new CacheFileDeleter(new CacheFileDeleter.DeleteCallback()
                    {

                        @Override
                        public void onFinished(boolean success)
                        {
                            if (success)
                            {
                                cacheMap.setFlag(uri, false);
                                cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                                broadcastDeleted(uri, path);
                            }
                            else
                            {
                                broadcastError(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }

                    });
                    deleter.execute(path);
                }
                else
                {
                    // The file is already gone, so the entry is updated at once with no broadcast.
                    cacheMap.setFlag(uri, false);
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }


    /**
     * Handles saver results only for the name in savingFile. Each outcome clears savingFile and
     * starts the loader for pendingFile if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null) { return; }
                if (!filename.equals(savingFile)) { return; }

                // Example: a save starts at 2000, a change arrives at 2100 and SAVED at 2300, so
                // lastSaveTime becomes 2000 and 2100 > 2000 still counts as unsaved.
                lastSaveTime = saveStartTime;

                Intent next = new Intent();
                next.setAction(BROADCAST_SAVED);
                next.addCategory(Intent.CATEGORY_DEFAULT);
                next.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(next);

                // Cleared before the pending load starts, so a later save of the same name isn't
                // dropped by startSaver's guard.
                savingFile = "";
                if (pendingFile != null && pendingFile.length() > 0)
                {
                    startLoader(pendingFile);
                    pendingFile = "";
                }
            }
            else if ("com.ixlerel.dev33120.app971323.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null) { return; }
                if (!filename.equals(savingFile)) { return; }
                broadcastCancelled(filename);
                savingFile = "";
                if (pendingFile != null && pendingFile.length() > 0)
                {
                    startLoader(pendingFile);
                    pendingFile = "";
                }
            }
            else if ("com.ixlerel.dev33120.app971323.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null) { return; }
                if (!filename.equals(savingFile)) { return; }
                broadcastError();
                savingFile = "";
                if (pendingFile != null && pendingFile.length() > 0)
                {
                    startLoader(pendingFile);
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Handles two kinds of loads. Normal loads, started by startLoader, replace the map of the
     * active file, while merge loads (MERGE_AND_DELETE), started by preloadFile, fold another
     * cache file into the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || filename.length() <= 0) { return; }
                // In merge mode the loaded map becomes current after the old one is merged into
                // it. It is registered under activeFile, the other file is deleted and marked not
                // found, and its registry entry is removed.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
                {
                    boolean changed = false;
                    // A merge load of the active file itself is skipped, and then LOADED is not
                    // broadcast.
                    if (filename.length() > 0 && !filename.equals(AudioCacheService.this.activeFile))
                    {
                        AudioCacheMap loadedMap = AudioCacheService.getCacheMap(filename);
                        if (loadedMap != null)
                        {
                            loadedMap.mapListener = AudioCacheService.this.mapListener;
                            loadedMap.audioCacheListener = AudioCacheService.this.statusListener;
                            if (loadedMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null)
                            {
                                loadedMap.mergeFrom(AudioCacheService.this.cacheMap);
                            }
                            AudioCacheService.this.cacheMap = loadedMap;
                            // Registered under the active name so a later save of the active file
                            // writes the merged map.
                            AudioCacheService.this.putCacheMap(AudioCacheService.this.activeFile, cacheMap);
                            changed = true;
                            // the merged cache file is no longer needed
                            File file = AudioCacheService.this.getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();
                            if (file.exists())
                            {
                                CacheFileDeleter deleter = new CacheFileDeleter(new CacheFileDeleter.DeleteCallback()
                                {

                                    // The deletion result is not used.
                                    @Override
                                    public void onFinished(boolean success)
                                    {
                                    }

                                });
                                deleter.execute(path);
                            }
                            // The mark makes later preloadFile calls skip this name.
                            markNotFound(AudioCacheService.this, filename);
                            AudioCacheService.cacheMaps.remove(filename);
                        }
                    }
                    if (changed)
                    {
                        // Stamping the change time makes the next saveActiveCache write the merged
                        // map.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
                else
                {
                    // Normal LOADED results for any name other than the active file are ignored.
                    if (filename.equals(activeFile))
                    {
                        // With merge on, the map registered under the name is adopted and entries
                        // gathered during the load are merged into it.
                        switchActiveFile(filename, true);
                        if (filename.equals(pendingFile))
                        {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared only after switchActiveFile, so its startLoader call, taken when
                        // nothing is registered, is dropped by the loadingFile guard.
                        loadingFile = "";
                    }
                }
            }
            else if ("com.ixlerel.dev33120.app971323.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null) { return; }
                // A cancel for a load other than the running one is ignored.
                if (!filename.equals(loadingFile)) { return; }
                broadcastCancelled(filename);
                loadingFile = "";
            }
            else if ("com.ixlerel.dev33120.app971323.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // In merge mode the name is only marked, so preloadFile won't try it again. In
                // normal mode the loss is reported only for the load in progress.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if (filename == null) { return; }
                    if (!filename.equals(loadingFile)) { return; }
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.ixlerel.dev33120.app971323.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors of merge loads are ignored.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
                {
                    if (filename == null) { return; }
                    if (!filename.equals(loadingFile)) { return; }
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles the downloader's results. A result counts for this instance when it started under
     * the active file, or when the current map knows the URI. A cancel or error also counts while
     * the URI is pending.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {

        /**
         * Shows the last path segment, split on '/' or else '\\', as the notification text. For
         * example "/cache/a/song.mp3" gives "song.mp3", and a path with no separator is shown
         * whole. It uses the foreground notification's id, so it updates that notification.
         */
        private void showProgress(String fromUri, long progressBytes, long totalBytes, String toPath)
        {
            String filename = "";
            if (toPath != null)
            {
                int pos = toPath.lastIndexOf('/');
                if (pos < 0)
                {
                    pos = toPath.lastIndexOf('\\');
                }
                if (pos >= 0)
                {
                    filename = toPath.substring(pos + 1);
                }
                else
                {
                    filename = toPath;
                }
            }
            Notification notification = getNotificationBuilder()
                    .setContentText(filename)
                    .setProgress((int) totalBytes, (int) progressBytes, false)
                    .build();
            notificationManager.notify(R.id.audio_download_notification, notification);
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // True when the download was started under the current active file. Each block below
            // tests one action, so at most one block runs per broadcast.
            boolean byActiveFile = filename != null && filename.equals(activeFile);

            if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) { return; }
                // A download from another cache file is taken when the current map knows the URI.
                if (!byActiveFile && !cacheMap.contains(fromUri)) { return; }
                String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                // Marking it pending lets a later result for this URI be counted, even if it
                // started elsewhere. activeDownloads is not raised here.
                addPendingDownload(fromUri);
                Intent next = new Intent();
                next.setAction(BROADCAST_DOWNLOADING);
                next.addCategory(Intent.CATEGORY_DEFAULT);
                next.putExtra(EXTRA_FROM_URI, fromUri);
                next.putExtra(EXTRA_TO_PATH, toPath);
                localBroadcastManager.sendBroadcast(next);
            }


            if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) { return; }
                if (byActiveFile || cacheMap.contains(fromUri))
                {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // The flag and DOWNLOADED status change go through statusListener, so the
                    // change time moves and the next save records the file.
                    cacheMap.setFlag(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay)
                    {
                        PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                // CanceledException is thrown when the PendingIntent has been
                                // cancelled, and it is ignored.
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }
                    // Computed before removal, because isPending would be false afterwards.
                    boolean wasPending = byActiveFile || isPending(fromUri);
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);
                    // Only a result counted for this instance lowers the count. At zero, changes
                    // are saved and stopForeground(true) removes the notification.
                    if (wasPending)
                    {
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveActiveCache();
                            stopForeground(true);
                        }
                    }
                }
                // A download from another cache file is passed to the updater to record there,
                // even when the current map also knows the URI. Both updates can then happen.
                if (!byActiveFile)
                {
                    // the download belongs to another cache file, let the updater record it there
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    if (filename != null && filename.length() > 0
                            && fromUri != null && fromUri.length() > 0
                            && toPath != null && toPath.length() > 0)
                    {
                        Intent updateIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        // All downloader extras are copied first, then the cache filename, key and
                        // path are set explicitly.
                        if (intent != null) { updateIntent.putExtras(intent.getExtras()); }
                        updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                        updateIntent.putExtra(EXTRA_KEY, fromUri);
                        updateIntent.putExtra(EXTRA_PATH, toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }


            if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) { return; }
                // Progress for a URI that is neither from the active file nor in the map is
                // ignored.
                if (!byActiveFile && !cacheMap.contains(fromUri)) { return; }
                long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                showProgress(fromUri, progressBytes, totalBytes, toPath);
            }


            if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) { return; }
                // The status is set only when the map knows the URI. A URI that is only pending
                // still gets the broadcast and the count update.
                boolean known = byActiveFile || cacheMap.contains(fromUri);
                if (!known && !isPending(fromUri)) { return; }
                if (known) { cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED); }
                Intent next = new Intent();
                next.setAction(BROADCAST_CANCELLED);
                next.addCategory(Intent.CATEGORY_DEFAULT);
                next.putExtra(EXTRA_FROM_URI, fromUri);
                localBroadcastManager.sendBroadcast(next);
                // Lowers the count only for downloads this instance counts, matching the
                // DOWNLOADED handling.
                if (byActiveFile || isPending(fromUri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveActiveCache();
                        stopForeground(true);
                    }
                }
            }


            if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) { return; }
                boolean known = byActiveFile || cacheMap.contains(fromUri);
                if (!known && !isPending(fromUri)) { return; }
                if (known) { cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR); }
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                // With a message, the broadcast carries FROM_URI and the message only. Without
                // one, broadcastError also sets FILE and passes the empty or null message.
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    Intent next = new Intent();
                    next.setAction(BROADCAST_ERROR);
                    next.addCategory(Intent.CATEGORY_DEFAULT);
                    next.putExtra(EXTRA_FROM_URI, fromUri);
                    next.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                    localBroadcastManager.sendBroadcast(next);
                }
                else
                {
                    broadcastError(fromUri, errorMessage);
                }
                // Same cleanup as for a cancel: the URI leaves the pending set, and at zero the
                // cache is saved and the notification removed.
                if (byActiveFile || isPending(fromUri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveActiveCache();
                        stopForeground(true);
                    }
                }
            }
        }

    }

    /**
     * Handles results of updater runs started for downloads of other cache files. SAVED fires
     * autoplay and always broadcasts DOWNLOADED, while CANCELLED and ERROR only clean up. Each
     * lowers the count only for a URI this instance holds as pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() <= 0) { return; }
                String path = intent.getStringExtra(EXTRA_PATH);
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                if (autoplay)
                {
                    PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (autoplayIntent != null)
                    {
                        try
                        {
                            autoplayIntent.send();
                        }
                        catch (PendingIntent.CanceledException e)
                        {
                        }
                    }
                }
                // Only a pending key lowers activeDownloads. Otherwise the download is reported
                // without touching the count.
                if (isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveActiveCache();
                        stopForeground(true);
                    }
                }
                else
                {
                    broadcastDownloaded(key, path);
                }

            }
            else if ("com.ixlerel.dev33120.app971323.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() <= 0) { return; }
                if (isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveActiveCache();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.ixlerel.dev33120.app971323.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() <= 0) { return; }
                if (isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveActiveCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
