/*
 * Ends a track info lookup for one AudioItem by clearing dialog 3 and the activity's pending task
 * and item. It then copies the item's title and description, plus any tags from TrackInfo, into
 * the shared track-info fields and opens dialog 2. BasicInfoRunnable fills the same fields without
 * tags.
 */
package com.ixlerel.dev33120.app971323;

/**
 * Completion callback for a track info lookup. It fills the activity's track info fields, then
 * shows dialog 2.
 */
final class Podcast_1603636898_bb8b0c0d3e_TrackInfoCallback
implements InfoCallback {
    final Podcast_1603636898_bb8b0c0d3e activity;
    final AudioItem item;

    Podcast_1603636898_bb8b0c0d3e_TrackInfoCallback(Podcast_1603636898_bb8b0c0d3e activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // removeDialog also discards the saved dialog instance, so the next showDialog(3) builds
        // that dialog afresh.
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.trackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year empty instead of keeping the previous
        // track's values.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared, because this item's data has none.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The fields are set before showDialog, so the dialog shows this
        // item's values.
        this.activity.trackInfoScrollY = 0;
        this.activity.trackInfoShowing = true;
        // Its result is not used; here it runs after the fields are set, whereas BasicInfoRunnable
        // calls it before.
        this.activity.isNewHtml(this.item.uri);
        this.activity.showDialog(2);
    }
}
