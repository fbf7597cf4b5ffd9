/*
 * Callback for a finished track-info lookup on one item: it removes dialog 3, clears the owner's
 * pending task and item, takes the title and description from the item and artist, album and year
 * from the info, resets scroll, and shows dialog 2.
 */
package com.ixlerel.dev33120.app971323;

final class TrackInfoReadyCallback implements InfoCallback {

    final Podcast_1602979233_5cd7d787c2 owner;
    final AudioItem item;

    TrackInfoReadyCallback(Podcast_1602979233_5cd7d787c2 _owner, AudioItem _item) {
        owner = _owner;
        item = _item;
    }

    @Override
    public final void onTrackInfo(TrackInfo _info) {
        owner.removeDialog(3);
        owner.pendingTrackTask = null; owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        // A null info gives empty artist, album and year strings instead of reading fields from
        // null.
        if (_info != null) {
            owner.trackInfoArtist = _info.artist;
            owner.trackInfoAlbum = _info.album;
            owner.trackInfoYear = _info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.hasDifferentHtml(item.uri);
        owner.showDialog(2);
    }
}
