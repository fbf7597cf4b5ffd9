package com.ixlerel.dev33120.app971323;

final class Podcast_1603635523_6789f1768a$17
    implements Runnable
{

    final Podcast_1603635523_6789f1768a outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Shows dialog 2 with only the item's title and description. Every other field is blanked
        // so nothing from an earlier track remains.
        outer.removeDialog(3);
        Podcast_1603635523_6789f1768a.access$4700(outer);
        Podcast_1603635523_6789f1768a.access$4900(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Podcast_1603635523_6789f1768a.access$4500(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Podcast_1603635523_6789f1768a$17(Podcast_1603635523_6789f1768a activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }
}
