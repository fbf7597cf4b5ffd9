/*
 * Shows the track info dialog for one item without any metadata: it closes the progress dialog,
 * clears the pending task and item, blanks artist, album, year and shoutcast, and opens the dialog
 * at the top with the item's title and description.
 */
package com.ixlerel.dev33120.app971323;

final class TrackInfoRefreshRunnable implements Runnable {
    final Podcast_1603634920_ab3901ec80 outer;
    final AudioItem item;
    
    TrackInfoRefreshRunnable(Podcast_1603634920_ab3901ec80 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // 3: track info progress dialog, 2: track info dialog
        outer.removeDialog(3);
        outer.metadataTask = null;
        outer.pendingItem = null;
        outer.isDifferentFromLastBad(item.uri);
        
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        
        outer.trackInfoScrollY = 0;
        outer.trackInfoShowing = true;
        
        outer.showDialog(2);
    }
}
