/*
 * Shows dialog 2 with only the item's title and description, clearing the artist, album, year and
 * shoutcast fields, the pending track and the info task.
 */
package com.ixlerel.dev33120.app971323;

final class ShowBasicInfoRunnable implements Runnable {
    final Podcast_1602979142_84a838eaa7 s;
    final AudioItem item;

    ShowBasicInfoRunnable(final Podcast_1602979142_84a838eaa7 s, final AudioItem item) {
        this.s = s;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        s.removeDialog(3);
        s.infoTask = null;
        s.pendingTrack = null;
        s.trackInfoTitle = item.title;
        s.trackInfoArtist = "";
        s.trackInfoAlbum = "";
        s.trackInfoYear = "";
        s.trackInfoShoutcast = "";
        s.trackInfoDescription = item.description;
        s.trackInfoScrollY = 0;
        s.showingTrackInfo = true;
        s.showDialog(2);
    }
}
