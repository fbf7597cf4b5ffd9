/*
 * Runnable that opens dialog 2 for one AudioItem without looked-up metadata. run removes dialog 3,
 * nulls currentTask and pendingTrack, copies the item's title and description, and blanks artist,
 * album, year and Shoutcast. It then resets trackInfoScrollY and sets showingTrackInfo before
 * showDialog. No method is called with the item uri here.
 */
package com.ixlerel.dev33120.app971323;

/**
 * Fills the track fields from the item's title and description only and blanks the rest. Unlike
 * the TrackInfoCallback, pendingTrack is cleared before the fields are set.
 */
final class Podcast_1603634466_4dce25ce14_BasicInfoRunnable
    implements Runnable
{
    final Podcast_1603634466_4dce25ce14 outer;
    final AudioItem audioItem;

    @Override
    public final void run()
    {
    	outer.removeDialog(3);
    	outer.currentTask = null;
    	outer.pendingTrack = null;
    	outer.trackTitle = audioItem.title;
    	outer.trackArtist = "";
    	outer.trackAlbum = "";
    	outer.trackYear = "";
    	outer.trackShoutcast = "";
    	outer.trackDescription = audioItem.description;
        outer.trackInfoScrollY = 0;
    	outer.showingTrackInfo = true;
    	outer.showDialog(2);
    }

    Podcast_1603634466_4dce25ce14_BasicInfoRunnable(Podcast_1603634466_4dce25ce14 activity, AudioItem audioitem)
    {
        outer = activity;
        audioItem = audioitem;
    }
}
