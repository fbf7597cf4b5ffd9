package com.ixlerel.dev33120.app971323;

final class Podcast_1603635222_f7f903b095$16 implements InfoCallback
{
	final Podcast_1603635222_f7f903b095 outer;
    final AudioItem val$item;
    
    Podcast_1603635222_f7f903b095$16(final Podcast_1603635222_f7f903b095 activity, final AudioItem item) {
        super();
        this.outer = activity;
        this.val$item = item;
    }
    
    /**
     * Resets every track info field so nothing from the previous track remains.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Podcast_1603635222_f7f903b095.access$4700(this.outer);
        this.outer.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$item.description;
        Podcast_1603635222_f7f903b095.access$4500(this.outer);
        this.outer.showingTrackInfo = true;
        Podcast_1603635222_f7f903b095.access$4900(this.outer);
        this.outer.showDialog(2);
    }
}
