/*
 * Turns a track-info lookup result for one AudioItem into the activity's track-info fields and
 * opens dialog 2. The title and description always come from the item, and the artist, album and
 * year come from the TrackInfo when there is one. isNewHtml is called with the item's uri only
 * after every field is set, just before the dialog opens.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1603635964_92e8dd064f_TrackInfoCallback implements InfoCallback {

    final Podcast_1603635964_92e8dd064f podcast;
    final AudioItem item;

    Podcast_1603635964_92e8dd064f_TrackInfoCallback(Podcast_1603635964_92e8dd064f podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        podcast.removeDialog(3);
        // Clears the pending fetch, as the activity does before it shows the dialog.
        podcast.pendingTask = null;
        podcast.pendingItem = null;
        podcast.trackInfoTitle = item.title;
        // With a null result these three fields become empty strings.
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // Cleared in both branches.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.isNewHtml(item.uri);
        podcast.showDialog(2);
    }
}
