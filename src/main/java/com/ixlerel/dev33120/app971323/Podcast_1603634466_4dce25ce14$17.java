package com.ixlerel.dev33120.app971323;

/**
 * Fills the track fields from the item's title and URL only and blanks the rest. Unlike $16,
 * access$4900 runs before the fields are set.
 */
final class Podcast_1603634466_4dce25ce14$17
    implements Runnable
{
    final Podcast_1603634466_4dce25ce14 outer;
    final AudioItem audioItem;

    @Override
    public final void run()
    {
    	outer.removeDialog(3);
    	Podcast_1603634466_4dce25ce14.access$4700(outer);
    	Podcast_1603634466_4dce25ce14.access$4900(outer);
    	outer.trackTitle = audioItem.title;
    	outer.trackArtist = "";
    	outer.trackAlbum = "";
    	outer.trackYear = "";
    	outer.trackComment = "";
    	outer.trackUrl = audioItem.uri;
        Podcast_1603634466_4dce25ce14.access$4500(outer);
    	outer.trackInfoReady = true;
    	outer.showDialog(2);
    }

    Podcast_1603634466_4dce25ce14$17(Podcast_1603634466_4dce25ce14 activity, AudioItem audioitem)
    {
        outer = activity;
        audioItem = audioitem;
    }
}
