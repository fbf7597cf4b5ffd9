/*
 * Handles the result of a stream lookup for one AudioItem. Metadata goes to the activity's
 * showTrackInfo together with that item, and some failures leave their text in lastBadHtml.
 */
package com.ixlerel.dev33120.app971323;

/**
 * Receives stream lookup results for one item and passes them to the activity.
 */
final class Podcast_1603636898_bb8b0c0d3e_StreamInfoCallback
implements InfoCallback
{
    final Podcast_1603636898_bb8b0c0d3e activity;
    final AudioItem item;

    Podcast_1603636898_bb8b0c0d3e_StreamInfoCallback(Podcast_1603636898_bb8b0c0d3e activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        this.activity.showTrackInfo(this.item, streamMetadata);
    }

    @Override
    public final void onError(String string, int n) {
        // Only codes -3 and -1 update the status text. Every other code is ignored.
        if (n == -3 || n == -1) {
            // Code -1 equals StreamInfoTask.ERROR_HTML, which carries the page text; that task's
            // ERROR_IO, -2, leaves lastBadHtml unchanged.
            this.activity.lastBadHtml = string;
        }
    }
}
