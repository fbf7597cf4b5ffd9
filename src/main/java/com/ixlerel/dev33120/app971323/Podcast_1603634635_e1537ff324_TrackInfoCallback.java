/*
 * Turns a finished track-info lookup for one item into the owning screen's dialog 2. onTrackInfo
 * closes progress dialog 3, clears the outer task and item, and fills title, artist, album, year,
 * station text and description. It then resets the scroll and opens the dialog.
 */
package com.ixlerel.dev33120.app971323;

/**
 * Shows track info for one item when the lookup answers.
 */
final class Podcast_1603634635_e1537ff324_TrackInfoCallback implements InfoCallback {
    final Podcast_1603634635_e1537ff324 outer;
    final AudioItem item;

    Podcast_1603634635_e1537ff324_TrackInfoCallback(final Podcast_1603634635_e1537ff324 activity, final AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        // Both are cleared first, so the lookup counts as finished before the dialog opens.
        outer.trackInfoTask = null; outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        // Null info leaves artist, album and year empty. The title and description always come
        // from the item itself.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            // Fields are cleared so that values from an earlier track never show.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // A scroll of 0 makes the new dialog open at the top rather than at an earlier track's
        // offset.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;

        outer.isNewHtml(item.uri);
        outer.showDialog(2);
    }
}
