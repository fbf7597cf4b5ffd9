package com.ixlerel.dev33120.app971323;

final class Podcast_1602964438_11f8317966$16 implements InfoCallback
{
    final Podcast_1602964438_11f8317966 this$0;
    final AudioItem val$item;
    
    Podcast_1602964438_11f8317966$16(final Podcast_1602964438_11f8317966 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before any track fields are set.
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null trackInfo leaves artist, album and year empty rather than null.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared, so a value from an earlier item is not shown.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.isDifferentFromLastBad(this.val$item.uri);
        // Shown last, after every trackInfo field for this item is set.
        this.this$0.showDialog(2);
    }
}
