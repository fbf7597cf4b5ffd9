/*
 * Callback for a finished track info lookup on one item. It closes dialog 3, clears metadataTask
 * and pendingAudioItem, fills the track info fields from the item and the optional TrackInfo, then
 * shows dialog 2.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1603635222_f7f903b095_TrackInfoCallback implements InfoCallback
{
	final Podcast_1603635222_f7f903b095 outer;
    final AudioItem item;
    
    Podcast_1603635222_f7f903b095_TrackInfoCallback(final Podcast_1603635222_f7f903b095 activity, final AudioItem item) {
        super();
        this.outer = activity;
        this.item = item;
    }
    
    /**
     * Resets every track info field so nothing from the previous track remains.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.metadataTask = null;
        this.outer.pendingAudioItem = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null trackInfo still opens the dialog. In that case artist, album and year become
        // empty strings rather than null.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Shoutcast text is always blank on this path, since it carries no stream data.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.isNewBadHtml(this.item.uri);
        this.outer.showDialog(2);
    }
}
