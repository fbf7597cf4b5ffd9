package com.ixlerel.dev33120.app971323;

final class Podcast_1603636697_5edbca7b2b$16 implements InfoCallback {
    final Podcast_1603636697_5edbca7b2b activity;
    final AudioItem item;

    Podcast_1603636697_5edbca7b2b$16(Podcast_1603636697_5edbca7b2b activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * With null info, artist, album and year are blanked. Shoutcast is always blanked.
     * showingTrackInfo is set before updateTrackView, so the view sees it, and only then is dialog
     * 2 shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Podcast_1603636697_5edbca7b2b.clearTrackInfoState(this.activity);
        this.activity.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackYear = trackInfo.year;
        } else {
            this.activity.trackYear = "";
            this.activity.trackAlbum = "";
            this.activity.trackArtist = "";
        }
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        Podcast_1603636697_5edbca7b2b.refreshTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        Podcast_1603636697_5edbca7b2b.updateTrackView(this.activity);
        this.activity.showDialog(2);
    }
}
