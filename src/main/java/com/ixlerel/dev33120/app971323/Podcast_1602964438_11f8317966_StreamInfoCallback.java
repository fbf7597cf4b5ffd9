/*
 * Carries one AudioItem through a stream-info request so that the results reach the outer object.
 * Metadata goes on to showTrackInfo for that item, and some errors record the returned HTML in
 * lastBadHtml.
 */
package com.ixlerel.dev33120.app971323;

/**
 * Stream info callback bound to one AudioItem.
 */
final class Podcast_1602964438_11f8317966_StreamInfoCallback implements InfoCallback
{
    final Podcast_1602964438_11f8317966 outer;
    final AudioItem item;
    
    Podcast_1602964438_11f8317966_StreamInfoCallback(final Podcast_1602964438_11f8317966 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final StreamMetadata streamMetadata) {
        this.outer.showTrackInfo(this.item, streamMetadata);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int code) {
        // Only codes -3 and -1 keep the HTML. Other failures change nothing.
        if (code == -3 || code == -1) {
            this.outer.lastBadHtml = lastBadHtml;
        }
    }
}
