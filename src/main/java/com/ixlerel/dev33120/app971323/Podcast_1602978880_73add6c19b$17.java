package com.ixlerel.dev33120.app971323;

final class Podcast_1602978880_73add6c19b$17
    implements Runnable
{

    final Podcast_1602978880_73add6c19b this$0;
    final com.ixlerel.dev33120.app971323.AudioItem val$item;

    Podcast_1602978880_73add6c19b$17(Podcast_1602978880_73add6c19b podcast_1602978880_73add6c19b, com.ixlerel.dev33120.app971323.AudioItem audioitem)
    {
        this.this$0 = podcast_1602978880_73add6c19b;
        this.val$item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows the same dialog as a lookup with no result: title and description of the item
        // only, other fields empty.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null; this.this$0.pendingTrackInfoItem = null;
        this.this$0.isHtmlChanged(val$item.uri);
        this.this$0.trackInfoTitle = val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
