/*
 * Runs a tag or metadata look-up on an AsyncTask worker thread and delivers the outcome on the
 * main thread through the callback fixed at construction. Subclasses do the reading in
 * doInBackground. readTags turns a MediaMetadataRetriever that already has a data source into a
 * TrackInfo, and a missing tag becomes an empty string, so the callback never sees a null field.
 */
package com.ixlerel.dev33120.app971323;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background look-up of what the episode-info dialog shows about one item: a live stream's
 * metadata (StreamInfoTask) or a file's tags (AssetInfoTask, UrlInfoTask). Cancelling it drops
 * the result.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Object> {

    /** The stream metadata once a StreamInfoTask has read it. */
    public StreamMetadata metadata;

    protected final InfoCallback callback;

    protected TrackInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    /** Hands the file's tags, or null where they could not be read, to the callback. */
    @Override
    protected void onPostExecute(Object result) {
        // The cast expects doInBackground to return a TrackInfo or null, and a null result reaches
        // the callback unchanged.
        callback.onTrackInfo((TrackInfo) result);
    }

    /** The tags that a retriever set to a data source holds. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        // extractMetadata gives null for a tag the file lacks; an empty string takes its place so
        // callers can show fields without null checks.
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
