/*
 * Callback for status changes, which the map calls after leaving its lock.
 */
package com.ixlerel.dev33120.app971323;

/**
 * Told of every status change in an AudioCacheMap.
 */
public interface AudioCacheListener
{
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
