/*
 * Receives stream metadata for one audio item on behalf of the owning screen. A result goes, with
 * the item, to showTrackInfo. An error stores its HTML text in lastBadHtml for codes -3 and -1
 * only.
 */
package com.ixlerel.dev33120.app971323;

/**
 * Metadata callback for one item. Success is forwarded to the outer class along with the item.
 */
final class Podcast_1603634635_e1537ff324_StreamInfoCallback implements InfoCallback {
    final Podcast_1603634635_e1537ff324 outer;
    final AudioItem item;

    Podcast_1603634635_e1537ff324_StreamInfoCallback(final Podcast_1603634635_e1537ff324 activity, final AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(final StreamMetadata metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String html, final int errorCode) {
        // Only these two codes keep the HTML. Any other failure leaves lastBadHtml as it was.
        if (errorCode == -3 || errorCode == -1) {
            outer.lastBadHtml = html;
        }
    }
}
