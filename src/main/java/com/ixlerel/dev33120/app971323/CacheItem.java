/*
 * Holds one track's cache state as public fields, with a string resource per status for display.
 * copy() gives a separate item with the same four fields, so changing the copy leaves the source
 * as it was.
 */
package com.ixlerel.dev33120.app971323;

import android.content.Context;

/**
 * One entry of the audio cache: the state of a track's download and playback, and the name of its
 * file in the cache directory.
 */
public class CacheItem
{

    public enum CacheStatus
    {
        NONE(R.string.cache_status_none),
        QUEUED(R.string.cache_status_queued),
        DOWNLOADING(R.string.cache_status_downloading),
        DOWNLOADED(R.string.cache_status_downloaded),
        READY(R.string.cache_status_ready),
        CANCELLED(R.string.cache_status_cancelled),
        ERROR(R.string.cache_status_error),
        STREAMING(R.string.cache_status_streaming),
        PLAYING(R.string.cache_status_playing),
        PAUSED(R.string.cache_status_paused),
        STOPPED(R.string.cache_status_stopped);

        /**
         * String resource id of the status text, which getLabel resolves against the given
         * context's resources.
         */
        private final int labelId;

        CacheStatus(int labelId)
        {
            this.labelId = labelId;
        }

        /**
         * The status as text for the screen.
         */
        public String getLabel(Context context)
        {
            return context.getString(labelId);
        }
    }

    /**
     * Name of the file in the cache directory; empty while nothing was downloaded.
     */
    public String fileName = "";
    /**
     * True while the downloaded file is kept in the cache.
     */
    public boolean downloaded;
    /**
     * Starts at NONE, so a new item reads as not cached until something sets it.
     */
    public CacheStatus status = CacheStatus.NONE;
    /**
     * Playback position in milliseconds.
     */
    public int progress;

    /**
     * An item with an empty file name, not downloaded, status NONE and progress 0.
     */
    public static CacheItem createEmpty()
    {
        return new CacheItem();
    }

    CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.downloaded = downloaded;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
