/*
 * Runs on the IntentService worker thread. It checks that the named file exists in the app's
 * private files, reads it whole as UTF-8 JSON into a new AudioCacheMap, registers that map and
 * reports the outcome by local broadcast. read is also called directly by AudioCacheUpdater.
 */
package com.ixlerel.dev33120.app971323;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a cache file that AudioCacheSaver wrote, registers the map under the file's name
 * (AudioCacheService.putCacheMap) and broadcasts LOADED; FILE_NOT_FOUND or ERROR otherwise. The
 * request's extras come back on the broadcast.
 */
public class AudioCacheLoader extends IntentService
{

    public static final String BROADCAST_LOADED         = "com.ixlerel.dev33120.app971323.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.ixlerel.dev33120.app971323.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED      = "com.ixlerel.dev33120.app971323.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR          = "com.ixlerel.dev33120.app971323.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action;
        // A null or empty name is treated the same as a missing file.
        if (filename == null || filename.length() == 0 || !getFileStreamPath(filename).exists())
        {
            action = BROADCAST_FILE_NOT_FOUND;
        }
        else
        {
            try
            {
                // IllegalArgumentException comes from an unknown status name in the file, and an
                // empty file fails as JSON; in both cases nothing is registered and ERROR is sent.
                AudioCacheService.putCacheMap(filename, read(this, filename));
                action = BROADCAST_LOADED;
            }
            catch (IOException | JSONException | IllegalArgumentException e)
            {
                e.printStackTrace();
                action = BROADCAST_ERROR;
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied onto the result so a receiver can tell which file it is
        // about.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException
    {
        File file = context.getFileStreamPath(filename);
        // The buffer is sized from the file length, and the loop is needed because read may return
        // fewer bytes than it was asked for.
        byte[] data = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        try
        {
            int off = 0;
            int n;
            // The loop also stops at end of stream, leaving any unread tail of the buffer as zero
            // bytes.
            while (off < data.length && (n = in.read(data, off, data.length - off)) != -1)
            {
                off += n;
            }
        }
        finally
        {
            in.close();
        }
        return AudioCacheMap.fromJson(new JSONArray(new String(data, "UTF-8")));
    }
}
