/*
 * Ends a track info lookup for one AudioItem. Dialog 3 is removed, the task and pending item are
 * cleared, the track-info fields are filled from the item and any TrackInfo tags, and dialog 2 is
 * shown.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1603637947_767cc5b3e7_TrackInfoCallback implements InfoCallback {

	Podcast_1603637947_767cc5b3e7_TrackInfoCallback(Podcast_1603637947_767cc5b3e7 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
    }

	@Override
    public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;

		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
    	} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
    	}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.trackInfoShowing = true;
		// Cleared here rather than next to trackInfoTask; both are null before dialog 2 is shown.
		activity.trackInfoItem = null;
		activity.showDialog(2);

    }

	private final Podcast_1603637947_767cc5b3e7 activity;
	private final AudioItem item;
}
