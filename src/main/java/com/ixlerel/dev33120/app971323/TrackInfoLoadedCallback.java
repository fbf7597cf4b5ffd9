/*
 * Runs when track info for one audio item arrives: it closes the progress dialog, clears the
 * pending task and item, fills the owner's track info fields, and opens the info dialog.
 */
package com.ixlerel.dev33120.app971323;

final class TrackInfoLoadedCallback implements InfoCallback {
    final Podcast_1603634920_ab3901ec80 outer;
    final AudioItem item;
    
    TrackInfoLoadedCallback(Podcast_1603634920_ab3901ec80 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // 3: track info progress dialog, 2: track info dialog
        outer.removeDialog(3);
        outer.metadataTask = null;
        outer.pendingItem = null;
        
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        
        // All fields are set before showDialog(2), so the dialog opens scrolled to the top with
        // this item's values.
        outer.trackInfoScrollY = 0;
        outer.trackInfoShowing = true;
        outer.isDifferentFromLastBad(item.uri);
        
        outer.showDialog(2);
    }
}
