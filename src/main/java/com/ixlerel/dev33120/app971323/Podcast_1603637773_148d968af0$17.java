package com.ixlerel.dev33120.app971323;

// Anonymous inner class
final class Podcast_1603637773_148d968af0$17
    implements Runnable
{
    final AudioItem item;
    final Podcast_1603637773_148d968af0 this$0;

    Podcast_1603637773_148d968af0$17(Podcast_1603637773_148d968af0 _this, AudioItem audioitem)
    {
        this$0 = _this;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same result as the track-info callback, but with only title and description. Here
        // access$4900 runs before the fields are filled.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackInfoItem = null;
        this$0.isDifferentFromLastBad(item.uri);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
