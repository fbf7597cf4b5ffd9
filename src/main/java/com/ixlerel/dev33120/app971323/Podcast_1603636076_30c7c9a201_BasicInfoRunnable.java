/*
 * Fallback that shows one AudioItem in the track-info dialog using only the item's own text. run
 * removes dialog 3, calls hideProgress, passes the uri to differsFromLastBad and then fills the
 * outer screen's track fields. Unlike TrackInfoCallback, it calls differsFromLastBad before the
 * fields are written rather than after.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1603636076_30c7c9a201_BasicInfoRunnable implements Runnable {
    final Podcast_1603636076_30c7c9a201 outer;
    final AudioItem item;

    Podcast_1603636076_30c7c9a201_BasicInfoRunnable(Podcast_1603636076_30c7c9a201 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only the item's title and description; artist, album, year and Shoutcast
     * are left empty.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.hideProgress();
        this.outer.differsFromLastBad(this.item.uri);
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        // The scroll position resets to the top for each item.
        this.outer.infoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
