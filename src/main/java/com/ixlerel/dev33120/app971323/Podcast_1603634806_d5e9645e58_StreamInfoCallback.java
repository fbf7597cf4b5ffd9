/*
 * Delivers the outcome of a stream metadata lookup for one AudioItem to the owner. A result goes
 * to showTrackInfo together with the item fixed at construction, and an error only records its
 * html for two codes.
 */
package com.ixlerel.dev33120.app971323;

/**
 * Metadata callback for one item, which forwards results to the owning activity.
 */
final class Podcast_1603634806_d5e9645e58_StreamInfoCallback implements InfoCallback {
    final Podcast_1603634806_d5e9645e58 owner;
    final AudioItem item;


    Podcast_1603634806_d5e9645e58_StreamInfoCallback(Podcast_1603634806_d5e9645e58 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }


    @Override
    public final void onMetadata(StreamMetadata metaData) {
        owner.showTrackInfo(item, metaData);
    }

    @Override
    public final void onError(String html, int code) {
        // lastHtml is kept only for codes -3 and -1. Other codes leave the previous value.
        if (code == -3 || code == -1) {
            owner.lastHtml = html;
        }
    }
}
