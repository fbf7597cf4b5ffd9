/*
 * Turns a finished track-info lookup for one audio item into the owning screen's track-info
 * dialog. onTrackInfo closes progress dialog 3 and clears the running task. It copies title and
 * description from the item and artist, album and year from the result, then resets the scroll and
 * shows dialog 2.
 */
package com.ixlerel.dev33120.app971323;

/**
 * Fills the outer track fields from the info, blanking artist, album and year when it is null. The
 * ready flag is set before dialog 2 is shown.
 */
final class Podcast_1603634466_4dce25ce14_TrackInfoCallback
    implements InfoCallback
{
    final Podcast_1603634466_4dce25ce14 outer;
    final AudioItem audioItem;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        // The task is cleared first, so the lookup counts as finished before any dialog work
        // starts.
        outer.currentTask = null;
        outer.trackTitle = audioItem.title;
        if (trackinfo != null)
        {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackYear = trackinfo.year;
        }
        else
        {
        	outer.trackArtist = "";
        	outer.trackAlbum = "";
        	outer.trackYear = "";
        }
        // The station text is always cleared, and the description always comes from the item.
        outer.trackShoutcast = "";
        outer.trackDescription = audioItem.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingTrack = null;
        outer.showDialog(2);
    }

    Podcast_1603634466_4dce25ce14_TrackInfoCallback(Podcast_1603634466_4dce25ce14 activity, AudioItem audioitem)
    {
        outer = activity;
        audioItem = audioitem;
    }
}
