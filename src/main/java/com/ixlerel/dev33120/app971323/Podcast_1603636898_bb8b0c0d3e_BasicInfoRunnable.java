/*
 * Fills the activity's shared track-info fields from the AudioItem alone, then opens dialog 2.
 * Before that it clears dialog 3 and the pending lookup state (metadataTask, trackInfoItem). It
 * sets the same fields as this activity's TrackInfoCallback, except that artist, album and year
 * are always blank.
 */
package com.ixlerel.dev33120.app971323;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class Podcast_1603636898_bb8b0c0d3e_BasicInfoRunnable
implements Runnable {
    final Podcast_1603636898_bb8b0c0d3e activity;
    final AudioItem item;

    Podcast_1603636898_bb8b0c0d3e_BasicInfoRunnable(Podcast_1603636898_bb8b0c0d3e activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Both are cleared on every path that ends a lookup, here and in TrackInfoCallback, so the
        // activity holds no finished lookup.
        this.activity.metadataTask = null;
        this.activity.trackInfoItem = null;
        // Here the uri is checked against the last failed stream before the fields are filled.
        this.activity.isNewHtml(this.item.uri);
        this.activity.trackInfoTitle = this.item.title;
        // Cleared so that values from an earlier track do not show.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.trackInfoShowing = true;
        this.activity.showDialog(2);
    }
}
