/*
 * Runnable that shows dialog 2 for one AudioItem using only the item's title and description. It
 * removes dialog 3, nulls trackInfoTask and pendingTrackInfoItem, and calls isHtmlChanged with the
 * item uri before the fields are written. Finally it resets trackInfoScrollY, sets
 * showingTrackInfo and calls showDialog.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1602978880_73add6c19b_BasicInfoRunnable
    implements Runnable
{

    final Podcast_1602978880_73add6c19b outer;
    final com.ixlerel.dev33120.app971323.AudioItem item;

    Podcast_1602978880_73add6c19b_BasicInfoRunnable(Podcast_1602978880_73add6c19b outer, com.ixlerel.dev33120.app971323.AudioItem audioitem)
    {
        this.outer = outer;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows the same dialog as a lookup with no result: title and description of the item
        // only, other fields empty.
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null; this.outer.pendingTrackInfoItem = null;
        this.outer.isHtmlChanged(item.uri);
        this.outer.trackInfoTitle = item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = item.description;
        // The scroll offset is reset for each shown item.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
