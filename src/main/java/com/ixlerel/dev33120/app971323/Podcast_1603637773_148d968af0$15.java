package com.ixlerel.dev33120.app971323;

// Anonymous inner class
final class Podcast_1603637773_148d968af0$15 implements InfoCallback
{
    final AudioItem item;
    final Podcast_1603637773_148d968af0 this$0;

    Podcast_1603637773_148d968af0$15(Podcast_1603637773_148d968af0 _this, AudioItem audioitem)
    {
        this$0 = _this;
        item = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata)
    {
        this$0.showTrackInfoDialog(item, streammetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 record the text in lastBadHtml. Other failures leave the earlier
        // value in place.
        if (i == -3 || i == -1)
        {
            this$0.lastBadHtml = s;
        }
    }
}
