/*
 * Read-only lookup of a track's playback position and cache status by key.
 */
package com.ixlerel.dev33120.app971323;

/**
 * Read access to the cache state of tracks, by their URI.
 */
public interface CacheSnapshot
{
    int getProgress(String key);

    CacheItem.CacheStatus getStatus(String key);
}
