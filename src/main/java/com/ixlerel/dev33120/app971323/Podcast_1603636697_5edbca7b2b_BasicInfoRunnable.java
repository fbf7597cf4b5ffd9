/*
 * Fills the activity's track-info fields from an AudioItem without fetched details and shows
 * dialog 2 in place of dialog 3. Before filling, it calls differsFromLastBad with the item's URI.
 * Title and description come from the item, while year, album, artist and shoutcast are emptied.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1603636697_5edbca7b2b_BasicInfoRunnable implements Runnable {
    final Podcast_1603636697_5edbca7b2b activity;
    final AudioItem item;

    Podcast_1603636697_5edbca7b2b_BasicInfoRunnable(Podcast_1603636697_5edbca7b2b activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Fills the fields as for missing info.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The pending task and item are cleared first, so nothing else remains attached to the
        // track-info state.
        this.activity.trackInfoTask = null;
        this.activity.trackInfoItem = null;
        this.activity.differsFromLastBad(this.item.uri);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoYear = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The dialog's scroll position starts at 0, the top of the description.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
