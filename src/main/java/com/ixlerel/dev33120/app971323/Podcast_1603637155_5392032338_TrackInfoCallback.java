/*
 * Handles a track info result for one AudioItem. It ends the lookup by clearing dialog 3, infoTask
 * and pendingItem, puts the item's title, description and any tags into the activity's track-info
 * fields, and opens dialog 2. BasicInfoRunnable produces the same fields as a null TrackInfo does
 * here.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1603637155_5392032338_TrackInfoCallback implements InfoCallback {
    final Podcast_1603637155_5392032338 outer;
    final AudioItem item;

    Podcast_1603637155_5392032338_TrackInfoCallback(Podcast_1603637155_5392032338 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        // A null info blanks artist, album and year instead of leaving earlier values in place.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // Runs after the fields are set, unlike in BasicInfoRunnable; the result is ignored.
        outer.isNewHtml(item.uri);
        // All the track-info fields are set before showDialog(2), so the dialog reads this item's
        // values.
        outer.showDialog(2);
    }
}
