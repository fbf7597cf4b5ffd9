/*
 * Receives the outcome of a metadata request for one AudioItem. onMetadata forwards the metadata
 * to showTrackInfo. onError writes the returned string to lastBadHtml, so a later failure with
 * code -3 or -1 overwrites an earlier one.
 */
package com.ixlerel.dev33120.app971323;

/**
 * Callback tied to one AudioItem, captured when it is created.
 */
final class Podcast_1602978880_73add6c19b_StreamInfoCallback implements InfoCallback {
    final Podcast_1602978880_73add6c19b outer;
    final com.ixlerel.dev33120.app971323.AudioItem item;

    Podcast_1602978880_73add6c19b_StreamInfoCallback(Podcast_1602978880_73add6c19b outer, com.ixlerel.dev33120.app971323.AudioItem audioitem)
    {
        this.outer = outer;
        this.item = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata)
    {
        // Passes the item captured at creation, not whatever item is current when the result
        // arrives.
        this.outer.showTrackInfo(item, streammetadata);
    }

    /**
     * Codes are compared exactly, so any other value, negative or positive, returns with no
     * change.
     */
    @Override
    public final void onError(String s, int code)
    {
        // Only status codes -3 and -1 keep the string; all other codes are ignored.
        if (code == -3 || code == -1)
        {
            this.outer.lastBadHtml = s;
        }
    }
}
