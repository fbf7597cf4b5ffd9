/*
 * Passes stream metadata for one audio item to s.showTrackInfo, and on selected error codes stores
 * the failing URL in s.lastBadHtml.
 */
package com.ixlerel.dev33120.app971323;

// receives stream metadata and errors for an audio item
final class MetadataCallback implements InfoCallback {
    final Podcast_1602979142_84a838eaa7 s;
    final AudioItem item;

    MetadataCallback(final Podcast_1602979142_84a838eaa7 s, final AudioItem item) {
        this.s = s;
        this.item = item;
    }

    @Override
    public final void onMetadata(final StreamMetadata sm) { s.showTrackInfo(item,sm); }

    @Override
    public final void onError(final String url, final int error) {
        // Only the codes -1 and -3 record the URL; any other error code is ignored.
        if ((error==-1)||(error==-3)) s.lastBadHtml = url;
    }
}
