/*
 * Runnable that opens dialog 2 for one AudioItem with no looked-up metadata. It removes dialog 3,
 * calls stopRefreshIndicator and then isNewBadHtml with the item uri. It writes the item's title
 * and description with the other text fields empty, then resets trackInfoScrollY and sets
 * trackInfoShowing before showDialog.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1602979408_b7d26b4cce_BasicInfoRunnable implements Runnable
{
    final Podcast_1602979408_b7d26b4cce outer;
    final AudioItem item;

    Podcast_1602979408_b7d26b4cce_BasicInfoRunnable(Podcast_1602979408_b7d26b4cce outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
	    // Shows dialog 2 with only the item's title and description. All other track info fields
	    // are empty strings.
	    outer.removeDialog(3);
	    outer.stopRefreshIndicator();
	    outer.isNewBadHtml(item.uri);
	    
	    outer.trackInfoTitle = item.title;
	    outer.trackInfoArtist = "";
	    outer.trackInfoAlbum = "";
	    outer.trackInfoYear = "";
	    outer.trackInfoShoutcast = "";
	    outer.trackInfoDescription = item.description;
	        
	    outer.trackInfoScrollY = 0;
	    outer.trackInfoShowing = true;
	    outer.showDialog(2);

    }
}
