/*
 * Fallback end of a track info lookup on Podcast_1603637155_5392032338. It clears dialog 3,
 * infoTask and pendingItem, fills the shared track-info fields from the AudioItem and opens dialog
 * 2, which matches TrackInfoCallback when that gets no TrackInfo.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1603637155_5392032338_BasicInfoRunnable implements Runnable {
    final Podcast_1603637155_5392032338 outer;
    final AudioItem item;

    Podcast_1603637155_5392032338_BasicInfoRunnable(Podcast_1603637155_5392032338 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback path: only the item's own title and description are shown, and every other
        // field is blanked.
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.pendingItem = null;
        // Called before the fields are set; its result is discarded.
        outer.isNewHtml(item.uri);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
