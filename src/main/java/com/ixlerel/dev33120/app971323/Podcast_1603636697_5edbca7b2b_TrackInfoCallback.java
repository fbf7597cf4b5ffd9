/*
 * Handles a track-info result for one AudioItem. It fills the activity's trackInfo fields from the
 * item and the returned info, then removes dialog 3 and shows dialog 2.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1603636697_5edbca7b2b_TrackInfoCallback implements InfoCallback {
    final Podcast_1603636697_5edbca7b2b activity;
    final AudioItem item;

    Podcast_1603636697_5edbca7b2b_TrackInfoCallback(Podcast_1603636697_5edbca7b2b activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * With null info, artist, album and year are blanked. Shoutcast is always blanked.
     * showingTrackInfo is set, and only then is dialog 2 shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        // Both references are cleared before the fields are filled, so the activity no longer
        // holds a pending lookup.
        this.activity.trackInfoTask = null;
        this.activity.trackInfoItem = null;
        // Title and description always come from the item, so they are set even when trackInfo is
        // null.
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoYear = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoArtist = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Each newly shown result starts at scroll offset 0 instead of keeping an earlier
        // position.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.differsFromLastBad(this.item.uri);
        this.activity.showDialog(2);
    }
}
