package com.ixlerel.dev33120.app971323;

/**
 * Callback tied to one AudioItem, captured when it is created.
 */
final class Podcast_1602978880_73add6c19b$15 implements InfoCallback {
    final Podcast_1602978880_73add6c19b this$0;
    final com.ixlerel.dev33120.app971323.AudioItem val$item;

    Podcast_1602978880_73add6c19b$15(Podcast_1602978880_73add6c19b podcast_1602978880_73add6c19b, com.ixlerel.dev33120.app971323.AudioItem audioitem)
    {
        this.this$0 = podcast_1602978880_73add6c19b;
        this.val$item = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata)
    {
        // Passes the item captured at creation, not whatever item is current when the result
        // arrives.
        this.this$0.showTrackInfo(val$item, streammetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only status codes -3 and -1 keep the string; all other codes are ignored.
        if (i == -3 || i == -1)
        {
            this.this$0.lastBadHtml = s;
        }
    }
}
