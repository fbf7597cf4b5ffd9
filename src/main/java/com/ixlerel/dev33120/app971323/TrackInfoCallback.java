/*
 * Fills the track info fields of s for one item from a TrackInfo result, then removes dialog 3 and
 * shows dialog 2 scrolled to the top.
 */
package com.ixlerel.dev33120.app971323;

final class TrackInfoCallback implements InfoCallback {
    final Podcast_1602979142_84a838eaa7 s;
    final AudioItem item;

    TrackInfoCallback(final Podcast_1602979142_84a838eaa7 s, final AudioItem item) {
        this.s = s;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        s.removeDialog(3);
        s.infoTask = null;
        s.trackInfoTitle = item.title;

        // set the artist/album/year depending on whether we actually got the info or not
        if (info!=null) {
            s.trackInfoArtist = info.artist;
            s.trackInfoAlbum = info.album;
            s.trackInfoYear =  info.year;
        } else {
            // A null result gives empty strings rather than nulls, so dialog 2 still gets the
            // title and description with blank artist, album and year.
            s.trackInfoArtist = "";
            s.trackInfoAlbum = "";
            s.trackInfoYear = "";
        }

        s.trackInfoShoutcast = "";
        s.trackInfoDescription = item.description;
        s.trackInfoScrollY = 0;
        s.showingTrackInfo = true;
        s.pendingTrack = null;
        s.showDialog(2);
    }
}
