package com.ixlerel.dev33120.app971323;

final class Podcast_1603636555_47e2bd34f3$17 implements Runnable {
    final Podcast_1603636555_47e2bd34f3 this$0;
    final AudioItem val$item;

    Podcast_1603636555_47e2bd34f3$17(Podcast_1603636555_47e2bd34f3 podcast_1603636555_47e2bd34f3, AudioItem audioItem) {
        this.this$0 = podcast_1603636555_47e2bd34f3;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Shows the same details as the info callback receives with null info. Artist, album, year
        // and shoutcast are cleared so earlier values do not remain.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoItem = null;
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
