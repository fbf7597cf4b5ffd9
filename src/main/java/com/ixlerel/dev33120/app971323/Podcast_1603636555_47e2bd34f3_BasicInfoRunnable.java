/*
 * Fills the outer instance's track-info fields from an AudioItem alone and swaps dialogs. Dialog 3
 * is removed, the pending task and item references are cleared, title and description come from
 * the item, and dialog 2 is shown.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1603636555_47e2bd34f3_BasicInfoRunnable implements Runnable {
    final Podcast_1603636555_47e2bd34f3 outer;
    final AudioItem item;

    Podcast_1603636555_47e2bd34f3_BasicInfoRunnable(Podcast_1603636555_47e2bd34f3 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Shows the same details as the info callback receives with null info. Artist, album, year
        // and shoutcast are cleared so earlier values do not remain.
        this.outer.removeDialog(3);
        // Both references are cleared before the dialog opens, so no pending request or earlier
        // item stays attached to the track-info state.
        this.outer.trackInfoTask = null;
        this.outer.trackInfoItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // The dialog's scroll position starts at 0, the top of the description.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        // showDialog(2) runs last, after every track-info field has been filled.
        this.outer.showDialog(2);
    }
}
