/*
 * Checks whether external storage is mounted read-write; the check for whether downloads are
 * allowed asks the same question.
 */
package com.ixlerel.dev33120.app971323;

import android.os.Environment;

/**
 * State of the external storage that holds the audio cache.
 */
public class StorageUtils
{

    /**
     * True when external storage is mounted for reading and writing.
     */
    public static boolean isAvailable()
    {
        // MEDIA_MOUNTED_READ_ONLY and every other state give false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when queued downloads may be started again, which needs the storage they are written
     * to.
     */
    public static boolean isDownloadAllowed()
    {
        // Adds no condition of its own, so both methods always agree.
        return isAvailable();
    }
}
