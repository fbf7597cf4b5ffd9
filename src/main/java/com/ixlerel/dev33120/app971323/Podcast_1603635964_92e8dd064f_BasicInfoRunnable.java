/*
 * Fallback that opens track-info dialog 2 for one AudioItem without fetched details, after dialog
 * 3 is removed. It clears the activity's pendingTask and pendingItem, calls isNewHtml with the
 * item's uri, then writes the title and description and blanks the artist, album, year and
 * Shoutcast fields.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1603635964_92e8dd064f_BasicInfoRunnable implements Runnable {

    final Podcast_1603635964_92e8dd064f podcast;
    final AudioItem item;

    Podcast_1603635964_92e8dd064f_BasicInfoRunnable(Podcast_1603635964_92e8dd064f podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        // Shows the same dialog as the info callback, but with only the item's title and
        // description.
        podcast.pendingTask = null;
        podcast.pendingItem = null;

        // Runs before the fields are filled here, unlike the info callback, which sets them first.
        podcast.isNewHtml(item.uri);

        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // Each opening of the dialog starts scrolled to the top.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
