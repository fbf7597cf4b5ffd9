/*
 * Callback for a finished track info lookup on one item. It removes dialog 3, clears trackInfoTask
 * and gettingTrackItem, fills title and description from the item and artist, album and year from
 * the TrackInfo, then shows dialog 2.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1603635342_fef2647a83_TrackInfoCallback
implements
    InfoCallback
{
    final Podcast_1603635342_fef2647a83 activity;
    final AudioItem item;

    Podcast_1603635342_fef2647a83_TrackInfoCallback(Podcast_1603635342_fef2647a83 p, AudioItem audioItem) {
        activity = p;
        item = audioItem;
    }

    @Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.trackInfoTask = null; activity.gettingTrackItem = null;
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            // A null trackInfo still shows the dialog, with empty artist, album and year.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always cleared; the title and description come from the item, not from trackInfo.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll offset is reset to 0 so the dialog opens at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // The item uri goes to submitUrlForExtension after all fields are set and before dialog 2
        // is shown.
        activity.submitUrlForExtension(item.uri);
        activity.showDialog(2);
    }
}
