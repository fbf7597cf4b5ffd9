/*
 * Turns one AudioItem's track-info result into the outer object's dialog fields. It combines the
 * item's title and description with trackInfo's artist, album and year, drops the outer object's
 * fetch state, and opens dialog 2.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1602964438_11f8317966_TrackInfoCallback implements InfoCallback
{
    final Podcast_1602964438_11f8317966 outer;
    final AudioItem item;
    
    Podcast_1602964438_11f8317966_TrackInfoCallback(final Podcast_1602964438_11f8317966 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before any track fields are set.
        this.outer.removeDialog(3);
        // The outer object's fetch references are nulled, so nothing there still points at this
        // finished request.
        this.outer.metadataTask = null;
        this.outer.pendingItem = null;
        // The title always comes from the item, never from trackInfo.
        this.outer.trackInfoTitle = this.item.title;
        // A null trackInfo leaves artist, album and year empty rather than null.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Always cleared, so a value from an earlier item is not shown.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // A new result always opens at the top of the scroll view.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.isDifferentFromLastBad(this.item.uri);
        // Shown last, after every trackInfo field for this item is set.
        this.outer.showDialog(2);
    }
}
