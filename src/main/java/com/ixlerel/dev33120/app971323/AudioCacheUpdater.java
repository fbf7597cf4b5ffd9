/*
 * Runs on the IntentService worker thread. It checks the action and its three extras, then takes
 * the map for the file from the registry, else from disk, else a new empty one. It marks the key
 * as downloaded at the given path and writes the whole map back with AudioCacheSaver.write. Like
 * the saver, it stays in the foreground while it has work.
 */
package com.ixlerel.dev33120.app971323;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a finished download in a cache file other than the active one (SET_DOWNLOADED: extras
 * AUDIO_CACHE_FILENAME, KEY, PATH) and saves that file, then broadcasts SAVED, or ERROR, with the
 * request's extras. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{

    public static final String ACTION_SET_DOWNLOADED = "com.ixlerel.dev33120.app971323.AudioCacheUpdater.action.SET_DOWNLOADED";

    public static final String BROADCAST_SAVED     = "com.ixlerel.dev33120.app971323.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.ixlerel.dev33120.app971323.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR     = "com.ixlerel.dev33120.app971323.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        String action = BROADCAST_ERROR;
        // Any other action, or a missing or empty extra, skips all the work and broadcasts ERROR.
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction()) && filename != null && filename.length() > 0
                && key != null && key.length() > 0 && path != null && path.length() > 0)
        {
            try
            {
                // The registered map is the current state of that file; otherwise the saved one.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null)
                {
                    // A map read from disk or newly made here is not registered; it is only
                    // written back.
                    map = getFileStreamPath(filename).exists() ? AudioCacheLoader.read(this, filename)
                            : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                // Each setter creates the entry if it is missing. The path is set first, then the
                // flag that makes isCached true, then the status, which notifies the map's
                // listener if it has one.
                map.setTargetPath(key, path);
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                // Writing a registered map also saves any of its other changes that were not yet
                // on disk.
                AudioCacheSaver.write(this, filename, map);
                action = BROADCAST_SAVED;
            }
            catch (IOException | JSONException | IllegalArgumentException e)
            {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
