/*
 * Turns a TrackInfo result into the outer instance's track-info fields and shows dialog 2 in place
 * of dialog 3. Title and description always come from the captured item. Artist, album and year
 * come from the TrackInfo, or become empty strings when it is null. Shoutcast is always emptied
 * and the scroll position resets to 0. The pending task and item references are cleared before the
 * dialog opens.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1603636555_47e2bd34f3_TrackInfoCallback implements InfoCallback {
    final Podcast_1603636555_47e2bd34f3 outer;
    final AudioItem item;

    Podcast_1603636555_47e2bd34f3_TrackInfoCallback(Podcast_1603636555_47e2bd34f3 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year empty, the same as BasicInfoRunnable.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Shoutcast is emptied whatever the result.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.trackInfoItem = null;
        this.outer.showDialog(2);
    }
}
