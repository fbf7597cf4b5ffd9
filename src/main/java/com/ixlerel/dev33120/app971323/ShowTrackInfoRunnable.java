/*
 * Runnable that removes dialog 3 from the owner, clears its pending track task and item, fills the
 * track-info fields from the item alone with artist, album, year and shoutcast left blank, resets
 * the scroll to the top and shows dialog 2.
 */
package com.ixlerel.dev33120.app971323;

final class ShowTrackInfoRunnable implements Runnable {

    final Podcast_1602979233_5cd7d787c2 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Podcast_1602979233_5cd7d787c2 _owner, AudioItem _item){
        owner = _owner;
        item = _item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingTrackTask = null; owner.pendingTrackItem = null;
        owner.hasDifferentHtml(item.uri);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
