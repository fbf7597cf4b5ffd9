/*
 * Closes dialog 3, drops the outer object's fetch state, fills its track-info fields from the
 * AudioItem alone (title and description, with the other fields blanked), and opens dialog 2.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1602964438_11f8317966_BasicInfoRunnable implements Runnable
{
    final Podcast_1602964438_11f8317966 outer;
    final AudioItem item;
    
    Podcast_1602964438_11f8317966_BasicInfoRunnable(final Podcast_1602964438_11f8317966 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.metadataTask = null;
        this.outer.pendingItem = null;
        // Runs before the fields are filled, unlike the order in the InfoCallback version.
        this.outer.isDifferentFromLastBad(this.item.uri);
        this.outer.trackInfoTitle = this.item.title;
        // The fields are set to empty strings rather than null, so nothing from an earlier item
        // stays behind.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // The new dialog starts scrolled to the top.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
