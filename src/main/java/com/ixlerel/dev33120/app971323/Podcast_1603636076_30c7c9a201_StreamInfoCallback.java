/*
 * Relays a stream lookup for one AudioItem to the outer screen. Metadata goes to showTrackInfo
 * together with the stored item, and matching errors keep their HTML in lastBadHtml.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1603636076_30c7c9a201_StreamInfoCallback implements InfoCallback {
    final Podcast_1603636076_30c7c9a201 outer;
    final AudioItem item;

    Podcast_1603636076_30c7c9a201_StreamInfoCallback(Podcast_1603636076_30c7c9a201 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata stream) {
        this.outer.showTrackInfo(this.item, stream);
    }

    @Override
    public final void onError(String html, int errorType) {
        // Only error types -3 and -1 keep the returned HTML on the activity; other errors are
        // ignored.
        if (errorType == -3 || errorType == -1) {
            // For example, onError(html, -2) leaves lastBadHtml as it was.
            this.outer.lastBadHtml = html;
        }
    }
}
