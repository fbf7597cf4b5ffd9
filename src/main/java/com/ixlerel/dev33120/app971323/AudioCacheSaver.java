/*
 * Runs on the IntentService worker thread. It looks up the in-memory map registered under the
 * requested file name, turns it into UTF-8 JSON and writes it into the app's private files through
 * a temporary file. Each start puts the service in the foreground with a shared notification,
 * which onDestroy removes once the queue is done. write and buildNotification are also used by
 * AudioCacheUpdater.
 */
package com.ixlerel.dev33120.app971323;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under a file name (AudioCacheService.putCacheMap) to that file
 * in the app's private files, then broadcasts SAVED, or ERROR. It is started as a foreground
 * service.
 */
public class AudioCacheSaver extends IntentService
{

    public static final String BROADCAST_SAVED     = "com.ixlerel.dev33120.app971323.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.ixlerel.dev33120.app971323.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR     = "com.ixlerel.dev33120.app971323.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // startForeground is called on every start, before super queues the intent for the worker
        // thread.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // Passing true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // A file name with no registered map ends as ERROR without touching the file.
        String action = BROADCAST_ERROR;
        if (map != null)
        {
            try
            {
                write(this, filename, map);
                action = BROADCAST_SAVED;
            }
            catch (IOException | JSONException e)
            {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras travel back so receivers can match the result to their request.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    static NotificationCompat.Builder buildNotification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
    }

    /**
     * Writes through a temporary file, so a failed save leaves the previous file whole.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException
    {
        // The JSON is built before any file is opened, so a JSONException leaves the disk
        // untouched.
        byte[] data = map.toJson().toString().getBytes("UTF-8");
        File file = context.getFileStreamPath(filename);
        File temp = new File(file.getPath() + ".tmp");
        FileOutputStream out = new FileOutputStream(temp);
        try
        {
            out.write(data);
            // sync pushes the bytes to storage before the rename makes them the live file.
            out.getFD().sync();
        }
        finally
        {
            out.close();
        }
        // A failed rename deletes the temporary file and raises an IOException, which
        // onHandleIntent turns into ERROR.
        if (!temp.renameTo(file))
        {
            temp.delete();
            throw new IOException("Unable to write " + file.getPath());
        }
    }
}
