/*
 * Handles both outcomes of a stream lookup for one AudioItem. Metadata is shown through
 * showTrackInfo with the stored item, and the text of errors -3 and -1 is kept in lastBadHtml on
 * the activity.
 */
package com.ixlerel.dev33120.app971323;

/**
 * Passes the looked-up track result for an {@link AudioItem} on to the activity.
 */
final class Podcast_1603635964_92e8dd064f_StreamInfoCallback implements InfoCallback {

    final Podcast_1603635964_92e8dd064f podcast;

    final AudioItem item;

    Podcast_1603635964_92e8dd064f_StreamInfoCallback(final Podcast_1603635964_92e8dd064f podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onMetadata(final StreamMetadata result) {
        podcast.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String html, final int code) {
        // Only codes -3 and -1 keep the HTML on the activity; other errors are ignored.
        if (-3 == code || -1 == code) {
            // A later matching error replaces the earlier text.
            podcast.lastBadHtml = html;
        }
    }
}
