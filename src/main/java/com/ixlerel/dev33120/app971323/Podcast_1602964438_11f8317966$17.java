package com.ixlerel.dev33120.app971323;

final class Podcast_1602964438_11f8317966$17 implements Runnable
{
    final Podcast_1602964438_11f8317966 this$0;
    final AudioItem val$item;
    
    Podcast_1602964438_11f8317966$17(final Podcast_1602964438_11f8317966 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null;
        this.this$0.pendingItem = null;
        // Runs before the fields are filled, unlike the order in the InfoCallback version.
        this.this$0.isDifferentFromLastBad(this.val$item.uri);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
