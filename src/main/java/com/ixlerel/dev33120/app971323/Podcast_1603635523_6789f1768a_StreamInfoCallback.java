/*
 * Callback for a stream metadata lookup on one item. onMetadata passes the item and metadata to
 * showTrackInfo. onError stores the returned text in lastBadHtml only for two codes, written as
 * the hex int literals 0xfffffffd and 0xffffffff, which are -3 and -1.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1603635523_6789f1768a_StreamInfoCallback
    implements InfoCallback
{

    final Podcast_1603635523_6789f1768a outer;
    final AudioItem item;

    @Override
    public final void onMetadata(StreamMetadata streammetadata)
    {
        outer.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String s, int code)
    {
        // Only codes -3 and -1 keep the message, as lastBadHtml. Other error codes are ignored.
        if (code == 0xfffffffd || code == 0xffffffff)
        {
            outer.lastBadHtml = s;
        }
    }

    Podcast_1603635523_6789f1768a_StreamInfoCallback(Podcast_1603635523_6789f1768a activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }
}
