/*
 * Receives the result of an info request for one AudioItem and routes it to the outer instance.
 * Metadata goes to showTrackInfo together with the captured item. Some error codes store the
 * returned text in lastBadHtml. The item is fixed at construction, so each callback serves one
 * request.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1603636555_47e2bd34f3_StreamInfoCallback implements InfoCallback {
    final Podcast_1603636555_47e2bd34f3 outer;
    final AudioItem item;

    Podcast_1603636555_47e2bd34f3_StreamInfoCallback(Podcast_1603636555_47e2bd34f3 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        // Hands the item and its stream metadata back to the outer instance.
        this.outer.showTrackInfo(this.item, streamMetadata);
    }

    @Override
    public final void onError(String html, int code) {
        // Only error codes -3 and -1 keep the returned text in lastBadHtml. Other codes are
        // dropped.
        if (code == -3 || code == -1) {
            // Each qualifying error overwrites the previously stored text, and nothing here clears
            // it.
            this.outer.lastBadHtml = html;
        }
    }
}
