/*
 * Declares the results an info task can deliver, each as a default method that does nothing, so an
 * implementer overrides only the calls it cares about.
 */
package com.ixlerel.dev33120.app971323;

/**
 * Receives what a track-info task found: a live stream's metadata (StreamInfoTask), a file's tags
 * (AssetInfoTask, UrlInfoTask; null when none could be read), or why a stream look-up failed.
 * One object may serve all three tasks, so each method does nothing unless implemented.
 */
public interface InfoCallback {

    default void onMetadata(StreamMetadata metadata) {
    }

    default void onTrackInfo(TrackInfo info) {
    }

    /** code is StreamInfoTask.ERROR_HTML (html holds the page the server sent) or ERROR_IO. */
    default void onError(String html, int code) {
    }
}
