/*
 * Keeps track URI to CacheItem in an access-ordered LinkedHashMap, so reading an entry with get
 * makes it the newest and trim drops entries from the oldest end. Setters go through obtain, which
 * creates a missing entry and trims at once. File names that lie inside the cache directory are
 * stored relative to it and rebuilt into full paths on read. Status changes go to
 * audioCacheListener and deleted files to mapListener; toJson and fromJson carry the table to and
 * from the cache file.
 */
package com.ixlerel.dev33120.app971323;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache table: track URI to CacheItem, in least recently used order. Beyond its capacity
 * the oldest entry is dropped and its downloaded file deleted. Downloaded files live in one
 * directory on external storage. Methods are synchronized because the saver reads a map on its own
 * thread.
 */
public class AudioCacheMap
{

    public interface CacheMapListener
    {
        void onFileDeleted(String uri, String path, boolean success);
    }

    /**
     * Capacity 0: every entry that obtain or mergeFrom adds is trimmed away straight after, so
     * this map holds nothing after any call.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Read once per notification, so the owner may swap it while the map is in use.
     */
    public AudioCacheListener audioCacheListener;
    public CacheMapListener mapListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, CacheMapListener mapListener)
    {
        this.capacity = capacity;
        this.mapListener = mapListener;
        // The third argument true orders entries by access, not insertion; get counts as an access
        // but containsKey does not.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);
    }

    public synchronized boolean contains(String key)
    {
        // Uses containsKey, so asking does not make the entry newer.
        return key != null && items.containsKey(key);
    }

    public synchronized boolean isCached(String key)
    {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.downloaded;
    }

    /**
     * A copy of the entry, or an empty item for an unknown key.
     */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.copy() : CacheItem.createEmpty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String key)
    {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    /**
     * The change is made under the lock, but the listener is called after leaving it, and only
     * when the status really changed, so setting the same status twice notifies once.
     */
    public void setStatus(String key, CacheItem.CacheStatus status)
    {
        boolean changed;
        synchronized (this)
        {
            CacheItem item = obtain(key);
            if (item == null) { return; }
            changed = item.status != status;
            item.status = status;
        }
        if (changed)
        {
            notifyStatus(key, status);
        }
    }

    public synchronized int getProgress(String key)
    {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.progress : 0;
    }

    public synchronized void setProgress(String key, int progress)
    {
        CacheItem item = obtain(key);
        if (item != null)
        {
            item.progress = progress;
        }
    }

    public void setProgress(String key, int progress, CacheItem.CacheStatus status)
    {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * Sets or clears the "downloaded file kept" flag.
     */
    public synchronized void setFlag(String key, boolean flag)
    {
        CacheItem item = obtain(key);
        if (item != null)
        {
            item.downloaded = flag;
        }
    }

    /**
     * The full path of the file of a known URI, or of a file name in the cache directory.
     */
    public synchronized String getFilePath(String nameOrKey)
    {
        if (nameOrKey == null) { return ""; }
        if (items.containsKey(nameOrKey))
        {
            return getPathForKey(nameOrKey);
        }
        // An unknown name that is already absolute is returned unchanged; a relative one such as
        // "a.mp3" is placed inside the cache directory.
        return new File(nameOrKey).isAbsolute() ? nameOrKey : new File(getCacheDirectory(), nameOrKey).getPath();
    }

    /**
     * The full path of the file of a known URI; empty when it has none.
     */
    public synchronized String getPathForKey(String key)
    {
        return pathOf(key != null ? items.get(key) : null);
    }

    private String pathOf(CacheItem item)
    {
        // Empty rather than null when the entry is missing or has no file name; callers test the
        // result with length().
        if (item == null || item.fileName == null || item.fileName.length() == 0) { return ""; }
        return new File(item.fileName).isAbsolute() ? item.fileName : new File(getCacheDirectory(), item.fileName).getPath();
    }

    public String getCacheDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ixlerel.dev33120.app971323/files/audio").getPath();
    }

    /**
     * A new file path in the cache directory for a download of the URI, keeping its extension.
     */
    public String createTempPath(String uri)
    {
        // Example: "a/ep.mp3?t=1" loses its query and keeps "ep.mp3" with its ".mp3", and the file
        // is named from the URI's hash in hex, an underscore, the current milliseconds and ".mp3".
        // An extension longer than five characters, counting the dot, is dropped.
        String name = uri;
        int query = name.indexOf('?');
        if (query >= 0) { name = name.substring(0, query); }
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = (dot >= 0 && name.length() - dot <= 5) ? name.substring(dot) : "";
        return new File(getCacheDirectory(), Integer.toHexString(uri.hashCode()) + "_"
                + System.currentTimeMillis() + extension).getPath();
    }

    public synchronized void setTargetPath(String uri, String path)
    {
        CacheItem item = obtain(uri);
        if (item != null)
        {
            String dir = getCacheDirectory() + File.separator;
            // A path inside the cache directory is stored relative, so the directory plus "/x.mp3"
            // is kept as "x.mp3" and pathOf joins it back; any other path is kept whole.
            item.fileName = path.startsWith(dir) ? path.substring(dir.length()) : path;
        }
    }

    /**
     * Takes in the entries of another map. Its entries replace ours, except an entry that holds no
     * state yet (status NONE, no file) where we have one.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        if (other == null || other == this) { return; }
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<Map.Entry<String, CacheItem>>();
        // Entries are copied under the other map's lock and applied under ours, so the two locks
        // are never held at once.
        synchronized (other)
        {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
            {
                entries.add(new java.util.AbstractMap.SimpleEntry<String, CacheItem>(entry.getKey(), entry.getValue().copy()));
            }
        }
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : entries)
            {
                CacheItem item = entry.getValue();
                // Example: an incoming entry with status NONE, no download and an empty file name
                // overwrites nothing we already have, but it is still added when we lack that key.
                boolean blank = item.status == CacheItem.CacheStatus.NONE && !item.downloaded
                        && item.fileName.length() == 0;
                if (!blank || !items.containsKey(entry.getKey()))
                {
                    items.put(entry.getKey(), item);
                }
            }
        }
        // The merged entries may exceed the capacity; trim then drops the oldest ones and deletes
        // their files.
        trim();
    }

    /**
     * One object per entry in current order, oldest first, so fromJson rebuilds the same order.
     */
    synchronized JSONArray toJson() throws JSONException
    {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("key", entry.getKey());
            object.put("fileName", item.fileName);
            object.put("downloaded", item.downloaded);
            object.put("status", item.status.name());
            object.put("progress", item.progress);
            array.put(object);
        }
        return array;
    }

    static AudioCacheMap fromJson(JSONArray array) throws JSONException
    {
        // A loaded map always gets the default size and no listeners, and it is not trimmed here,
        // so a file with more entries keeps them all until the next insert.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (int i = 0; i < array.length(); i++)
        {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.fileName = object.optString("fileName", "");
            item.downloaded = object.optBoolean("downloaded");
            // valueOf throws IllegalArgumentException for an unknown status name; a missing status
            // reads as NONE.
            item.status = CacheItem.CacheStatus.valueOf(object.optString("status", "NONE"));
            item.progress = object.optInt("progress");
            // getString throws JSONException for an object without a key; when a key repeats, the
            // last object wins.
            map.items.put(object.getString("key"), item);
        }
        return map;
    }

    private CacheItem obtain(String key)
    {
        if (key == null || key.length() == 0) { return null; }
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
            // At capacity 0 this trim can drop the entry just made, and the caller then writes to
            // an item the map no longer holds.
            trim();
        }
        return item;
    }

    /**
     * Drops the least recently used entries beyond the capacity and deletes their files.
     */
    private synchronized void trim()
    {
        // The iterator walks from the oldest entry and removes through itself until the size is
        // back at capacity.
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > capacity && it.hasNext())
        {
            Map.Entry<String, CacheItem> eldest = it.next();
            // The path and the flag are read before removal; only a downloaded entry with a path
            // has a file to delete.
            String path = pathOf(eldest.getValue());
            boolean downloaded = eldest.getValue().downloaded;
            it.remove();
            if (downloaded && path.length() > 0)
            {
                File file = new File(path);
                // A file that is already gone counts as deleted; the listener hears of both
                // outcomes.
                boolean success = !file.exists() || file.delete();
                if (mapListener != null)
                {
                    mapListener.onFileDeleted(eldest.getKey(), path, success);
                }
            }
        }
    }

    private void notifyStatus(String key, CacheItem.CacheStatus status)
    {
        // The field is read once into a local so a concurrent change cannot null it between the
        // test and the call.
        AudioCacheListener listener = audioCacheListener;
        if (listener != null)
        {
            listener.onStatusChanged(key, status);
        }
    }
}
