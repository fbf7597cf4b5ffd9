package com.ixlerel.dev33120.app971323;

final class Podcast_1603636076_30c7c9a201$17 implements Runnable {
    final Podcast_1603636076_30c7c9a201 this$0;
    final AudioItem item;

    Podcast_1603636076_30c7c9a201$17(Podcast_1603636076_30c7c9a201 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only the item's title and description; artist, album, year and Shoutcast
     * are left empty.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.hideProgress();
        this.this$0.differsFromLastBad(this.item.uri);
        this.this$0.trackTitle = this.item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.item.description;
        this.this$0.infoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
