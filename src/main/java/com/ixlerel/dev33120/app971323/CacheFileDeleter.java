/*
 * Deletes the given files on a background thread and reports one combined result to the optional
 * callback on the main thread.
 */
package com.ixlerel.dev33120.app971323;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached file off the main thread and reports the outcome on the main thread.
 */
public class CacheFileDeleter extends AsyncTask<String, Void, Boolean>
{

    public interface DeleteCallback
    {
        void onFinished(boolean success);
    }

    private final DeleteCallback callback;

    public CacheFileDeleter(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        for (String path : paths)
        {
            File file = new File(path);
            // A path with no file counts as success; one existing file that fails to delete makes
            // the result false, yet later paths are still tried, and no paths at all gives true.
            success &= !file.exists() || file.delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        if (callback != null)
        {
            callback.onFinished(success);
        }
    }
}
