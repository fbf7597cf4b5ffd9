package com.ixlerel.dev33120.app971323;

final class Podcast_1603636076_30c7c9a201$16 implements InfoCallback {
    final Podcast_1603636076_30c7c9a201 this$0;
    final AudioItem item;

    Podcast_1603636076_30c7c9a201$16(Podcast_1603636076_30c7c9a201 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    /**
     * Fills the track-info fields and opens dialog 2 after dismissing dialog 3 and the progress
     * indicator. Null info leaves artist, album and year as empty strings; Shoutcast is always
     * cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo infoWrapper) {
        this.this$0.removeDialog(3);
        this.this$0.hideProgress();
        this.this$0.trackTitle = this.item.title;
        if (infoWrapper != null) {
            this.this$0.trackArtist = infoWrapper.artist;
            this.this$0.trackAlbum = infoWrapper.album;
            this.this$0.trackYear = infoWrapper.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.item.description;
        this.this$0.infoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.differsFromLastBad(this.item.uri);
        this.this$0.showDialog(2);
    }
}
