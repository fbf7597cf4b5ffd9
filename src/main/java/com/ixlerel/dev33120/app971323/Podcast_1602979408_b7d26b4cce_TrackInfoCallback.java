/*
 * Applies a TrackInfo result to the activity for the AudioItem it was built with. Dialog 3 is
 * removed and stopRefreshIndicator is called first. Title and description then come from the item,
 * and artist, album and year come from the result or are set to empty strings. isNewBadHtml runs
 * with the item uri once trackInfoShowing is set, just before showDialog(2).
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1602979408_b7d26b4cce_TrackInfoCallback implements InfoCallback
{
    final Podcast_1602979408_b7d26b4cce outer;
    final AudioItem item;

    Podcast_1602979408_b7d26b4cce_TrackInfoCallback(Podcast_1602979408_b7d26b4cce outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
    
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
	    // Removes dialog 3, then fills in the track info fields before showing dialog 2.
	    outer.removeDialog(3);
	    outer.stopRefreshIndicator();
	    outer.trackInfoTitle = item.title;
	    
	    // When trackInfo is null, artist, album and year are set to empty strings, not null,
	    // before the views update.
	    if (trackInfo != null)
	    {
		    outer.trackInfoArtist = trackInfo.artist;
		    outer.trackInfoAlbum = trackInfo.album;
		    outer.trackInfoYear = trackInfo.year;
	    }
	    else
	    {
		    outer.trackInfoArtist = "";
		    outer.trackInfoAlbum = "";
		    outer.trackInfoYear = "";
	    }
	    	    
	    // Shoutcast is blank on either branch.
	    outer.trackInfoShoutcast = "";
	    outer.trackInfoDescription = item.description;
	        
	    outer.trackInfoScrollY = 0;
	    outer.trackInfoShowing = true;
	    outer.isNewBadHtml(item.uri);
	    outer.showDialog(2);
	}
	
}
