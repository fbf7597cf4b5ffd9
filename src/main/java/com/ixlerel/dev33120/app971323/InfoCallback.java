package com.ixlerel.dev33120.app971323;

/** Receives the tags that an AssetInfoTask or UrlInfoTask read; null when none could be read. */
public interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}
