package com.ixlerel.dev33120.app971323;

final class Podcast_1603636697_5edbca7b2b$17 implements Runnable {
    final Podcast_1603636697_5edbca7b2b activity;
    final AudioItem item;

    Podcast_1603636697_5edbca7b2b$17(Podcast_1603636697_5edbca7b2b activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Fills the fields as for missing info. updateTrackView runs here before the fields are filled
     * and before showingTrackInfo is set.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Podcast_1603636697_5edbca7b2b.clearTrackInfoState(this.activity);
        Podcast_1603636697_5edbca7b2b.updateTrackView(this.activity);
        this.activity.trackTitle = this.item.title;
        this.activity.trackYear = "";
        this.activity.trackAlbum = "";
        this.activity.trackArtist = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        Podcast_1603636697_5edbca7b2b.refreshTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
