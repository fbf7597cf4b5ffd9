/*
 * Applies a track-info lookup result for one AudioItem to the outer screen's track fields. The
 * title and description always come from the item, and the artist, album and year come from the
 * result. differsFromLastBad is called with the uri only once all fields and showingTrackInfo are
 * set, and showDialog(2) comes last.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1603636076_30c7c9a201_TrackInfoCallback implements InfoCallback {
    final Podcast_1603636076_30c7c9a201 outer;
    final AudioItem item;

    Podcast_1603636076_30c7c9a201_TrackInfoCallback(Podcast_1603636076_30c7c9a201 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Fills the track-info fields and opens dialog 2 after dismissing dialog 3 and the progress
     * indicator. Null info leaves artist, album and year as empty strings; Shoutcast is always
     * cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo infoWrapper) {
        this.outer.removeDialog(3);
        this.outer.hideProgress();
        this.outer.trackTitle = this.item.title;
        // When infoWrapper is non-null, its fields are copied as they are, so a null artist in it
        // stays null here.
        if (infoWrapper != null) {
            this.outer.trackArtist = infoWrapper.artist;
            this.outer.trackAlbum = infoWrapper.album;
            this.outer.trackYear = infoWrapper.year;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        this.outer.infoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.differsFromLastBad(this.item.uri);
        this.outer.showDialog(2);
    }
}
